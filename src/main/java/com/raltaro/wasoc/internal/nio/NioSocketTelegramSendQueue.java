package com.raltaro.wasoc.internal.nio;

import com.raltaro.wasoc.api.cfg.WaSocConnectionCfg;
import com.raltaro.wasoc.api.exception.SendTelegramException;
import com.raltaro.wasoc.api.exception.SendTelegramTimeoutException;
import com.raltaro.wasoc.api.sendqueue.WaSocSendQueueInformation;
import com.raltaro.wasoc.api.sendqueue.WaSocSendQueueInitializer;
import com.raltaro.wasoc.api.sendqueue.WaSocSendQueueObserver;
import com.raltaro.wasoc.api.sendqueue.WasocSendQueueTelegram;
import com.raltaro.wasoc.api.telegram.OutboundTelegram;
import com.raltaro.wasoc.internal.WaSocDateTimeUtilities;
import com.raltaro.wasoc.internal.WaSocUtilities;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapter;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * send queue for store Sending telegrams in LinkedBlockingQueue {@link #sendQueue} to send telegrams one by one in fifo
 * order.
 */
public class NioSocketTelegramSendQueue
    implements WaSocSendQueueInformation, WasocSelectorWrapper.SelectorRenewListener {
  static final Logger log = LoggerFactory.getLogger(NioSocketTelegramSendQueue.class);

  private final Object ackMutex = new Object();

  /** used for signalling via {@link #signalPipe} to {@link WasocSelectorWrapper}. */
  private final ByteBuffer signalSendBuffer = ByteBuffer.allocate(64);

  /** used for reading {@link #signalPipe} to {@link WasocSelectorWrapper}. */
  private final ByteBuffer signalRecBuffer = ByteBuffer.allocate(1024);

  /** used for signalling via {@link #signalPipe} to {@link WasocSelectorWrapper}. */
  private volatile Pipe signalPipe;

  /**
   * flag to check if writing to pipe channel is currently in progress (in background).
   */
  private final AtomicBoolean pipeWriteActive = new AtomicBoolean(false);

  /**
   * executor to execute pipe writing in an extra thread. Its threads are daemons, since nothing shuts
   * this static pool down and it must not keep the caller's JVM alive.
   */
  private static final ExecutorService pipeWriteExecutor = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "WASOC-SignalPipeWriter");
    t.setDaemon(true);
    return t;
  });

  /**
   * thread pool view of {@link #pipeWriteExecutor} used for monitoring its size.
   */
  private static final ThreadPoolExecutor pipeWriteThreadPool =
      (pipeWriteExecutor instanceof ThreadPoolExecutor) ? (ThreadPoolExecutor)pipeWriteExecutor : null;

  private static volatile long lastSizeCheckTimestamp = 0;

  /** selector wrapper for the registration of this send queue */
  private WasocSelectorWrapper registrationSelectorWrapper;

  /** owning {@link NioSocketConnection} connection */
  private final NioSocketConnection connection;

  private final ProtocolAdapter protocolAdapter;

  /** queue storing all telegrams, which has to be sent to the socket channel */
  private final LinkedBlockingQueue<NioSockedSendQueueTelegram> sendQueue;

  /** currently active telegram in the send queue */
  private volatile NioSockedSendQueueTelegram activeTel;

  /** current id seq value for telegram ids */
  private volatile long telegramIdSeq = 0;

  /** time stamp of last enqueue telegram */
  private long lastTelegramEnqueueTimestamp = WaSocDateTimeUtilities.getCurrentTimeMillis() - 3600000; // -1h

  /** time stamp of last send telegram */
  private long lastTelegramSendTimestamp = WaSocDateTimeUtilities.getCurrentTimeMillis() - 3600000; // -1h

  /** observer for send queue */
  private WaSocSendQueueObserver sendQueueObserver;

  /**
   * construct new send queue
   *
   * @param connection NioSockedConnection
   */
  public NioSocketTelegramSendQueue(NioSocketConnection connection) {
    this.connection = connection;

    protocolAdapter = connection.getProtocolAdapter();
    this.sendQueue = new LinkedBlockingQueue<>();
  }

  /**
   * set send queue observer
   *
   * @param sendQueueObserver {@link WaSocSendQueueObserver}
   */
  public void setSendQueueObserver(WaSocSendQueueObserver sendQueueObserver) {
    this.sendQueueObserver = sendQueueObserver;
  }

  @Override
  public String getConnectionName() {
    return connection.getConnectionName();
  }

  @Override
  public WaSocConnectionCfg getConnectionCfg() {
    return connection.getConnectionCfg();
  }

  @Override
  public ProtocolAdapter getProtocolAdapter() {
    return protocolAdapter;
  }

  @Override
  public boolean isWaitingForAck() {
    // The active slot counts as waiting even for a telegram that needs no ack but whose send has
    // not yet been confirmed.
    return activeTel != null;
  }

  @Override
  public long getActiveTelegramEnqueueTimestamp() {
    final NioSockedSendQueueTelegram tel = activeTel;
    if (tel != null) {
      return tel.getEnqueueTimestamp();
    }
    return 0;
  }

  /**
   * get last telegram enqueue timestamp.
   */
  @Override
  public long getLastTelegramEnqueueTimestamp() {
    return lastTelegramEnqueueTimestamp;
  }

  /**
   * get last telegram send timestamp (initial send or resend attempt)
   */
  public long getLastTelegramSendTimestamp() {
    return lastTelegramSendTimestamp;
  }

  @Override
  public boolean isEmpty() {
    return sendQueue.isEmpty();
  }

  @Override
  public int size() {
    return sendQueue.size();
  }

  /**
   * get snapshot of all telegrams in queue (currently active telegram first, then further queued telegrams).
   *
   * @return snapshot, not <code>null</code>. Call {@link WasocSendQueueTelegram#isActiveTelegram()} to check, if the
   *     first telegram is currently active in send queue.
   */
  public List<WasocSendQueueTelegram> getQueuedTelegrams() {
    List<WasocSendQueueTelegram> res = new ArrayList<>();

    final NioSockedSendQueueTelegram act = activeTel;
    if (act != null) {
      // Clones are returned so that callers cannot change the live queue entries.
      res.add(act.clone());
    }

    for (NioSockedSendQueueTelegram queuedTelegram : sendQueue) {
      res.add(queuedTelegram.clone());
    }
    return res;
  }

  /**
   * fill send queue with the telegrams given by the initializer
   *
   * @param initializer queue initializer
   */
  public void initialize(WaSocSendQueueInitializer initializer) {

    for (WaSocSendQueueInitializer.WasocQueuedTelegramData telegram : initializer.getTelegramsToInitializeQueue()) {

      byte[] payloadWithHeader = telegram.getPayload();
      if (log.isDebugEnabled()) {
        log.debug("{} add initial Telegram to send queue: {}", this, connection.format(payloadWithHeader));
      }

      final boolean blocking = true;
      final boolean waitingForAck = protocolAdapter.isWaitingForAckAfterSend(payloadWithHeader);
      final boolean dataTelegram = protocolAdapter.isDataTelegram(payloadWithHeader);
      final OutboundTelegram outboundTelegram = null;

      // Initial telegrams have no OutboundTelegram and are always marked as blocking. The ack and
      // data flags come from the protocol adapter's view of the raw payload.
      NioSockedSendQueueTelegram queuedTel = new NioSockedSendQueueTelegram(this, ++telegramIdSeq, outboundTelegram,
          payloadWithHeader, waitingForAck, blocking, dataTelegram);

      queuedTel.setAttachedObserverInfo(telegram.getAttachedObserverInfo());

      this.lastTelegramEnqueueTimestamp = queuedTel.getEnqueueTimestamp();
      sendQueue.add(queuedTel);
      // Enqueue is marked finished right away because onEnqueue is never called for initial
      // telegrams, so a later dequeue callback does not block.
      queuedTel.notifyEnqueueFinished();
    }

    // A single signal after the loop is enough for all added telegrams, since the send path drains
    // the queue.
    signalTelegramToSend("initialize");
  }

  /**
   * enqueue telegram at end of telegram queue and optionally wait for acknowledge.
   *
   * @param telegram telegram (data exchange telegram) to send with msg send/receive listener to track receive messages.
   * @param blockUntilAcknowledged if <code>true</code>, blocks until acknowledge of telegram by server. If
   *     <code>false</code>, method return immediate after telegram was enqueued, but before acknowledged by server.
   * @param timeout optional timeout for waiting for acknowledge.
   * @return payload of send telegram. Telegram is already in the send queue or acknowledged.
   * @throws SendTelegramException if send queue actively sending telegrams for current executing thread is not enabled
   *     OR timeout reached (if set) while waiting for acknowledge
   */
  public byte[] sendDataTelegram(final OutboundTelegram telegram, final boolean blockUntilAcknowledged,
      final Long timeout) {

    boolean waitForAck = false;
    NioSockedSendQueueTelegram queuedTelegram = null;

    byte[] dataTel = null;
    final boolean dataTelegram = true;

    final WaSocSendQueueObserver callback = sendQueueObserver;

    // Wrapping, id assignment and enqueueing happen under the queue lock so that telegram ids and
    // queue order stay consistent with getTelegramToSend, which takes the same lock.
    synchronized (this) {
      dataTel = protocolAdapter.wrapWithHeader(telegram.getPayload());

      if (dataTel != null) {
        waitForAck = protocolAdapter.isWaitingForAckAfterSend(dataTel);
        queuedTelegram = enqueue(telegram, dataTel, waitForAck, blockUntilAcknowledged, dataTelegram);
        logSend("data", queuedTelegram, blockUntilAcknowledged);
      } else {
        log.warn("{} protocol adapter failed to wrap telegram {}", this, telegram);
      }
    }

    // Signalling happens outside the lock because it only submits a task. A null wrap result
    // enqueues nothing, so there is no signal.
    if (dataTel != null) {
      signalTelegramToSend("NioSocketTelegramSendQueue.enqueue");
    }

    // onEnqueue runs after the signal, so the telegram may already be sending or dequeued. Dequeue
    // observers wait on notifyEnqueueFinished to keep the callback order.
    if (callback != null && queuedTelegram != null) {
      callback.onEnqueue(queuedTelegram, this);
      queuedTelegram.notifyEnqueueFinished();
    }

    // Waiting applies only when the caller asked to block and the protocol expects an ack.
    // Otherwise the call returns as soon as the telegram is queued.
    if (blockUntilAcknowledged && waitForAck && queuedTelegram != null) {

      boolean success = waitForAck(queuedTelegram, timeout);

      if (!success) {
        // The failure cause is chosen in priority order: disabled connection, stopped worker,
        // interrupted thread, then timeout. The boolean passed to SendTelegramException differs
        // between these causes.
        if (!connection.isEnabled()) {
          throw new SendTelegramException(true,
              "Failed to send telegram! Waiting for acknowledge interrupted because connection"
                  + connection.getConnectionName() + " has been disabled. " + this + " (state = "
                  + connection.getRuntimeState() + "). Telegram: " + format(dataTel));

        } else if (isStopRequested()) {
          throw new SendTelegramException(true,
              "Failed to send telegram! Waiting for acknowledge interrupted because socket executor thread "
                  + connection.getWorker().getExecutor() + " has been stopped. " //
                  + this + " (state = " + connection.getRuntimeState() + "). Telegram: " + format(dataTel));
        } else if (Thread.currentThread().isInterrupted()) {
          throw new SendTelegramException(true, "Failed to send telegram! Waiting for thread "
              + Thread.currentThread().getName() + " has been interrupted. " //
              + this + " (state = " + connection.getRuntimeState() + "). Telegram: " + format(dataTel));
        } else if (timeout == null) {
          throw new SendTelegramException(false,
              "Failed to send telegram! Waiting for acknowledge timed out but there is no timeout given!!! " //
                  + this + " (state = " + connection.getRuntimeState() + "). Telegram: " + format(dataTel));
        } else {
          throw new SendTelegramTimeoutException(
              "Failed to send telegram! Waiting for acknowledge timed out after " + timeout + " ms. " //
                  + this + " (state = " + connection.getRuntimeState() + "). Telegram: " + format(dataTel));
        }

      }
    }
    return dataTel;
  }

  /**
   * send alive telegram (just enqueue telegram to send queue and return immediate).
   *
   * @return payload of generated alive telegram or <code>null</code> if protocol does not support alive telegrams.
   */
  public byte[] sendAliveTelegram() {
    final WaSocSendQueueObserver callback = sendQueueObserver;

    NioSockedSendQueueTelegram queuedTelegram = null;
    byte[] aliveTel = protocolAdapter.createAliveTelegram();

    synchronized (this) {
      if (aliveTel != null) {
        boolean waitForAck = protocolAdapter.isWaitingForAckAfterSend(aliveTel);
        queuedTelegram = enqueue(null, aliveTel, waitForAck, false, false);
        logSend("alive", queuedTelegram, false);
      }

      // Unlike sendDataTelegram, the observer runs here while the queue lock is still held.
      if (callback != null && queuedTelegram != null) {
        callback.onEnqueue(queuedTelegram, this);
        queuedTelegram.notifyEnqueueFinished();
      }
    }

    // The signal is sent even when the protocol has no alive telegram and nothing was queued.
    signalTelegramToSend("NioSocketTelegramSendQueue.enqueue");
    return aliveTel;
  }

  /**
   * notify received ack telegram from socket.
   *
   * @param ack ack telegram
   */
  public void trackAck(final byte[] ack) {
    if (!isWaitingForAck()) {
      if (log.isTraceEnabled()) {
        log.trace("{} - received not awaited ack {}", this, format(ack));
      }
      return;
    }

    // A negative ack also ends the wait in trackNAck below. The blocked sender then returns as
    // successful, because waitForAck only checks that the telegram left the queue.
    if (activeTel != null && protocolAdapter.isMatchingAckTelegram(activeTel.getPayload(), ack)) {

      activeTel.trackAcknowledge(WaSocDateTimeUtilities.getCurrentTimeMillis());

      connection.getStateTracker().trackReceivedAckTelegram(ack, activeTel);

      if (log.isDebugEnabled()) {
        log.debug("{} - received matching ack after {} ms: {} for send data telegram {} ", this,
            activeTel.getWaitForAckDurationMs(), format(ack), activeTel);
      }

      resetActiveTelegramAndNotifyAck();
    } else {

      if (log.isDebugEnabled()) {
        log.debug("{} - received not matching ack {} while waiting for ack for {} ", this, format(ack), activeTel);
      }
    }
  }

  /**
   * notify received negative ack telegram from socket.
   *
   * @param nack negative ack telegram
   */
  public void trackNAck(final byte[] nack) {
    if (!isWaitingForAck()) {
      if (log.isTraceEnabled()) {
        log.trace("{} - received not awaited negative ack {}", this, format(nack));
      }
      return;
    }

    if (activeTel != null && protocolAdapter.isMatchingAckTelegram(activeTel.getPayload(), nack)) {
      activeTel.trackAcknowledge(WaSocDateTimeUtilities.getCurrentTimeMillis());

      connection.getStateTracker().trackReceivedNAckTelegram(nack, activeTel);

      if (log.isDebugEnabled()) {
        log.debug("{} - received matching negative ack {} for data telegram {} ", this, format(nack), activeTel);
      }
      resetActiveTelegramAndNotifyAck();

    } else {

      if (log.isDebugEnabled()) {
        log.debug("{} - received not matching negative ack {} while waiting for ack for {} ", this, format(nack),
            activeTel);
      }
    }
  }

  /**
   * called on receive ack to reset current active telegram and notify waiting locks.
   */
  private void resetActiveTelegramAndNotifyAck() {
    final WaSocSendQueueObserver callback = sendQueueObserver;

    NioSockedSendQueueTelegram acknowledgedTelegram = activeTel;

    // activeTel is cleared and waiters are notified under ackMutex. This pairs with the
    // check-then-wait in waitForAck, so a waiter either sees the cleared telegram or is woken by
    // this notify and cannot miss it.
    synchronized (ackMutex) {
      activeTel = null;
      ackMutex.notifyAll();
    }

    if (!sendQueue.isEmpty()) {
      signalTelegramToSend("NioSocketTelegramSendQueue.resetActiveTelegramAndNotifyAck");
    }

    if (callback != null) {
      // The observer must not see a dequeue before the matching onEnqueue has finished on the
      // enqueuing thread, so this blocks until notifyEnqueueFinished() has been called.
      acknowledgedTelegram.waitUntilEnqueueFinished();
      callback.onDequeue(acknowledgedTelegram, this);
    }
  }

  /**
   * called after telegram send to reset current active telegram in case no ack is waited for.
   */
  private void resetActiveTelegram() {
    final WaSocSendQueueObserver callback = sendQueueObserver;

    // Unlike the ack path, this reset does not notify ackMutex. It is only reached for telegrams
    // that do not wait for an ack, so no waiter depends on it.
    NioSockedSendQueueTelegram acknowledgedTelegram = activeTel;
    activeTel = null;

    if (!sendQueue.isEmpty()) {
      signalTelegramToSend("NioSocketTelegramSendQueue.resetActiveTelegram");
    }

    if (callback != null && acknowledgedTelegram != null) {
      acknowledgedTelegram.waitUntilEnqueueFinished();
      callback.onDequeue(acknowledgedTelegram, this);
    }

  }

  /**
   * get next telegram which which has not been send before or should be resend.
   *
   * @return payload of telegram or <code>null</code>, if send queue is currently empty and no other telegram has to be
   *     send.
   */
  public byte[] getTelegramToSend() {
    synchronized (this) {
      // While a telegram is active, no new telegram is taken from the queue. Only a resend of the
      // active one is possible, which keeps the send order FIFO and one at a time.
      if (activeTel != null) {

        final long now = WaSocDateTimeUtilities.getCurrentTimeMillis();
        return getTelegramToResend(now);
      }

      if (isEmpty()) {
        log.trace("{} - send queue is empty, nothing to send", this);
        return null;
      }

      fetchTelegramFromQueueAndMakeActive();

      if (log.isTraceEnabled()) {
        log.trace("{} - found telegram to send: {}", this, activeTel);
      }

      final long now = WaSocDateTimeUtilities.getCurrentTimeMillis();
      activeTel.trackInitialSendAttempt(now);
      lastTelegramSendTimestamp = now;

      return activeTel.getPayload();
    }
  }

  /**
   * Fetches the next telegram in queue. Call only if there some telegram sitting and waiting in queue!
   */
  private void fetchTelegramFromQueueAndMakeActive() {
    // Polling under ackMutex makes the switch from queue to activeTel look atomic to
    // isStillWaitingForAck callers that hold the mutex, so a telegram is never seen as neither
    // queued nor active.
    synchronized (ackMutex) {
      activeTel = sendQueue.poll();
    }
  }

  /**
   * Gets telegram to resend or <code>null</code>, if no telegram has to be re-send at moment.
   *
   * @return payload of telegram or <code>null</code>, if no telegram has to be re-send at moment.
   */
  public byte[] getTelegramToResend(long now) {

    synchronized (this) {
      if (activeTel == null) {
        return null;
      }

      boolean resendNow;

      if (activeTel.isWaitForAck()) {

        // Time is measured from the last send attempt, not from enqueue, so every resend restarts
        // the timeout. For example, with a 3000 ms timeout, a last send at t=10000 and now=12500,
        // 2500 < 3000 and nothing is resent.
        long waitForAckTime = now - lastTelegramSendTimestamp;
        long waitForAckTimeout = protocolAdapter.getWaitForAckBeforeRepeatTimeout(activeTel.getPayload());
        // A timeout of 0 or less disables repetition, so an unacknowledged telegram stays active
        // until an ack arrives or the queue is cleared.
        if (waitForAckTimeout <= 0) {
          if (log.isDebugEnabled()) {
            log.trace(
                "{} - repeating unacknowledged telegrams switched off (acknowledge timeout <=0), Telegram waiting for acknowledge: {}",
                this, activeTel);
          }
          resendNow = false;
        } else {
          resendNow = waitForAckTime >= waitForAckTimeout;
        }

        if (resendNow) {
          if (log.isDebugEnabled()) {
            log.debug(
                "{} - repeat telegram waiting for acknowlege after timeout (waiting {} ms >= {} ms), Telegram: {}",
                this, waitForAckTime, waitForAckTimeout, activeTel);
          }
        } else {

          if (log.isTraceEnabled()) {
            log.trace(
                "{} - do not resend any telegram. Currently waiting for acknowlege  since {} ms < {} ms. Telegram: {}",
                this, waitForAckTime, waitForAckTimeout, activeTel);
          }
        }

      } else {
        // try to resend every telegram which is not waiting for acknowledge
        resendNow = true;
        if (log.isDebugEnabled()) {
          log.debug("{} - repeat telegram (NOT waiting for acknowlege) after failed sending, Telegram: {}", this,
              activeTel);
        }
      }

      if (resendNow) {
        activeTel.trackAttemptToSend(now);
        lastTelegramSendTimestamp = now;
        return activeTel.getPayload();
      }

      return null;
    }
  }

  /**
   * consume pending signals from the signal pipe and let the connection send telegrams from queue to socket channel.
   *
   * @return result of {@link NioSocketConnection#executeSendTelegrams()}
   */
  public boolean executeSendTelegram() {
    // The signal pipe is drained before sending, so signals raised during the send will wake the
    // selector again.
    log.trace("{}.executeSendTelegram()", this);
    readSignalPipe();
    return connection.executeSendTelegrams();
  }

  /**
   * called after telegram send to reset current active telegram in case no ack is waited for.
   *
   * @param tel payload of telegram
   * @param success <code>true</code> if telegram was sent successfully, <code>false</code> if telegram was not sent
   *     successfully.
   */
  public void trackTelegramSendToSocket(final byte[] tel, boolean success) {
    // Only a successful send of exactly the active payload, for a telegram that needs no ack,
    // releases it. Ack-waiting telegrams are released only by trackAck or trackNAck.
    if (success && activeTel != null && Arrays.equals(activeTel.getPayload(), tel) && !activeTel.isWaitForAck()) {
      resetActiveTelegram();
    }
  }

  public void trackTelegramResendToSocket(final byte[] tel, boolean success) {
    trackTelegramSendToSocket(tel, success);
  }

  /**
   * connect (= register) send queue at selector
   *
   * @param selector selector wrapper to register the signal pipe at
   */
  public synchronized void connect(final WasocSelectorWrapper selector) throws IOException {
    if (null == selector) {
      registrationSelectorWrapper = null;
    } else if (null == registrationSelectorWrapper || !registrationSelectorWrapper.equals(selector)) {
      registrationSelectorWrapper = selector;
      selector.addRenewListener(this);
    }

    // The new pipe is opened and registered before the old one is closed. signalPipe therefore
    // switches directly from the old pipe to the new one, and writers see either a live pipe or
    // the old one being closed, which they handle as ClosedChannelException.
    final Pipe oldPipe = signalPipe;

    final Pipe pipe = Pipe.open();
    final Pipe.SourceChannel pipeChannel = pipe.source();
    pipeChannel.configureBlocking(false);
    // Without a selector the new pipe stays unregistered until the next connect.
    if (null != selector) {
      pipeChannel.register(selector.getSelector(), SelectionKey.OP_READ).attach(this);
    }

    signalPipe = pipe;

    destroySignalPipe(oldPipe);

    // Telegrams enqueued while no pipe existed would otherwise wait for the next signal, so the
    // send path is triggered again here.
    if (!sendQueue.isEmpty()) {
      signalTelegramToSend("NioSocketTelegramSendQueue.connect");
    }
  }

  /**
   * register existing signal pipe at new selector (called on selector renewal).
   *
   * @param oldSelector old selector, not <code>null</code>
   * @param newSelector new selector, not <code>null</code>
   */
  @Override
  public synchronized void onSelectorRenew(final Selector oldSelector, final Selector newSelector) {
    if (signalPipe != null) {
      final Pipe.SourceChannel pipeChannel = signalPipe.source();
      try {
        // Re-registers the same source channel at the replacement selector, with this queue
        // attached so the selector loop can route read events back to it.
        pipeChannel.register(newSelector, SelectionKey.OP_READ).attach(this);
      } catch (ClosedChannelException e) {
        // drop the closed pipe, a new one is created on next connect
        signalPipe = null;
        disconnect();
        log.warn("failed to register new selector at pipe channel!" + e);
      }
    }
  }

  /**
   * wake up all threads waiting for an acknowledge.
   */
  public void disconnect() {

    synchronized (ackMutex) { // notify any thread waiting for ack
      ackMutex.notifyAll();
    }

  }

  /**
   * Clear all telegrams from queue to interrupt sending.
   * <p>
   * <b>NOTE: Only call this methods, if connection is disabled and has been shutdown correctly.</b>
   */
  public void clear() {
    // Clearing is refused while the connection is connected or enabled, so that the worker cannot
    // be sending from the queue at the same time.
    if (connection.isConnected()) {
      throw new IllegalStateException(
          "Can not clear send queue for connection " + connection.getConnectionName() + " while it is connected!");
    }

    if (connection.isEnabled()) {
      throw new IllegalStateException(
          "Can not clear send queue for connection " + connection.getConnectionName() + " while it is enabled!");
    }

    synchronized (this) {
      if (sendQueueObserver != null) {
        for (Iterator<NioSockedSendQueueTelegram> iterator = sendQueue.iterator(); iterator.hasNext();) {
          NioSockedSendQueueTelegram tel = iterator.next();
          // Each telegram's onEnqueue must finish before its onClear is reported, which keeps the
          // observer order.
          tel.waitUntilEnqueueFinished();
          sendQueueObserver.onClear(tel, this);
        }
      }

      sendQueue.clear();

      // Waiters on the cleared telegrams are woken here and see them gone. The active telegram is
      // not removed by this method.
      synchronized (ackMutex) {
        ackMutex.notifyAll();
      }
    }
  }

  /**
   * close signal channels and clear {@link #signalSendBuffer} and {@link #signalRecBuffer}.
   */
  public synchronized void destroy() {
    disconnect();

    Pipe pipe = signalPipe;
    signalPipe = null;

    destroySignalPipe(pipe);

    signalRecBuffer.clear();
    signalSendBuffer.clear();
  }

  /**
   * helper method to close pipe.
   *
   * @param pipe pipe to close, can be <code>null</code>
   */
  private void destroySignalPipe(Pipe pipe) {
    if (pipe != null) {
      try {
        pipe.sink().close();
      } catch (IOException e) {
        log.warn("failed to close  signalPipe.sink() for " + this + "!" + e);
      }
      try {
        pipe.source().close();
      } catch (IOException e) {
        log.warn("failed to close  signalPipe.source() for " + this + "!" + e);
      }
    }
  }

  /**
   * signal that some new telegrams available to execute send telegram to selector.
   *
   * @param reason reason for signalling
   */
  public void signalTelegramToSend(final String reason) {

    // The pipe write is handed to the shared cached pool so the caller never blocks on the sink.
    // The pool is static, so its threads are shared by every send queue in the process and it
    // grows with concurrent signals.
    pipeWriteExecutor.submit(() -> {
      doSignalTelegramToSend(reason);
    });

    if (pipeWriteThreadPool != null) {

      long now = System.currentTimeMillis();

      // The pool statistics are checked at most once every 10 seconds across all queues. The
      // check-and-set on the static volatile timestamp is not atomic, so two threads may
      // occasionally both log.
      if (now - lastSizeCheckTimestamp > TimeUnit.SECONDS.toMillis(10)) {
        lastSizeCheckTimestamp = now;

        int poolSize = pipeWriteThreadPool.getPoolSize();
        int activeCount = pipeWriteThreadPool.getActiveCount();
        long completedTaskCount = pipeWriteThreadPool.getCompletedTaskCount();

        if (log.isDebugEnabled()) {
          log.debug("signal pipe writer thread pool has current size {} with {} active threads (#completed tasks: {}).",
              poolSize, activeCount, completedTaskCount);
        }

        if (poolSize > 10) {
          int totalNumberOfConnections = connection.getTotalNumberOfConnections();
          // The warning threshold scales with the number of connections. For example, 5
          // connections give 2*5+10 = 20 threads, so a pool of 21 or more triggers the warning;
          // pools of 10 or fewer are never checked.
          int warnThresholdNumberOfThreads = (2 * totalNumberOfConnections) + 10;

          if (poolSize > warnThresholdNumberOfThreads) {
            log.warn(
                "signal pipe writer thread pool has current size {} (> {}) with {} active threads (#completed tasks: {}, #connections: {}).",
                poolSize, warnThresholdNumberOfThreads, activeCount, completedTaskCount, totalNumberOfConnections);
          }
        }
      }
    }
  }

  /**
   * signal that some new telegrams available to execute send telegram to selector.
   *
   * @param reason reason for signalling
   */
  public void doSignalTelegramToSend(final String reason) {

    // Only one pipe write runs at a time across this queue. A signal arriving while another write
    // is active retries the flag once after 10 ms and is then dropped, which is acceptable because
    // any pending signal already wakes the selector and the send path drains the whole queue.
    boolean pipeReady = pipeWriteActive.compareAndSet(false, true);
    if (!pipeReady) {
      WaSocUtilities.sleep(10);
      pipeReady = pipeWriteActive.compareAndSet(false, true);
    }
    if (!pipeReady) {
      return;
    }

    try {

      Pipe pipe = signalPipe;
      if (pipe != null) {
        log.debug("{}.signal({})", this, reason);

        int written = 0;
        try {
          // The signal is the 64-byte buffer content, rewound before each write so the same bytes
          // are sent every time. The reader only cares that something arrived, not what was
          // written.
          written = pipe.sink().write((ByteBuffer)signalSendBuffer.rewind());
        } catch (BufferOverflowException e1) {
          log.warn("BufferOverflowException during Pipe.sink().write(...): ", e1);
        }

        // A non-blocking sink can accept 0 bytes when the pipe is full. The pipe is re-read after
        // the pause because connect() or destroy() may have replaced or removed it in the
        // meantime.
        if (written == 0) {
          log.warn("Pipe.sink().write(...) did not write anything -> try once again ");

          // try again
          WaSocUtilities.sleep(10);

          pipe = signalPipe;

          if (pipe != null) {
            try {
              written = pipe.sink().write((ByteBuffer)signalSendBuffer.rewind());
            } catch (BufferOverflowException e1) {
              log.warn("BufferOverflowException during second try of Pipe.sink().write(...): ", e1);
            }
          }

          if (written == 0) {
            log.error("Pipe.sink().write(...) did not write anything during two attempts!");
          }
        }
      }

    } catch (ClosedChannelException e) {
      log.debug("Can not signal " + this + " (because " + reason + ")! Channel already closed: " + e);
    } catch (IOException e) {
      log.warn("Signal (reason " + reason + ") causes Unexpected Exception: " + e, e);
    } finally {
      // The flag is released in finally so that an IOException cannot leave all later signals
      // permanently suppressed.
      pipeWriteActive.set(false);
    }
  }

  /**
   * remove previous signal from send queue channel
   */
  private void readSignalPipe() {

    try {

      int count = 0;

      Pipe sp = signalPipe;

      // connect() may not have installed the pipe yet, so this waits one 10 ms pause before giving
      // up and only logging.
      if (sp == null) {
        // Still start up. Try again.
        WaSocUtilities.sleep(10);
        sp = signalPipe;
      }

      // Drains every pending signal byte so the selector does not report the source as readable
      // again. count stays 0 when the pipe is missing, which ends the loop after one pass.
      do {
        signalRecBuffer.clear();

        if (sp != null) {
          count = sp.source().read(signalRecBuffer);
        } else {
          log.warn("Failed reading form non existing pipe!");
        }

      } while (count > 0);
    } catch (ClosedByInterruptException e) {
      log.debug("Unexpected ClosedByInterruptException reading form signal pipe: " + e, e);
    } catch (IOException e) {
      log.error("Unexpected Exception reading form signal pipe: " + e, e);
    }
  }

  /**
   * enqueue telegram at end of telegram queue.
   *
   * @param tel telegram to enqueue
   * @return new queue telegram
   */
  private NioSockedSendQueueTelegram enqueue(final OutboundTelegram telegram, final byte[] tel,
      boolean waitingForAck, boolean blockingSend, boolean dataTelegram) {

    if (log.isTraceEnabled()) {
      log.trace("{} add Telegram to send queue: {}", this, connection.format(tel));
    }

    NioSockedSendQueueTelegram queuedTel =
        new NioSockedSendQueueTelegram(this, ++telegramIdSeq, telegram, tel, waitingForAck, blockingSend, dataTelegram);
    sendQueue.add(queuedTel);
    this.lastTelegramEnqueueTimestamp = queuedTel.getEnqueueTimestamp();
    return queuedTel;
  }

  /**
   * Wait for acknowledge of already sent telegram. Blocks current thread until timeout has been reached (in case a
   * timeout > 0 has been set) or interrupted by current executing thread or of this method has been called during
   * closing the channel (closing situation can only be detected, of method {@link #disconnect()} has been called before)
   * .
   *
   * @param queuedTel telegram waiting for acknowledge
   * @param timeout optional timeout. waiting stops when returns (no ack received, or timeout reached, or thread/channel
   *     interrupted). If <code>null</code>, waiting will block until interrupted.
   * @return <code>true</code> if acknowledge was successfully received before timeout has been reached. Returns
   *         <code>false</code> if waiting has been interrupted (channel or current thread closing) or timeout has been
   *         reached.
   */
  private boolean waitForAck(final NioSockedSendQueueTelegram queuedTel, final Long timeout) {
    long now = WaSocDateTimeUtilities.getCurrentTimeMillis();
    // A null timeout means there is no deadline. Each wait then lasts 10 s at most, so stop
    // requests and interrupts are still noticed.
    final Long deadline = (timeout != null) ? now + timeout : null;

    String stopWaitingReason = null;

    while (isStillWaitingForAck(queuedTel)) {

      if (!connection.isEnabled()) {
        stopWaitingReason = "connection " + connection.getConnectionName() + " has been disabled";
      } else if (isStopRequested()) {
        stopWaitingReason = "stop requested for " + connection.getWorker().getWorkerName();
      } else if (Thread.currentThread().isInterrupted()) {
        stopWaitingReason = "executing thread has been interrupted: " + Thread.currentThread().getName();
      } else if ((deadline != null) && (now > deadline)) {
        stopWaitingReason = "timeout after " + timeout + " ms";
      }

      if (stopWaitingReason != null) {
        break;
      }

      try {
        // The wait is at least 1 ms because Object.wait(0) would block with no time limit.
        Long waitTime = (deadline == null) ? null : Math.max(1, deadline - now);

        log.trace("{} ...continue waiting for acknowledge (time left = {} ms)! (Telegram: {})", this, waitTime,
            queuedTel);

        synchronized (ackMutex) {
          // The state is re-checked under ackMutex so that an ack arriving between the loop check
          // and wait() is not lost.
          if (isStillWaitingForAck(queuedTel)) {
            final long waitTimeout = (waitTime != null) ? waitTime : 10000;
            ackMutex.wait(waitTimeout);
          }
        }
      } catch (InterruptedException e) {
        // The interrupt flag is restored so that the next loop pass sees it and stops with an
        // interrupt reason.
        Thread.currentThread().interrupt();
      }

      now = WaSocDateTimeUtilities.getCurrentTimeMillis();
    }

    // A null reason means the loop ended because the telegram left both the queue and the active
    // slot. That can also be caused by clear(), not only by an ack.
    if (stopWaitingReason == null) {
      // since stopWaitingReason is not set, we run out of loop above because
      // queuedTel is not waiting for ack anymore.

      log.trace("{} ...wait for acknowledge succeed after {} ms! (Telegram: {})", this,
          now - queuedTel.getEnqueueTimestamp(), queuedTel);
      return true;
    }

    log.debug("{} ...wait for acknowledge failed after {} ms! Reason: {} (Telegram: {})", this,
        now - queuedTel.getEnqueueTimestamp(), stopWaitingReason, queuedTel);
    return false;
  }

  /**
   * check, if current telegram is still waiting for ack.
   *
   * @param queuedTel queued telegram
   * @return <code>true</code>, if telegram is in queue or active in queue, <code>false</code> if not
   */
  private boolean isStillWaitingForAck(final NioSockedSendQueueTelegram queuedTel) {
    // contains() is a linear scan over the queue on each loop pass.
    if (sendQueue.contains(queuedTel)) {
      return true;
    }

    final NioSockedSendQueueTelegram actTel = activeTel;
    return (actTel != null) && (actTel.equals(queuedTel));
  }

  /**
   * check, if current calling worker has requested a stop or has been stopped.
   *
   * @return <code>true</code>, if the calling thread is in stop request phase
   */
  private boolean isStopRequested() {
    return connection.getWorker().isStopRequested();
  }

  /**
   * log enqueue and send telegram.
   *
   * @param type short string describing type of telegram, which will be logged
   * @param queuedTel queued telegram
   * @param waitForAck if <code>true</code>, telegram is waiting for acknowledge, if <code>false</code> not
   */
  private void logSend(final String type, final NioSockedSendQueueTelegram queuedTel, boolean waitForAck) {

    if (log.isDebugEnabled()) {
      if (waitForAck) {
        log.debug("{} - send {} telegram and wait for ACK (queue size: {}): {} ", this, type, sendQueue.size(),
            queuedTel);
      } else {
        log.debug("{} - send {} telegram (queue size: {}): {} ", this, type, sendQueue.size(), queuedTel);
      }
    }
  }

  /**
   * call protocol adapter to format telegram
   *
   * @param tel telegram bytes
   * @return result from call to {@link ProtocolAdapter#format(byte[])}
   */
  String format(final byte[] tel) {
    return protocolAdapter.format(tel);
  }

  @Override
  public String toString() {
    return "[" + connection.getConnectionName() + ":" + connection.getConnectionCfg().getPort() + "-Q]";
  }

  public String toStateString() {

    StringBuilder b = new StringBuilder();

    b.append(getClass().getSimpleName());
    b.append("-");

    b.append("(queuesize=").append(sendQueue.size()).append(")");

    return b.toString();
  }

}
