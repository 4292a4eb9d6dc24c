/*
 * Builds a thread-name prefix once and applies it to the current thread, filling in that thread's
 * id at each call, so one initializer can serve whichever thread runs the work. Each rename is
 * mirrored into the SLF4J MDC under a fixed key so that log lines carry the current phase.
 */
package com.raltaro.wasoc.internal.executor.thread;

import com.raltaro.wasoc.internal.etc.logging.WaSocLoggerUtils;

import org.slf4j.MDC;

public class WaSocThreadInitializer {
    private final String threadNamePrefix;
    private final String suffixWhenFinished;

    public WaSocThreadInitializer(String type, String name, String suffixWhenFinished) {
        this.suffixWhenFinished = suffixWhenFinished;
        StringBuilder b = new StringBuilder();
        b.append("WASOC");
        if (type != null) {
            b.append("-").append(type);
        }
        // The @ID@ marker is replaced by the calling thread's id at each rename, not at
        // construction.
        b.append("-Thread-@ID@");
        if (name != null) {
            b.append("-").append(name);
        }
        this.threadNamePrefix = b.toString();
    }

    public void startThreadWork(String workDescription) {
        String prefix = this.threadNamePrefix.replaceFirst("@ID@", String.valueOf(Thread.currentThread().getId()));
        // Thread 17, name poller and description starting give WASOC-Thread-17-poller.starting,
        // while a null or empty description gives the bare prefix.
        String threadName = workDescription == null || workDescription.isEmpty() ? prefix : prefix + "." + workDescription;
        Thread.currentThread().setName(threadName);
        MDC.put(WaSocLoggerUtils.WASOC_MDC_LOGGING_THEME, threadName);
    }

    public void endThreadWork() {
        String prefix = this.threadNamePrefix.replaceFirst("@ID@", String.valueOf(Thread.currentThread().getId()));
        Thread.currentThread().setName(prefix + "." + this.suffixWhenFinished);
        MDC.put(WaSocLoggerUtils.WASOC_MDC_LOGGING_THEME, prefix + "." + this.suffixWhenFinished);
    }
}
