package com.raltaro.wasoc.api.util;

/**
 * CRC-16/MODBUS (polynomial 0x8005 reflected, initial value 0xFFFF, no final XOR). Stored low byte
 * first behind the data, the CRC over data and CRC together is 0, which the NGKP filters use to
 * find a header.
 */
public class Crc16Utilities {

	private static final int POLYNOMIAL_REFLECTED = 0xA001;

	/**
	 * @param bytes the data
	 * @param offset the index of the first byte
	 * @param length the number of bytes
	 * @return the CRC16 value, 0..65535
	 */
	public static long computeCRC16(byte[] bytes, int offset, int length) {
		int crc = 0xFFFF;
		for (int i = offset; i < offset + length; i++) {
			// & 0xFF keeps a negative byte from setting bits 8 and up of the running CRC.
			crc ^= bytes[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				// Reflected form: bits go in least significant first, and the polynomial is XORed
				// in whenever a 1 is shifted out.
				crc = ((crc & 1) != 0) ? ((crc >>> 1) ^ POLYNOMIAL_REFLECTED) : (crc >>> 1);
			}
		}
		return crc;
	}
}
