/*
 * Handle on a connection executor: start wait, state text, stop flag.
 */
package com.raltaro.wasoc.api.executor;

public interface WaSocConnectionExecutor {

    public boolean waitUntilStarted();

    public String getRuntimeStateString();

    public boolean isStopRequested();
}
