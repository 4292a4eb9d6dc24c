package com.raltaro.wasoc.api;

import com.raltaro.wasoc.api.cfg.WaSocConnectionCfg;
import com.raltaro.wasoc.api.executor.WaSocConnectionExecutor;
import com.raltaro.wasoc.api.executor.WaSocExecutorFactory;
import com.raltaro.wasoc.api.executor.WaSocStoppableConnectionExecutor;
import com.raltaro.wasoc.api.executor.WaSocThreadPoolExecutorFactory;
import com.raltaro.wasoc.api.sendqueue.WaSocSendQueueInitializer;
import com.raltaro.wasoc.api.sendqueue.WaSocSendQueueObserver;
import com.raltaro.wasoc.api.telegram.TelegramSequenceInfo;
import com.raltaro.wasoc.internal.WaSocDateTimeUtilities;
import com.raltaro.wasoc.internal.WaSocUtilities;
import com.raltaro.wasoc.internal.nio.NioSocketConnection;
import com.raltaro.wasoc.internal.nio.NioSocketWorker;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class WaSocConnectionRegistry represents a registry for managing a set of
 * WaSocConnection's. All connections registered by this registry can be
 * accessed by the connection name.
 */
public class WaSocConnectionRegistry {

	/** The logger. */
	private static final Logger log = LoggerFactory.getLogger(WaSocConnectionRegistry.class);

	/** The executor factory to be used for creating the connection's workers. */
	private final WaSocExecutorFactory executorFactory;

	/** The telegram sequence name. */
	private String telegramSequenceName = "DEFAULT";

	/** The telegram sequence overflows. */
	private volatile long telegramSequenceOverflows = 0;

	/** The telegram sequence init timestamp. */
	private volatile long telegramSequenceInitTimestamp = WaSocDateTimeUtilities.getCurrentTimeMillis();

	/** The telegram sequence. */
	private final AtomicLong telegramSequence = new AtomicLong(0L);

	/** The meta data of connections/workers managed by this registry. */
	private final Map<String, ConnectionMetaData> connectionMetaDataMap;

	/** The connections managed by this registry. */
	private final Map<String, WaSocConnection> connectionMap;

	/** The workers managed by this registry. */
	private final Map<String, NioSocketWorker> workerMap;

	/**
	 * Instantiates a new was oc connection registry.
	 *
	 * @param executorFactory
	 *            the executor factory to be used to create threads for each
	 *            worker created by this registry
	 */
	public WaSocConnectionRegistry(final WaSocExecutorFactory executorFactory) {
		// Plain HashMaps are used; every access to them goes through synchronized methods of this
		// registry, which is the only thing keeping them consistent across threads.
		connectionMetaDataMap = new HashMap<>();
		connectionMap = new HashMap<>();
		workerMap = new HashMap<>();
		this.executorFactory = executorFactory;
	}

	/**
	 * Gets the executor factory configured for this registry.
	 *
	 * @return the executor factory
	 */
	public WaSocExecutorFactory getExecutorFactory() {
		return executorFactory;
	}

	/**
	 * Explicitly cast the configured executor factory to the general type
	 * WaSocThreadPoolExecutorFactory (offers access to the configured
	 * executorService).
	 *
	 * @return the configured executor factory as WaSocThreadPoolExecutorFactory
	 */
	public WaSocThreadPoolExecutorFactory getThreadPoolExecutorFactory() {
		// Only factories that expose their executor service can be returned here; the default
		// factory created by WaSoc satisfies this, a custom WaSocExecutorFactory may not.
		if (!(executorFactory instanceof WaSocThreadPoolExecutorFactory)) {
			throw new IllegalStateException("The configured executor factory does not implement the interface "
					+ WaSocThreadPoolExecutorFactory.class);
		}
		return (WaSocThreadPoolExecutorFactory) executorFactory;
	}

	/**
	 * Sets the telegram sequence name to be used.
	 *
	 * @param telSequenceName
	 *            the new telegram sequence name
	 */
	public synchronized void setTelegramSequenceName(final String telSequenceName) {
		// The init timestamp is renewed only on a real name change, so setting the same name again
		// keeps sequence info comparable. A null name is still stored, but does not touch the
		// timestamp.
		if (telSequenceName != null && !telSequenceName.equals(telegramSequenceName)) {
			telegramSequenceInitTimestamp = WaSocDateTimeUtilities.getCurrentTimeMillis();
		}
		telegramSequenceName = telSequenceName;
	}

	/**
	 * Removes all configured connection meta data, connections and workers from
	 * this registry.
	 */
	public synchronized void clear() {
		connectionMetaDataMap.clear();
		connectionMap.clear();
		workerMap.clear();
	}

	/**
	 * Allows to create a Worker before adding any connections to it.
	 *
	 * @param workerName
	 *            the worker name
	 */
	public synchronized void createWorker(final String workerName) {
		getOrCreateWorker(workerName);
	}

	/**
	 * Removes the worker with given name from the registry.
	 *
	 * @param workerName
	 *            the worker name
	 */
	public synchronized void removeWorker(final String workerName) {
		workerMap.remove(workerName);
	}

	/**
	 * Configure a connection and creates the connection internal structures.
	 *
	 * @param conCfg
	 *            the connection configuration to be used
	 * @param telegramHandler
	 *            the telegram handler to be used for the connection
	 */
	public synchronized void configureConnection(final WaSocConnectionCfg conCfg,
			final WaSocTelegramHandler telegramHandler) {
		// The connection is built before its metadata is stored; if creation throws, no metadata
		// entry is left behind for the name.
		final ConnectionMetaData conData = new ConnectionMetaData(conCfg, telegramHandler, null, null);
		createConnectionAndWorker(conData);
		connectionMetaDataMap.put(conCfg.getName(), conData);
	}

	/**
	 * Configure a connection and creates the connection internal structures.
	 *
	 * @param conCfg
	 *            the connection configuration to be used
	 * @param telegramHandler
	 *            the telegram handler to be used for the connection
	 * @param connectionObserver
	 *            the connection observer to be notified for connection status
	 *            changes
	 */
	public synchronized void configureConnection(final WaSocConnectionCfg conCfg,
			final WaSocTelegramHandler telegramHandler, final WaSocConnectionObserver connectionObserver) {
		final ConnectionMetaData conData = new ConnectionMetaData(conCfg, telegramHandler, connectionObserver, null);
		createConnectionAndWorker(conData);
		connectionMetaDataMap.put(conCfg.getName(), conData);
	}

	/**
	 * Configure a connection and creates the connection internal structures.
	 *
	 * @param conCfg
	 *            the connection configuration to be used
	 * @param telegramHandler
	 *            the telegram handler to be used for the connection
	 * @param connectionObserver
	 *            the connection observer to be notified for connection status
	 *            changes
	 * @param sendQueueObserver
	 *            the send queue observer for send queue manipulating tasks
	 *            before sending (for sending direction)
	 */
	public synchronized void configureConnection(final WaSocConnectionCfg conCfg,
			final WaSocTelegramHandler telegramHandler, final WaSocConnectionObserver connectionObserver,
			final WaSocSendQueueObserver sendQueueObserver) {
		final ConnectionMetaData conData = new ConnectionMetaData(conCfg, telegramHandler, connectionObserver,
				sendQueueObserver);
		createConnectionAndWorker(conData);
		connectionMetaDataMap.put(conCfg.getName(), conData);
	}

	/**
	 * Initialize connection send queue.
	 *
	 * @param connectionName
	 *            the connection name
	 * @param queueInitializer
	 *            the send queue initializer
	 */
	public void initializeConnectionSendQueue(final String connectionName,
			final WaSocSendQueueInitializer queueInitializer) {
		// Unsynchronized lookup followed by a cast; it assumes the name is registered and backed
		// by an NioSocketConnection, so an unknown name or an injected mock connection fails here.
		final NioSocketConnection con = (NioSocketConnection) getConnection(connectionName);
		con.getTelegramSendQueue().initialize(queueInitializer);
	}

	/**
	 * Stops an de-registers a connection. After stopping and removing, the
	 * connection and related objects can no longer be used. The worker of the
	 * connection's executionGroup is not stopped, even if the connection was
	 * the last connection running for it.
	 *
	 * @param connectionName
	 *            the name of the connection to be removed
	 * @see WaSocConnectionCfg#getName()
	 * @see WaSocConnectionCfg#getExecutionGroup()
	 */
	public synchronized void destroyConnection(final String connectionName) {
		destroyConnection(connectionName, false);
	}

	/**
	 * Stops an de-registers a connection. After stopping and removing, the
	 * connection and related objects can no longer be used. If the connection
	 * was the last connection running for the connection's executionGroup and
	 * checkStopWorker is set, the Worker of the connection is stopped and
	 * removed if its executor is a WaSocStoppableConnectionExecutor.
	 *
	 * @param connectionName
	 *            the name of the connection to be removed
	 * @param checkStopWorker
	 *            if set to true and the connection that is to be destroyed is
	 *            the last connection of the connections execution group, the
	 *            worker of this execution group is stopped and removed if
	 *            possible
	 * @see WaSocConnectionCfg#getName()
	 * @see WaSocConnectionCfg#getExecutionGroup()
	 * @see WaSocStoppableConnectionExecutor
	 */
	public synchronized void destroyConnection(final String connectionName, final boolean checkStopWorker) {
		// Metadata removal decides whether anything is done at all; a name that is unknown, or was
		// only injected as a mock, is ignored.
		final ConnectionMetaData metaData = connectionMetaDataMap.remove(connectionName);
		if (metaData != null) {
			final WaSocConnection con = connectionMap.remove(connectionName);
			con.destroy();
			final String executionGroup = metaData.getConfiguration().getExecutionGroup();
			if (executionGroup != null) {
				// Check that there is no other connection using this executionGroup
				boolean executionGroupEmpty = true;
				// The destroyed connection is already out of the metadata map, so only other
				// connections are counted here.
				for (final ConnectionMetaData otherCon : connectionMetaDataMap.values()) {
					if (executionGroup.equals(otherCon.getConfiguration().getExecutionGroup())) {
						// Execution group still in use of other connection
						executionGroupEmpty = false;
					}
				}
				if (executionGroupEmpty) {
					if (checkStopWorker) {
						// A worker removed by removeWorker is no longer this registry's to stop.
						final NioSocketWorker nioSocketWorker = workerMap.get(executionGroup);
						final WaSocConnectionExecutor executor = nioSocketWorker == null ? null : nioSocketWorker.getExecutor();
						// Only stoppable executors are stopped and dropped from the worker map;
						// other workers stay registered so a later connection in the same group
						// can reuse them.
						if (executor != null && (executor instanceof WaSocStoppableConnectionExecutor)) {
							// Automatically remove worker if not in use anymore
							workerMap.remove(executionGroup);
							log.info("Execution group {} no longer needed after destroying {}. Execution is automatically removed!",
									executionGroup, connectionName);
							((WaSocStoppableConnectionExecutor) executor).requestStop();
						} else {
							log.info("Execution group {} no longer needed after destroying {}. Execution is NOT automatically removed because executor is no instance of {}!",
									executionGroup, connectionName, WaSocStoppableConnectionExecutor.class.getSimpleName());
						}
					} else {
						log.info("Execution group {} no longer needed after destroying {}. Execution is NOT automatically removed!",
								executionGroup, connectionName);
					}
				}
			}
		}
	}

	/**
	 * Gets the list of connection names registered by this registry.
	 *
	 * @return the connection names
	 */
	public synchronized Set<String> getConnectionNames() {
		// Returns a snapshot copy, so iterating it needs no lock.
		return new HashSet<>(connectionMetaDataMap.keySet());
	}

	/**
	 * Gets the configuration of a registered connection.
	 *
	 * @param connectionName
	 *            the connection name
	 * @return the connection configuration
	 * @see WaSocConnectionCfg#getName()
	 */
	public synchronized WaSocConnectionCfg getConnectionCfg(final String connectionName) {
		final ConnectionMetaData meta = connectionMetaDataMap.get(connectionName);
		return meta == null ? null : meta.getConfiguration();
	}

	/**
	 * Gets the configurations of all connections currently registered by this
	 * registry.
	 *
	 * @return the list of connection configurations
	 */
	public synchronized Collection<WaSocConnectionCfg> getConnectionCfgs() {
		// Returns a snapshot copy, like getConnectionNames, so later configuration changes do
		// not affect the returned list.
		final List<WaSocConnectionCfg> res = new ArrayList<>(connectionMetaDataMap.size());
		for (final ConnectionMetaData conData : connectionMetaDataMap.values()) {
			res.add(conData.getConfiguration());
		}
		return res;
	}

	/**
	 * Gets a registered connection.
	 *
	 * @param connectionName
	 *            the connection name
	 * @return the connection
	 */
	public synchronized WaSocConnection getConnection(final String connectionName) {
		return connectionMap.get(connectionName);
	}

	/**
	 * Gets the telegram handler registered for connection name.
	 *
	 * @param connectionName
	 *            the connection name
	 * @return the telegram handler
	 */
	public synchronized WaSocTelegramHandler getTelegramHandler(final String connectionName) {
		// Throws NullPointerException for an unregistered name, unlike getConnectionCfg, which
		// returns null.
		return connectionMetaDataMap.get(connectionName).getTelegramHandler();
	}

	/**
	 * Gets the connection observer registered for a connection name.
	 *
	 * @param connectionName
	 *            the connection name
	 * @return the connection observer
	 */
	public synchronized WaSocConnectionObserver getConnectionObserver(final String connectionName) {
		return connectionMetaDataMap.get(connectionName).getConnectionObserver();
	}

	/**
	 * Gets the send queue observer registered for a connection name.
	 *
	 * @param connectionName
	 *            the connection name
	 * @return the send queue observer
	 */
	public synchronized WaSocSendQueueObserver getSendQueueObserver(final String connectionName) {
		return connectionMetaDataMap.get(connectionName).getSendQueueObserver();
	}

	/**
	 * Gets the worker with the given name. Creates the worker if it doesn't
	 * exist.
	 *
	 * @param workerName
	 *            the worker name
	 * @return the worker
	 */
	private NioSocketWorker getOrCreateWorker(final String workerName) {
		NioSocketWorker worker = workerMap.get(workerName);
		if (worker == null) {
			worker = new NioSocketWorker(workerName);
			// Pass the worker to the executor factory to create an appropriate
			// executor
			worker.setExecutor(executorFactory.createExecutor(worker));
			workerMap.put(workerName, worker);
		}
		return worker;
	}

	/**
	 * Creates the connection and worker objects.
	 */
	private void createConnectionAndWorker(final ConnectionMetaData conData) {
		final WaSocConnectionCfg conCfg = conData.getConfiguration();
		String connectionName = conCfg.getName();
		String executionGroup = conCfg.getExecutionGroup();

		ProtocolAdapter protocolAdapter = createProtocolAdapter(conCfg);

		// Create the worker of the execution group if not yet existing
		NioSocketWorker worker = workerMap.get(executionGroup);
		// A new worker is put into the map only at the end of this method, after the connection
		// has been attached and registered.
		if (worker == null) {
			worker = new NioSocketWorker(executionGroup);
			worker.setExecutor(executorFactory.createExecutor(worker));
		}

		NioSocketConnection connection = new NioSocketConnection(this, conCfg, protocolAdapter, worker);
		connection.addTelegramHandler(conData.getTelegramHandler());
		connection.addConnectionObserver(conData.getConnectionObserver());
		connection.setSendQueueObserver(conData.getSendQueueObserver());
		// Add the new connection to the worker to receive telegram events
		worker.addConnection(connection);
		// Add the new connection to the registry
		final WaSocConnection previousConnection = connectionMap.put(connectionName, connection);
		// Re-configuring an existing name replaces the connection; the old one is only disabled,
		// not destroyed, and stays attached to its worker.
		if (previousConnection != null) {
			log.warn("{} detect and cleanup old connection {}", this, previousConnection.getConnectionName());
			previousConnection.disable();
		}
		workerMap.put(executionGroup, worker);
	}

	/**
	 * Creates the protocol adapter.
	 *
	 * @param cfg
	 *            the config
	 * @return the protocol adapter
	 */
	protected ProtocolAdapter createProtocolAdapter(final WaSocConnectionCfg cfg) {
		// Protected so subclasses, for example in tests, can supply a different adapter than the
		// configuration creates.
		return cfg.createProtocolAdapter();
	}

	/**
	 * Gets the next telegram sequence for the configured telegram sequence
	 * name.
	 *
	 * @return the next telegram sequence info
	 */
	public TelegramSequenceInfo getNextTelegramSequenceInfo() {
		// Lock-free fast path. The lock is taken only once incrementAndGet wraps past
		// Long.MAX_VALUE to a negative value.
		long seqVal = telegramSequence.incrementAndGet();
		if (seqVal < 0L) {
			synchronized (telegramSequence) {
				seqVal = telegramSequence.get();
				// Double-checked under the lock so that only the first thread seeing the overflow
				// resets the counter; later threads find a value that is already positive and just
				// increment it.
				if (seqVal < 0L) {
					final long now = WaSocDateTimeUtilities.getCurrentTimeMillis();
					log.info(
							"telegram sequence overflow detected for {} (overflow#: {}, age since last init: {} ms,"
									+ "last sequence init: {}) -> reinitialize with init timestamp {}",
							telegramSequenceName, telegramSequenceOverflows,
							(now - telegramSequenceInitTimestamp),
							WaSocUtilities.getTimeAsString(telegramSequenceInitTimestamp), now);
					telegramSequenceOverflows++;
					telegramSequenceInitTimestamp = now;
					// After a reset the sequence restarts at 1, and the new init timestamp
					// distinguishes these numbers from the earlier run.
					telegramSequence.set(0);
				}
				seqVal = telegramSequence.incrementAndGet();
			}
		}
		// Name and timestamp are read outside the lock, so during an overflow or a rename a
		// sequence value can be paired with the previous name or timestamp.
		return new TelegramSequenceInfo(telegramSequenceName, seqVal, telegramSequenceInitTimestamp);
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}

	/**
	 * Internal data object carrying the meta information of the connection
	 * registered.
	 */
	private static class ConnectionMetaData implements Serializable {

		/** The serial version uid. */
		private static final long serialVersionUID = 1L;

		/** The configuration. */
		private final WaSocConnectionCfg configuration;

		/** The telegram handler. */
		private final WaSocTelegramHandler telegramHandler;

		/** The connection observer. */
		private final WaSocConnectionObserver connectionObserver;

		/** The send queue observer. */
		private final WaSocSendQueueObserver sendQueueObserver;

		/**
		 * Instantiates a new connection meta data.
		 *
		 * @param cfg
		 *            the cfg
		 * @param telegramHandler
		 *            the telegram handler
		 * @param connectionObserver
		 *            the connection observer
		 * @param sendQueueObserver
		 *            the send queue observer
		 */
		public ConnectionMetaData(final WaSocConnectionCfg cfg, final WaSocTelegramHandler telegramHandler,
				final WaSocConnectionObserver connectionObserver, final WaSocSendQueueObserver sendQueueObserver) {
			this.configuration = cfg;
			this.telegramHandler = telegramHandler;
			this.connectionObserver = connectionObserver;
			this.sendQueueObserver = sendQueueObserver;
		}

		/**
		 * Gets the configuration.
		 *
		 * @return the configuration
		 */
		public WaSocConnectionCfg getConfiguration() {
			return configuration;
		}

		/**
		 * Gets the telegram handler.
		 *
		 * @return the telegram handler
		 */
		public WaSocTelegramHandler getTelegramHandler() {
			return telegramHandler;
		}

		/**
		 * Gets the connection observer.
		 *
		 * @return the connection observer
		 */
		public WaSocConnectionObserver getConnectionObserver() {
			return connectionObserver;
		}

		/**
		 * Gets the send queue observer.
		 *
		 * @return the send queue observer.
		 */
		public WaSocSendQueueObserver getSendQueueObserver() {
			return sendQueueObserver;
		}

	}

	/**
	 * Stores a mock connection for this name, which can be used in tests to
	 * return a mocked connection.
	 *
	 * @param connectionName
	 *            the connection name
	 * @param mockConnection
	 *            the mocked connection
	 */
	public synchronized void injectMockConnection(String connectionName, WaSocConnection mockConnection) {
		// Only the connection map is changed, so an injected mock has no metadata:
		// destroyConnection ignores it, and the handler and observer getters throw for its name.
		connectionMap.put(connectionName, mockConnection);
	}

}
