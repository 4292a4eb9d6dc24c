/*
 * Executor factory that starts and stops executors all at once or by connection name.
 */
package com.raltaro.wasoc.api.executor;

import java.util.concurrent.ExecutorService;

public interface WaSocThreadPoolExecutorFactory extends WaSocExecutorFactory {

    /**
     * Unless an implementation overrides it, this deprecated default always throws
     * UnsupportedOperationException.
     */
    @Deprecated
    public default ExecutorService getExecutorService() {
        throw new UnsupportedOperationException();
    }

    public void startAll();

    public void stopAll();

    public void start(String connectionName);

    public void stop(String connectionName);
}
