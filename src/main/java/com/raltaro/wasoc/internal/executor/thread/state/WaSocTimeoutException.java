/*
 * Runtime exception for a timed-out operation, created with or without a message.
 */
package com.raltaro.wasoc.internal.executor.thread.state;

public class WaSocTimeoutException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public WaSocTimeoutException() {
	}

	public WaSocTimeoutException(String message) {
		super(message);
	}
}
