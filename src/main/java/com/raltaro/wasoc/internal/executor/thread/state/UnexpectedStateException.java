/*
 * Runtime exception carrying a message and, optionally, a cause. It adds no fields or behaviour of
 * its own.
 */
package com.raltaro.wasoc.internal.executor.thread.state;

public class UnexpectedStateException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates a new runtime exception.
	 */
	public UnexpectedStateException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnexpectedStateException(String message) {
		super(message);
	}
}
