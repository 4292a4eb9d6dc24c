package com.raltaro.wasoc.plugin.protocol.sdxp.filter;

import com.raltaro.wasoc.internal.nio.protocol.filter.ByteStreamTelegramFilter;
import com.raltaro.wasoc.internal.nio.protocol.filter.TelegramFilterResult;

import java.util.Arrays;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdxpTelegramFilter implements ByteStreamTelegramFilter {

	private static final Logger log = LoggerFactory.getLogger(SdxpTelegramFilter.class);

	private static final int STX_SIZE = 1;
	private static final int ETX_SIZE = 1;
	private static final int SDXP_MAX_PAYLOAD_LENGTH = 9_999_999;

	private final byte startDelimiter;
	private final byte endDelimiter;
	private final int lengthFieldSize;
	private final int crcSize;

	public SdxpTelegramFilter(byte startDelimiter, byte endDelimiter, int lengthFieldSize, int crcSize) {
		super();
		this.startDelimiter = startDelimiter;
		this.endDelimiter = endDelimiter;
		this.lengthFieldSize = lengthFieldSize;
		this.crcSize = crcSize;
	}

	@Override
	public TelegramFilterResult extractNextTelegram(byte[] bytes, int offset, int length) {
		int start = offset;
		start = findStartDelimiter(bytes, offset, length);
		if (start < 0) { // no STX found at all
			// Without an STX nothing in the buffer can start a telegram, so all of it is dropped.
			final int bytesToSkip = length;
			return bytesToSkip <= 0 ? null : new TelegramFilterResult(bytesToSkip);
		}
		// Fewer than 7 bytes follow the STX, so the length field cannot be read yet.
		if (length + offset - start - 1 < lengthFieldSize) { // STX found, but not yet all length info is there
			for (int i = start + 1; i < length + offset; i++) {
				if (bytes[i] == endDelimiter) { // someone sends garbage, wait for next STX
					log.warn("received STX and ETX, but not even full length info in between");
					final int bytesToSkip = i + 1 - offset; // skip that ETX
					return new TelegramFilterResult(bytesToSkip);
				}
				if (bytes[i] == startDelimiter) { // probably unfinished telegram, so skip that
					log.warn("received STX and another STX shortly after it, but not even full length info in between");
					final int bytesToSkip = i - offset;
					return new TelegramFilterResult(bytesToSkip);
				}
			}
			// Drops only the bytes before the STX and keeps the partial frame for the next call.
			final int bytesToSkip = start - offset; // not an ETX. we wait for length
			return bytesToSkip <= 0 ? null : new TelegramFilterResult(bytesToSkip);
		}
		// Returns -1 for a non-digit field; no ETX position is then expected, so the scan below
		// rejects the frame.
		final int payloadLength = getIntFrom7Bytes(bytes, start + 1);
		// For a 3 byte payload starting at STX index 0, ETX is expected at 0+1+7+3+10 = 21.
		final int expectedEtxPosition = start + 1 + lengthFieldSize + payloadLength + crcSize;
		int end = payloadLength < 0 ? -1 : findEndDelimiterByLength(bytes, offset, length, expectedEtxPosition); // look for expected index where ETX should be at
		// An ETX, a new STX or more bytes than the largest legal frame before reaching the
		// expected ETX marks the frame as corrupt; otherwise it may just be incomplete.
		if (end == -1) { // couldn't find it. Might be actual telegram with length beyond limit, might be unfinished telegram
			final int maxSdxpTelegramSizeWithoutStx = lengthFieldSize + SDXP_MAX_PAYLOAD_LENGTH + crcSize + 1;
			for (int i = start + 1; i < length + offset; i++) {
				if (i > start + maxSdxpTelegramSizeWithoutStx) { // no ETX within max telegram size, so skip
					log.warn("received telegram with given length {}, but no ETX within {} bytes", payloadLength,
							maxSdxpTelegramSizeWithoutStx);
					final int bytesToSkip = i + 1 - offset;
					return new TelegramFilterResult(bytesToSkip);
				} else if (bytes[i] == endDelimiter) { // ETX found at a position not matching the given length. Throw out
					log.warn("received telegram with given length {}, but found ETX at position that indicates length {}: {}",
							payloadLength, i - start - STX_SIZE - lengthFieldSize - crcSize,
							new String(Arrays.copyOfRange(bytes, start, i + 1)));
					final int bytesToSkip = i + 1 - offset; // +1 to skip found ETX as well
					return new TelegramFilterResult(bytesToSkip);
				} else if (bytes[i] == startDelimiter) { // probably unfinished telegram, so skip that
					log.warn("received telegram with given length {}, but found another STX before finding ETX: {}",
							payloadLength, new String(Arrays.copyOfRange(bytes, start, i + 1)));
					// Stops before the new STX so the next call can start a telegram there.
					final int bytesToSkip = i - offset;
					return new TelegramFilterResult(bytesToSkip);
				}
			}
			final int bytesToSkip = start - offset; // not an ETX. we wait for length
			return bytesToSkip <= 0 ? null : new TelegramFilterResult(bytesToSkip);
		} else {
			end++; // add +1 to end for subsequent calculations, because length in TelegramFilterResult
					// is to be the length
			if (!isCrcOK(bytes, start + 1 + lengthFieldSize, payloadLength)) {
				// A frame with a bad CRC is discarded whole, ETX included.
				final int bytesToSkip = end - offset; // skip STX + lengthfield + payload + CRC + ETX, because CRC was wrong
				return new TelegramFilterResult(bytesToSkip);
			}
			// Result is the start index and full frame length, STX through ETX inclusive.
			return new TelegramFilterResult(start, end - start);
		}
	}

	private int findEndDelimiterByLength(byte[] bytes, int offset, int length, int expectedEtxPosition) {
		// The bounds check keeps a truncated frame from being read past the received data.
		if (expectedEtxPosition < offset + length && bytes[expectedEtxPosition] == endDelimiter)
			return expectedEtxPosition;
		else
			return -1;
	}

	private int findStartDelimiter(byte[] bytes, int offset, int length) {
		final int upTo = offset + length;
		for (int p = offset; p < upTo; p++) {
			if (bytes[p] == startDelimiter) {
				return p;
			}
		}
		return -1;
	}

	/**
	 * <p>
	 * Computes CRC32 of byte array and compares to parsed given CRC32.
	 * </p>
	 * 
	 * @param bytes        message with following byte content: STX + 7 data length
	 *                     bytes + data bytes + 10 CRC32 bytes + ETX
	 * @param payloadStart starting index of data bytes
	 * @param payloadLength length of payload that should be subject of CRC check
	 * @return true if CRC is OK, false otherwise
	 */
	private boolean isCrcOK(byte[] bytes, int payloadStart, int payloadLength) {
		final int crcStartIndex = payloadStart + payloadLength;
		long computedCRC = computeCRC32(bytes, payloadStart, payloadLength);
		long givenCRC = getLongFrom10Bytes(bytes, crcStartIndex);
		if (computedCRC != givenCRC) {
			log.warn("received telegram has wrong CRC information (given {} vs computed {}): '{}'",
					givenCRC, computedCRC, formatTelegram(Arrays.copyOfRange(bytes, payloadStart - lengthFieldSize - STX_SIZE,
							payloadStart + payloadLength + crcSize + ETX_SIZE)));
			return false;
		}
		return true;
	}

	private long computeCRC32(byte[] bytes, int payloadStart, int payloadLength) {
		CRC32 crc = new CRC32();
		crc.update(bytes, payloadStart, payloadLength);
		return crc.getValue();
	}

	/**
	 * Parses exactly 10 ASCII digits, e.g. "0123456789" gives 123456789; any non-digit yields -1,
	 * which never equals a computed CRC32.
	 */
	private long getLongFrom10Bytes(byte[] b, int startIndex) {
		if (b[startIndex] >= '0' && b[startIndex] <= '9' &&
				b[startIndex + 1] >= '0' && b[startIndex + 1] <= '9' &&
				b[startIndex + 2] >= '0' && b[startIndex + 2] <= '9' &&
				b[startIndex + 3] >= '0' && b[startIndex + 3] <= '9' &&
				b[startIndex + 4] >= '0' && b[startIndex + 4] <= '9' &&
				b[startIndex + 5] >= '0' && b[startIndex + 5] <= '9' &&
				b[startIndex + 6] >= '0' && b[startIndex + 6] <= '9' &&
				b[startIndex + 7] >= '0' && b[startIndex + 7] <= '9' &&
				b[startIndex + 8] >= '0' && b[startIndex + 8] <= '9' &&
				b[startIndex + 9] >= '0' && b[startIndex + 9] <= '9') {
			// Only the leading terms use long constants; the lower terms stay within int range and
			// are widened on addition.
			long retVal = (b[startIndex] - '0') * 1000_000_000L +
					(b[startIndex + 1] - '0') * 100_000_000L +
					(b[startIndex + 2] - '0') * 10_000_000L +
					(b[startIndex + 3] - '0') * 1000_000L +
					(b[startIndex + 4] - '0') * 100_000 +
					(b[startIndex + 5] - '0') * 10_000 +
					(b[startIndex + 6] - '0') * 1000 +
					(b[startIndex + 7] - '0') * 100 +
					(b[startIndex + 8] - '0') * 10 +
					b[startIndex + 9] - '0';
			return retVal;
		} else {
			log.warn("given 10 bytes are not a valid ascii number: {}",
					new String(Arrays.copyOfRange(b, startIndex, startIndex + crcSize)));
			return -1;
		}
	}

	/**
	 * <p>
	 * converts 7 byte ascii ints to integer value
	 * </p>
	 * 
	 * @param b          byte array containing the length field
	 * @param startIndex starting index of 7 bytes length field
	 * @return converted integer value, -1 if the bytes are not a valid ascii number
	 */
	private int getIntFrom7Bytes(byte[] b, int startIndex) {
		if (b[startIndex] >= '0' && b[startIndex] <= '9' &&
				b[startIndex + 1] >= '0' && b[startIndex + 1] <= '9' &&
				b[startIndex + 2] >= '0' && b[startIndex + 2] <= '9' &&
				b[startIndex + 3] >= '0' && b[startIndex + 3] <= '9' &&
				b[startIndex + 4] >= '0' && b[startIndex + 4] <= '9' &&
				b[startIndex + 5] >= '0' && b[startIndex + 5] <= '9' &&
				b[startIndex + 6] >= '0' && b[startIndex + 6] <= '9') {
			int retVal = (b[startIndex] - '0') * 1000_000 +
					(b[startIndex + 1] - '0') * 100_000 +
					(b[startIndex + 2] - '0') * 10_000 +
					(b[startIndex + 3] - '0') * 1000 +
					(b[startIndex + 4] - '0') * 100 +
					(b[startIndex + 5] - '0') * 10 +
					b[startIndex + 6] - '0';
			return retVal;
		} else {
			log.warn("given 7 bytes are not a valid ascii number: {}",
					new String(Arrays.copyOfRange(b, startIndex, startIndex + lengthFieldSize)));
			return -1;
		}
	}

	private String formatTelegram(final byte[] tel) {
		final StringBuilder val = new StringBuilder();
		if (tel == null)
			val.append("tel is null");
		else
			for (int i = 0; i < tel.length; i++)
				val.append((char) tel[i]);
		return val.toString();
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append(getClass().getSimpleName());
		return b.toString();
	}
}
