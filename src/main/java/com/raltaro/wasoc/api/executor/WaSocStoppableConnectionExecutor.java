/*
 * Connection executor variant that also accepts a request to stop.
 */
package com.raltaro.wasoc.api.executor;

public interface WaSocStoppableConnectionExecutor extends WaSocConnectionExecutor {

    public void requestStop();
}
