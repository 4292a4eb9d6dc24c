/*
 * Unit of work an executor runs, with start and termination callbacks.
 */
package com.raltaro.wasoc.api.executor;

public interface WaSocWorker {

    String getWorkerName();

    void executeWorkLoop() throws Exception;

    void trackExecutorStarted();

    void trackExecutorTerminated(Throwable e);
}
