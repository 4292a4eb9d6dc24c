/*
 * Unchecked failure of a telegram send, with a flag telling callers whether it happened because
 * the executor was not running.
 */
package com.raltaro.wasoc.api.exception;

public class SendTelegramException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final boolean executorNotRunning;

    public SendTelegramException(boolean executorNotRunning, String message) {
        super(message);
        this.executorNotRunning = executorNotRunning;
    }

    public boolean isExecutorNotRunning() {
        return executorNotRunning;
    }
}
