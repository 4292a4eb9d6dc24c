package com.raltaro.wasoc;

import static com.raltaro.wasoc.WaSocTestSupport.HOST;
import static com.raltaro.wasoc.WaSocTestSupport.await;
import static com.raltaro.wasoc.WaSocTestSupport.bytes;
import static com.raltaro.wasoc.WaSocTestSupport.freePort;
import static com.raltaro.wasoc.WaSocTestSupport.tel;
import static com.raltaro.wasoc.WaSocTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltaro.wasoc.WaSocTestSupport.Handler;
import com.raltaro.wasoc.WaSocTestSupport.Observer;
import com.raltaro.wasoc.api.cfg.NgkpConnectionCfg;
import com.raltaro.wasoc.api.cfg.WaSocConnectionCfg;
import com.raltaro.wasoc.api.stat.WaSocConnectionStatistic;
import com.raltaro.wasoc.api.telegram.InboundTelegram;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapter;
import com.raltaro.wasoc.plugin.protocol.delimiter.ExampleDelimiterBasedProtocolAdapter;
import com.raltaro.wasoc.plugin.protocol.ngkp.header.Ngkp2Header;
import com.raltaro.wasoc.plugin.protocol.ngkp.header.NgkpHeader;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * One test a protocol, each through WaSoc and the registry on real loopback sockets.
 */
@Timeout(30)
class WaSocProtocolTest {

	/** Reads exactly n bytes from the raw peer socket (its read timeout bounds the wait). */
	private static byte[] read(Socket socket, int n) throws IOException {
		final InputStream in = socket.getInputStream();
		final byte[] b = new byte[n];
		for (int off = 0; off < n;) {
			final int r = in.read(b, off, n - off);
			if (r < 0) {
				throw new IOException("end of stream after " + off + " bytes");
			}
			off += r;
		}
		return b;
	}

	/** STX, 7-digit length, payload, 10-digit CRC32, ETX. */
	static byte[] sdxpFrame(String payload) {
		final CRC32 crc = new CRC32();
		crc.update(bytes(payload));
		return bytes("\u0002" + String.format("%07d", payload.length()) + payload
				+ String.format("%010d", crc.getValue()) + "\u0003");
	}

	/** Configures a server and a client connection, starts them and sends one text each way. */
	private static void exchangeBothWays(WaSocTestSupport t, WaSocConnectionCfg serverCfg, Handler server,
			WaSocConnectionCfg clientCfg, Handler client, String toServer, String toClient) {
		t.registry.configureConnection(serverCfg, server);
		t.registry.configureConnection(clientCfg, client);
		t.executorFactory.startAll();
		t.awaitConnected(clientCfg.getName());
		t.con(clientCfg.getName()).sendTelegramSync(tel(toServer));
		assertEquals(toServer, server.nextText());
		t.con(serverCfg.getName()).sendTelegramSync(tel(toClient));
		assertEquals(toClient, client.nextText());
	}

	@Test
	void sdxpExchangesFramedTelegramsBothWays() throws Exception {
		try (WaSocTestSupport t = new WaSocTestSupport()) {
			final int port = freePort();
			final Handler server = new Handler();
			t.registry.configureConnection(WaSoc.createSdxpConnectionCfg("sdxp", HOST, port, true), server);
			t.executorFactory.startAll();

			try (Socket peer = WaSocTestSupport.rawClient(port)) {
				peer.getOutputStream().write(sdxpFrame("abc"));
				assertEquals("abc", server.nextText());

				t.con("sdxp").sendTelegramSync(tel("Hello SDXP"));
				assertArrayEquals(sdxpFrame("Hello SDXP"), read(peer, 29));
			}

			// and between two WaSoc connections
			final int port2 = freePort();
			exchangeBothWays(t, WaSoc.createSdxpConnectionCfg("s2", HOST, port2, true), server,
					WaSoc.createSdxpConnectionCfg("c2", HOST, port2, false), new Handler(), "to server", "to client");
		}
	}

	/** Sends 12 telegrams synchronously and returns the header of the first one received. */
	private NgkpHeader exchangeNgkp(NgkpConnectionCfg sender, NgkpConnectionCfg receiver) {
		try (WaSocTestSupport t = new WaSocTestSupport()) {
			final Handler handler = new Handler();
			receiver.setServerSocket(true);
			t.registry.configureConnection(receiver, handler);
			t.registry.configureConnection(sender, null);
			t.executorFactory.startAll();
			for (int i = 0; i < 12; i++) {
				t.con(sender.getName()).sendTelegramSync(tel("tel " + i), WaSocTestSupport.TIMEOUT_MS);
			}
			final InboundTelegram first = handler.next();
			assertEquals("tel 0", text(first.getPayload()));
			for (int i = 1; i < 12; i++) {
				assertEquals("tel " + i, handler.nextText());
			}
			// NGKP2 also sends an alive telegram on connect, which is acknowledged too
			final WaSocConnectionStatistic stat = t.con(sender.getName()).getStatistics();
			assertEquals(12, stat.getReceivedAckTelegramCnt() - stat.getSendAliveTelegramCnt());
			return (NgkpHeader) first.getHeaderObject();
		}
	}

	@Test
	void ngkpPlusDeliversInOrderWithAcknowledge() {
		final int port = freePort();
		final NgkpHeader header = exchangeNgkp(WaSoc.createNgkpPlusConnectionCfg(HOST, port, 1, 2, true),
				WaSoc.createNgkpPlusConnectionCfg(HOST, port, 2, 1, false));
		assertEquals(2, header.getDestinationAddress());
	}

	@Test
	void ngkp2DeliversInOrderWithAcknowledgeAndVersionHeader() {
		final int port = freePort();
		final NgkpHeader header = exchangeNgkp(WaSoc.createNgkp2ConnectionCfg(HOST, port, 1, 2, true).setNgkp2ProtocolVersion(3),
				WaSoc.createNgkp2ConnectionCfg(HOST, port, 2, 1, false));
		assertEquals(3, header.getProtokolVersion());
		assertEquals(Ngkp2Header.HEADER_LENGTH, header.getTelegramHeaderLength());
	}

	@Test
	void lineControllerExchangesAndSendsAliveAndDisconnectsWhenIdle() throws Exception {
		try (WaSocTestSupport t = new WaSocTestSupport()) {
			final int port = freePort();
			final Handler server = new Handler();
			final Handler client = new Handler();
			exchangeBothWays(t, WaSoc.createLineControllerConnectionCfg(HOST, port, 1, 7, true, 0, 100), server,
					WaSoc.createLineControllerConnectionCfg(HOST, port, 2, 7, false, 0, 0).setConnectionName("lc-client"),
					client, "to server", "to client");
			await("alive telegrams", () -> t.con("lc-client").getStatistics().getReceivedAliveTelegramCnt() >= 3);
			assertTrue(client.telegrams.isEmpty(), "alive telegrams are not handed to the handler");

			// idle disconnect: the server's own alive telegrams do not count, the peer stays silent
			final int idlePort = freePort();
			final Observer observer = new Observer();
			t.registry.configureConnection(WaSoc.createLineControllerConnectionCfg(HOST, idlePort, 3, 7, true, 300, 100),
					server, observer);
			t.executorFactory.startAll();
			try (Socket peer = WaSocTestSupport.rawClient(idlePort)) {
				await("idle disconnect", () -> observer.events.contains("disconnect"));
				int aliveBytes = 0;
				while (peer.getInputStream().read() >= 0) {
					aliveBytes++;
				}
				assertTrue(aliveBytes > 0, "alive telegrams were sent while idle");
			}
		}
	}

	@Test
	void pcxExchangesDelimitedTelegramsAndAlive() throws Exception {
		try (WaSocTestSupport t = new WaSocTestSupport()) {
			final int port = freePort();
			final Handler server = new Handler();
			final Handler client = new Handler();
			exchangeBothWays(t, WaSoc.createPcxConnectionCfg("pcx-server", 5, HOST, port, true, true, 0, 100), server,
					WaSoc.createPcxConnectionCfg("pcx-client", 6, HOST, port, true, false, 0, 0), client, "<cmd/>", "<status/>");
			await("alive telegrams", () -> t.con("pcx-client").getStatistics().getReceivedAliveTelegramCnt() >= 2);
			assertTrue(client.telegrams.isEmpty(), "alive telegrams are not handed to the handler");
		}
	}

	/** A caller's own protocol: its config returns the example delimiter adapter. */
	static class BracketConnectionCfg extends WaSocConnectionCfg {
		BracketConnectionCfg(String name, int port, boolean serverSocket) {
			super(name, HOST, port, serverSocket);
		}

		@Override
		public ProtocolAdapter createProtocolAdapter() {
			return new ExampleDelimiterBasedProtocolAdapter(getName(), bytes("<<"), true, bytes(">>"), true, 0, 0,
					bytes("ping"));
		}
	}

	@Test
	void callersOwnProtocolExchangesDelimitedTelegrams() throws Exception {
		try (WaSocTestSupport t = new WaSocTestSupport()) {
			final int port = freePort();
			final Handler server = new Handler();
			exchangeBothWays(t, new BracketConnectionCfg("own-server", port, true), server,
					new BracketConnectionCfg("own-client", port, false), new Handler(), "one", "two");
			t.con("own-client").sendTelegramSync(tel("three"));
			t.con("own-client").sendTelegramSync(tel("four"));
			assertEquals("three", server.nextText());
			assertEquals("four", server.nextText());
		}
	}
}
