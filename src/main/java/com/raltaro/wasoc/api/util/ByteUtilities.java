package com.raltaro.wasoc.api.util;

/**
 * Hex rendering of bytes for log output: two upper-case hex digits a byte, no separator.
 */
public class ByteUtilities {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * @param b the byte
	 * @return the byte as two hex digits, e.g. "0A"
	 */
	public static String toHex(byte b) {
		// The & 0x0F after the shift drops the sign bits of a negative byte, so (byte) 0xAB gives
		// "AB" and never an index below 0.
		return new String(new char[] { HEX_DIGITS[(b >> 4) & 0x0F], HEX_DIGITS[b & 0x0F] });
	}

	/**
	 * @param bytes the bytes, may be null
	 * @return the bytes as hex string, e.g. "0A1B", or "null"
	 */
	public static String toHex(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		// Capacity is exactly two characters per byte, so the builder never grows.
		final StringBuilder b = new StringBuilder(bytes.length * 2);
		for (byte by : bytes) {
			b.append(toHex(by));
		}
		return b.toString();
	}
}
