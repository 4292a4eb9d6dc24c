package com.raltaro.wasoc.plugin.protocol.ngkp.filter;

/**
 * Empfangsfilter zum auftrennen von Ngkp2/Datanet Telegrammen anhand ihres Headers
 * @category Core API
 */
public class Ngkp2TelegramFilter extends NgkpTelegramFilter {
	/** Header Länge = min Telegrammlänge */
	public static final int HEADER_LENGTH = 10;

	@Override
	protected int getTelegramLengthFromHeader(final byte[] bytes, final int start,final int hl) {
	        // Big-endian 16-bit length from the first two header bytes, e.g. 0x01 0x2C gives 300;
	        // range 0..65535, so the length check in the base filter never sees a negative value
	        // here.
	        int teleLen = ((bytes[start + 1] & 0xff) << 0) + ((bytes[start + 0] & 0xff) << 8);
	        return teleLen;
	}
	@Override
	protected int getTelegramHeaderLength() {
	        return Ngkp2TelegramFilter.HEADER_LENGTH;
	}
}
