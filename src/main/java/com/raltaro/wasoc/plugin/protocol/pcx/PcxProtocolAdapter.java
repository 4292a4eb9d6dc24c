/*
 * Adapts the PCX protocol, XML telegrams over TCP ended by one delimiter byte, to the
 * delimiter-based base class, which does the framing. create builds the adapter from a
 * PcxConnectionCfg with no start delimiter and an end delimiter that is cut off. Outgoing life
 * signs are the fixed XML life payload passed through wrapWithHeader. Incoming telegrams are told
 * apart only by whether their unwrapped bytes end in <life/>. Acknowledgements, checks and repeat
 * timeouts are not used, and the adapter keeps no per-connection state.
 */
package com.raltaro.wasoc.plugin.protocol.pcx;

import com.raltaro.wasoc.api.cfg.PcxConnectionCfg;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapterState;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolError;
import com.raltaro.wasoc.internal.nio.protocol.filter.ByteStreamTelegramFilter;
import com.raltaro.wasoc.plugin.protocol.delimiter.AbstractDelimiterBasedProtocolAdapter;

/**
 * <p>
 * A simple ProtocolAdapter implementation for the PCX protocol (XML via TCP
 * with a specific delimiter to recognize the end of a telegram).
 * </p>
 * 
 * To use this implementation, call
 * 
 * <pre>
 * PcxProtocolAdapter.create(cfg)
 * </pre>
 * 
 * 
 *
 */
public class PcxProtocolAdapter extends AbstractDelimiterBasedProtocolAdapter {

	/**
	 * Single byte that marks the end of each telegram; create passes it with cutEndDelimiter set
	 * to true.
	 */
	private static final byte[] END_DELIMITER = new byte[] { 0x1A };
	/**
	 * Suffix that isAliveTelegram looks for. It matches the tail of LIFE_SIGN, so the adapter's
	 * own life signs are recognised as alive.
	 */
	private static final byte[] LIFE_SIGN_POSTFIX = "<life/>".getBytes();
	private static final byte[] LIFE_SIGN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><life/>".getBytes();

	/**
	 * Taken unchanged from the configuration and returned by getSendAliveTelegramRate.
	 */
	protected long sendAliveTelegramRate;
	/**
	 * Payload that createAliveTelegram wraps; create sets it to LIFE_SIGN.
	 */
	protected byte[] lifeSignPayload;

	// =========================================================================
	// Factory method
	// =========================================================================

	public static PcxProtocolAdapter create(final PcxConnectionCfg cfg) {
		final String name = cfg.getName();
		
		// PCX telegrams have no start marker, so the start delimiter is null and nothing is cut at
		// the front.
		byte[] startDelimiter = null;
		boolean cutStartDelimiter = false;

		byte[] endDelimiter = END_DELIMITER;
		boolean cutEndDelimiter = true;

		final long disconnectIdleTime = cfg.getDisconnectIdleTime();
		final long sendAliveTelegramRate = cfg.getSendAliveTelegramRate();
		final byte[] lifeSignPayload = LIFE_SIGN;

		return new PcxProtocolAdapter(name, startDelimiter, cutStartDelimiter, endDelimiter, cutEndDelimiter,
				disconnectIdleTime, sendAliveTelegramRate, lifeSignPayload);
	}

	// =========================================================================

	public PcxProtocolAdapter(final String name, final byte[] startDelimiter, final boolean cutStartDelimiter, final byte[] endDelimiter,
			final boolean cutEndDelimiter, final long disconnectIdleTime, final long sendAliveTelegramRate, final byte[] lifeSignPayload) {
		// The base class gets the framing settings and the idle time; the alive rate and life
		// payload stay in this class.
		super(name, startDelimiter, cutStartDelimiter, endDelimiter, cutEndDelimiter, disconnectIdleTime);
		this.sendAliveTelegramRate = sendAliveTelegramRate;
		this.lifeSignPayload = lifeSignPayload;
	}
	
	// =========================================================================
	// ByteStream related methods
	// =========================================================================

	public ByteStreamTelegramFilter getTelegramFilter() {
		// Returns the filter held in the inherited telegramFilter field.
		return telegramFilter;
	}

	// =========================================================================
	// Telegram creation related methods
	// =========================================================================

	public byte[] createAckTelegram(final byte[] recTel) {
		// No acknowledgements are produced: ACK and NAK creation both return null, and
		// isAckTelegram, isNAckTelegram and isWaitingForAckAfterSend answer false.
		return null;
	}

	public byte[] createNAckTelegram(final byte[] recTel, ProtocolError errorCode) {
		return null;
	}

	public byte[] createAliveTelegram() {
		// The life payload is wrapped with the same wrapWithHeader used for any outgoing payload.
		return wrapWithHeader(lifeSignPayload);
	}

	// =========================================================================
	// Telegram version check up related methods
	// =========================================================================

	public boolean isDataTelegram(final byte[] tel) {
		// Every telegram that is not a life sign counts as data, so the two checks always give
		// opposite answers.
		return !isAliveTelegram(tel);
	}

	public ProtocolError checkAliveTelegram(final byte[] tel, final byte[] currentlyHandledTel) {
		return null;
	}

	public ProtocolError checkDataTelegram(final byte[] tel, final byte[] currentlyHandledTel) {
		return null;
	}

	// =========================================================================
	// Telegram type check up related methods
	// =========================================================================

	public boolean isAckTelegram(final byte[] tel) {
		return false;
	}

	public boolean isMatchingAckTelegram(final byte[] sendTel, final byte[] ack) {
		return false;
	}

	public boolean isNAckTelegram(final byte[] tel) {
		return false;
	}

	public boolean isAliveTelegram(final byte[] tel) {
		// The comparison runs on the unwrapped bytes and checks only their last seven bytes. Any
		// payload ending in <life/>, with or without the XML prolog, is therefore a life sign.
		final byte[] unwrapped = unwrap(tel);
		final int len = LIFE_SIGN_POSTFIX.length;
		// A payload shorter than the 7-byte suffix cannot end with it. Returning early also keeps
		// di from going negative.
		if (unwrapped.length < len)
			return false;
		int si = 0;
		// di starts where the suffix would begin. For a 45-byte payload it runs from 38 to 44
		// while si runs from 0 to 6.
		int di = unwrapped.length - len;
		for (; si < len; si++, di++)
			if (unwrapped[di] != LIFE_SIGN_POSTFIX[si])
				return false;
		return true;
	}

	public boolean isWaitingForAckAfterSend(final byte[] outgoingTel) {
		return false;
	}

	// =========================================================================
	// Timeout related methods
	// =========================================================================

	public long getSendAliveTelegramRate() {
		return sendAliveTelegramRate;
	}

	public long getWaitForAckBeforeRepeatTimeout(byte[] outgoingTel) {
		// Zero, because no telegram ever waits for an acknowledgement.
		return 0;
	}

	// =========================================================================
	// Stateful related methods
	// =========================================================================

	public ProtocolAdapterState getProtocolState() {
		// No state machine, so reset and confirmTelegramHandled have nothing to clear or advance.
		return ProtocolAdapterState.STATELESS;
	}

	public void reset() {
		// nothing to do
	}

	public void confirmTelegramHandled() {
		// nothing to do
	}
}
