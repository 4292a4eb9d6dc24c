/*
 * Runs real local socket connections through the registry of a WaSocTestSupport, mostly an NGKP+
 * sender paired with a receiver that listens as a server on the same free port. Each test opens
 * the support object in try-with-resources, so it is closed when the test ends. Connections are
 * configured first and then started through executorFactory. Delivery, ACKs and state changes
 * happen on worker threads, so most checks poll with await or read the handler instead of
 * asserting at once.
 */
package com.raltaro.wasoc;

import static com.raltaro.wasoc.WaSocTestSupport.HOST;
import static com.raltaro.wasoc.WaSocTestSupport.await;
import static com.raltaro.wasoc.WaSocTestSupport.freePort;
import static com.raltaro.wasoc.WaSocTestSupport.tel;
import static com.raltaro.wasoc.WaSocTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltaro.wasoc.WaSocTestSupport.Handler;
import com.raltaro.wasoc.WaSocTestSupport.Observer;
import com.raltaro.wasoc.api.WaSocConnection;
import com.raltaro.wasoc.api.cfg.NgkpConnectionCfg;
import com.raltaro.wasoc.api.exception.SendTelegramException;
import com.raltaro.wasoc.api.exception.SendTelegramTimeoutException;
import com.raltaro.wasoc.api.sendqueue.WaSocSendQueueInformation;
import com.raltaro.wasoc.api.sendqueue.WaSocSendQueueInitializer.WasocQueuedTelegramData;
import com.raltaro.wasoc.api.sendqueue.WaSocSendQueueObserver;
import com.raltaro.wasoc.api.sendqueue.WasocSendQueueTelegram;
import com.raltaro.wasoc.api.stat.WaSocConnectionStatistic;
import com.raltaro.wasoc.api.state.WaSocCommunicationState;
import com.raltaro.wasoc.api.telegram.InboundTelegram;
import com.raltaro.wasoc.api.telegram.TelegramSequenceInfo;
import com.raltaro.wasoc.internal.WaSocUtilities;
import com.raltaro.wasoc.internal.nio.NioSocketController;
import com.raltaro.wasoc.plugin.protocol.ngkp.NgkpProtocolAdapterState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The connection jobs: sending modes, send queue, lifecycle, observation, statistics, telegram
 * sequence and the caller's mock connection.
 */
@Timeout(30)
class WaSocConnectionTest {

	/**
	 * The 200 ms ACK timeout keeps resends after a missing ACK frequent, which
	 * observerStateAndBoundedHistory needs when it waits for four of them.
	 */
	private static NgkpConnectionCfg sender(String name, int port) {
		return (NgkpConnectionCfg) WaSoc.createNgkpPlusConnectionCfg(name, HOST, port, 1, 2, true).setAcknowledgeTimeout(200);
	}

	/**
	 * Mirror of sender: the two numeric arguments are swapped and the flag is false. It listens as
	 * a server socket, so a sender given the same port connects to it.
	 */
	private static NgkpConnectionCfg receiver(String name, int port) {
		return (NgkpConnectionCfg) WaSoc.createNgkpPlusConnectionCfg(name, HOST, port, 2, 1, false).setServerSocket(true);
	}

	@Test
	void syncWaitsForAckOrTimesOutAsyncReturnsAtOnceDisabledRefuses() {
		try (WaSocTestSupport t = new WaSocTestSupport()) {
			final int port = freePort();
			final Handler handler = new Handler();
			t.registry.configureConnection(receiver("recv", port), handler);
			t.registry.configureConnection(sender("send", port), null);
			t.executorFactory.startAll();
			final WaSocConnection send = t.con("send");

			// A sync send returns only after its ACK, so the ACK count is read directly without
			// await.
			send.sendTelegramSync(tel("sync"));
			assertEquals(1, send.getStatistics().getReceivedAckTelegramCnt());
			assertEquals("sync", handler.nextText());

			// the receiver refuses the telegram, so no ACK comes
			handler.result = false;
			// With a 300 ms limit the sync send gives up with the timeout exception. The refused
			// telegram is still unacknowledged, so the async one stays in the queue behind it.
			assertThrows(SendTelegramTimeoutException.class, () -> send.sendTelegramSync(tel("refused"), 300L));
			send.sendTelegramAsync(tel("async"));
			assertEquals(1, send.getSendQueueSize(), "async telegram waits behind the unacknowledged one");
			handler.result = true;
			await("async telegram delivered", () -> handler.telegrams.stream().anyMatch(i -> "async".equals(text(i.getPayload()))));
			// A count of 3 covers the first sync telegram, the refused one once the handler
			// accepts it on a resend, and the async one.
			await("both acknowledged", () -> send.getStatistics().getReceivedAckTelegramCnt() == 3);

			// a sync send without timeout ends when the connection is disabled while waiting
			handler.result = false;
			// A second thread disables the connection after 300 ms while this thread blocks in a
			// sync send without a timeout. assertTimeoutPreemptively fails the test if disable
			// does not end that wait.
			new Thread(() -> {
				WaSocUtilities.sleep(300);
				send.disable();
			}).start();
			final SendTelegramException blocked = assertTimeoutPreemptively(Duration.ofMillis(WaSocTestSupport.TIMEOUT_MS),
					() -> assertThrows(SendTelegramException.class, () -> send.sendTelegramSync(tel("blocked"))));
			assertTrue(blocked.getMessage().contains("disabled"), blocked.getMessage());
			// Once the connection is disabled, an async send is refused at once and flagged
			// isExecutorNotRunning instead of being queued.
			final SendTelegramException e = assertThrows(SendTelegramException.class, () -> send.sendTelegramAsync(tel("off")));
			assertTrue(e.isExecutorNotRunning());
		}
	}

	@Test
	void sendQueueSizeClearInitializeAndObserver() {
		try (WaSocTestSupport t = new WaSocTestSupport()) {
			final int port = freePort();
			final List<String> events = new CopyOnWriteArrayList<>();
			final List<byte[]> enqueued = new CopyOnWriteArrayList<>();
			final WaSocSendQueueObserver queueObserver = new WaSocSendQueueObserver() {
				@Override
				public void onEnqueue(WasocSendQueueTelegram tel, WaSocSendQueueInformation info) {
					enqueued.add(tel.getPayload());
					events.add("enqueue");
				}

				@Override
				public void onDequeue(WasocSendQueueTelegram tel, WaSocSendQueueInformation info) {
					events.add("dequeue " + tel.getAttachedObserverInfo());
				}
			};
			t.registry.configureConnection(sender("send", port), null, null, queueObserver);
			t.executorFactory.startAll();
			final WaSocConnection send = t.con("send");

			// no receiver yet: the telegrams stay queued
			send.sendTelegramAsync(tel("a"));
			send.sendTelegramAsync(tel("b"));
			assertEquals(2, send.getSendQueueSize());
			assertEquals(Arrays.asList("enqueue", "enqueue"), events);
			// The queue keeps send order, so the second queued telegram carries the payload seen
			// by the second onEnqueue.
			assertArrayEquals(enqueued.get(1), send.getSendQueueTelegrams().get(1).getPayload());
			// Clearing is refused with IllegalStateException while the connection is enabled.
			// After disable, it fires onDequeue for each telegram, with null info because the
			// async sends attached none.
			assertThrows(IllegalStateException.class, send::clearSendQueue);

			send.disable();
			send.clearSendQueue();
			assertEquals(0, send.getSendQueueSize());
			assertEquals(Arrays.asList("enqueue", "enqueue", "dequeue null", "dequeue null"), events);

			// The initializer re-queues the saved payloads with the attached infos "A" and "B",
			// which come back in the later onDequeue events. It fires no onEnqueue, since indexes
			// 4 and 5 below are already the dequeues.
			t.registry.initializeConnectionSendQueue("send", () -> Arrays.asList(
					new WasocQueuedTelegramData(enqueued.get(0), "A"), new WasocQueuedTelegramData(enqueued.get(1), "B")));
			assertEquals(2, send.getSendQueueSize());

			final Handler handler = new Handler();
			t.registry.configureConnection(receiver("recv", port), handler);
			// Only the new receiver is started; the sender was started earlier and just needs
			// enable.
			t.executorFactory.start("recv");
			send.enable();
			assertEquals("a", handler.nextText());
			assertEquals("b", handler.nextText());
			// Telegrams leave the queue only after their ACK, so this is awaited. subList(4, 6)
			// skips the two enqueues and the two dequeues caused by the clear.
			await("dequeued after ACK", () -> events.contains("dequeue B"));
			assertEquals(Arrays.asList("dequeue A", "dequeue B"), events.subList(4, 6));
		}
	}

	@Test
	void connectionLifecycle() {
		try (WaSocTestSupport t = new WaSocTestSupport()) {
			final int port = freePort();
			final Handler handler = new Handler();
			final Observer observer = new Observer();
			t.registry.configureConnection(receiver("recv", port).setAutoEnable(false), handler);
			// Both senders share the execution group "grp", so the assertions further down can
			// check the shared worker.
			t.registry.configureConnection(sender("s1", port).setExecutionGroup("grp"), null, observer);
			t.registry.configureConnection(sender("s2", port).setExecutionGroup("grp"), null);
			t.executorFactory.startAll();

			// autoEnable off: the receiver does not listen until enabled
			assertFalse(t.con("recv").getState().isEnabled());
			// A connection that is not enabled refuses even an async send.
			assertThrows(SendTelegramException.class, () -> t.con("recv").sendTelegramAsync(tel("x")));
			t.con("recv").enable();
			t.awaitConnected("s1");
			t.con("s1").sendTelegramSync(tel("one"), 3000L);
			assertEquals("one", handler.nextText());

			// disable and enable again
			t.con("s1").disable();
			assertFalse(t.con("s1").getState().isConnected());
			t.con("s1").enable();
			t.awaitConnected("s1");
			// the worker may see the closed channel first and report it as an exception, too
			observer.events.remove("exception");
			// The observer sees exactly one disconnect for the disable and a new connect after
			// enable.
			assertEquals(Arrays.asList("connect", "disconnect", "connect"), observer.events);

			// reset starts the protocol counter again
			assertEquals('0', ((NgkpProtocolAdapterState) t.con("s1").getState().getProtocolState()).getNextngkpCounterSending());
			t.con("s1").reset();
			assertEquals('/', ((NgkpProtocolAdapterState) t.con("s1").getState().getProtocolState()).getNextngkpCounterSending());

			// configuring a name again replaces the old connection
			final WaSocConnection old = t.con("s1");
			// Configuring "s1" again gives a new instance in the registry and leaves the old one
			// disabled.
			t.registry.configureConnection(sender("s1", port).setExecutionGroup("grp"), null);
			assertNotSame(old, t.con("s1"));
			assertFalse(old.getState().isEnabled());

			// two connections share the worker of group "grp"; it stops with the last one
			final WaSocConnection s2 = t.con("s2");
			t.registry.destroyConnection("s1", true);
			assertNull(t.con("s1"));
			// The group worker keeps running while s2 still belongs to it.
			assertEquals("RUNNING", s2.getState().getRuntimeState());
			// destroy on s2 already refuses sends. Removing s2 from the registry as well leaves
			// "grp" without connections, and its worker's runtime state, read through s2, goes to
			// OFF.
			s2.destroy();
			assertThrows(SendTelegramException.class, () -> s2.sendTelegramAsync(tel("gone")));
			t.registry.destroyConnection("s2", true);
			await("worker of grp stopped", () -> "OFF".equals(s2.getState().getRuntimeState()));

			// a worker created before its connections, then removed and the registry cleared
			t.registry.createWorker("w");
			t.executorFactory.start("w");
			t.registry.configureConnection(sender("s3", port).setExecutionGroup("w"), null);
			t.awaitConnected("s3");
			// The worker is removed before its last connection is destroyed. After clear, no names
			// remain and even the untouched "recv" is gone.
			t.registry.removeWorker("w");
			t.registry.destroyConnection("s3", true);
			t.registry.clear();
			assertTrue(t.registry.getConnectionNames().isEmpty());
			assertNull(t.con("recv"));
		}
	}

	@Test
	void observerStateAndBoundedHistory() throws Exception {
		try (WaSocTestSupport t = new WaSocTestSupport()) {
			final int port = freePort();
			final Observer observer = new Observer();
			// The history is limited to 3 entries so that the bound can be checked after more
			// state changes than that.
			t.registry.configureConnection(WaSoc.createSdxpConnectionCfg("srv", HOST, port, true)
					.setCommunicationStateHistorySize(3), new Handler(), observer);
			t.executorFactory.startAll();
			final WaSocConnection srv = t.con("srv");
			// Before any peer connects, the state is still INITIAL.
			assertEquals(WaSocCommunicationState.INITIAL, srv.getCommunicationState().getState());

			try (Socket peer = WaSocTestSupport.rawClient(port)) {
				await("connect", () -> observer.events.contains("connect"));
				peer.getOutputStream().write(new byte[] { 'x' }); // garbage, no telegram
				// A byte that forms no telegram changes the communication state but keeps the
				// connection open.
				await("garbage noticed", () -> srv.getCommunicationState().getState() == WaSocCommunicationState.RECEIVING_NOT_A_VALID_MESSAGE);
				assertTrue(srv.getState().isConnected());
				peer.setSoLinger(true, 0); // reset the connection
			}
			// There are three events: connect, the reset reported as an exception, then
			// disconnect. Only the last 3 states are kept, with the newest at index 2.
			await("exception and disconnect", () -> observer.events.size() == 3);
			assertEquals(Arrays.asList("connect", "exception", "disconnect"), observer.events);
			assertEquals(WaSocCommunicationState.NOT_CONNECTED, srv.getCommunicationState().getState());
			assertEquals(3, srv.getCommunicationStateHistory().size());
			assertEquals(WaSocCommunicationState.NOT_CONNECTED, srv.getCommunicationStateHistory().get(2).getState());
			assertFalse(srv.getState().isConnected());

			// a partner that never acknowledges: the ACK failure state escalates once and stays
			try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
				// The silent server accepts the connection but never answers, so every telegram
				// stays without an ACK.
				t.registry.configureConnection(sender("ack", silent.getLocalPort()), null);
				t.executorFactory.startAll();
				try (Socket peer = silent.accept()) {
					final WaSocConnection ack = t.con("ack");
					ack.sendTelegramAsync(tel("unanswered"));
					// The check uses at least four resends because resending goes on while the
					// test reads. FAILED_ONCE must appear exactly once in the history, while the
					// current state has moved to FAILED_REPEATEDLY.
					await("four resends", () -> ack.getStatistics().getResendAfterMissingAckCnt() >= 4);
					assertEquals(1, ack.getCommunicationStateHistory().stream()
							.filter(i -> i.getState() == WaSocCommunicationState.ACK_RECEIVING_FAILED_ONCE).count());
					assertEquals(WaSocCommunicationState.ACK_RECEIVING_FAILED_REPEATEDLY, ack.getCommunicationState().getState());
				}
			}
		}
	}

	@Test
	void statisticsCountSentReceivedAndInvalidTelegrams() {
		try (WaSocTestSupport t = new WaSocTestSupport()) {
			final int port = freePort();
			t.registry.configureConnection(receiver("recv", port), new Handler());
			t.registry.configureConnection(sender("send", port), null);
			t.executorFactory.startAll();
			t.con("send").sendTelegramSync(tel("one"), 3000L);
			t.con("send").sendTelegramSync(tel("two"), 3000L);
			// a telegram for node 3 is answered but not delivered by node 2
			t.registry.configureConnection(WaSoc.createNgkpPlusConnectionCfg("wrong", HOST, port, 1, 3, true), null);
			t.registry.destroyConnection("send");
			t.executorFactory.start("wrong");
			t.con("wrong").sendTelegramSync(tel("three"), 3000L);

			final WaSocConnectionStatistic recv = t.con("recv").getStatistics();
			// Only "one" and "two" count as received. The telegram addressed to node 3 counts as
			// invalid instead.
			assertEquals(2, recv.getReceivedTelegramCnt());
			assertEquals(1, recv.getReceivedInvalidTelegramCnt());
			assertEquals(1, t.con("wrong").getStatistics().getSendTelegramCnt());

			// The test expects logOnLevel to write to System.err, so a capturing PrintStream is
			// swapped in. The finally block restores the original stream even if logging throws.
			final PrintStream err = System.err;
			final ByteArrayOutputStream log = new ByteArrayOutputStream();
			System.setErr(new PrintStream(log, true));
			try {
				recv.logOnLevel("WARN");
			} finally {
				System.setErr(err);
			}
			assertTrue(log.toString().contains("...received 2 telegrams"), log.toString());
			assertTrue(log.toString().contains("...received 1 invalid telegrams"), log.toString());
		}
	}

	@Test
	void receivedTelegramsCarryTheRegistrySequence() throws Exception {
		try (WaSocTestSupport t = new WaSocTestSupport()) {
			final int port = freePort();
			final Handler handler = new Handler();
			// The sequence name is set before any connection exists, so every received telegram
			// carries it.
			t.registry.setTelegramSequenceName("SEQ");
			t.registry.configureConnection(receiver("recv", port), handler);
			t.registry.configureConnection(sender("send", port), null);
			t.executorFactory.startAll();
			t.con("send").sendTelegramSync(tel("one"), 3000L);
			t.con("send").sendTelegramSync(tel("two"), 3000L);
			final TelegramSequenceInfo first = handler.next().getTelegramSequenceInfo();
			final InboundTelegram second = handler.next();
			assertEquals("recv", second.getConnectionName());
			assertEquals("SEQ", first.getTelegramSequenceName());
			assertEquals(1, first.getTelegramSequenceValue());
			assertEquals(2, second.getTelegramSequenceInfo().getTelegramSequenceValue());
			// Telegrams are numbered from 1 in arrival order, and compareTo follows that order.
			assertTrue(first.compareTo(second.getTelegramSequenceInfo()) < 0);

			// overflow: the sequence starts again at 1 with a new init timestamp
			final Field field = t.registry.getClass().getDeclaredField("telegramSequence");
			field.setAccessible(true);
			((AtomicLong) field.get(t.registry)).set(Long.MAX_VALUE);
			Thread.sleep(2);
			final TelegramSequenceInfo renewed = t.registry.getNextTelegramSequenceInfo();
			assertEquals(1, renewed.getTelegramSequenceValue());
			assertTrue(renewed.getTelegramSequenceInitTimestamp() > first.getTelegramSequenceInitTimestamp());
			// Both infos have the value 1, so the order comes from the later init timestamp.
			assertTrue(first.compareTo(renewed) < 0);
		}
	}

	@Test
	void failedWriteKeepsTheUnsentBytesBuffered() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
			// The controller is built directly, without a registry, to observe its write buffer.
			final NioSocketController controller = NioSocketController.createClientSocketController("w", server.getInetAddress(),
					server.getLocalPort());
			controller.connect();
			try (Socket peer = server.accept()) {
				peer.setSoLinger(true, 0); // reset the connection
			}
			// The loop keeps sending until the reset surfaces as an IOException. If the deadline
			// passes without one, assertThrows fails the test.
			assertThrows(IOException.class, () -> {
				for (long deadline = System.currentTimeMillis() + WaSocTestSupport.TIMEOUT_MS; System.currentTimeMillis() < deadline;) {
					controller.send(WaSocTestSupport.bytes("abc"));
				}
			});
			// After the failed write, exactly the 3 bytes of "abc" remain buffered.
			assertEquals(3, controller.getBytesInWriteBuffer());
		}
	}

	@Test
	void injectedMockConnectionIsHandedBack() {
		try (WaSocTestSupport t = new WaSocTestSupport()) {
			// The proxy answers "mocked" to every method call, so getConnectionName returns
			// "mocked". The registry hands back the very same instance.
			final WaSocConnection mock = (WaSocConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { WaSocConnection.class }, (proxy, method, args) -> "mocked");
			t.registry.injectMockConnection("mocked", mock);
			assertSame(mock, t.con("mocked"));
			assertEquals("mocked", t.con("mocked").getConnectionName());
		}
	}
}
