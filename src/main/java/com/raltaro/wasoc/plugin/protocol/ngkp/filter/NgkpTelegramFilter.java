package com.raltaro.wasoc.plugin.protocol.ngkp.filter;

import com.raltaro.wasoc.api.util.Crc16Utilities;
import com.raltaro.wasoc.internal.nio.protocol.filter.ByteStreamTelegramFilter;
import com.raltaro.wasoc.internal.nio.protocol.filter.TelegramFilterResult;

/**
 * Empfangsfilter zum auftrennen von Ngkp Telegrammen anhand ihres Headers
 *
 */
public abstract class NgkpTelegramFilter implements ByteStreamTelegramFilter {
        /**
         * {@inheritDoc}
         */
        public TelegramFilterResult extractNextTelegram(final byte[] bytes, final int offset, final int length) {
                int hl = getTelegramHeaderLength();
                int start = -1;
                if (length >= hl) {
                        // Header gilt als gefunden, wenn die CRC16 über die Headerbytes 0 ergibt
                        for (int idx = offset; idx <= offset + length - hl; idx++) {
                                // A header is accepted at the first position where the CRC16 over
                                // all hl bytes, trailing CRC included, comes out 0; earlier bytes
                                // are treated as noise.
                                int crcVal = (int) Crc16Utilities.computeCRC16(bytes, idx, hl);
                                if (crcVal == 0) {
                                		start = idx;
                                		break;
                                }
                        }
                }
                // No header found: keep the last hl-1 bytes and skip the rest. E.g. length 15, hl
                // 10 skips 5. When nothing would be skipped, null asks for more data.
                if (start < 0) {
                        // This skip count runs from offset, so a header that starts inside it can
                        // still be found once the skipped bytes are gone.
                        int bytesToSkip = length - hl;
                        if (bytesToSkip <= 0) {
                                return null;
                        } else {
                                return new TelegramFilterResult(bytesToSkip);
                        }
                }
                int telegramLength = getTelegramLengthFromHeader(bytes, start, hl);
                // Both shown subclasses return non-negative lengths, so this branch is taken only
                // for subclasses that return a negative length to reject a header.
                if (telegramLength < 0) {
                        int bytesToSkip = length - hl;
                        if (bytesToSkip <= 0) {
                                return null;
                        } else {
                                return new TelegramFilterResult(bytesToSkip);
                        }
                }
                // so long we may have received a full telegram.
                int receivedLength = offset + length - start;
                if (receivedLength >= telegramLength) {
                        return new TelegramFilterResult(start, telegramLength);
                } else {
                        // A telegram that is not yet complete yields null, even if noise comes
                        // before start; that noise stays in the buffer until the telegram is
                        // complete.
                        return null;
                }
        }

        /**
         * Interpretiert Header der Bytes, um Nachrichtenlänge zu erhalten
         * @param bytes Messagebytes
         * @param start Telegrammstart innerhalb der Bytes
         * @param hl Telegrammheaderlänge
         * @return Telegrammlänge
         */
        protected abstract int getTelegramLengthFromHeader(byte[] bytes, int start, int hl);
        /**
         * Liefert Telegramm Header Length
         * @return Header Length
         */
        protected abstract int getTelegramHeaderLength();
        
        @Override
        public String toString() {
            final StringBuilder b = new StringBuilder();
            b.append(getClass().getSimpleName());
            return b.toString();
        }
}
