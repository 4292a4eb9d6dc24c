/*
 * Factory contract that wraps a WaSocWorker in a connection executor.
 */
package com.raltaro.wasoc.api.executor;

public interface WaSocExecutorFactory {

    public WaSocConnectionExecutor createExecutor(WaSocWorker worker);
}
