/*
 * Runs a subclass's work on whatever thread calls run() and takes it through a fixed lifecycle:
 * starting, running, stopping, and then off or failure. Each phase is reported to a runtime state
 * manager and also shown in the thread name and logging context. A stop is requested cooperatively
 * with a volatile flag plus a thread interrupt, and requestStop() shares a mutex with the stop
 * sequence in run() so the two never interleave. A static weak map records the instances that have
 * reached the running phase so requestGlobalStop() can reach them. CPU and user time are read from
 * the platform thread MXBean and added up across successive runs of the same instance.
 */
package com.raltaro.wasoc.internal.executor.thread;

import com.raltaro.wasoc.internal.WaSocUtilities;
import com.raltaro.wasoc.internal.executor.thread.state.WaSocRunnableState;
import com.raltaro.wasoc.internal.executor.thread.state.WaSocRuntimeState;
import com.raltaro.wasoc.internal.executor.thread.state.WaSocRuntimeStateManager;

import java.lang.invoke.MethodHandles;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WaSocRunnable implements Runnable {
    protected static final String THREAD_NAME_SUFFIX_STARTING = "starting";
    /**
     * An empty suffix makes startThreadWork name the thread with the bare prefix and no trailing
     * dot.
     */
    protected static final String THREAD_NAME_SUFFIX_RUNNING = "";
    protected static final String THREAD_NAME_SUFFIX_STOPPING = "stopping";
    protected static final String THREAD_NAME_SUFFIX_TERMINATED = "terminated";
    private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    protected static ThreadMXBean threadMBean = ManagementFactory.getThreadMXBean();
    protected static boolean threadCpuTimeEnabled = false;

    static {
        // CPU timing is on only if the JVM both supports and has enabled per-thread CPU time. Any
        // exception here, including a null MXBean, leaves it off, and the timing getters then
        // return null.
        try {
            Objects.requireNonNull(threadMBean, "ManagementFactory.getThreadMXBean() returned null!");
            threadCpuTimeEnabled = threadMBean.isThreadCpuTimeSupported() &&
                    threadMBean.isThreadCpuTimeEnabled();
        } catch (Exception exc) {
            //ignore and assume threadCpuTimeEnabled = false
        }
    }

    /**
     * Weak keys let an instance that is no longer referenced elsewhere drop out without an
     * explicit remove. Every access synchronizes on the map itself because WeakHashMap is not
     * thread-safe. Only the keys are ever read.
     */
    private static final Map<WaSocRunnable, String> runningRunnables = new WeakHashMap<>();
    protected String name;
    protected String logFileName;
    protected String serviceKey;
    protected WaSocRuntimeStateManager runtimeStateManager;
    protected WaSocThreadInitializer threadInitializer;
    /**
     * Set by the requesting thread and read by the executing one, hence volatile.
     */
    protected volatile boolean stopRequested = false;
    /**
     * Stays null after a normal or interrupted end and holds the throwable otherwise. Other
     * threads read it through getTerminationException.
     */
    protected volatile Throwable termException;
    /**
     * All timing fields are in milliseconds. The FromStart values are the thread's readings at the
     * last startCpuTimer, and the FromFormerStarts values are the totals of all completed runs.
     */
    protected long cpuTimeFromFormerStarts = 0;
    protected long cpuTimeFromStart = 0;
    protected long userTimeFromFormerStarts = 0;
    protected long userTimeFromStart = 0;
    /**
     * Held by requestStop and by the whole stop sequence in run(), so a stop request either lands
     * before the thread is released or sees it already gone.
     */
    private final Object stopMutex = new Object();

    public WaSocRunnable(String name) {
        this.name = name;
        this.runtimeStateManager = new WaSocRuntimeStateManager(name, this, WaSocRunnable.class);
        // With no type the thread is named WASOC-Thread-<id>-<name>, and it is left with the
        // terminated suffix after each run.
        this.threadInitializer = new WaSocThreadInitializer(null, name, THREAD_NAME_SUFFIX_TERMINATED);
    }

    /**
     * Leaves every field at its default, including the state manager and thread initializer that
     * run() dereferences.
     */
    public WaSocRunnable() {
    }

    /**
     * Non-null only between the set in run() and the reset near the end of its stop sequence.
     */
    protected Thread getExecutionThread() {
        return this.runtimeStateManager.getExecutingThread();
    }

    /**
     * Final so the lifecycle order cannot be skipped. A second concurrent run of the same instance
     * is rejected while another thread is recorded as executing it; the check and the set are one
     * step under the state manager's lock.
     */
    @Override
    public final void run() {
        Thread currentThread = Thread.currentThread();
        synchronized (this.runtimeStateManager) {
            Thread oldExecutionThread = getExecutionThread();
            if (oldExecutionThread != null) {
                String errorMsg = "Daemon " + this + " is already executed by thread: " + oldExecutionThread.getName() +
                        "! Therefore it cannot be executed by current thread " + currentThread.getName() + "!";
                log.error(errorMsg);
                throw new IllegalStateException(errorMsg);
            }
            this.runtimeStateManager.setExecutingThread(currentThread);
        }
        // The thread is renamed before anything else so that startup logging already carries the
        // starting suffix.
        this.threadInitializer.startThreadWork(THREAD_NAME_SUFFIX_STARTING);
        // Must come after setExecutingThread: the timer reads the executing thread, and without it
        // no start reading would be taken.
        startCpuTimer();
        this.runtimeStateManager.starting();

        // Cleared so that an exception from an earlier run of this instance is not reported for
        // this one.
        this.termException = null;
        try {
            // An exception from onStart skips the running state and the registration and goes
            // straight to the stop sequence.
            onStartInternal();
            this.threadInitializer.startThreadWork(THREAD_NAME_SUFFIX_RUNNING);
            this.runtimeStateManager.running();

            //register running runnable in central collection
            synchronized (runningRunnables) {
                runningRunnables.put(this, getName());
            }

            //main work cycle containing executeWork() calls
            executeWork();
            log.debug("{} is terminating normally", this);
        } catch (Throwable exc) {
            // When the utility classifies the throwable as an interruption, the run counts as a
            // normal end: termException stays null and the final state is OFF.
            if (WaSocUtilities.handleInterruptedException(exc)) {
                log.debug("{} is terminating after being interrupted ({})", this, "" + exc);
            } else {
                log.debug("{} is terminating with exception: {}", this, exc);
                this.termException = exc;
            }
        } finally {
            this.threadInitializer.startThreadWork(THREAD_NAME_SUFFIX_STOPPING);
            synchronized (this.stopMutex) {
                // A run that failed while STARTING must not wait for its own stable state.
                this.runtimeStateManager.stopping(this.termException == null);
                try {
                    // Exceptions from the stop hook are only logged, so the timer stop, the thread
                    // reset and the final state still happen.
                    onStopInternal(this.termException);
                } catch (Exception exc) {
                    log.error("Unexpected Exception in on stop internal for {}: {}", this, exc, exc);
                }
                // Must run before resetExecutingThread, because the timer needs the thread to take
                // its final reading.
                stopCpuTimer();
                this.threadInitializer.endThreadWork();
                this.runtimeStateManager.resetExecutingThread();
                // The final state is set only after the executing thread is reset, so a start that
                // follows a stop as soon as it reports OFF is not refused as already executed.
                if (this.termException == null) {
                    this.runtimeStateManager.off();
                } else {
                    this.runtimeStateManager.failure("Terminated with exception: " + this.termException);
                }
                synchronized (runningRunnables) {
                    // Removal happens on every exit path, including runs that never reached the
                    // running phase and so were never added.
                    runningRunnables.remove(this);
                }
            }
        }
    }

    protected void onSuccessfulIteration() {
    }

    protected void onFailedIteration(Throwable exc) throws Throwable {
        // By default the given throwable is passed on unchanged.
        throw exc;
    }

    protected void onStartInternal() {
        onStart();
    }

    protected void onStopInternal(Throwable e) {
        try {
            onStop(e);
        } finally {
            // Cleared after onStop, even when it throws, so that a later run of the same instance
            // does not start already marked as stopped.
            this.stopRequested = false;
        }
    }

    protected abstract void executeWork() throws Exception;

    protected abstract void onStart();

    protected abstract void onStop(Throwable e);

    /**
     * Returns whether a stop for the daemon has been requested.
     * This can be attempted through the requestStop() method or by interrupting the executing thread.
     */
    public boolean isStopRequested() {
        // Uses isInterrupted, which leaves the interrupt flag as it is. With no executing thread
        // only the flag counts.
        Thread t = getExecutionThread();
        boolean interrupted = false;
        if (t != null) {
            interrupted = t.isInterrupted();
            // The flag alone is set when something cleared the interrupt status after requestStop
            // interrupted the thread.
            if (this.stopRequested && !interrupted) {
                log.debug("{}: executing thread is not interrupted, but stopRequested flag is set! Thread: {}. Possibly Thread.interrupted() was called in 3rd party lib.", this.name, t);
            }
        }
        return interrupted || this.stopRequested;
    }

    public static void requestGlobalStop() {
        log.info("Request global stop of all WaSocRunnable Threads!");
        Set<WaSocRunnable> runnableKeys;
        synchronized (runningRunnables) {
            // The keys are copied under the lock and stopped outside it, so the map lock is never
            // held while each instance waits for its own stop mutex.
            runnableKeys = new HashSet<>(runningRunnables.keySet());
        }
        for (WaSocRunnable runnableKey : runnableKeys) {
            runnableKey.requestStop();
        }
    }

    public void requestStop() {
        synchronized (this.stopMutex) {
            // The thread is read under the mutex; once the run has finished its stop sequence it
            // is null, so a released thread is neither marked nor interrupted.
            Thread t = getExecutionThread();
            log.trace("Requesting stop for {} (Exec Thread: {})", this, t);
            if (t != null) {
                // The flag is set before the interrupt, so the executing thread sees the stop
                // request as soon as the interrupt wakes it.
                this.stopRequested = true;
                if (this.runtimeStateManager != null) {
                    this.runtimeStateManager.requestStop();
                    t.interrupt();
                    log.trace("{}.interrupt() called", t);
                }
            } else {
                log.debug("Execution Thread for {} was already stopped!", this);
            }
        }
    }

    /**
     * Resets the runtime state to its initial value (e.g. for restart). VERY RISKY!
     */
    public void resetRuntimeState() {
        this.runtimeStateManager.initial();
    }

    public boolean awaitRunning() {
        return this.runtimeStateManager.awaitRunning();
    }

    public boolean awaitNotRunning() {
        return this.runtimeStateManager.awaitNotRunning();
    }

    public boolean waitForFinishedOrFailureState(String waitReason) {
        return this.runtimeStateManager.waitForFinishedOrFailureState(waitReason);
    }

    public boolean waitForFinishedOrFailureState(String waitReason, long warnTimeout, long exceptionTimeout) {
        this.runtimeStateManager.setWaitTimeout(warnTimeout, exceptionTimeout);
        return this.runtimeStateManager.waitForFinishedOrFailureState(waitReason);
    }

    public boolean awaitFinished() {
        // A question mark is passed as the wait reason.
        return this.waitForFinishedOrFailureState("?");
    }

    public boolean awaitFinished(long warnTimeout, long exceptionTimeout) {
        return this.waitForFinishedOrFailureState("?", warnTimeout, exceptionTimeout);
    }

    public void joinExecutionThread() throws InterruptedException {
        Thread t = getExecutionThread();
        // Returns at once when no thread is executing, including after a run has already reset its
        // thread.
        if (t != null) {
            t.join();
        }
    }

    public void joinExecutionThread(long millis) throws InterruptedException {
        Thread t = getExecutionThread();
        if (t != null) {
            t.join(millis);
        }
    }

    public String getName() {
        return this.name;
    }

    public WaSocRuntimeStateManager getRuntimeStateManager() {
        // Callers get the read-only view, never the mutable manager that drives the lifecycle.
        return this.runtimeStateManager.getReadonlyView();
    }

    public WaSocRuntimeState getRuntimeState() {
        return this.runtimeStateManager.getState();
    }

    public WaSocRunnableState getState() {
        return new WaSocRunnableState(this.name, this.runtimeStateManager.getReadonlyView(), getExecutionThreadName());
    }

    public Throwable getTerminationException() {
        return this.termException;
    }

    public String getExecutionThreadName() {
        Thread t = getExecutionThread();
        // A dash stands in when no thread is executing.
        return t == null ? "-" : t.getName();
    }

    public String getStacktrace() {
        // The placeholder is returned when no thread is executing or when reading its stack trace
        // fails.
        String ret = "???";
        Thread t = this.getExecutionThread();
        try {
            if (t != null) {
                StackTraceElement[] stackTrace = t.getStackTrace();
                if (stackTrace != null) {
                    ret = WaSocUtilities.getStringFromStacktrace(stackTrace);
                }
            }
        } catch (Exception e) {
            //stack trace not available, keep the placeholder
        }
        return ret;
    }

    protected void startCpuTimer() {
        // A null reading keeps the previous start value.
        Long currentCpuTime = getCurrentCpuTime();
        if (currentCpuTime != null) {
            this.cpuTimeFromStart = currentCpuTime;
        }
        Long currentUserTime = getCurrentUserTime();
        if (currentUserTime != null) {
            this.userTimeFromStart = currentUserTime;
        }
    }

    protected void stopCpuTimer() {
        Long currentCpuTime = getCurrentCpuTime();
        if (currentCpuTime != null) {
            // Example: a start reading of 120 ms and a current reading of 450 ms add 330 ms to the
            // total of former runs.
            this.cpuTimeFromFormerStarts += currentCpuTime - this.cpuTimeFromStart;
        }
        Long currentUserTime = getCurrentUserTime();
        if (currentUserTime != null) {
            this.userTimeFromFormerStarts += currentUserTime - this.userTimeFromStart;
        }
    }

    protected Long getCurrentCpuTime() {
        Thread thread = this.getExecutionThread();
        if (threadCpuTimeEnabled && thread != null) {
            long nanos = threadMBean.getThreadCpuTime(thread.getId());
            // Integer division truncates: 1,999,999 ns gives 1 ms. A reading of -1, which the
            // MXBean returns for a thread that is not alive, truncates to 0.
            long millis = nanos / 1_000_000;
            return millis;
        } else {
            return null;
        }
    }

    public Long getCpuTime() {
        if (threadCpuTimeEnabled) {
            if (this.getExecutionThread() != null) {
                Long currentCpuTime = getCurrentCpuTime();
                long ccput = currentCpuTime == null ? 0 : currentCpuTime;
                // While running, the result is the current reading minus the start reading plus
                // the completed total; for example 500 - 200 + 1000 gives 1300 ms. A null current
                // reading counts as 0 here.
                return ccput - this.cpuTimeFromStart + this.cpuTimeFromFormerStarts;
            } else {
                // Between runs only the completed total is reported.
                return this.cpuTimeFromFormerStarts;
            }
        }
        return null;
    }

    public Long getCurrentUserTime() {
        Thread thread = this.getExecutionThread();
        if (threadCpuTimeEnabled && thread != null) {
            long nanos = threadMBean.getThreadUserTime(thread.getId());
            long millis = nanos / 1_000_000;
            return millis;
        } else {
            return null;
        }
    }

    public Long getUserTime() {
        if (threadCpuTimeEnabled) {
            if (this.getExecutionThread() != null) {
                Long currentUserTime = getCurrentUserTime();
                // Unlike getCpuTime, a null current reading gives null here instead of being
                // counted as 0.
                return currentUserTime == null ? null : currentUserTime - this.userTimeFromStart + this.userTimeFromFormerStarts;
            } else {
                return this.userTimeFromFormerStarts;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // For example, a subclass MyDaemon named poller prints as MyDaemon<poller>.
        b.append(getClass().getSimpleName());
        b.append("<").append(this.name).append(">");
        return b.toString();
    }
}
