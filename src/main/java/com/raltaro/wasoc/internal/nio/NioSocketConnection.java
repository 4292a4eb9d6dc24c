/*
 * Runs one configured TCP connection, as either client or server, from a worker's selector loop.
 * Each cycle, the worker calls executeRegularWork to close idle or disabled connections, bind or
 * connect, resend unacknowledged telegrams, send due delayed ACK/NACKs and alive telegrams, and
 * flush. executeReceiveTelegram reads telegrams and routes each one by type through the protocol
 * adapter. executeSendTelegrams drains the send queue until it waits for an ACK. Callers enqueue
 * outbound telegrams through the send methods, which can block until acknowledged. The connected
 * flag, the state tracker and the observer and handler lists are shared by all these paths, and
 * checkConnected keeps the flag in step with the socket.
 */
package com.raltaro.wasoc.internal.nio;

import com.raltaro.wasoc.api.WaSocConnection;
import com.raltaro.wasoc.api.WaSocConnectionObserver;
import com.raltaro.wasoc.api.WaSocConnectionRegistry;
import com.raltaro.wasoc.api.WaSocTelegramHandler;
import com.raltaro.wasoc.api.cfg.WaSocConnectionCfg;
import com.raltaro.wasoc.api.exception.SendTelegramException;
import com.raltaro.wasoc.api.exception.SendTelegramTimeoutException;
import com.raltaro.wasoc.api.sendqueue.WaSocSendQueueObserver;
import com.raltaro.wasoc.api.sendqueue.WasocSendQueueTelegram;
import com.raltaro.wasoc.api.state.WaSocCommunicationStateInfo;
import com.raltaro.wasoc.api.state.WaSocConnectionState;
import com.raltaro.wasoc.api.telegram.InboundTelegram;
import com.raltaro.wasoc.api.telegram.OutboundTelegram;
import com.raltaro.wasoc.api.telegram.TelegramSequenceInfo;
import com.raltaro.wasoc.api.util.ByteUtilities;
import com.raltaro.wasoc.internal.WaSocDateTimeUtilities;
import com.raltaro.wasoc.internal.WaSocUtilities;
import com.raltaro.wasoc.internal.etc.logging.WaSocLoggerUtils;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapter;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolError;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements WaSocConnection by combining a socket controller, a send queue bound to this
 * instance, a state tracker and a protocol adapter. The host name is resolved in the constructor,
 * so an unresolvable host fails when the object is built, with IllegalArgumentException, not later
 * when connecting.
 */
public class NioSocketConnection implements WaSocConnection {

    /**
     * Controls how often repeated client connect failures are logged as warnings. Counter 0 warns,
     * counters 1 to 11 log only at trace, then 12, 24, 36 and so on warn again.
     */
    private static final int RETRY_CONNECT_WARN_MODULO = 12;

    /**
     * Grace period of 5000 ms. During it, checkConnected tolerates the socket reporting connected
     * while the connected flag is still false, as long as tryConnect started an attempt. After it,
     * the mismatch forces a disconnect.
     */
    private static final long CONNECTION_EXTABLISH_TIMEOUT = TimeUnit.SECONDS.toMillis(5);

    private final static Logger log = LoggerFactory.getLogger(NioSocketConnection.class);

    private final WaSocConnectionRegistry socketConnectionRegistry;
    private final WaSocConnectionCfg connectionCfg;
    private final List<WaSocTelegramHandler> dataTelegramHandlerList;
    private final List<WaSocConnectionObserver> connectionObserverList;

    private final ProtocolAdapter protocolAdapter;
    private final NioSocketTelegramSendQueue telegramSendQueue;
    /**
     * Delayed data ACK/NACK telegrams, ordered by absolute send time through
     * ScheduledTelegram.compareTo, so the earliest is at the head. PriorityQueue is not
     * thread-safe by itself. Entries are added inside synchronized(this) blocks of the ACK/NACK
     * senders and removed by trySendScheduledTelegrams during regular work.
     */
    private final Queue<ScheduledTelegram> scheduledTelegrams = new PriorityQueue<>();
    private final NioSocketController socket;
    private final NioSocketWorker worker;
    private final NioSocketStateTracker stateTracker;

    /**
     * Raw bytes of the data telegram currently being handed to handlers, or null otherwise. Both
     * checkDataTelegram and checkAliveTelegram receive it, so the adapter can compare an incoming
     * telegram with one whose handling has not finished.
     */
    private volatile byte[] telReceivedWaitForHandlingFinished = null;

    /**
     * Connection flag as last set by trackConnected/trackDisonnected. It can lag behind the real
     * socket, which checkConnected reconciles. Because of it, onConnect and onDisconnect fire once
     * per transition, not once per call.
     */
    private volatile boolean connected = false;
    /**
     * Start time in ms of the pending client connect attempt, or -1 when none is pending.
     * tryConnect sets it, trackConnected clears it, and checkConnected reads it to apply the
     * establish timeout.
     */
    private volatile long connectingStartedTime = -1;

    /**
     * Gate for all activity. While false, binding, connecting and sending are refused, and
     * checkReconnect closes a still-open connection on the next regular work cycle.
     */
    private volatile boolean enabled = false;

    // exception counter for retry exceptions (reset when connection established)
    private int tryReconnectCnt = 0;

    /**
     * Time of the last client connect attempt. 0 means none yet, which makes now minus it very
     * large, so the first attempt passes the minimum connect rate check.
     */
    private long lastConnectAttemptTimestamp = 0;

    /**
     * Builds the collaborators in order. The send queue and the state tracker both take this
     * instance, then the client or server controller is created and the same tracker is registered
     * with it. Nothing connects here; binding and connecting happen later in executeRegularWork.
     * With auto-enable the connection starts enabled and the tracker records that switch;
     * otherwise the tracker records an initial disabled state.
     */
    public NioSocketConnection(WaSocConnectionRegistry socketConnectionRegistry, WaSocConnectionCfg cfg,
            ProtocolAdapter protocolAdapter, NioSocketWorker worker) {

        this.socketConnectionRegistry = socketConnectionRegistry;
        this.connectionCfg = cfg;
        this.protocolAdapter = protocolAdapter;
        this.worker = worker;

        // Copy-on-write lists let other threads add or clear handlers and observers while the
        // worker iterates over them, without extra locking.
        this.dataTelegramHandlerList = new CopyOnWriteArrayList<>();
        this.connectionObserverList = new CopyOnWriteArrayList<>();

        this.telegramSendQueue = new NioSocketTelegramSendQueue(this);

        this.stateTracker = new NioSocketStateTracker(this, cfg, protocolAdapter);

        InetAddress host;
        try {
            // Resolved once; the resulting address is passed to whichever controller factory is
            // chosen below.
            host = InetAddress.getByName(cfg.getHost());
        } catch (IOException e) {
            // Only the text of the IOException goes into the message; it is not attached as the
            // cause.
            throw new IllegalArgumentException(
                    "Failed to determine host address for host " + cfg.getHost() + ": " + e);
        }
        if (cfg.isServerSocket()) {
            this.socket = NioSocketController.createServerSocketController(cfg.getName(), host, cfg.getPort());
        } else {
            this.socket = NioSocketController.createClientSocketController(cfg.getName(), host, cfg.getPort());
        }
        // The tracker is shared, so this class and the controller report into the same tracker
        // instance.
        this.socket.registerStateTracker(this.stateTracker);
        // The read timeout is written directly into the controller's mutable configuration object.
        this.socket.getConfiguration().socketReadTimeout = cfg.getSocketReadTimeout();

        this.tryReconnectCnt = 0;
        this.lastConnectAttemptTimestamp = 0;

        if (cfg.isAutoEnable()) {
            this.enabled = true;
            this.stateTracker.trackSwitchEnabled(false, true, "auto-enable");
        } else {
            this.stateTracker.trackSwitchEnabled(false, false, "initial");
        }

        if (log.isTraceEnabled()) {
            log.trace("NioSocketConnection({},...) created -> {}", cfg.getName(), this);
        }
    }

    @Override
    public String toString() {
        // Compact identity used as the prefix of the log messages in this class. For example, name
        // plc1 with port 4000 gives [plc1:4000-C].
        return "[" + this.getConnectionName() + ":" + this.connectionCfg.getPort() + "-C]";
    }

    /**
     * Extends toString with the connected flag and the worker's runtime state, for example
     * [plc1:4000-C]:online-<state>. It reads the raw flag, not checkConnected, so calling it never
     * triggers a disconnect.
     */
    public String toStateString() {
        StringBuilder b = new StringBuilder();
        b.append(this.toString());
        b.append(":");
        if (this.connected) {
            b.append("online");
        } else {
            b.append("offline");
        }
        b.append("-").append(this.getRuntimeState());

        return b.toString();
    }

    @Override
    public WaSocConnectionState getState() {
        // Builds a new state object from this connection on every call.
        return new WaSocConnectionState(this);
    }

    @Override
    public int getSendQueueSize() {
        return this.telegramSendQueue.size();
    }

    @Override
    public List<WasocSendQueueTelegram> getSendQueueTelegrams() {
        return this.telegramSendQueue.getQueuedTelegrams();
    }

    @Override
    public String getConnectionName() {
        return this.connectionCfg.getName();
    }

    public WaSocConnectionCfg getConnectionCfg() {
        return this.connectionCfg;
    }

    public ProtocolAdapter getProtocolAdapter() {
        return this.protocolAdapter;
    }

    public NioSocketWorker getWorker() {
        return this.worker;
    }

    public String getRuntimeState() {
        return this.worker.getRuntimeState();
    }

    public NioSocketController getSocket() {
        return this.socket;
    }

    public NioSocketTelegramSendQueue getTelegramSendQueue() {
        return this.telegramSendQueue;
    }

    public int getTotalNumberOfConnections() {
        // Counts every connection name known to the registry, not only this connection.
        return this.socketConnectionRegistry.getConnectionNames().size();
    }

    public String format(byte[] tel) {
        return this.protocolAdapter.format(tel);
    }

    /**
     * @return true if enabled
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * @return true if online and connected (TCP connection up)
     */
    public boolean isConnected() {
        // Not a plain getter. checkConnected can detect a remote disconnect or a state mismatch,
        // close the socket and notify observers before the flag is returned.
        return this.checkConnected();
    }

    //// track state changes
    /**
     * called when socket connected
     */
    private void trackConnected() {
        // Cleared even when already connected, so checkConnected stops applying the establish
        // grace period.
        this.connectingStartedTime = -1;

        // Idempotent: a repeated call while connected neither logs nor notifies any observer.
        if (this.connected) {
            return;
        }
        this.connected = true;

        String remoteAddress = "?";
        // The remote address is used only in the log line, so failing to read it does not stop the
        // connect handling.
        try {
            remoteAddress = String.valueOf(this.socket.getChannel().getRemoteAddress());
        } catch (IOException e) {
            // keep "?" as remote address
        }
        log.info("{} connection established: {} (remote socket address: {})", this, this.socket, remoteAddress);

        this.stateTracker.trackConnected();

        // Observers run on the calling thread, after the tracker has recorded the connection.
        for (WaSocConnectionObserver observer : this.connectionObserverList) {
            observer.onConnect();
        }
    }

    /**
     * Counterpart of trackConnected. It returns early when already disconnected, so several
     * disconnect paths in a row, such as checkReconnect followed by disconnectSocket, notify
     * observers only once.
     */
    private void trackDisonnected(String reason, Throwable exception) {
        if (!this.connected) {
            return;
        }
        this.connected = false;

        log.info("disconnected: {} ({})", this.getConnectionName(),
                reason + (exception == null ? "" : " (" + exception + ")"));

        this.stateTracker.trackDisconnected(reason, exception);

        // For each observer, onException (only when an exception exists) comes before
        // onDisconnect.
        for (WaSocConnectionObserver observer : this.connectionObserverList) {
            if (exception != null) {
                observer.onException(reason, exception);
            }
            observer.onDisconnect();
        }

    }

    private void trackDisonnected(String reason) {
        this.trackDisonnected(reason, null);
    }
    //// end track state changes

    @Override
    public void enable() {
        // The tracker receives the old and new value before the flag changes, so it records the
        // transition even when enabling an already enabled connection.
        this.stateTracker.trackSwitchEnabled(this.enabled, true, "manually enabled");

        // Enabling only sets the flag. Binding or connecting starts in the next executeRegularWork
        // cycle.
        this.enabled = true;

        log.info("connection enabled: {}", this.getConnectionName());
    }

    @Override
    public void disable() {
        this.stateTracker.trackSwitchEnabled(this.enabled, false, "manually disabled");

        this.enabled = false;
        // A server connection also unbinds its listening socket; a client only closes its channel.
        // Both paths disconnect the send queue.
        if (this.socket.isServerSocket()) {
            this.disconnectServerSocket("connection disabled");
        } else {
            this.disconnectSocket("connection disabled");
        }
        log.info("connection disabled: {}", this.getConnectionName());
    }

    @Override
    public void reset() {
        log.info("connection reset: {}", this.getConnectionName());
        // Resets only the protocol adapter; the socket and the send queue are left as they are.
        this.protocolAdapter.reset();
    }

    @Override
    public void clearSendQueue() {
        log.info("clear send queue: {}", this.getConnectionName());
        this.telegramSendQueue.clear();
    }

    @Override
    public NioSocketStatistic getStatistics() {
        // The tracker's statistics object gets the socket's current buffer capacities, and callers
        // receive the result of takeSnapshot on it.
        NioSocketStatistic stat = this.stateTracker.getStatistics();

        if (this.socket != null) {
            int readBufferCapacity = this.socket.getReadBufferCapacity();
            int writeBufferCapacity = this.socket.getWriteBufferCapacity();

            stat.trackBufferCapacities(readBufferCapacity, writeBufferCapacity);
        }

        return stat.takeSnapshot();
    }

    @Override
    public WaSocCommunicationStateInfo getCommunicationState() {
        return this.stateTracker.getCurrentStateInfo();
    }

    @Override
    public List<WaSocCommunicationStateInfo> getCommunicationStateHistory() {
        // Wrapped in a new ArrayList, so callers can change the returned list without changing the
        // tracker's collection.
        return new ArrayList<>(this.stateTracker.getCommunicationStateHistory());
    }

    public NioSocketStateTracker getStateTracker() {
        return this.stateTracker;
    }

    /**
     * A null handler is ignored. Adding the same handler twice is allowed, and it is then called
     * twice per telegram.
     */
    public void addTelegramHandler(WaSocTelegramHandler handler) {
        if (handler != null) {
            this.dataTelegramHandlerList.add(handler);
        }
    }

    public void removeAllTelegramHandlers() {
        this.dataTelegramHandlerList.clear();
    }

    public void addConnectionObserver(WaSocConnectionObserver observer) {
        if (observer != null) {
            this.connectionObserverList.add(observer);
        }
    }

    public void removeAllConnectionObservers() {
        this.connectionObserverList.clear();
    }

    public void setSendQueueObserver(WaSocSendQueueObserver sendQueueObserver) {

        // avoid overwrite while sending elements
        synchronized (this.telegramSendQueue) {
            // This only excludes other code that also synchronizes on the queue object.
            this.telegramSendQueue.setSendQueueObserver(sendQueueObserver);
        }

    }

    ///////////////////// control methods
    /**
     * cleanup and remove connection due to termination with exception
     */
    public void terminate(Throwable terminationException) {
        // Closes the socket (unbinding a server socket), deregisters from the selector, records
        // the termination and logs statistics at debug level. Unlike destroy, it leaves the
        // enabled flag, observers and handlers in place.
        if (this.socket.isServerSocket()) {
            this.disconnectServerSocket("executor terminated with Exception: " + terminationException);
        } else {
            this.disconnectSocket("executor terminated with Exception: " + terminationException);
        }
        this.socket.deregisterSelector();
        this.handleTerminate(terminationException);

        this.stateTracker.getStatistics().takeSnapshot().logOnLevel(WaSocLoggerUtils.LogLevel.DEBUG);
    }

    @Override
    public void destroy() {

        // disable() already disconnects. The second disconnect below does not notify observers
        // again, because trackDisonnected returns early when not connected.
        this.disable();

        if (this.socket.isServerSocket()) {
            this.disconnectServerSocket("connection destroyed");
        } else {
            this.disconnectSocket("connection destroyed");
        }
        this.socket.deregisterSelector();

        // Observers and handlers are cleared only after disconnecting, so they still receive the
        // onDisconnect caused by disable().
        this.connectionObserverList.clear();
        this.dataTelegramHandlerList.clear();

        this.protocolAdapter.reset();

        this.scheduledTelegrams.clear();

        this.tryReconnectCnt = 0;

        this.lastConnectAttemptTimestamp = 0;

        // The send queue is destroyed last, after the scheduled telegrams and the reconnect state
        // are cleared.
        this.telegramSendQueue.destroy();

        this.stateTracker.getStatistics().takeSnapshot().logOnLevel(WaSocLoggerUtils.LogLevel.DEBUG);
    }

    ///////////////////// executor methods (WASOC internal)
    boolean executeSendTelegrams() {
        if (log.isTraceEnabled()) {
            log.trace("{}.executeSendTelegram()", this);
        }

        // Keeps sending queued telegrams until the queue waits for an ACK, is empty, or the
        // connection is disabled. Returns whether the last telegram sent in this call succeeded,
        // and false if none was sent.
        boolean sendBytes = false;
        do {
            // send next telegram (log and place in queue, wait)
            byte[] telToSend = this.telegramSendQueue.getTelegramToSend();
            // getTelegramToSend can return null; the stop conditions below are still checked in
            // that case.
            if (telToSend != null) {
                boolean success = this.sendTelegramToSocket(telToSend, "data");

                // The queue receives the outcome, and its isWaitingForAck/isEmpty then decide
                // whether the loop continues.
                this.telegramSendQueue.trackTelegramSendToSocket(telToSend, success);
                sendBytes = success;
            }
            if (this.telegramSendQueue.isWaitingForAck() || this.telegramSendQueue.isEmpty()) {
                break; // waiting for ACK or nothing more to send
            }
            // Checked after the send, so disabling stops further iterations but does not undo a
            // send already made.
            if (!this.isEnabled()) {
                log.warn("Connection {} disabled! Skip sending telegram: {}", this, this.format(telToSend));
                break;
            }
            if (log.isTraceEnabled()) {
                log.trace("not waiting for ack and found more telegrams to send -> send the next telegram");
            }
        } while (true);

        return sendBytes;
    }

    /**
     * Reads the telegrams the socket returns, passing the adapter's telegram filter, and routes
     * each one by type. A read IOException disconnects the socket and returns false. A
     * RuntimeException from handling is recorded and rethrown, which leaves later telegrams of the
     * same batch unhandled. Returns true when the read produced any entries at all.
     */
    boolean executeReceiveTelegram() {
        List<byte[]> incomingTelegrams;
        try {
            incomingTelegrams = this.socket.receiveTelegrams(this.protocolAdapter.getTelegramFilter());
        } catch (IOException e) {
            this.handleExceptionDuringReceivingFromSocket(e);
            return false;
        }

        try {
            for (byte[] incomingTel : incomingTelegrams) { // can also be marker array with 0 length!
                if ((incomingTel == null) || (incomingTel.length <= 0)) {
                    continue; // marker array!
                }
                this.handleTelegram(incomingTel);
            }
        } catch (RuntimeException e) {
            // because the handleDataTelegram will throw this, if handling fails
            this.handleExceptionDuringHandlingReceivedTelegram(e);
            return false;
        }

        // A batch made only of zero-length markers still returns true, because only the list size
        // is checked.
        return !incomingTelegrams.isEmpty();
    }

    /**
     * Runs checkConnected first to reconcile the flag. It accepts only while no peer is connected
     * and the connection is enabled, so a server here serves one peer at a time. A client socket
     * only logs an error.
     */
    void executeAccept(WasocSelectorWrapper selector) {
        try {
            this.checkConnected();

            if (this.socket.isClientSocket()) {
                // it should not happen...
                log.error("{} try to accept connections on non server socket {}! IGNORE!", this, this.socket);
            } else {
                if (!this.connected) {
                    if (!this.enabled) {
                        log.trace("{} do not waiting for connections on server socket because connection not enabled",
                                this);
                    } else {
                        log.trace("{} waiting for connections on server socket {} (call socket.accept())", this,
                                this.socket);
                        this.socket.accept();
                        // On success, the new channel is registered for reads and observers are
                        // notified. If no connection results, the disconnect tracking does nothing
                        // unless the flag was set.
                        if (this.socket.isConnected()) {
                            this.connectionEstablished(selector);
                        } else {
                            this.trackDisonnected("accept failed");
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An accept error closes the connection and unbinds. tryBind binds again in a later
            // cycle if the controller then reports the server socket as unbound and the connection
            // is enabled.
            this.handleExceptionDuringSocketAccept(e);
        }
    }

    /**
     * Fixed order. Idle or disabled disconnects come before any bind or connect. Binding comes
     * before connecting. The flush at the end pushes out data still buffered in the controller
     * after the earlier steps.
     */
    void executeRegularWork(WasocSelectorWrapper selector, int iteration) {
        // One timestamp for the whole cycle keeps every time check in this pass consistent.
        long now = System.currentTimeMillis();

        this.checkReconnect(now); // close socket, if the idle time exceeds the configured time

        this.tryBind(selector, now);

        this.tryConnect(selector, now);

        this.tryResendUnacknowledgedTelegrams(now);

        this.trySendScheduledTelegrams(now);

        this.trySendAliveTelegram(now);

        this.tryFlushToChannel(now);
    }

    void executeIdleWork(WasocSelectorWrapper selector, int iteration) {
    }

    //--------------------------------------------------------------------------
    //-- Telegram Sending
    //--------------------------------------------------------------------------

    /**
     * the default sending of telegrams is (sync vs. async) based on the configuration
     */
    @Override
    public void sendTelegram(OutboundTelegram telegram) {
        // Chooses per call from the configuration: asynchronous sending means the caller does not
        // block for the ACK. No timeout is passed.
        boolean asyncSending = this.getConnectionCfg().isAsyncSending();
        this.internalSendDataTelegram(telegram, !asyncSending, null);
    }

    @Override
    public void sendTelegramSync(OutboundTelegram telegram) throws SendTelegramException {
        this.internalSendDataTelegram(telegram, true, null);
    }

    @Override
    public void sendTelegramSync(OutboundTelegram telegram, Long timeout)
            throws SendTelegramException, SendTelegramTimeoutException {
        this.internalSendDataTelegram(telegram, true, timeout);
    }

    /**
     * blocking - wait until telegram is acknowledged (if protocol supports acknowledge)
     */
    @Override
    @Deprecated
    public void sendTelegram(OutboundTelegram telegram, Long timeout) {
        // Deprecated alias that blocks exactly like sendTelegramSync with a timeout.
        this.sendTelegramSync(telegram, timeout);
    }

    /**
     * does not wait until the telegram is acknowledged
     */
    @Override
    public void sendTelegramAsync(OutboundTelegram telegram) throws SendTelegramException {
        this.internalSendDataTelegram(telegram, false, null);
    }

    /**
     * Place the telegram in the send queue, optionally blocking until it is acknowledged.
     */
    public void internalSendDataTelegram(OutboundTelegram telegram, boolean blockUntilAcknowledged, Long timeout) {
        // A disabled connection is refused before any tracking. Past that check, every path
        // records both an enqueue and a finish in the tracker. Exceptions are rethrown unchanged
        // via throwAsUnchecked, so checked exceptions from the queue escape without being
        // declared.
        boolean success = false;

        // Start time is captured only when debug logging is enabled.
        boolean timelogging = log.isDebugEnabled();

        long starttime = timelogging ? System.nanoTime() : 0L;

        Throwable sendException = null;

        if (!this.isEnabled()) {
            log.trace("{} not enabled -> failed to send telegram: {}", this, telegram);
            // Refused here, so the tracker never records telegrams sent while disabled.
            throw new SendTelegramException(true, "Failed to send telegram! " + this + " is not enabled (state = "
                    + this.getRuntimeState() + "). Telegram: " + telegram);
        }

        if (log.isTraceEnabled()) {
            log.trace("{} send data telegram: {}", this, telegram);
        }

        try {
            this.stateTracker.trackSendTelegramEnqueued(telegram, blockUntilAcknowledged);

            // A false result from waiting for the worker to start refuses the send, after the
            // enqueue has already been tracked.
            if (!this.worker.waitUntilStarted()) {
                log.trace("{} not running -> failed to send telegram: {}", this, telegram);
                throw new SendTelegramException(true, "Failed to send telegram! " + this
                        + " is not running (state = " + this.getRuntimeState() + "). Telegram: " + telegram);
            }

            // place into queue and wait until socket ready to send:
            this.telegramSendQueue.sendDataTelegram(telegram, blockUntilAcknowledged, timeout);

            // Reached only when the queue call returns normally: after the ACK when blocking,
            // after placing the telegram otherwise.
            success = true;

        } catch (Throwable t) {
            // Kept for the finally block, which passes it to the tracker and the failure log.
            sendException = t;

            // throw the exception as is
            WaSocUtilities.throwAsUnchecked(t);
        } finally {
            // Runs on both success and failure, so every tracked enqueue gets a matching finish
            // record.
            this.stateTracker.trackSendTelegramFinished(telegram, blockUntilAcknowledged, success, sendException);

            if (timelogging || (sendException != null)) {
                if (sendException != null) {
                    log.debug("{} sending data telegram failed after {} ms (Exception: {}) -> telegram: {}", this,
                            WaSocUtilities.millisStringForNanos(System.nanoTime() - starttime), sendException,
                            telegram);
                } else {
                    log.debug("{} received ACK after {} ms -> telegram: {}", this,
                            WaSocUtilities.millisStringForNanos(System.nanoTime() - starttime), telegram);
                }
            }
        }
    }

    ////////////////////// regular work //////////////////////////
    /**
     * return true on success
     */
    private boolean tryResendUnacknowledgedTelegrams(long now) {
        // Asks the queue for a telegram due for resend at this time and writes it straight to the
        // socket, outside the send loop. Returns true when nothing was due or the write worked,
        // and false when not connected or the write failed. An IOException disconnects the socket.
        try {
            if (log.isTraceEnabled()) {
                log.trace("{}.tryResendUnacknowledgedTelegrams(now)", this);
            }

            if (!this.checkConnected()) {
                log.trace("{} - do not resend any telegram when not connected: {}", this, this.socket);
                return false;
            }
            boolean success = true;
            byte[] telToResend = this.telegramSendQueue.getTelegramToResend(now);
            if (telToResend != null) {
                log.info("{} - resend telegram to socket {}:  {}", this, this.socket, format(telToResend));
                if (log.isDebugEnabled()) {
                    log.debug("{} - resend telegram to socket {}:  {}", this, this.socket, format(telToResend));
                }
                success = this.socket.send(telToResend);
                if (!success) {
                    log.warn("{} - failed resending telegram to socket {}:  {}", this, this.socket,
                            format(telToResend));
                }

                // Both the queue and the tracker receive the outcome of the resend.
                this.telegramSendQueue.trackTelegramResendToSocket(telToResend, success);
                this.stateTracker.trackResendUnacknowledgedTelegram(telToResend, success);
            }
            return success;
        } catch (IOException e) {
            this.handleExceptionDuringResendingToSocket(e);
            return false;
        }
    }

    /**
     * send scheduled telegrams (currently only delayed data ACK and NACK telegrams) whose send time is reached
     */
    private void trySendScheduledTelegrams(long now) {
        // Sends every scheduled telegram whose time has come, earliest first. PriorityQueue is not
        // stable, so entries with equal times leave in no defined order. Each due entry is removed
        // before it is sent and is not put back.
        while (!this.scheduledTelegrams.isEmpty()) {
            ScheduledTelegram tel = this.scheduledTelegrams.peek();
            // Example: entries due at 1000 and 1500 with now = 1200; the first is sent and the
            // loop stops at the second.
            if (tel.sendTimeMs > now) {
                break; // queue is order by send time
            }
            tel = this.scheduledTelegrams.remove();
            if (log.isTraceEnabled()) {
                log.info("send scheduled telegram: type={}, tel={} (scheduled at  {})(#scheduled={})", tel.type,
                        tel.telegram, WaSocDateTimeUtilities.getTimeAsString(tel.sendTimeMs),
                        this.scheduledTelegrams.size());
            }

            this.sendTelegramToSocket(tel.telegram, tel.type);
        }
    }

    private void trySendAliveTelegram(long now) {
        // A rate of 0 turns alive telegrams off. Otherwise one is sent only when connected, not
        // waiting for an ACK, the queue is empty, and at least the rate has passed since the last
        // enqueue. Example: rate 10000, last enqueue at 50000; now 58000 gives idle 8000, so
        // nothing is sent, while now 60000 gives 10000 and one is enqueued.
        long aliveTelegramRate = this.protocolAdapter.getSendAliveTelegramRate();
        if (aliveTelegramRate == 0) {
            log.trace("{} - no alive telegram sending configured for the protocol adapter {}...", this,
                    this.protocolAdapter);
            return;
        }
        if (!this.checkConnected()) {
            log.trace("{} - no alive telegram sending when not connected {}...", this, this.protocolAdapter);
            return;
        }
        if (this.telegramSendQueue.isWaitingForAck()) {
            log.trace("{} - no alive telegram sending while waiting for acknowledge", this);
            return;
        }
        if (!this.telegramSendQueue.isEmpty()) {
            log.trace("{} - no alive telegram sending while pending telegrams to send ", this);
            return;
        }

        log.trace("{} - check alive telegram sending with rate {} ms", this, aliveTelegramRate);

        long lastSendTimestamp = this.telegramSendQueue.getLastTelegramEnqueueTimestamp();
        long idleDuration = now - lastSendTimestamp;

        if (idleDuration >= aliveTelegramRate) {
            // Goes through the send queue, not directly to the socket; the returned bytes are used
            // only for tracking.
            byte[] aliveTel = this.telegramSendQueue.sendAliveTelegram();
            this.stateTracker.trackSendAliveTelegram(aliveTel);
        } else {
            log.trace("{} - no alive telegram because not jet neccessary (last telegram only {} ms (< {} ms) ago...",
                    this, idleDuration, aliveTelegramRate);
        }

    }

    private void handleTelegram(byte[] tel) {
        if (log.isTraceEnabled()) {
            log.trace("{}.handleTelegram({})", this, this.format(tel));
        }

        // Order matters when the adapter's predicates overlap: ACK wins over NACK, then alive,
        // then data. Anything else is only logged.
        if (this.protocolAdapter.isAckTelegram(tel)) {
            this.handleAckTelegram(tel);
        } else if (this.protocolAdapter.isNAckTelegram(tel)) {
            this.handleNAckTelegram(tel);
        } else if (this.protocolAdapter.isAliveTelegram(tel)) {
            this.handleAliveTelegram(tel);
        } else if (this.protocolAdapter.isDataTelegram(tel)) {
            this.handleDataTelegram(tel);
        } else {
            this.handleUnexpectedTelegram(tel);
        }
    }

    private void handleAckTelegram(byte[] tel) {
        if (log.isTraceEnabled()) {
            log.trace("{}.handleAckTelegram({})", this, this.format(tel));
        }

        // Matching the ACK to an outstanding telegram is left to the queue.
        this.telegramSendQueue.trackAck(tel);
    }

    private void handleNAckTelegram(byte[] tel) {
        if (log.isTraceEnabled()) {
            log.trace("{}.handleNAckTelegram({})", this, this.format(tel));
        }

        this.telegramSendQueue.trackNAck(tel);
    }

    /**
     * Synchronized on this connection, the same monitor the ACK/NACK senders use. The check result
     * is computed first, the adapter is told the telegram is handled whatever the result, and only
     * then is the reply sent: an ACK when valid, a NACK carrying the error otherwise.
     */
    private synchronized void handleAliveTelegram(byte[] tel) {
        if (log.isTraceEnabled()) {
            log.trace("{}.handleAliveTelegram({})", this, this.format(tel));
        }
        if (log.isDebugEnabled()) {
            log.debug("{} - received alive telegram: {} ", this, this.format(tel));
        }

        ProtocolError protocolError = this.protocolAdapter.checkAliveTelegram(tel,
                this.telReceivedWaitForHandlingFinished);

        // confirm is always called after the duplicate check
        this.protocolAdapter.confirmTelegramHandled();

        if (protocolError == null) {
            this.stateTracker.trackReceivedAliveTelegram(tel);
            this.sendAliveAckTelegram(tel);
        } else {
            this.stateTracker.trackReceivedAliveTelegramIsInvalid(tel, protocolError);

            log.error("{} - received invalid alive telegram ({}): {})", this, protocolError, this.format(tel));
            this.sendAliveNAckTelegram(tel, protocolError);
        }
    }

    private void handleUnexpectedTelegram(byte[] tel) {
        if (log.isTraceEnabled()) {
            log.trace("{}.handleUnexpectedTelegram({})", this, this.format(tel));
        }

        // Unexpected telegrams get no reply and no tracker entry; they are only logged as a
        // warning.
        log.warn("{} - received unexpected telegram: {})", this, this.format(tel));
    }

    /**
     * Validates the raw bytes and builds an InboundTelegram. When the telegram is valid, it passes
     * it to the handlers in list order. After that it sends an ACK or a NACK, and the adapter
     * confirms only on success. A handler exception is rethrown at the very end, so the NACK goes
     * out first.
     */
    private void handleDataTelegram(byte[] tel) {
        boolean success = false;

        if (log.isTraceEnabled()) {
            log.trace("{}.handleDataTelegram({})", this, this.format(tel));
        }

        ProtocolError protocolError = this.protocolAdapter.checkDataTelegram(tel,
                this.telReceivedWaitForHandlingFinished);

        // Built before the validity result is used, so an InboundTelegram exists for both the
        // valid and the invalid tracking call.
        InboundTelegram telegram = this.protocolAdapter.prepareTelegram(tel);

        Throwable telegramHandlingException = null;

        if (protocolError == null) {

            int handlerListSize = this.dataTelegramHandlerList.size();

            if (log.isTraceEnabled()) {
                String handlerListStr = this.dataTelegramHandlerList.stream().map(h -> h.toString())
                        .collect(Collectors.joining(", "));
                log.trace("{} received data telegram {} and delivered it to #{} telegram handlers: {}", this,
                        this.format(tel), handlerListSize, handlerListStr);
            } else if (log.isDebugEnabled()) {
                log.debug("{} received data telegram {} and delivered it to #{} telegram handlers", this,
                        this.format(tel), handlerListSize);
            }

            if (handlerListSize == 0) {
                log.warn("{} no telegram handler found for telegram: {}!", this, this.format(tel));
            }

            this.stateTracker.trackReceivedDataTelegram(telegram);

            // Set just before the handlers run and cleared after the loop. A throwing handler is
            // caught inside the loop, so the field is reset in that case as well.
            this.telReceivedWaitForHandlingFinished = tel;

            success = true;

            for (WaSocTelegramHandler telegramHandler : this.dataTelegramHandlerList) {

                // global sequence
                TelegramSequenceInfo seqInfo = (this.socketConnectionRegistry == null) ? null
                        : this.socketConnectionRegistry.getNextTelegramSequenceInfo();

                // The same InboundTelegram instance is reused for all handlers, so its connection
                // data is overwritten before each call.
                telegram.setConnectionData(this.connectionCfg.getName(), seqInfo);

                try {

                    // Short-circuit: once one handler returns false, later handlers are not
                    // called. The loop still runs and fetches a sequence info for each of them.
                    success = success && telegramHandler.handleTelegram(telegram);
                } catch (Throwable e) {
                    // The first throwing handler ends the loop; no later handler sees this
                    // telegram.
                    telegramHandlingException = e;
                    success = false;
                    break;
                }
            }
            this.telReceivedWaitForHandlingFinished = null;

            this.stateTracker.trackReceivedDataTelegramHandled(telegram, success, telegramHandlingException);

        } else {
            // Invalid telegrams reach no handler. success stays false, so a NACK carrying the
            // protocol error is sent below.
            log.error("{} - ignore received invalid data telegram ({}): {})", this, protocolError, this.format(tel));

            this.stateTracker.trackReceivedDataTelegramIsInvalid(telegram, protocolError);
        }

        // Example: two handlers where the first returns false gives success false and a NACK with
        // a null protocol error. A valid telegram with no handlers keeps success true and is ACKed
        // despite the warning above.
        if (success) {

            // Only successful data telegrams are confirmed to the adapter; after a NACK the
            // adapter is not told the telegram was handled.
            this.protocolAdapter.confirmTelegramHandled();

            // success - send ACK:
            this.afterTelegramHandlingSuccess(telegram, tel);
        } else {
            // failed prepare or handle -> send NACK:
            this.afterTelegramHandlingFailure(telegram, tel, protocolError, telegramHandlingException);
        }

        // Thrown after the NACK has been sent; executeReceiveTelegram records it and passes it on
        // to the worker.
        if (telegramHandlingException != null) {
            // throw out, to be catched in handleExceptionDuringHandlingReceivedTelegram(RuntimeException e)
            WaSocUtilities.throwAsUnchecked(telegramHandlingException);
        }
    }

    ////////////////////// ACK/NACK /////////////////////////////
    private boolean sendTelegramToSocket(byte[] telToSend, String type) {
        // Shared low-level write for data, ACK/NACK, alive replies and scheduled telegrams. A
        // false result from the controller only logs a warning. An IOException disconnects the
        // socket, including the send queue, and also returns false.
        try {
            if (log.isDebugEnabled()) {
                log.debug("{} - send {} telegram to socket {}:  {}", this, type, this.socket, this.format(telToSend));
            }
            boolean success = this.socket.send(telToSend);
            if (!success) {
                log.warn("{} - failed sending {} telegram to socket {}:  {}", this, type, this.socket,
                        this.format(telToSend));
            }

            return success;
        } catch (IOException e) {
            this.handleExceptionDuringSendingToSocket(e);
            return false;
        }
    }

    /**
     * Thin synchronized wrapper. Java monitors are reentrant, so the synchronized(this) block
     * inside sendDataAckTelegram does not block the thread.
     */
    private synchronized void afterTelegramHandlingSuccess(InboundTelegram telegram, byte[] rawTel) {
        if (log.isTraceEnabled()) {
            log.trace("{}.afterTelegramHandlingSuccess({}, {})", this, telegram, rawTel);
        }

        this.sendDataAckTelegram(telegram, rawTel);
    }

    /**
     * The protocol error is null when a handler failed instead of the check. The handler exception
     * is only logged here and is not part of the NACK.
     */
    private synchronized void afterTelegramHandlingFailure(InboundTelegram telegram, byte[] rawTel,
            ProtocolError errorCode, Throwable telegramHandlingException) {
        if (log.isTraceEnabled()) {
            log.trace("{}.afterTelegramHandlingFailure({}, {},{}, {})", this, telegram, rawTel, errorCode,
                    String.valueOf(telegramHandlingException));
        }

        this.sendDataNAckTelegram(telegram, rawTel, errorCode);
    }

    /**
     * The send time is absolute. Example: a delay of 200 at current time 10000 gives 10200, sent
     * by the first regular cycle whose now is at least 10200. Both callers hold this connection's
     * lock.
     */
    private void scheduleTelegram(byte[] tel, String type, long delayMs) {
        if (log.isTraceEnabled()) {
            log.trace("schedule telegram in {} ms: type={}, tel={}", delayMs, type, tel);
        }

        this.scheduledTelegrams.add(new ScheduledTelegram(System.currentTimeMillis() + delayMs, tel, type));
    }

    /**
     * send an ACK telegram (with scheduled delay, if configured)
     */
    public byte[] sendDataAckTelegram(InboundTelegram telegram, byte[] rawTel) {
        byte[] ackTel;
        synchronized (this) {
            // A null from the adapter means no ACK is produced for this telegram, and only a debug
            // line is written. Otherwise the configured acknowledge delay decides: null sends at
            // once, and any value, even 0, schedules the ACK for regular work.
            ackTel = this.protocolAdapter.createAckTelegram(rawTel);
            if (ackTel != null) {
                Long ackDelay = this.getConnectionCfg().getAcknowledgeDelay();
                if (ackDelay != null) {
                    this.scheduleTelegram(ackTel, "data ACK  (delayed)", ackDelay);
                } else {
                    this.sendTelegramToSocket(ackTel, "data ACK");
                }
            } else {
                this.skipAckTelegramFor(rawTel, null, "data ACK");
            }
        }

        // Returns the ACK bytes whether they were sent at once or scheduled, or null when none
        // were created.
        return ackTel;
    }

    /**
     * send an NACK telegram (with scheduled delay, if configured)
     */
    public byte[] sendDataNAckTelegram(InboundTelegram telegram, byte[] rawTel, ProtocolError errorCode) {
        byte[] nackTel;
        synchronized (this) {
            // Same as the ACK path, but the protocol error is passed to the adapter. It shares the
            // acknowledge delay setting, so NACKs are delayed exactly like ACKs.
            nackTel = this.protocolAdapter.createNAckTelegram(rawTel, errorCode);
            if (nackTel != null) {
                Long ackDelay = this.getConnectionCfg().getAcknowledgeDelay();
                if (ackDelay != null) {
                    this.scheduleTelegram(nackTel, "data NACK (delayed)", ackDelay);
                } else {
                    this.sendTelegramToSocket(nackTel, "data NACK");
                }
            } else {
                this.skipAckTelegramFor(rawTel, errorCode, "data NACK");
            }
        }

        return nackTel;
    }

    public byte[] sendAliveAckTelegram(byte[] aliveTel) {
        byte[] ackTel;
        synchronized (this) {
            // Alive replies ignore the acknowledge delay and are written at once whenever the
            // adapter creates one.
            ackTel = this.protocolAdapter.createAckTelegram(aliveTel);
            if (ackTel != null) {
                this.sendTelegramToSocket(ackTel, "alive ACK");
            } else {
                this.skipAckTelegramFor(aliveTel, null, "alive ACK");
            }
        }

        return ackTel;
    }

    // for invalid alive telegrams
    public byte[] sendAliveNAckTelegram(byte[] aliveTel, ProtocolError errorCode) {
        byte[] nackTel;
        synchronized (this) {
            // Also written at once. A null from the adapter means no NACK is sent for this error.
            nackTel = this.protocolAdapter.createNAckTelegram(aliveTel, errorCode);
            if (nackTel != null) {
                this.sendTelegramToSocket(nackTel, "alive NACK");
            } else {
                this.skipAckTelegramFor(aliveTel, errorCode, "alive NACK");
            }
        }

        return nackTel;
    }

    /**
     * Only logs at debug level when the adapter produced no reply. It is protected, so a subclass
     * can override it.
     */
    protected void skipAckTelegramFor(byte[] receivedRawTel, ProtocolError errorCode, String type) {
        if (log.isDebugEnabled()) {
            if (errorCode != null) {
                log.debug(
                        "{} - skip {} telegram after protocol error {} to socket {}. Received telegram: {}", this, type,
                        errorCode, this.socket, this.format(receivedRawTel));
            } else {
                log.debug("{} - skip {} telegram to socket {}. Received telegram: {}", this, type, this.socket,
                        this.format(receivedRawTel));
            }
        }
    }

    ////////////////////// connection methods ////////////////////////////
    private void tryConnectTelegramSendQueue(WasocSelectorWrapper selector) {
        try {
            // An IOException here is tracked and turned into a RuntimeException. It propagates out
            // of connectionEstablished into executeAccept or tryConnect, and neither of them
            // catches RuntimeException.
            this.telegramSendQueue.connect(selector);
        } catch (IOException e) {
            this.handleExceptionDuringTelegramQueueConnect(e);
        }
    }

    private void tryBind(WasocSelectorWrapper selector, long now) {
        try {
            // Binds only a server socket that is neither connected nor already bound, so once it
            // is listening, later cycles do nothing here.
            if (this.socket.isServerSocket() && !this.socket.isConnected() && !this.socket.isServerSocketBound()) {
                if (!this.enabled) {
                    log.trace("{} do not bind server socket because connection not enabled", this);
                } else {
                    this.socket.bind();

                    // only register selector if bound was successful and no exception thrown!
                    this.socket.registerSelectorOnServerSocketChannel(selector, SelectionKey.OP_ACCEPT, this);
                }
            }

        } catch (IOException e) {
            // Bind errors also unbind, so the condition above allows another bind attempt in a
            // later cycle.
            this.handleExceptionDuringSocketBind(e);
        }
    }

    private void tryConnect(WasocSelectorWrapper selector, long now) {
        // Checked for both socket types, but only client sockets connect here; server sockets use
        // tryBind and executeAccept.
        if (!this.enabled) {
            log.trace("{} do not try to reconnect because connection not enabled", this);
            return;
        }
        try {
            // Reconciles the flag with the socket before deciding whether a connect is needed.
            this.checkConnected();

            if (this.socket.isClientSocket()) {
                if (this.connected) {
                    // nothing to be done (already connected)
                } else {
                    // Throttle example: rate 5000, last attempt at 20000. At now 23000 the gap of
                    // 3000 is too small and nothing happens; at 25000 a new attempt starts.
                    long minimumConnectAttemptRateMs = this.connectionCfg.getMinimumConnectAttemptRate();
                    long timeSinceLastConnectMs = now - this.lastConnectAttemptTimestamp;

                    if (timeSinceLastConnectMs < minimumConnectAttemptRateMs) {
                        log.trace(
                                "{} do not try again to connect yet. Minimum connect attempt rate was configured to {} ms, last connect attempt was {} ms ago. Socket: {}",
                                this, minimumConnectAttemptRateMs, timeSinceLastConnectMs, this.socket);
                    } else {
                        log.trace("{} try to reconnect {}", this, this.socket);

                        // Uses a fresh clock reading, not now. connectingStartedTime starts the
                        // grace period that checkConnected applies.
                        this.lastConnectAttemptTimestamp = System.currentTimeMillis();
                        this.connectingStartedTime = this.lastConnectAttemptTimestamp;

                        this.socket.connect();
                        // If the controller does not report a connection right after connect(),
                        // the attempt counts as failed and the retry counter grows.
                        if (this.socket.isConnected()) {
                            this.connectionEstablished(selector);

                        } else {
                            this.trackDisonnected("connect failed");

                            // The first failure after a success, or since creation, warns once;
                            // later failures follow the modulo cadence below.
                            if (this.tryReconnectCnt == 0) {
                                log.warn("{} failed to connect client socket -> try to reconnect in {} ms", this,
                                        minimumConnectAttemptRateMs);
                            } else {
                                log.trace("{} failed to connect client socket (try #{}) -> try to reconnect in {} ms",
                                        this, this.tryReconnectCnt, minimumConnectAttemptRateMs);

                                if ((this.tryReconnectCnt % RETRY_CONNECT_WARN_MODULO) == 0) {
                                    log.warn("{} failed to connect client for {} times (reconnect rate: {} ms)", this,
                                            this.tryReconnectCnt, minimumConnectAttemptRateMs);
                                }
                            }
                            // NOTE: do not register selector if failed to connect
                            this.tryReconnectCnt++;
                        }
                    }
                }
            }
        } catch (ClosedByInterruptException e) {
            // An interrupt-caused close during a requested stop is not tracked; otherwise it is
            // tracked like any other connect error. The counter grows in both cases.
            if (!this.worker.isStopRequested()) {
                this.handleExceptionDuringSocketConnect(e, this.tryReconnectCnt);
            }
            this.tryReconnectCnt++;
        } catch (IOException e) {
            // Connect errors only update statistics and do not close the socket. The next attempt
            // again waits for the minimum rate, because the timestamp was set before connect().
            this.handleExceptionDuringSocketConnect(e, this.tryReconnectCnt);
            this.tryReconnectCnt++;
        }
    }

    /**
     * flush ByteBuffer to Channel
     */
    private void tryFlushToChannel(long now) {
        try {
            // Flushes only when the controller reports a connection; a flush error disconnects the
            // socket.
            if (this.socket.isConnected()) {
                this.socket.flushToChannel();
            }
        } catch (IOException e) {
            this.handleExceptionDuringFlushingToSocket(e);
        }
    }

    /**
     * Runs after a successful accept or connect. It registers the channel for reads, passing this
     * connection along, resets the retry counter, marks the connection as connected and notifies
     * observers, then connects the send queue to the selector.
     */
    private void connectionEstablished(WasocSelectorWrapper selector) {
        this.socket.registerSelector(selector, SelectionKey.OP_READ, this);
        this.tryReconnectCnt = 0;

        this.trackConnected();

        this.tryConnectTelegramSendQueue(selector);
    }

    /**
     * disconnects when the connection is disabled or the idle time exceeds the max idle time
     * @return true if disconnect performed
     */
    private boolean checkReconnect(long now) {
        // Idle time is read before the connection check. A disabled but still connected connection
        // is closed whatever its idle time. Otherwise a positive disconnect idle time closes it
        // once exceeded: with a maximum of 30000, an idle time of 30001 closes it and 30000 keeps
        // it. A maximum of 0 or below turns the idle check off.
        long idleTime = this.socket.idleTime(now);
        long maxIdleTime = this.protocolAdapter.getDisconnectIdleTime();
        if (log.isTraceEnabled()) {
            log.trace("{}.checkReconnect(): socketIdleTime={} disconnectIdleTime={}", this, idleTime, maxIdleTime);
        }

        if (!this.checkConnected()) {
            log.trace("{}.checkReconnect(): currently not connected anyway...", this);
            return false;
        }
        if (!this.enabled) {
            // if meanwhile disabled - disconnect even if not idle
            log.debug("{} disconnect because connection not enabled!", this);
            try {
                // Only the socket is closed here. trackDisonnected in finally runs even if
                // disconnect throws, so the flag and the observers still change.
                this.socket.disconnect();
            } catch (IOException e) {
                log.trace("{} Unexpected Exception during disconnect", this, e);
            } finally {
                this.trackDisonnected("disconnect called (disabled)");
            }
            return true;

        } else if ((maxIdleTime > 0) && (idleTime > maxIdleTime)) {
            log.debug("{} disconnect because idle for too long ({} > {} ms)!", this, idleTime, maxIdleTime);
            try {
                this.socket.disconnect();
            } catch (IOException e) {
                log.trace("{} Unexpected Exception during disconnect", this, e);
            } finally {
                this.trackDisonnected("disconnect called (idle for too long)");
            }
            return true;
        }
        return false;
    }

    ///////////////////// exception handling //////////////////////
    private void handleExceptionDuringReceivingFromSocket(IOException e) {
        // Records the error first, then closes with the exception attached, so observers get
        // onException before onDisconnect.
        this.stateTracker.trackExceptionDuringReceivingFromSocket(e);
        this.disconnectSocket("Receive Exception", e);
    }

    private void handleExceptionDuringHandlingReceivedTelegram(RuntimeException e) {
        this.stateTracker.trackExceptionDuringHandlingReceivedTelegram(e);
        // Rethrown unchanged to the caller; a handler failure does not disconnect anything.
        throw e; // again throw
    }

    private void handleExceptionDuringSendingToSocket(IOException e) {
        this.stateTracker.handleExceptionDuringSendingToSocket(e);
        this.disconnectSocket("Send Exception", e);
    }

    private void handleExceptionDuringResendingToSocket(IOException e) {
        this.stateTracker.handleExceptionDuringResendingToSocket(e);
        this.disconnectSocket("Resend Exception", e);
    }

    private void handleExceptionDuringFlushingToSocket(IOException e) {
        // Flush errors close the connection just like send and resend errors; reconnecting is left
        // to later regular work cycles.
        this.stateTracker.handleExceptionDuringFlushingToSocket(e);
        this.disconnectSocket("Flush Exception", e);
    }

    private void handleExceptionDuringSocketBind(IOException e) {
        this.stateTracker.trackExceptionDuringSocketBind(e);
        // Bind and accept errors go through disconnectServerSocket, which also unbinds the
        // listening socket.
        this.disconnectServerSocket("Bind Exception", e);
    }

    private void handleExceptionDuringSocketAccept(IOException e) {
        this.stateTracker.trackExceptionDuringSocketAccept(e);
        this.disconnectServerSocket("Accept Exception", e);
    }

    /**
     * not disconnect, only for statistics...
     */
    private void handleExceptionDuringSocketConnect(IOException e, int reconnectAttempts) {
        // reconnectAttempts is the counter value before the caller increments it.
        this.stateTracker.trackExceptionDuringSocketConnect(e, reconnectAttempts);
    }

    /**
     * tracks the exception and throws a RuntimeException
     */
    private void handleExceptionDuringTelegramQueueConnect(IOException e) {
        this.stateTracker.trackExceptionDuringTelegramQueueConnect(e);

        // The original IOException is kept as the cause.
        throw new RuntimeException(
                "Failed to connect telegram send queue for " + this + "! Caught: " + e, e);
    }

    private void handleTerminate(Throwable terminationException) {
        this.stateTracker.trackTerminated(terminationException);
    }

    ///////////////////// end exception handling ////////////////////////
    /**
     * @return true if currently connected
     */
    private boolean checkConnected() {

        // Reconciles the flag with the socket in both directions. If the flag is set but the
        // socket is down, a remote disconnect is tracked. If the flag is clear but the socket is
        // up, this is tolerated within the grace period after a connect attempt; otherwise it is a
        // state mismatch and the socket is closed. The flag is never set to true here.
        if (this.connected && !this.socket.isConnected()) {
            // disconnect from remote

            log.debug("{} disconnected from  remote {}", this, this.socket);
            this.trackDisonnected("disconnect (from remote)");
        } else if (!this.connected && this.socket.isConnected()) {

            // Example: an attempt started at 10000 and now is 14000; 4000 <= 5000, so it keeps
            // waiting. At 15001 the mismatch disconnects. With -1, any such mismatch disconnects
            // at once.
            if ((this.connectingStartedTime > 0)
                    && ((System.currentTimeMillis() - this.connectingStartedTime) <= CONNECTION_EXTABLISH_TIMEOUT)) {
                // established in callbak
                log.debug("{} connecting in progress {}", this, this.socket);
            } else {
                // state problem!?!
                if (this.socket.isServerSocket()) {
                    this.disconnectServerSocket("state mismatch");
                } else {
                    this.disconnectSocket("state mismatch");
                }
            }
        }

        return this.connected;
    }

    /**
     * close the channel of the socket
     */
    private void disconnectSocket(String reason) {
        this.disconnectSocket(reason, null);
    }

    /**
     * close the channel of the socket
     */
    private void disconnectSocket(String reason, Throwable exception) {
        // Closes the channel and only logs any error. The finally block always tracks the
        // disconnect with the given exception, even when close fails.
        try {
            this.socket.disconnect();
        } catch (Throwable e) {
            // ignore
            log.debug("{} - disconnectSocket({}): {} ", this, reason, e, e);
        } finally {
            this.trackDisonnected("disconnect (" + reason + ")", exception);
        }
        // The queue is disconnected after observers have been told about the disconnect.
        this.telegramSendQueue.disconnect();
    }

    /**
     * close the server socket
     */
    private void disconnectServerSocket(String reason) {
        this.disconnectServerSocket(reason, null);
    }

    /**
     * close the server socket
     */
    private void disconnectServerSocket(String reason, Throwable exception) {
        try {
            // Closes the connected channel and the queue first, then unbinds the listening socket,
            // but only for a server controller. Any error is logged at debug level and swallowed.
            this.disconnectSocket(reason, exception); // includes telegram queue disconnect

            if (this.socket.isServerSocket()) {
                this.socket.unbind();
            }
        } catch (Throwable e) {
            log.debug("{} - disconnect({}): {} ", this, reason, e, e);
            // ignore
        }
    }

    ///// inner class ///////////////////////////

    private static class ScheduledTelegram implements Comparable<ScheduledTelegram> {
        /**
         * Absolute send time in epoch milliseconds; it is the only ordering key.
         */
        final long sendTimeMs;

        final byte[] telegram;
        final String type;

        public ScheduledTelegram(long sendTimeMs, byte[] telegram, String type) {
            super();
            this.sendTimeMs = sendTimeMs;
            this.telegram = telegram;
            this.type = type;
        }

        @Override
        public int compareTo(ScheduledTelegram o) {
            // Long.compare avoids the overflow that subtracting two times could cause; equal times
            // compare as 0.
            return Long.compare(this.sendTimeMs, o.sendTimeMs);
        }

        @Override
        public String toString() {
            // Shows the send time and the telegram in hex, without using the protocol adapter's
            // format.
            return this.getClass().getSimpleName() + "(at " + WaSocDateTimeUtilities.getTimeAsString(this.sendTimeMs)
                    + " send " + ByteUtilities.toHex(this.telegram) + ")";
        }
    }
}
