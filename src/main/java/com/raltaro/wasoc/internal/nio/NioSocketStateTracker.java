/*
 * Turns connection events into statistics updates and communication-state switches for one
 * NioSocketConnection. Most track and handle methods first record the event in the
 * NioSocketStatistic and then request a state through switchState. A few only count, and
 * trackReceivedGarbageBytes only switches. switchState stamps a new state info with the current
 * time and lets it decide whether it follows the previous one; only then does it make the info
 * current, append it to a bounded history and log it at the state's severity. Current state and
 * history change together inside synchronized switchState, so synchronized readers see them agree.
 */
package com.raltaro.wasoc.internal.nio;

import com.raltaro.wasoc.api.cfg.WaSocConnectionCfg;
import com.raltaro.wasoc.api.state.WaSocCommunicationState;
import com.raltaro.wasoc.api.state.WaSocCommunicationStateInfo;
import com.raltaro.wasoc.api.telegram.InboundTelegram;
import com.raltaro.wasoc.api.telegram.OutboundTelegram;
import com.raltaro.wasoc.internal.WaSocRingBuffer;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapter;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolError;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The state of the NioSocketConnection
 */
public class NioSocketStateTracker {
	

	private static final Logger log = LoggerFactory.getLogger(NioSocketStateTracker.class);
	
	private final NioSocketConnection connection;
	private final NioSocketStatistic statistics;
	/**
	 * Holds the last accepted state, starting as INITIAL with the text "instantiated". Besides
	 * being volatile, it is also read under the monitor.
	 */
	private volatile WaSocCommunicationStateInfo currentStateInfo;
	private final WaSocRingBuffer<WaSocCommunicationStateInfo> stateHist;

	
	public NioSocketStateTracker(NioSocketConnection nioSocketConnection, WaSocConnectionCfg cfg, ProtocolAdapter protocolAdapter) {
		this.connection = nioSocketConnection;
		this.currentStateInfo = new WaSocCommunicationStateInfo(WaSocCommunicationState.INITIAL, "instantiated", null, System.currentTimeMillis());
		// The history is bounded by the connection config's state history size. The initial state
		// is not added to it; only states accepted by switchState are.
		this.stateHist = new WaSocRingBuffer<WaSocCommunicationStateInfo>(nioSocketConnection.getConnectionCfg().getCommunicationStateHistorySize());
		// Statistics use the cfg passed here, while the history size above comes from the
		// connection's own config.
		this.statistics = new NioSocketStatistic(cfg, protocolAdapter);
	}
	
	
	private synchronized WaSocCommunicationState getCurrentState() {
		return currentStateInfo.getState();
	}
	
	
	/**
	 * Returns the live statistics object held in the field, so values read from it can change
	 * afterwards.
	 */
	public synchronized NioSocketStatistic getStatistics() {
		return statistics;
	}
	
	
	public synchronized WaSocCommunicationStateInfo getCurrentStateInfo() {
		return currentStateInfo;
	}
	
	
	public synchronized List<WaSocCommunicationStateInfo> getCommunicationStateHistory() {
		return stateHist.getElements();
	}
	
	
	/**
	 * Null states are ignored. The new info's trackAfterPrevious check against the previous info
	 * decides whether it is recorded; if it refuses, the state, the history and the log stay
	 * untouched. FATAL is logged at error level like ERROR, since SLF4J has no fatal level.
	 */
	private synchronized void switchState(WaSocCommunicationState newState, String additionalInfo, Throwable exception) {
		final WaSocCommunicationStateInfo prevStateInfo = currentStateInfo;
		if (newState == null) {
			// ignore
			return;
		}
		
		final WaSocCommunicationStateInfo newStateInfo = new WaSocCommunicationStateInfo(newState, additionalInfo, exception, System.currentTimeMillis());
		if (!newStateInfo.trackAfterPrevious(prevStateInfo)) {
			// current state should not be track
			return;
		}
		
		currentStateInfo = newStateInfo;
		stateHist.add(newStateInfo);
		
		switch (newState.severity()) {
		case INFO:
			log.info("STATE({}) switched connection state to {}. Previous state: {}", connection.getConnectionName(), newStateInfo, prevStateInfo);
			break;
		case WARN:			
			log.warn("STATE({}) switched connection state to {}. Previous state: {}", connection.getConnectionName(), newStateInfo, prevStateInfo);
			break;
		case ERROR:
			log.error("STATE({}) switched connection state to {}. Previous state: {}", connection.getConnectionName(), newStateInfo, prevStateInfo);
			break;
		case FATAL:
			log.error("STATE({}) switched connection state to {}. Previous state: {}", connection.getConnectionName(), newStateInfo, prevStateInfo);
			break;
		default:
			break;
		}
	}
	
	private void switchState(WaSocCommunicationState newState, String additionalInfo) {
		switchState(newState, additionalInfo, null);
	}
	

	
	/**
	 * Disabling requests DISABLED. Enabling moves DISABLED back to INITIAL so that communication
	 * can restart, and leaves any other state, for example CONNECTED, as it is.
	 */
	void trackSwitchEnabled(boolean enabledOld, boolean enabledNew, String reason) {
		statistics.trackSwitchEnabled(enabledOld, enabledNew);
		if (!enabledNew) {
			// -> DISABLED
			switchState(WaSocCommunicationState.DISABLED, reason);
		} else {
			// re-enabling allowes us to restart the communication.
			WaSocCommunicationState currentState = getCurrentState();
			if (WaSocCommunicationState.DISABLED.equals(currentState)) {
				// was DISABLED, now INITIAL
				switchState(WaSocCommunicationState.INITIAL, reason);
			}
		}
	}
	
	
	/**
	 * Both branches request NOT_CONNECTED; only the info text and the attached exception differ.
	 */
	void trackTerminated(Throwable terminationException) {
		statistics.trackTerminated(terminationException);
		if (terminationException == null) {
			switchState(WaSocCommunicationState.NOT_CONNECTED, "terminated");
		} else {
			switchState(WaSocCommunicationState.NOT_CONNECTED, "terminated with exception.", terminationException);
		}
	}
	
	
	/**
	 * Bind and accept failures report the configured port in the state info.
	 */
	void trackExceptionDuringSocketBind(IOException e) {
		statistics.trackException("SocketBind", e);
		switchState(WaSocCommunicationState.SOCKET_BIND_ERROR, "Failed to bind to port "+connection.getConnectionCfg().getPort(), e);
	}
	
	
	void trackExceptionDuringSocketAccept(IOException e) {
		statistics.trackException("SocketAccept", e);
		switchState(WaSocCommunicationState.SOCKET_ACCEPT_EXCEPTION, "Failed to accept incoming connection on port " + connection.getConnectionCfg().getPort(), e);
	}


	/**
	 * Attempts 1 to 5 give SOCKET_CONNECT_EXCEPTION. From attempt 6 on, the state is
	 * SOCKET_CONNECT_EXCEPTION_REPEATEDLY, so the state shows whether connect failures persist.
	 */
	void trackExceptionDuringSocketConnect(IOException e, int reconnectAttempts) {
		statistics.trackException("SocketConnect", e);
		
		if (reconnectAttempts <= 5) {
			switchState(WaSocCommunicationState.SOCKET_CONNECT_EXCEPTION, "Failed to connect to port " + connection.getConnectionCfg().getPort() + " (#attempts: "+reconnectAttempts+")", e);
		} else {
			switchState(WaSocCommunicationState.SOCKET_CONNECT_EXCEPTION_REPEATEDLY, "Failed to connect to port " + connection.getConnectionCfg().getPort() + " (#attempts: "+reconnectAttempts+")", e);
		}
	}
	
	
	/**
	 * Counted as an exception only; the connection state does not change.
	 */
	void trackExceptionDuringTelegramQueueConnect(IOException e) {
		statistics.trackException("TelegramQueueConnect", e);
	}
	
	
	void trackConnected() {
		statistics.trackConnected();
		switchState(WaSocCommunicationState.CONNECTED, "connection established");
	}
	
	
	/**
	 * NOT_CONNECTED is requested first, so the history keeps the disconnect reason. If the
	 * connection is no longer enabled, DISABLED follows and becomes current.
	 */
	void trackDisconnected(String reason, Throwable exception) {
		statistics.trackDisconnected();
		switchState(WaSocCommunicationState.NOT_CONNECTED, reason, exception);
		if (!connection.isEnabled()) {
			switchState(WaSocCommunicationState.DISABLED, "disabled (after " + reason + ")");
		}
	}

	
	void trackExceptionDuringReceivingFromSocket(IOException e) {
		statistics.trackException("SocketCommunicationReceiving", e);
		switchState(WaSocCommunicationState.RECEIVING_EXCEPTION, "exception during receiving telegram", e);
	}
	
	
	public void trackExceptionDuringHandlingReceivedTelegram(Exception e) {
		statistics.trackException("HandlingReceivedTelegram", e);
		switchState(WaSocCommunicationState.HANDLING_EXCEPTION, "exception during handling telegram", e);
	}
	
	
	/**
	 * Switches state only; no statistics counter is updated for the skipped bytes.
	 */
	void trackReceivedGarbageBytes(int skipBytesInBuffer) {
		switchState(WaSocCommunicationState.RECEIVING_NOT_A_VALID_MESSAGE, "received bytes not belonging to a telegram");
	}
	
	/**
	 * A valid alive telegram switches to VERIFIED, as a valid data telegram, ACK or NACK does.
	 */
	void trackReceivedAliveTelegram(byte[] tel) {
		statistics.trackReceivedAliveTelegram(tel);
		switchState(WaSocCommunicationState.VERIFIED, "received valid alive");
	}
	
	void trackReceivedAliveTelegramIsInvalid(byte[] tel, ProtocolError protocolError) {
		// A null error fails with NullPointerException before any statistics or state change. The
		// target state comes from the error's own mapping.
		Objects.requireNonNull(protocolError, "error code must not be null");
		statistics.trackReceivedInvalidAliveTelegram(tel, protocolError);
		switchState(protocolError.getErrorCommunicationState(), protocolError.toString() + " (for alive telegram)");
	}
	
	
	void trackReceivedDataTelegram(InboundTelegram telegram) {
		// we count only the number of received telegrams, not if it can be handled.
		statistics.trackDataTelegramReceived(telegram);
		switchState(WaSocCommunicationState.VERIFIED, "received valid data telegram");
	}


	void trackReceivedDataTelegramHandled(InboundTelegram telegram, boolean success, Throwable telegramHandlingException) {
		// Statistics only: the handling outcome does not change the communication state.
		statistics.trackDataTelegramHandled(telegram, success, telegramHandlingException);
	}
	
	
	void trackReceivedDataTelegramIsInvalid(InboundTelegram telegram, ProtocolError protocolError) {
		Objects.requireNonNull(protocolError, "error code must not be null");
		statistics.trackInvalidDataTelegram(telegram, protocolError);
		switchState(protocolError.getErrorCommunicationState(), protocolError.toString());
	}
	
	
	void trackSendAliveTelegram(byte[] aliveTel) {
		statistics.trackSendAliveTelegram(aliveTel);
		
		// important: we do not change the state here
	}
	
	
	void trackSendTelegramEnqueued(OutboundTelegram telegram, boolean blockingUntilAck) {
		// Enqueueing and finishing a send only update statistics. The state changes through send
		// exceptions, resends and received telegrams instead.
		statistics.trackSendTelegram(telegram);
	}


	void trackSendTelegramFinished(OutboundTelegram telegram, boolean blockingUntilAck, boolean success, Throwable sendException) {
		statistics.trackSendTelegramFinished(telegram, success);
	}
	
	
	/**
	 * A first resend moves to ACK_RECEIVING_FAILED_ONCE. Another resend while still in that state
	 * escalates to ACK_RECEIVING_FAILED_REPEATEDLY, which stays until a valid receive resets this
	 * via VERIFIED.
	 */
	void trackResendUnacknowledgedTelegram(byte[] telToResend, boolean success) {
		// Statistics are updated whether or not the resend succeeded; escalation depends only on
		// the current state.
		statistics.trackResendUnacknowledgedTelegram(telToResend, success);
		
		WaSocCommunicationState currentState = getCurrentState();
		if (WaSocCommunicationState.ACK_RECEIVING_FAILED_ONCE.equals(currentState)
				|| WaSocCommunicationState.ACK_RECEIVING_FAILED_REPEATEDLY.equals(currentState)) {
			// was failure before and fails again
			switchState(WaSocCommunicationState.ACK_RECEIVING_FAILED_REPEATEDLY, "resend unacknowledged telegram");
		} else {
			switchState(WaSocCommunicationState.ACK_RECEIVING_FAILED_ONCE, "resend unacknowledged telegram");
		}
	}
	

	void handleExceptionDuringSendingToSocket(IOException e) {
		// All three send-side handlers share the statistics key "SocketCommunication" and the
		// SENDING_EXCEPTION state; only the info text differs.
		statistics.trackException("SocketCommunication", e);
		switchState(WaSocCommunicationState.SENDING_EXCEPTION, "exception during sending", e);
	}
	
	
	void handleExceptionDuringResendingToSocket(IOException e) {
		statistics.trackException("SocketCommunication", e);
		switchState(WaSocCommunicationState.SENDING_EXCEPTION, "exception during re-sending", e);
	}
	
	
	void handleExceptionDuringFlushingToSocket(IOException e) {
		statistics.trackException("SocketCommunication", e);
		switchState(WaSocCommunicationState.SENDING_EXCEPTION, "exception during flushing to socket", e);
	}
	
	
	void trackReceivedAckTelegram(byte[] ack, NioSockedSendQueueTelegram activeTel) {
		// A valid ACK and a valid NACK both lead to VERIFIED; only the statistics tell them apart.
		statistics.trackReceivedAckTelegram(ack, activeTel);
		switchState(WaSocCommunicationState.VERIFIED, "received valid ACK telegram");
	}
	

	void trackReceivedNAckTelegram(byte[] nack, NioSockedSendQueueTelegram activeTel) {
		statistics.trackReceivedNAckTelegram(nack, activeTel);
		switchState(WaSocCommunicationState.VERIFIED, "received valid NACK telegram");
	}
	
	
	@Override
	public String toString() {
		// Prints only the simple class name, without the connection or its state.
		final StringBuilder b = new StringBuilder();
		b.append(getClass().getSimpleName());
		return b.toString();
	}

}
