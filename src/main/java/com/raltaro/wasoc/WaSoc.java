package com.raltaro.wasoc;

import com.raltaro.wasoc.api.WaSocConnectionRegistry;
import com.raltaro.wasoc.api.cfg.LineControllerConnectionCfg;
import com.raltaro.wasoc.api.cfg.Ngkp2ConnectionCfg;
import com.raltaro.wasoc.api.cfg.NgkpPlusConnectionCfg;
import com.raltaro.wasoc.api.cfg.PcxConnectionCfg;
import com.raltaro.wasoc.api.cfg.SdxpConnectionCfg;
import com.raltaro.wasoc.api.executor.WaSocExecutorFactory;
import com.raltaro.wasoc.api.executor.WaSocThreadPoolExecutorFactory;
import com.raltaro.wasoc.api.telegram.OutboundTelegram;
import com.raltaro.wasoc.internal.executor.WaSocDefaultExecutorFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Class WaSoc is a central class of the API.
 */
public class WaSoc {

	/**
	 * Creates a new instance of default executor factory.
	 *
	 * @return the executor factory
	 */
	public static WaSocThreadPoolExecutorFactory createDefaultExecutorFactory() {
		// Uses an unbounded cached thread pool, so each worker executor can get its own thread and
		// idle threads are reclaimed by the pool. Callers that need a bound or custom thread
		// naming should pass their own ExecutorService to the overload below.
		return createDefaultExecutorFactory(Executors.newCachedThreadPool());
	}

	/**
	 * Creates a new instance of default executor factory configured with the
	 * given executor service.
	 *
	 * @param executorService
	 *            the executor service to be used for the thread pool
	 * @return the executor factory
	 */
	public static WaSocThreadPoolExecutorFactory createDefaultExecutorFactory(final ExecutorService executorService) {
		// The factory holds on to the given executor service; shutting that service down is left
		// to the caller, since nothing here shuts it down.
		return new WaSocDefaultExecutorFactory(executorService);
	}

	/**
	 * Creates a new instance of "Client socket connections" registry.
	 *
	 * @param executorFactory
	 *            the executor factory
	 * @return the was oc connection registry
	 */
	public static WaSocConnectionRegistry createSocketConnectionRegistry(final WaSocExecutorFactory executorFactory) {
		// Each call creates an independent registry with its own connection, worker and telegram
		// sequence state, so connections configured in one registry are not visible in another.
		return new WaSocConnectionRegistry(executorFactory);
	}

	// SDXP Connection

	/**
	 * Creates the sdxp connection cfg.
	 *
	 * @param connectionName
	 *            the connection name
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 * @param serverSocket
	 *            the server socket
	 * @return the sdxp connection cfg
	 */
	public static SdxpConnectionCfg createSdxpConnectionCfg(String connectionName, String host, Integer port,
			boolean serverSocket) {
		return new SdxpConnectionCfg(connectionName, host, port, serverSocket);
	}

	/**
	 * Creates the sdxp connection cfg.
	 *
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 * @param nodeId
	 *            the node id
	 * @param partnerId
	 *            the partner id
	 * @param serverSocket
	 *            the server socket
	 * @return the sdxp connection cfg
	 */
	public static SdxpConnectionCfg createSdxpConnectionCfg(String host, Integer port, String nodeId, String partnerId,
			boolean serverSocket) {
		// Derived name, for example node "A", partner "B", host "h", port 5000 gives
		// "A<->B(h:5000)". A null port or id is rendered as the text "null" rather than rejected.
		// The registry keys connections by this name, so two configs with equal values collide.
		String connectionName = nodeId + "<->" + partnerId + "(" + host + ":" + port + ")";
		return createSdxpConnectionCfg(connectionName, host, port, serverSocket);
	}

	// NGKP-PLUS Connection

	/**
	 * Creates the ngkp plus connection config.
	 *
	 * @param connectionName
	 *            the connection name
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 * @param nodeId
	 *            the node id
	 * @param partnerId
	 *            the partner id
	 * @param sendingDirection
	 *            the sending direction
	 * @return the ngkp plus connection cfg
	 */
	public static NgkpPlusConnectionCfg createNgkpPlusConnectionCfg(final String connectionName, final String host,
			final Integer port, final int nodeId, final int partnerId, final boolean sendingDirection) {
		return new NgkpPlusConnectionCfg(connectionName, host, port, nodeId, partnerId, sendingDirection);
	}

	/**
	 * Creates the ngkp plus connection config using a default connection name
	 * like "<nodeId>-><partnerId>(<host>:<port>)" for sending direction and
	 * "<nodeId><-<partnerId>(<host>:<port>)" for receiving direction.
	 *
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 * @param nodeId
	 *            the node id
	 * @param partnerId
	 *            the partner id
	 * @param sendingDirection
	 *            the sending direction
	 * @return the ngkp plus connection cfg
	 */
	public static NgkpPlusConnectionCfg createNgkpPlusConnectionCfg(final String host, final Integer port,
			final int nodeId, final int partnerId, final boolean sendingDirection) {
		final String connectionName;
		if (sendingDirection) {
			// Arrow direction is the only difference between the two names, so a sending and a
			// receiving connection to the same host, port and ids still get distinct registry
			// keys: 1->2(h:7000) versus 1<-2(h:7000).
			connectionName = nodeId + "->" + partnerId + "(" + host + ":" + port + ")";
		} else {
			connectionName = nodeId + "<-" + partnerId + "(" + host + ":" + port + ")";
		}
		return new NgkpPlusConnectionCfg(connectionName, host, port, nodeId, partnerId, sendingDirection);
	}

	// NGKP2 Connection

	/**
	 * Creates the ngkp 2 connection config.
	 *
	 * @param connectionName
	 *            the connection name
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 * @param nodeId
	 *            the node id
	 * @param partnerId
	 *            the partner id
	 * @param sendingDirection
	 *            the sending direction
	 * @return the ngkp 2 connection cfg
	 */
	public static Ngkp2ConnectionCfg createNgkp2ConnectionCfg(final String connectionName, final String host,
			final Integer port, final int nodeId, final int partnerId, final boolean sendingDirection) {
		return new Ngkp2ConnectionCfg(connectionName, host, port, nodeId, partnerId, sendingDirection);
	}

	/**
	 * Creates the ngkp 2 connection config using a default connection name like
	 * "<nodeId>-><partnerId>(<host>:<port>)" for sending direction and
	 * "<nodeId><-<partnerId>(<host>:<port>)" for receiving direction.
	 *
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 * @param nodeId
	 *            the node id
	 * @param partnerId
	 *            the partner id
	 * @param sendingDirection
	 *            the sending direction
	 * @return the ngkp 2 connection cfg
	 */
	public static Ngkp2ConnectionCfg createNgkp2ConnectionCfg(final String host, final Integer port, final int nodeId,
			final int partnerId, final boolean sendingDirection) {
		final String connectionName;
		if (sendingDirection) {
			// Same naming rule as the NGKP-PLUS factory; keeping sending and receiving names
			// distinct lets both directions be registered side by side in one registry.
			connectionName = nodeId + "->" + partnerId + "(" + host + ":" + port + ")";
		} else {
			connectionName = nodeId + "<-" + partnerId + "(" + host + ":" + port + ")";
		}
		return new Ngkp2ConnectionCfg(connectionName, host, port, nodeId, partnerId, sendingDirection);
	}

	// Line Controller Connection

	/**
	 * Creates the line controller cfg.
	 *
	 * @param connectionName
	 *            the connection name
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 * @param nodeId
	 *            the node id
	 * @param pblSystem
	 *            the PBL system
	 * @param serverSocket
	 *            the server socket
	 * @return the line controller connection cfg
	 */
	public static LineControllerConnectionCfg createLineControllerConnectionCfg(final String connectionName,
			final String host, final int port, final int nodeId, final int pblSystem, final boolean serverSocket) {
		// The nodeId parameter is accepted for signature symmetry but is not passed to the
		// configuration; it only ever appears in the derived connection name of the overloads
		// below.
		return new LineControllerConnectionCfg(connectionName, host, port, pblSystem, serverSocket);
	}

	/**
	 * Creates the line controller cfg.
	 *
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 * @param nodeId
	 *            the node id
	 * @param pblSystem
	 *            the PBL system
	 * @param serverSocket
	 *            the server socket
	 * @return the line controller connection cfg
	 */
	public static LineControllerConnectionCfg createLineControllerConnectionCfg(final String host, final int port,
			final int nodeId, final int pblSystem, final boolean serverSocket) {
		// Name uses the PBL system in the partner slot, for example node 3, PBL system 7, host
		// "h", port 4000 gives "3<->7(h:4000)". The serverSocket flag does not appear in the name,
		// so a client and a server config with equal values get the same registry key.
		final String connectionName = nodeId + "<->" + pblSystem + "(" + host + ":" + port + ")";
		return new LineControllerConnectionCfg(connectionName, host, port, pblSystem, serverSocket);
	}

	/**
	 * Creates the line controller cfg.
	 *
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 * @param nodeId
	 *            the node id
	 * @param pblSystem
	 *            the PBL system
	 * @param serverSocket
	 *            the server socket
	 * @param disconnectIdleTime
	 *            the disconnect idle time
	 * @param sendAliveTelegramRate
	 *            the send alive telegram rate
	 * @return the line controller connection cfg
	 */
	public static LineControllerConnectionCfg createLineControllerConnectionCfg(final String host, final int port,
			final int nodeId, final int pblSystem, final boolean serverSocket, final long disconnectIdleTime,
			final long sendAliveTelegramRate) {
		// Same derived name as the overload above; only the idle disconnect time and the alive
		// telegram rate are passed on in addition.
		final String connectionName = nodeId + "<->" + pblSystem + "(" + host + ":" + port + ")";
		return new LineControllerConnectionCfg(connectionName, host, port, pblSystem, serverSocket, disconnectIdleTime,
				sendAliveTelegramRate);
	}

	// PCX Connection

	/**
	 * Creates PCX connection name as "<nodeId><->COMMAND(<host>:<port>)" for
	 * command port or "<nodeId><->STATUS(<host>:<port>)" for status port. An
	 * indicator "(<host>:<port>/server)" is used in case of server socket.
	 *
	 * @param connectionName
	 *            the connection name
	 * @param nodeId
	 *            the node id
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 * @param isCommandPort
	 *            the is command port
	 * @param serverSocket
	 *            the server socket
	 * @return the string
	 */
	private static String createPcxConnectionName(final String connectionName, final int nodeId, final String host,
			final int port, final boolean isCommandPort, final boolean serverSocket) {
		// A non-null caller name always wins, even if it is empty. Otherwise, for example node 5,
		// command port, host "h", port 2000, server socket gives "5<->COMMAND(h:2000/server)"; the
		// "/server" suffix keeps client and server configs for the same endpoint apart.
		return connectionName != null ? connectionName
				: nodeId + "<->" + (isCommandPort ? "COMMAND" : "STATUS") + "(" + host + ":" + port
						+ (serverSocket ? "/server)" : ")");
	}

	/**
	 * Creates the pcx connection cfg.
	 *
	 * @param connectionName
	 *            the connection name
	 * @param nodeId
	 *            the node id
	 * @param host
	 *            the host
	 * @param isCommandPort
	 *            the is command port
	 * @param serverSocket
	 *            the server socket
	 * @return the pcx connection cfg
	 */
	public static PcxConnectionCfg createPcxConnectionCfg(final String connectionName, final int nodeId,
			final String host, final boolean isCommandPort, final boolean serverSocket) {
		// The name is built from the default port for the chosen port kind, but that port is not
		// passed to the configuration here, so the default used for the name and the port actually
		// used both come from PcxConnectionCfg.
		return new PcxConnectionCfg(createPcxConnectionName(connectionName, nodeId, host,
				PcxConnectionCfg.getDefaultPort(isCommandPort), isCommandPort, serverSocket), host, isCommandPort,
				serverSocket);
	}

	/**
	 * Creates the pcx connection cfg.
	 *
	 * @param connectionName
	 *            the connection name
	 * @param nodeId
	 *            the node id
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 * @param isCommandPort
	 *            the is command port
	 * @param serverSocket
	 *            the server socket
	 * @return the pcx connection cfg
	 */
	public static PcxConnectionCfg createPcxConnectionCfg(final String connectionName, final int nodeId,
			final String host, final int port, final boolean isCommandPort, final boolean serverSocket) {
		// The port passed in is used for both the derived name and the configuration, so the name
		// reflects the actual endpoint.
		return new PcxConnectionCfg(createPcxConnectionName(connectionName, nodeId, host, port, isCommandPort,
				serverSocket), host, port, isCommandPort, serverSocket);
	}

	/**
	 * Creates the pcx connection cfg.
	 *
	 * @param connectionName
	 *            the connection name
	 * @param nodeId
	 *            the node id
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 * @param isCommandPort
	 *            the is command port
	 * @param serverSocket
	 *            the server socket
	 * @param disconnectIdleTime
	 *            the disconnect idle time
	 * @param sendAliveTelegramRate
	 *            the send alive telegram rate
	 * @return the pcx connection cfg
	 */
	public static PcxConnectionCfg createPcxConnectionCfg(final String connectionName, final int nodeId,
			final String host, final int port, final boolean isCommandPort, final boolean serverSocket,
			final long disconnectIdleTime, final long sendAliveTelegramRate) {
		return new PcxConnectionCfg(createPcxConnectionName(connectionName, nodeId, host, port, isCommandPort,
				serverSocket), host, port, isCommandPort, serverSocket, disconnectIdleTime, sendAliveTelegramRate);
	}

	// OUTBOUND Telegrams

	/**
	 * Creates an outbound telegram with given payload.
	 *
	 * @param payload
	 *            the payload (raw data)
	 * @return the outbound telegram
	 */
	public static OutboundTelegram createOutboundTelegram(final byte[] payload) {
		// The payload array is passed straight to the telegram; whether it is copied depends on
		// OutboundTelegram, so callers should not reuse the array until the telegram has been
		// sent.
		return new OutboundTelegram(payload);
	}

}
