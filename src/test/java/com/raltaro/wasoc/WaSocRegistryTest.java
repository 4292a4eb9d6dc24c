/*
 * Exercises the library's entry points without exchanging telegrams: the executor factory starting
 * and stopping named connections on a default or a caller-supplied executor service, the names
 * that WaSoc's config factories derive, the transitions of a runtime state manager and its
 * read-only view, and the version banner. Each test builds its own registry or manager, so no
 * state passes between tests. Only the version test touches global state, System.err and the
 * thread's context class loader, and it restores both in finally blocks.
 */
package com.raltaro.wasoc;

import static com.raltaro.wasoc.WaSocTestSupport.HOST;
import static com.raltaro.wasoc.WaSocTestSupport.await;
import static com.raltaro.wasoc.WaSocTestSupport.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltaro.wasoc.api.WaSocConnectionRegistry;
import com.raltaro.wasoc.api.cfg.PcxConnectionCfg;
import com.raltaro.wasoc.api.executor.WaSocThreadPoolExecutorFactory;
import com.raltaro.wasoc.internal.WaSocUtilities;
import com.raltaro.wasoc.internal.etc.WaSocVersionInfo;
import com.raltaro.wasoc.internal.executor.thread.state.WaSocRuntimeState;
import com.raltaro.wasoc.internal.executor.thread.state.WaSocRuntimeStateManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * WaSoc's factory methods, the executor factory, the runtime state manager and the version info.
 */
@Timeout(30)
class WaSocRegistryTest {

	/**
	 * Reads a connection's runtime state as a string, so the assertions compare against names such
	 * as RUNNING and OFF.
	 */
	private static String runtimeState(WaSocConnectionRegistry registry, String name) {
		return registry.getConnection(name).getState().getRuntimeState();
	}

	@Test
	void executorFactoryStartsAndStopsWorkersByName() {
		// Counts the threads the caller's executor service creates; the last assertion of the test
		// uses this count to show that the second factory ran its workers there.
		final AtomicInteger threads = new AtomicInteger();
		final ExecutorService callersService = Executors.newCachedThreadPool(r -> {
			threads.incrementAndGet();
			return new Thread(r);
		});
		// The same checks run twice: once with a factory that owns its executor service and once
		// with a factory wrapping callersService.
		for (WaSocThreadPoolExecutorFactory factory : new WaSocThreadPoolExecutorFactory[] {
				WaSoc.createDefaultExecutorFactory(), WaSoc.createDefaultExecutorFactory(callersService) }) {
			final WaSocConnectionRegistry registry = WaSoc.createSocketConnectionRegistry(factory);
			// Server a and client b share one fresh port, so starting only a leaves b in INITIAL,
			// and startAll later connects the two.
			final int port = freePort();
			registry.configureConnection(WaSoc.createSdxpConnectionCfg("a", HOST, port, true), null);
			registry.configureConnection(WaSoc.createSdxpConnectionCfg("b", HOST, port, false), null);

			factory.start("a");
			await("a running", () -> "RUNNING".equals(runtimeState(registry, "a")));
			assertEquals("INITIAL", runtimeState(registry, "b"));
			// Starting a again throws IllegalStateException, and starting a name that was never
			// configured throws IllegalArgumentException.
			assertThrows(IllegalStateException.class, () -> factory.start("a"));
			assertThrows(IllegalArgumentException.class, () -> factory.start("unknown"));
			factory.stop("a");
			// The OFF check follows stop without await, so the test relies on stop having finished
			// the worker by the time it returns.
			assertEquals("OFF", runtimeState(registry, "a"));

			factory.startAll();
			await("both running", () -> "RUNNING".equals(runtimeState(registry, "a")) && "RUNNING".equals(runtimeState(registry, "b")));
			factory.stopAll();
			assertEquals("OFF", runtimeState(registry, "a"));
			assertEquals("OFF", runtimeState(registry, "b"));
			assertSame(factory, registry.getThreadPoolExecutorFactory());
			// Each pass shuts down its own factory's executor service, including the one the
			// default factory created.
			factory.getExecutorService().shutdown();
		}
		// In the second pass a and b run at the same time on callersService, so its cached pool
		// needed at least two threads.
		assertTrue(threads.get() >= 2, "the workers ran on the caller's executor service");
	}

	@Test
	void connectionNamesFollowDirectionPortKindAndSocketKind() {
		// For NGKP the two addresses appear in argument order, joined by -> when the last argument
		// is true and by <- when it is false, followed by host and port; SDXP and the line
		// controller join with <->.
		assertEquals("1->2(h:7000)", WaSoc.createNgkpPlusConnectionCfg("h", 7000, 1, 2, true).getName());
		assertEquals("1<-2(h:7000)", WaSoc.createNgkpPlusConnectionCfg("h", 7000, 1, 2, false).getName());
		assertEquals("1->2(h:7000)", WaSoc.createNgkp2ConnectionCfg("h", 7000, 1, 2, true).getName());
		assertEquals("1<-2(h:7000)", WaSoc.createNgkp2ConnectionCfg("h", 7000, 1, 2, false).getName());
		assertEquals("A<->B(h:5000)", WaSoc.createSdxpConnectionCfg("h", 5000, "A", "B", true).getName());
		assertEquals("3<->7(h:4000)", WaSoc.createLineControllerConnectionCfg("h", 4000, 3, 7, true).getName());

		// The PCX arguments are name, a number, host, whether this is the command channel and
		// whether it is a server socket (the protocol test passes true for its server and false
		// for its client). Without a port, the command channel takes 9200 and status takes 8888. A
		// server socket adds /server to the name, and a given name replaces the derived one.
		final PcxConnectionCfg command = WaSoc.createPcxConnectionCfg(null, 5, "h", true, true);
		assertEquals("5<->COMMAND(h:9200/server)", command.getName());
		assertEquals(9200, command.getPort());
		final PcxConnectionCfg status = WaSoc.createPcxConnectionCfg(null, 5, "h", false, false);
		assertEquals("5<->STATUS(h:8888)", status.getName());
		assertEquals(8888, status.getPort());
		assertEquals("5<->STATUS(h:2000)", WaSoc.createPcxConnectionCfg(null, 5, "h", 2000, false, false).getName());
		assertEquals("mine", WaSoc.createPcxConnectionCfg("mine", 5, "h", 2000, true, true, 1, 1).getName());
	}

	@Test
	void runtimeStateManagerChangesState() {
		final WaSocRuntimeStateManager manager = new WaSocRuntimeStateManager("m", this);
		// The view shares the manager's state, so each change below shows through it, while the
		// view itself refuses changes.
		final WaSocRuntimeStateManager view = manager.getReadonlyView();
		assertEquals(WaSocRuntimeState.INITIAL, view.getState());
		manager.starting();
		manager.running();
		assertEquals(WaSocRuntimeState.RUNNING, view.getState());
		assertTrue(view.awaitRunning());
		// From RUNNING, unknown is refused with IllegalStateException, and off called through the
		// read-only view throws UnsupportedOperationException.
		assertThrows(IllegalStateException.class, manager::unknown);
		assertThrows(UnsupportedOperationException.class, view::off);
		// The path to OFF is requestStop, which moves RUNNING to STOPPING, followed by off.
		manager.requestStop();
		assertEquals(WaSocRuntimeState.STOPPING, manager.getState());
		manager.off();
		assertTrue(manager.awaitNotRunning());
		// a waiter on a running owner waits until it stops
		manager.starting();
		manager.running();
		// This thread stops the manager after about 100 ms, so awaitNotRunning below must block
		// until then and only afterwards report true with the state OFF.
		new Thread(() -> {
			WaSocUtilities.sleep(100);
			manager.requestStop();
			manager.off();
		}).start();
		assertTrue(manager.awaitNotRunning());
		assertEquals(WaSocRuntimeState.OFF, manager.getState());
		manager.requestStop();
		assertEquals(WaSocRuntimeState.OFF, manager.getState(), "a stop request when off is ignored");
		manager.starting();
		// From STARTING, failure records its reason; after that, awaitRunning throws and unknown
		// is still accepted.
		manager.failure("broken");
		assertEquals("broken", view.getFailuerReason());
		assertThrows(IllegalStateException.class, view::awaitRunning);
		manager.unknown();
		assertTrue(view.isUnknown());

		// a first start that fails before running has run for no time
		final WaSocRuntimeStateManager failedStart = new WaSocRuntimeStateManager("f", this);
		failedStart.starting();
		failedStart.failure("no start");
		assertEquals(0, failedStart.getLastDuration());
	}

	@Test
	void versionInfoLogsItsBannerOnce(@TempDir Path dir) throws Exception {
		final PrintStream err = System.err;
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.err is swapped for a buffer while the version info is requested twice; indexOf
		// equal to lastIndexOf shows that the banner was written at most once, and the contains
		// check shows that it was written at all.
		System.setErr(new PrintStream(log, true));
		try {
			WaSocVersionInfo.getInstance().getWaSocVersionInfo();
			WaSocVersionInfo.getInstance().getWaSocVersionInfo();
		} finally {
			System.setErr(err);
		}
		final String banner = log.toString();
		assertEquals(banner.indexOf("----- Starting WASOC 4.0.2"), banner.lastIndexOf("----- Starting WASOC 4.0.2"), banner);
		assertTrue(banner.contains("----- Starting WASOC 4.0.2 (Build 0)"), banner);

		// build numbers that are not numbers leave the default build instead of failing the class
		Files.createDirectories(dir.resolve("META-INF"));
		Files.write(dir.resolve("META-INF/wasoc-version.properties"),
				"product.name=WASOC\nproduct.version=4.0.2\nproduct.build=x\nproject.build=y\n".getBytes(StandardCharsets.ISO_8859_1));
		final ClassLoader context = Thread.currentThread().getContextClassLoader();
		// The loader has no parent, so WaSocVersionInfo is loaded and initialised anew, with the
		// temporary directory first on its path; the other entries hold the class itself, the
		// SLF4J API and the bound logger factory, so the isolated class can link its logging.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toUri().toURL(), location(WaSocVersionInfo.class),
				location(LoggerFactory.class), location(LoggerFactory.getILoggerFactory().getClass()) }, null)) {
			// The context class loader points to the isolated loader for the lookup and is
			// restored in finally, so later code on this thread sees the original loader.
			Thread.currentThread().setContextClassLoader(loader);
			final Class<?> isolated = Class.forName(WaSocVersionInfo.class.getName(), true, loader);
			final Object info = isolated.getMethod("getInstance").invoke(null);
			assertEquals("WASOC 4.0.2 (Build 0)", isolated.getMethod("getProductInfoString").invoke(info));
		} finally {
			Thread.currentThread().setContextClassLoader(context);
		}
	}

	/**
	 * Returns the class path entry, a jar or a directory, that the class was loaded from, taken
	 * from its code source.
	 */
	private static URL location(Class<?> type) {
		return type.getProtectionDomain().getCodeSource().getLocation();
	}
}
