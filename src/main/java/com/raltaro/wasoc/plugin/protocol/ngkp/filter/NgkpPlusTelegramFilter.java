package com.raltaro.wasoc.plugin.protocol.ngkp.filter;

/**
 * Empfangsfilter zum auftrennen von NgkpPlus Telegrammen anhand ihres Headers
 * @category Core API
 */
public class NgkpPlusTelegramFilter extends NgkpTelegramFilter {
        /** Header Länge = min Telegrammlänge */
        public static final short HEADER_LENGTH = 6;

        @Override
        protected int getTelegramLengthFromHeader(final byte[] bytes, final int start,final int hl) {
                // Telegram length is the unsigned first header byte, so values run 0..255; e.g.
                // 0xC8 gives 200 rather than the signed -56.
                int teleLen = (bytes[start] & 0xff);
                return teleLen;
        }

        @Override
        protected int getTelegramHeaderLength() {
                return HEADER_LENGTH;
        }
}
