/*
 * Runs a small demo of the library: one registry on a caller-owned cached pool configures an SDXP
 * server and client on the same port, each with a handler that prints the payload. It starts both,
 * sends two telegrams to the server and one back, prints both states and then shuts down. The
 * order at the end matters: connections are destroyed before the factory stops its workers, and
 * the pool is shut down last.
 */
package com.raltaro.wasoc.example;

import com.raltaro.wasoc.WaSoc;
import com.raltaro.wasoc.api.WaSocConnectionRegistry;
import com.raltaro.wasoc.api.executor.WaSocThreadPoolExecutorFactory;
import com.raltaro.wasoc.api.telegram.InboundTelegram;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays the caller of the library: an SDXP server and client connection on 127.0.0.1 exchange
 * telegrams, then everything is stopped. Argument: the port (a free one if none is given).
 */
public class WaSocExample {

	public static void main(String[] args) throws Exception {
		// A port argument is parsed as an int; without one, a free port is picked.
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : freePort();
		final ExecutorService executorService = Executors.newCachedThreadPool();
		final WaSocThreadPoolExecutorFactory executorFactory = WaSoc.createDefaultExecutorFactory(executorService);
		final WaSocConnectionRegistry registry = WaSoc.createSocketConnectionRegistry(executorFactory);

		registry.configureConnection(WaSoc.createSdxpConnectionCfg("server", "127.0.0.1", port, true),
				telegram -> print("server", telegram));
		registry.configureConnection(WaSoc.createSdxpConnectionCfg("client", "127.0.0.1", port, false),
				telegram -> print("client", telegram));
		executorFactory.startAll();

		// wait until the client is connected (at most 10 s)
		final long deadline = System.currentTimeMillis() + 10_000;
		// If the client is not connected within 10 seconds, the loop simply ends and the sends
		// below run anyway.
		while (!registry.getConnection("client").getState().isConnected() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}

		registry.getConnection("client").sendTelegramSync(WaSoc.createOutboundTelegram(bytes("Hello server")));
		registry.getConnection("client").sendTelegramSync(WaSoc.createOutboundTelegram(bytes("How are you?")));
		registry.getConnection("server").sendTelegramSync(WaSoc.createOutboundTelegram(bytes("Hello client")));
		// Half a second gives the handlers time to print the received telegrams before the states
		// are shown.
		Thread.sleep(500);

		System.out.println("server state: " + registry.getConnection("server").getState());
		System.out.println("client state: " + registry.getConnection("client").getState());

		registry.destroyConnection("client");
		registry.destroyConnection("server");
		executorFactory.stopAll();
		executorService.shutdown();
	}

	/**
	 * Returns true as the handler's result for every telegram; the payload is decoded as US-ASCII,
	 * matching how bytes encodes it.
	 */
	private static boolean print(String receiver, InboundTelegram telegram) {
		System.out.println(receiver + " received: " + new String(telegram.getPayload(), StandardCharsets.US_ASCII));
		return true;
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
