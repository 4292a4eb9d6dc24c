/*
 * Frames and unframes SDXP telegrams, laid out as STX, a 7-digit ASCII decimal payload length, the
 * payload, a 10-digit ASCII decimal CRC32 of the payload, and ETX. wrapWithHeader frames outgoing
 * payloads. Incoming bytes are cut into frames by the SdxpTelegramFilter built in the constructor,
 * and prepareTelegram strips each frame into an InboundTelegram carrying an SdxpProtocolHeader.
 * Every telegram is data: there are no acknowledgements, life signs, checks or timeouts, and no
 * state between calls.
 */
package com.raltaro.wasoc.plugin.protocol.sdxp;

import com.raltaro.wasoc.api.cfg.SdxpConnectionCfg;
import com.raltaro.wasoc.api.telegram.InboundTelegram;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapter;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapterState;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolError;
import com.raltaro.wasoc.internal.nio.protocol.filter.ByteStreamTelegramFilter;
import com.raltaro.wasoc.plugin.protocol.sdxp.filter.SdxpTelegramFilter;

import java.util.Arrays;
import java.util.zip.CRC32;

public class SdxpProtocolAdapter implements ProtocolAdapter {
	
	/**
	 * ASCII '0', used to left-pad the length and CRC fields.
	 */
	private static final byte BYTE_ZERO = (byte) 48;

	public static final byte START_DELIMITER = 0x02;
	public static final byte END_DELIMITER = 0x03;

	/**
	 * The same field widths are handed to the filter, so framing and parsing agree on the layout.
	 */
	public static final int SDXP_TELEGRAM_LENGTH_FIELD_BYTES = 7;
	public static final int SDXP_CRC_BYTES = 10;

	protected final String name;
	protected final long disconnectIdleTime;
	protected final SdxpTelegramFilter telegramFilter;

	// =========================================================================
	// Factory method
	// =========================================================================

	public static SdxpProtocolAdapter create(SdxpConnectionCfg cfg) {
		final String name = cfg.getName();
		final long disconnectIdleTime = cfg.getDisconnectIdleTime();

		return new SdxpProtocolAdapter(name, disconnectIdleTime);
	}

	// =========================================================================

	public SdxpProtocolAdapter(String name, long disconnectIdleTime) {
		super();
		this.name = name;
		this.disconnectIdleTime = disconnectIdleTime;
		telegramFilter = new SdxpTelegramFilter(START_DELIMITER, END_DELIMITER, //
				SDXP_TELEGRAM_LENGTH_FIELD_BYTES, SDXP_CRC_BYTES);
	}
	
	public ByteStreamTelegramFilter getTelegramFilter() {
		return telegramFilter;
	}

	@Override
	public byte[] wrapWithHeader(byte[] payload) {
		// A null payload gives a null frame instead of an exception.
		if (payload == null)
			return null;

		int len = payload.length;
		len += 2; // STX and ETX
		len += SDXP_TELEGRAM_LENGTH_FIELD_BYTES;
		// The frame is the payload plus 19 bytes. A 2-byte payload gives 21 bytes: STX at 0,
		// length at 1 to 7, data at 8 and 9, CRC at 10 to 19 and ETX at 20.
		len += SDXP_CRC_BYTES;

		byte[] wrappedPayload = new byte[len];

		// first  0x02
		wrappedPayload[0] = START_DELIMITER;

		// add number of data 7 characters (length without 2 delimiters, crc and length field)
		String telegramLengthInfoStr = Integer.toString(payload.length);
		// The length field ends at index 7, right after STX, so a length of 2 is written as
		// 0000002 in indexes 1 to 7.
		int indexOfLastLengthFieldByte = SDXP_TELEGRAM_LENGTH_FIELD_BYTES;
		addValueToFixedSizeFieldInTelegram(wrappedPayload, SDXP_TELEGRAM_LENGTH_FIELD_BYTES, indexOfLastLengthFieldByte, telegramLengthInfoStr);

		// Data
		System.arraycopy(payload, 0, wrappedPayload, SDXP_TELEGRAM_LENGTH_FIELD_BYTES + 1, payload.length);

		// add CRC32 as 10 characters
		long crcVal = computeCRC32(payload);
		// CRC32.getValue yields an unsigned 32-bit value of at most 10 decimal digits, so padding
		// fills the CRC field exactly.
		String crcValStr = Long.toString(crcVal);
		// The last CRC byte sits just before ETX: 7 + 2 + 10 = 19 for a 2-byte payload.
		final int indexOfLastCRCByte = SDXP_TELEGRAM_LENGTH_FIELD_BYTES + payload.length + SDXP_CRC_BYTES;
		addValueToFixedSizeFieldInTelegram(wrappedPayload, SDXP_CRC_BYTES, indexOfLastCRCByte, crcValStr);

		// ETX goes in the last slot, after the CRC.
		wrappedPayload[len - 1] = END_DELIMITER;

		return wrappedPayload;
	}
	
	private long computeCRC32(byte[] bytes) {
		CRC32 crc = new CRC32();
		crc.update(bytes);
		return crc.getValue();
	}

	/**
	 * Fills a field right to left from indexOfLastFieldByte, taking value characters from the end
	 * and padding with '0' once they run out. A value longer than the field keeps only its last
	 * fieldLength characters. Characters are narrowed to single bytes, which suits decimal digits.
	 */
	private void addValueToFixedSizeFieldInTelegram(byte[] wrappedPayload, int fieldLength,
			int indexOfLastFieldByte, String value) {
		final int valueLength = value.length();
		for (int i = 0; i < fieldLength; i++) {
			wrappedPayload[indexOfLastFieldByte - i] = (i < valueLength ? (byte) value.charAt(valueLength - i - 1)
					: BYTE_ZERO);
		}
	}

	/**
	 * Drops the first 8 bytes (STX and length field) and the last 11 (CRC and ETX) without reading
	 * them, so length and CRC checks are left to the filter. A frame shorter than 19 bytes throws
	 * IllegalArgumentException.
	 */
	protected byte[] unwrap(byte[] rawTel) {
		final int cutStartLen = SDXP_TELEGRAM_LENGTH_FIELD_BYTES + 1;
		final int cutEndLen = SDXP_CRC_BYTES + 1;
		final int len = rawTel.length - cutStartLen - cutEndLen;
		if (len < 0)
			throw new IllegalArgumentException("Can not unwrap telegram because length after cutting start, end delimiter " + SDXP_TELEGRAM_LENGTH_FIELD_BYTES + " byte length field and " + SDXP_CRC_BYTES + " byte CRC field would be " + len + "! Filter: " + telegramFilter + ", Telegram:" + Arrays.toString(rawTel));
		byte[] payload = new byte[len];
		System.arraycopy(rawTel, cutStartLen, payload, 0, len);
		return payload;
	}
	
	
	public InboundTelegram prepareTelegram(byte[] rawTel) {
		if (rawTel == null)
			return null;
		final byte[] payload = unwrap(rawTel);
		// The header records the payload length, not the frame length: a 21-byte frame gives
		// len=2.
		return new InboundTelegram(payload, new SdxpProtocolHeader(payload.length));
	}
	
	public long getDisconnectIdleTime() {
		return disconnectIdleTime;
	}

	/**
	 * Renders each byte as one char for logging; null gives "-".
	 */
	public String format(final byte[] tel) {
		final StringBuilder val = new StringBuilder();
		if (tel == null)
			val.append("-");
		else
			for (int i = 0; i < tel.length; i++)
				val.append((char) tel[i]);
		return val.toString();
	}

	public byte[] createAckTelegram(byte[] recTel) {
		// No acknowledgements: both create methods return null and the ack checks answer false.
		return null;
	}

	public byte[] createNAckTelegram(byte[] recTel, ProtocolError errorCode) {
		return null;
	}

	public byte[] createAliveTelegram() {
		// No life signs are sent: this returns null and getSendAliveTelegramRate returns 0.
		return null;
	}

	public boolean isDataTelegram(byte[] tel) {
		// Every telegram counts as data, and isAliveTelegram never matches.
		return true;
	}

	public ProtocolError checkAliveTelegram(byte[] tel, byte[] currentlyHandledTel) {
		return null;
	}

	public ProtocolError checkDataTelegram(byte[] tel, byte[] currentlyHandledTel) {
		return null;
	}

	public boolean isAckTelegram(byte[] tel) {
		return false;
	}

	public boolean isMatchingAckTelegram(byte[] sendTel, byte[] ack) {
		return false;
	}

	public boolean isNAckTelegram(byte[] tel) {
		return false;
	}

	public boolean isAliveTelegram(byte[] tel) {
		return false;
	}

	public boolean isWaitingForAckAfterSend(byte[] outgoingTel) {
		return false;
	}

	public long getSendAliveTelegramRate() {
		return 0;
	}

	public long getWaitForAckBeforeRepeatTimeout(byte[] outgoingTel) {
		return 0;
	}

	public ProtocolAdapterState getProtocolState() {
		// Stateless, so reset and confirmTelegramHandled do nothing.
		return ProtocolAdapterState.STATELESS;
	}
	
	public void reset() {
		// nop
	}
	
	public void confirmTelegramHandled() {
		// nop
	}
}
