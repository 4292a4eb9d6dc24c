/*
 * Send failure caused by a timeout; its executorNotRunning flag is always false.
 */
package com.raltaro.wasoc.api.exception;

public class SendTelegramTimeoutException extends SendTelegramException {

    private static final long serialVersionUID = 1L;

    public SendTelegramTimeoutException(String message) {
        super(false, message);
    }
}
