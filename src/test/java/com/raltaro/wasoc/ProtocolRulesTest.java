package com.raltaro.wasoc;

import static com.raltaro.wasoc.WaSocTestSupport.bytes;
import static com.raltaro.wasoc.WaSocTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltaro.wasoc.api.util.Crc16Utilities;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapter;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolError;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolErrorCode;
import com.raltaro.wasoc.internal.nio.protocol.filter.ByteStreamTelegramFilter;
import com.raltaro.wasoc.internal.nio.protocol.filter.TelegramFilterResult;
import com.raltaro.wasoc.plugin.protocol.delimiter.ExampleDelimiterBasedProtocolAdapter;
import com.raltaro.wasoc.plugin.protocol.delimiter.filter.DelimiterTelegramFilter;
import com.raltaro.wasoc.plugin.protocol.ngkp.filter.Ngkp2TelegramFilter;
import com.raltaro.wasoc.plugin.protocol.ngkp.filter.NgkpPlusTelegramFilter;
import com.raltaro.wasoc.plugin.protocol.ngkp.header.Ngkp2Header;
import com.raltaro.wasoc.plugin.protocol.ngkp.header.NgkpHeader;
import com.raltaro.wasoc.plugin.protocol.ngkp.header.NgkpPlusHeader;
import com.raltaro.wasoc.plugin.protocol.sdxp.SdxpProtocolAdapter;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Rules of the telegram filters and protocol adapters, without sockets.
 */
class ProtocolRulesTest {

	private static byte[] concat(byte[]... parts) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	private static String found(TelegramFilterResult r) {
		return r == null ? "null" : r.toString();
	}

	private static void assertNgkpFilter(ByteStreamTelegramFilter filter, NgkpHeader first, NgkpHeader second) {
		final byte[] one = first.setPayload(bytes("abc")).getByteArray();
		final byte[] two = second.setPayload(bytes("de")).getByteArray();
		final byte[] buffer = concat(bytes("xyz"), one, two);
		// noise before the header is skipped, then the two telegrams come out one by one
		assertEquals("Telegram[3.." + (3 + one.length) + "]", found(filter.extractNextTelegram(buffer, 0, buffer.length)));
		final int next = 3 + one.length;
		assertEquals("Telegram[" + next + ".." + buffer.length + "]",
				found(filter.extractNextTelegram(buffer, next, buffer.length - next)));
		// an incomplete telegram asks for more data
		assertNull(filter.extractNextTelegram(buffer, next, two.length - 1));
		// no header at all: all but the last header length bytes are skipped
		final byte[] noise = new byte[30];
		assertEquals("Skip[" + (30 - first.getTelegramHeaderLength()) + "]", found(filter.extractNextTelegram(noise, 0, 30)));
	}

	@Test
	void ngkpFiltersFindHeadersByTheirCrc() {
		assertEquals(0x4B37, Crc16Utilities.computeCRC16(bytes("123456789"), 0, 9));
		assertNgkpFilter(new NgkpPlusTelegramFilter(), NgkpPlusHeader.createNew(3, 2, 'D', '/'),
				NgkpPlusHeader.createNew(2, 2, 'D', '0'));
		assertNgkpFilter(new Ngkp2TelegramFilter(), Ngkp2Header.createNew(3, 2, 'D', '/', 2),
				Ngkp2Header.createNew(2, 2, 'D', '0', 2));
		final Ngkp2Header header = Ngkp2Header.createFrom(Ngkp2Header.createNew(300, 25, 'K', '5', 7).getByteArray());
		assertEquals(310, header.getTelegramLength());
		assertEquals(300, header.getPayloadLength());
		assertEquals('K', header.getTelegramType());
		assertEquals('5', header.getTelegramCounter());
		assertEquals(7, header.getProtokolVersion());
	}

	@Test
	void sdxpFilterChecksLengthFieldAndCrc() {
		final SdxpProtocolAdapter adapter = SdxpProtocolAdapter.create(WaSoc.createSdxpConnectionCfg("n", "h", 1, false));
		final ByteStreamTelegramFilter filter = adapter.getTelegramFilter();
		final byte[] frame = adapter.wrapWithHeader(bytes("hello"));
		assertArrayEquals(WaSocProtocolTest.sdxpFrame("hello"), frame);
		assertEquals("hello", text(adapter.prepareTelegram(frame).getPayload()));

		final byte[] buffer = concat(bytes("zz"), frame, frame);
		assertEquals("Telegram[2..26]", found(filter.extractNextTelegram(buffer, 0, buffer.length)));
		assertEquals("Telegram[26..50]", found(filter.extractNextTelegram(buffer, 26, 24)));
		assertNull(filter.extractNextTelegram(buffer, 26, 20), "incomplete frame waits");

		final byte[] badCrc = frame.clone();
		badCrc[13] ^= 1;
		assertEquals("Skip[24]", found(filter.extractNextTelegram(badCrc, 0, 24)));
		final byte[] badLength = text(frame).replace("0000005", "00x0005").getBytes();
		assertEquals("Skip[24]", found(filter.extractNextTelegram(badLength, 0, 24)));
		// a non-digit length field with an ETX 17 bytes after the STX is skipped, the next frame is found
		final byte[] corrupt = concat(bytes("\u0002abcdefg123456789\u0003"), frame);
		assertEquals("Skip[18]", found(filter.extractNextTelegram(corrupt, 0, corrupt.length)));
		assertEquals("Telegram[18..42]", found(filter.extractNextTelegram(corrupt, 18, 24)));
	}

	@Test
	void delimiterFilterFindsStartAndEnd() {
		final DelimiterTelegramFilter filter = new DelimiterTelegramFilter(bytes("<<"), bytes(">>"));
		final byte[] buffer = bytes("ab<<one>><<tw");
		assertEquals("Telegram[2..9]", found(filter.extractNextTelegram(buffer, 0, buffer.length)));
		assertNull(filter.extractNextTelegram(buffer, 9, buffer.length - 9), "waits for the end delimiter");
		assertEquals("Skip[2]", found(filter.extractNextTelegram(bytes("xx<<t"), 0, 5)));
		assertNull(filter.extractNextTelegram(bytes("xxxxxxx"), 0, 7), "unlimited length skips nothing");
		filter.setMaxTelegramLength(100);
		assertEquals("Skip[5]", found(filter.extractNextTelegram(bytes("xxxxxxx"), 0, 7)));

		// the adapter cuts or keeps each delimiter as configured
		final ProtocolAdapter keepStart = new ExampleDelimiterBasedProtocolAdapter("d", bytes("<<"), false, bytes(">>"), true, 0, 0, bytes("ping"));
		assertEquals("<<one", text(keepStart.prepareTelegram(bytes("<<one>>")).getPayload()));
		assertTrue(keepStart.isAliveTelegram(keepStart.createAliveTelegram()), "an alive telegram whatever is cut");
		assertFalse(keepStart.isAliveTelegram(bytes("<<pong>>")));
		assertArrayEquals(bytes("<<one>>"), keepStart.wrapWithHeader(bytes("one")));

		final DelimiterTelegramFilter endOnly = new DelimiterTelegramFilter(null, new byte[] { 26 });
		assertEquals("Telegram[0..4]", found(endOnly.extractNextTelegram(bytes("abc\u001Adef"), 0, 7)));
		assertEquals("Telegram[4..8]", found(endOnly.extractNextTelegram(bytes("abc\u001Adef\u001A"), 4, 4)));
	}

	@Test
	void ngkpAdapterCountsAcknowledgesAndAnswersProtocolErrors() {
		final ProtocolAdapter sender = WaSoc.createNgkpPlusConnectionCfg("h", 1, 1, 2, true).createProtocolAdapter();
		final ProtocolAdapter receiver = WaSoc.createNgkpPlusConnectionCfg("h", 1, 2, 1, false).createProtocolAdapter();
		final StringBuilder counters = new StringBuilder();
		final byte[][] sent = new byte[12][];
		for (int i = 0; i < 12; i++) {
			sent[i] = sender.wrapWithHeader(bytes("p" + i));
			counters.append(NgkpPlusHeader.createFrom(sent[i]).getTelegramCounter());
		}
		assertEquals("/01234567890", counters.toString());
		assertTrue(sender.isWaitingForAckAfterSend(sent[0]));

		// the ACK carries the counter of the telegram it confirms
		final byte[] ack = receiver.createAckTelegram(sent[0]);
		assertTrue(sender.isAckTelegram(ack));
		assertTrue(sender.isMatchingAckTelegram(sent[0], ack));
		assertFalse(sender.isMatchingAckTelegram(sent[1], ack));

		assertNull(receiver.checkDataTelegram(sent[0], null));
		receiver.confirmTelegramHandled();
		assertEquals(ProtocolErrorCode.SEQUENCE_ERROR, receiver.checkDataTelegram(sent[0], null).getErrorCode(), "repeated '/'");
		assertNull(receiver.checkDataTelegram(sent[1], null));
		receiver.confirmTelegramHandled();
		final ProtocolError repeated = receiver.checkDataTelegram(sent[1], null);
		assertEquals(ProtocolErrorCode.SEQUENCE_ERROR, repeated.getErrorCode());
		assertTrue(receiver.isMatchingAckTelegram(sent[1], receiver.createNAckTelegram(sent[1], repeated)), "answered with ACK");
		assertNull(receiver.checkDataTelegram(sent[5], null), "a gap is only logged");
		assertEquals(ProtocolErrorCode.DUPLICATE_ERROR, receiver.checkDataTelegram(sent[2], sent[2]).getErrorCode());
		final ProtocolError notReady = receiver.checkDataTelegram(sent[2], sent[3]);
		assertEquals(ProtocolErrorCode.NOT_READY_ERROR, notReady.getErrorCode());
		assertNull(receiver.createNAckTelegram(sent[2], notReady), "not acknowledged, so the partner repeats");

		final byte[] forNode3 = WaSoc.createNgkpPlusConnectionCfg("h", 1, 1, 3, true).createProtocolAdapter().wrapWithHeader(bytes("x"));
		final ProtocolError address = receiver.checkDataTelegram(forNode3, null);
		assertEquals(ProtocolErrorCode.ADDRESS_ERROR, address.getErrorCode());
		assertTrue(receiver.isAckTelegram(receiver.createNAckTelegram(forNode3, address)));

		// an alive telegram is a handshake header without payload
		final byte[] alive = sender.createAliveTelegram();
		assertEquals(NgkpPlusHeader.HEADER_LENGTH, alive.length);
		assertTrue(receiver.isAliveTelegram(alive));
		assertFalse(receiver.isDataTelegram(alive));
		assertTrue(receiver.isDataTelegram(sent[3]));
		receiver.reset();
		assertNull(receiver.checkAliveTelegram(sender.createAliveTelegram(), null));
	}

	@Test
	void lineControllerAndPcxRecognizeAliveTelegrams() {
		final ProtocolAdapter lc = WaSoc.createLineControllerConnectionCfg("h", 1, 1, 2, false).createProtocolAdapter();
		assertEquals("life\u001A", text(lc.createAliveTelegram()));
		assertTrue(lc.isAliveTelegram(bytes("life\u001A")));
		assertFalse(lc.isAliveTelegram(bytes("lifes\u001A")));
		assertTrue(lc.isDataTelegram(bytes("lifes\u001A")));
		assertEquals("data", text(lc.prepareTelegram(lc.wrapWithHeader(bytes("data"))).getPayload()));
		assertNull(lc.createAckTelegram(bytes("data\u001A")));

		final ProtocolAdapter pcx = WaSoc.createPcxConnectionCfg(null, 1, "h", true, false).createProtocolAdapter();
		assertTrue(pcx.isAliveTelegram(pcx.createAliveTelegram()));
		assertTrue(pcx.isAliveTelegram(bytes("<x><life/>\u001A")));
		assertFalse(pcx.isAliveTelegram(bytes("<life/></x>\u001A")));
		assertFalse(pcx.isAliveTelegram(bytes("ife/>\u001A")));
		assertArrayEquals(bytes("<a/>\u001A"), pcx.wrapWithHeader(bytes("<a/>")));
	}
}
