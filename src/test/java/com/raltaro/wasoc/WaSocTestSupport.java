/*
 * Supplies the shared scaffolding for the socket tests: each instance owns a cached thread pool,
 * an executor factory built on it and a registry using that factory. close destroys every
 * connection before it stops the workers and the pool, so tests hold an instance in
 * try-with-resources. Static helpers pick ports, convert between text and bytes, connect raw
 * sockets and poll conditions, each bounded by TIMEOUT_MS. Handler and Observer collect callbacks
 * from connection threads into thread-safe collections that the test thread reads.
 */
package com.raltaro.wasoc;

import static com.raltaro.wasoc.internal.WaSocUtilities.sleep;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.raltaro.wasoc.api.WaSocConnection;
import com.raltaro.wasoc.api.WaSocConnectionObserver;
import com.raltaro.wasoc.api.WaSocConnectionRegistry;
import com.raltaro.wasoc.api.WaSocTelegramHandler;
import com.raltaro.wasoc.api.executor.WaSocThreadPoolExecutorFactory;
import com.raltaro.wasoc.api.telegram.InboundTelegram;
import com.raltaro.wasoc.api.telegram.OutboundTelegram;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helper playing the caller: a registry on its own executor service, free loopback ports,
 * handlers and observers that record what they get, and waits with a deadline.
 */
class WaSocTestSupport implements AutoCloseable {

	static final String HOST = "127.0.0.1";
	/**
	 * This is the bound in milliseconds for every wait here: connect retries, polling, handler
	 * queues and raw socket reads.
	 */
	static final long TIMEOUT_MS = 5000;

	final ExecutorService executorService = Executors.newCachedThreadPool();
	final WaSocThreadPoolExecutorFactory executorFactory = WaSoc.createDefaultExecutorFactory(executorService);
	final WaSocConnectionRegistry registry = WaSoc.createSocketConnectionRegistry(executorFactory);

	/**
	 * Binds port 0 so the system picks an unused port, then closes the socket and returns that
	 * number for a connection to bind later.
	 */
	static int freePort() {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * ISO-8859-1 maps each char from 0 to 255 to exactly one byte and back, so the byte length of
	 * a payload equals its string length, which the length field of sdxpFrame relies on.
	 */
	static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	static OutboundTelegram tel(String text) {
		return WaSoc.createOutboundTelegram(bytes(text));
	}

	/** Connects a plain socket to a WaSoc server socket, retrying until it listens. */
	static Socket rawClient(int port) throws IOException {
		final long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			try {
				final Socket socket = new Socket(HOST, port);
				// The read timeout makes a read on the peer socket throw after TIMEOUT_MS instead
				// of blocking the test.
				socket.setSoTimeout((int) TIMEOUT_MS);
				return socket;
			} catch (IOException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				// A refused connection before the WaSoc server listens is retried every 20 ms
				// until the deadline; after that the last exception is thrown.
				sleep(20);
			}
		}
	}

	/** Waits until the condition holds, failing after the deadline. */
	static void await(String what, BooleanSupplier condition) {
		final long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	WaSocConnection con(String name) {
		return registry.getConnection(name);
	}

	/** Waits until the (client) connection is connected. */
	void awaitConnected(String name) {
		await(name + " connected", () -> con(name).getState().isConnected());
	}

	@Override
	public void close() {
		// The names are copied first, so the loop does not iterate over the registry's own
		// collection while connections are removed.
		for (String name : new ArrayList<>(registry.getConnectionNames())) {
			registry.destroyConnection(name);
		}
		executorFactory.stopAll();
		// shutdownNow also interrupts any task still running on the pool.
		executorService.shutdownNow();
	}

	/** A telegram handler that records the telegrams and answers with its result. */
	static class Handler implements WaSocTelegramHandler {
		final BlockingQueue<InboundTelegram> telegrams = new LinkedBlockingQueue<>();
		/**
		 * The field is volatile because the test thread may set it while connection threads read
		 * it in handleTelegram.
		 */
		volatile boolean result = true;

		@Override
		public boolean handleTelegram(InboundTelegram telegram) {
			telegrams.add(telegram);
			return result;
		}

		InboundTelegram next() {
			try {
				// Waits up to TIMEOUT_MS; a null from poll means nothing arrived in time and fails
				// the test.
				final InboundTelegram telegram = telegrams.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
				assertNotNull(telegram, "no telegram received in time");
				return telegram;
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}

		String nextText() {
			return text(next().getPayload());
		}
	}

	/** A connection observer that records its callbacks in order. */
	static class Observer implements WaSocConnectionObserver {
		/**
		 * A copy-on-write list lets the test thread read the events while connection threads
		 * append to it.
		 */
		final List<String> events = new CopyOnWriteArrayList<>();

		@Override
		public void onConnect() {
			events.add("connect");
		}

		@Override
		public void onDisconnect() {
			events.add("disconnect");
		}

		@Override
		public void onException(String msg, Throwable t) {
			events.add("exception");
		}
	}
}
