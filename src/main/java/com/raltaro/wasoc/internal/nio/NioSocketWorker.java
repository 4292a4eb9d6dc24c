/*
 * Runs one NIO select loop that serves several socket connections on the executor's thread.
 * Connections are added from any thread into a locked list and flagged through a volatile field;
 * the loop re-copies that list when the flag is set. Each iteration lets every connection do its
 * regular work and then selects with a timeout. Selected keys are dispatched by attachment type to
 * accept, receive or send work, and when nothing is selected each connection does idle work. A
 * selector that keeps returning early with no keys is replaced, and when the executor ends every
 * connection is terminated.
 */
package com.raltaro.wasoc.internal.nio;

import com.raltaro.wasoc.api.executor.WaSocConnectionExecutor;
import com.raltaro.wasoc.api.executor.WaSocWorker;
import com.raltaro.wasoc.internal.WaSocUtilities;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link WaSocWorker} which implements the IO work for {@link NioSocketConnection}s. A worker can have multiple {@link NioSocketConnection}s.
 */
public class NioSocketWorker implements WaSocWorker {

    private static final Logger log = LoggerFactory.getLogger(NioSocketWorker.class);

    private static final long DEFAULT_NIO_SELECTOR_RESET_TIME_THRESHOLD = 50;
    private static final long DEFAULT_NIO_SELECTOR_TIMEOUT_MS = 100;

    private final String workerName;
    private final List<NioSocketConnection> connections = new ArrayList<>();
    /**
     * Starts true and is set by addConnection; the loop clears it and re-copies the list, so
     * changes reach the loop at its next iteration without the loop holding the lock.
     */
    private volatile boolean connectionsChanged = true;

    /**
     * the executor running this worker
     */
    private WaSocConnectionExecutor executor;

    /**
     * internal timeout for the NIO selector
     */
    private volatile long nioSelectorTimeoutMs = DEFAULT_NIO_SELECTOR_TIMEOUT_MS;

    /**
     * if select() repeatedly returns without any selected key faster than this threshold (in ms), the selector is renewed.
     */
    private volatile long nioSelectorResetTimeThresholdMs = DEFAULT_NIO_SELECTOR_RESET_TIME_THRESHOLD;

    /**
     * create a new worker with the given name (for logging tracing and debugging...)
     *
     * @param workerName
     */
    public NioSocketWorker(String workerName) {
        super();
        this.workerName = workerName;
        log.trace("NioSocketWorker({},...) created -> {}", workerName, this);
    }

    public void setExecutor(WaSocConnectionExecutor executor) {
        this.executor = executor;
    }

    /**
     * add a new connection to this worker
     *
     * @param connection
     */
    public void addConnection(NioSocketConnection connection) {
        // Connections are keyed by name: an existing entry with the same name is removed through
        // the iterator, which avoids ConcurrentModificationException, before the new one is
        // appended, so adding a connection again replaces it.
        synchronized (this.connections) {
            for (Iterator<NioSocketConnection> it = this.connections.iterator(); it.hasNext();) {
                if (it.next().getConnectionName().equals(connection.getConnectionName())) {
                    it.remove();
                }
            }
            this.connections.add(connection);
            this.connectionsChanged = true;
        }
    }

    private ArrayList<NioSocketConnection> getCurrentConnections() {
        synchronized (this.connections) {
            // Returns a copy taken under the lock, so callers can iterate while addConnection
            // changes the list on another thread.
            return new ArrayList<>(this.connections);
        }
    }

    @Override
    public String toString() {
        return "NioSocketWorker[" + this.workerName + "]";
    }

    @Override
    public String getWorkerName() {
        return this.workerName;
    }

    public WaSocConnectionExecutor getExecutor() {
        return this.executor;
    }

    public String getRuntimeState() {
        // This and the following delegations need setExecutor to have been called first, since
        // executor is null until then.
        return this.executor.getRuntimeStateString();
    }

    public boolean waitUntilStarted() {
        return this.executor.waitUntilStarted();
    }

    public boolean isStopRequested() {
        return this.executor.isStopRequested();
    }

    public long getNioSelectorTimeoutMs() {
        return nioSelectorTimeoutMs;
    }

    /**
     * set the selector timeout time (in ms) to a new value
     *
     * @param timeoutMs
     */
    public void setNioSelectorTimeoutMs(long timeoutMs) {
        // Volatile, so a value set from another thread is used by the next select of the work
        // loop.
        this.nioSelectorTimeoutMs = timeoutMs;
    }

    public long getNioSelectorResetTimeThresholdMs() {
        return nioSelectorResetTimeThresholdMs;
    }

    public void setNioSelectorResetTimeThresholdMs(long nioSelectorResetTimeThresholdMs) {
        this.nioSelectorResetTimeThresholdMs = nioSelectorResetTimeThresholdMs;
    }

    @Override
    public void trackExecutorStarted() {
        log.trace("{}  executor {} started. Executing thread: {}", this, this.executor, Thread.currentThread());
        for (NioSocketConnection c : getCurrentConnections()) {
            // With debug enabled, the same info message also carries the connection state and the
            // executor.
            if (log.isDebugEnabled()) {
                log.info("{}  start operating connection {} // Details: ConnectionCfg=[{}], Connection State=[{}], Executor=[{}], Executing Thread=[{}]", this, c.getConnectionName(),
                    c.getConnectionCfg(), c.getState(), this.executor, Thread.currentThread());
            } else {
                log.info("{}  start operating connection {} // Details: ConnectionCfg=[{}], Executing Thread=[{}]", this, c.getConnectionName(), c.getConnectionCfg(),
                    Thread.currentThread());
            }
        }
    }

    @Override
    public void trackExecutorTerminated(Throwable exception) {
        // The finally block makes sure the termination is logged even if terminating the
        // connections throws.
        try {
            terminateConnections(exception);
        } finally {
            if (exception != null) {
                log.error("{}  terminated with exception {}... (executed by {})", this, exception, Thread.currentThread(), exception);
            } else {
                log.info("{}  terminated... (executed by {})", this, Thread.currentThread());
            }
        }
    }

    /**
     * create the selector to be used by the worker. Can be overridden to provide an extended selector.
     *
     * @return
     * @throws IOException
     */
    protected WasocSelectorWrapper createSelector() throws IOException {
        return WasocSelectorWrapper.create();
    }

    @Override
    public void executeWorkLoop() throws Exception {
        log.trace("{}.executeWorkLoop() executed by thread {}", this, Thread.currentThread());
        // try-with-resources closes the wrapper's current selector, including one created by
        // renew, however the loop ends.
        try (WasocSelectorWrapper selector = createSelector()) {
            int loopIter = 0;
            // connectionsChanged starts true, so the first iteration copies the list again.
            List<NioSocketConnection> currentConnections = getCurrentConnections();
            while (!this.executor.isStopRequested()) {
                loopIter++;

                // check, if connections changed (and update the cached connection list)
                if (this.connectionsChanged) {
                    // Clearing the flag before copying means a connection added between the two
                    // steps is not missed: it is either in this copy or has set the flag again for
                    // the next iteration.
                    this.connectionsChanged = false;
                    currentConnections = getCurrentConnections();
                }

                // log, if necessary
                logLoopIteration(selector, currentConnections, loopIter);

                executeLoopIteration(selector, currentConnections, loopIter);
            }
        } catch (ClosedByInterruptException e) {
            // An interrupt that closes a channel ends the loop with an info log instead of an
            // exception.
            log.info("{} work loop interrupted: {}", this, e);
        } catch (IOException ioe) {
            WaSocUtilities.throwIfInstance(ioe.getCause(), ClosedByInterruptException.class);
            WaSocUtilities.throwIfInstance(ioe.getCause(), InterruptedException.class);
            throw ioe;
        } catch (Throwable e) {
            // Any other failure, including the IllegalStateException from select, is logged and
            // rethrown.
            log.error("{} unexpected exception terminating work loop: {}", this, e);
            throw e;
        }
    }

    private void executeLoopIteration(WasocSelectorWrapper selector, List<NioSocketConnection> currentConnections, int iteration) {
        // check, if there is work to do...
        for (NioSocketConnection connection : currentConnections) {
            // Regular work runs for every connection on each iteration, before the select, whether
            // or not keys will be ready.
            connection.executeRegularWork(selector, iteration);
        }

        long timeout = getNioSelectorTimeoutMs();
        int keyCnt = select(selector, timeout);

        if (keyCnt > 0) {
            if (log.isDebugEnabled()) {
                log.debug("{} ...selector returned with {} selected keys: {}", this, keyCnt, NioHelper.selectionKey2Str(selector.getSelector().selectedKeys()));
            }

            // NIO returned with a key -> iterate these keys and perform the related operation
            Set<SelectionKey> keys = selector.getSelector().selectedKeys();
            Iterator<SelectionKey> it = keys.iterator();
            while (it.hasNext()) {
                SelectionKey key = it.next();
                try {
                    executeWorkForSelectedKey(selector, key);
                } finally {
                    // remember to remove the key from the set...
                    it.remove();
                }
            }

        } else {
            // the selector timeouted without a key -> the connection is idle
            for (NioSocketConnection connection : currentConnections) {
                // Idle work runs only when the select returned no key, whether by timeout or by an
                // early return.
                connection.executeIdleWork(selector, iteration);
            }
            log.trace("{} ... selector timed out (connection idle)", this);
        }
    }

    private void executeWorkForSelectedKey(WasocSelectorWrapper selector, SelectionKey key) {
        try {
            if (log.isTraceEnabled()) {
                log.trace("{} ... selector returned with selected key {} ", this, NioHelper.selectionKey2Str(key));
            }

            Object attachment = key.attachment();
            // A connection key may be both acceptable and readable, so both are checked, and
            // isValid is tested again before the read in case the key was cancelled meanwhile.
            if (attachment instanceof NioSocketConnection) {
                NioSocketConnection connection = (NioSocketConnection) key.attachment();
                if (key.isValid() && key.isAcceptable()) {
                    connection.executeAccept(selector);
                }
                if (key.isValid() && key.isReadable()) {
                    connection.executeReceiveTelegram();
                }
            } else if (attachment instanceof NioSocketTelegramSendQueue) {
                NioSocketTelegramSendQueue sendQueue = (NioSocketTelegramSendQueue) key.attachment();
                sendQueue.executeSendTelegram();
            } else {
                log.error("{} ... selector returned with key {} with unexpected attachment {}", this, NioHelper.selectionKey2Str(key), attachment);
            }
        } catch (CancelledKeyException e) {
            log.trace("{} ... can not access cancelled key {}: {}", this, NioHelper.selectionKey2Str(key), e);
        }
    }

    /**
     * execute the selector; if it returns too fast without keys several times in a row, the selector is renewed
     *
     * @param selector
     * @param timeout
     * @return
     */
    private int select(WasocSelectorWrapper selector, long timeout) {
        try {
            // Up to five selects may return early with no key; a select that returns keys or lasts
            // at least the threshold is accepted. Example: with a 50 ms threshold and a 100 ms
            // timeout, five selects of 3 ms with 0 keys lead to renew(), and the sixth select's
            // result is returned whatever it is.
            int attempts = 5;
            long minSelectTimeThreshold = getNioSelectorResetTimeThresholdMs();

            while (attempts-- > 0) {
                long t0 = System.currentTimeMillis();
                int selectRes = selector.getSelector().select(timeout);
                long duration = System.currentTimeMillis() - t0;

                if (selectRes > 0 || duration >= minSelectTimeThreshold) {
                    return selectRes;
                }
            }

            // renew() closes the old selector, opens a new one and passes both to the registered
            // renew listeners.
            selector.renew();
            return selector.getSelector().select(timeout);
        } catch (IOException e) {
            // The IOException is turned into an unchecked exception, which leaves
            // executeLoopIteration and ends the work loop.
            throw new IllegalStateException("Exception in selector.select(): " + e, e);
        }
    }

    /**
     * terminate all connections run by this worker
     */
    private void terminateConnections(Throwable terminationException) {
        for (NioSocketConnection connection : getCurrentConnections()) {
            // Each connection is terminated in its own try block, so a failure is logged and the
            // remaining connections are still terminated.
            try {
                connection.terminate(terminationException);
            } catch (Throwable e) {
                log.warn("{} terminating connection {} causes exception {})", this, connection, e, e);
            }
        }

    }

    /**
     * if log level allows, the worker state is logged
     *
     * @param selector
     * @param currentConnections
     * @param loopIter
     *
     * @return
     */
    private int logLoopIteration(WasocSelectorWrapper selector, List<NioSocketConnection> currentConnections, int loopIter) {
        // The per-connection state strings are built only at trace level, and the returned counter
        // is the one passed in.
        if (log.isTraceEnabled()) {
            log.trace("{}-----loop iteration {} ---- executor={} selector={} connections={} -------", this, loopIter, this.executor, selector, currentConnections);
            for (NioSocketConnection connection : currentConnections) {
                log.trace("{} ... connection state {} : {}", this, connection, connection.toStateString());
            }
        }

        return loopIter;
    }
}
