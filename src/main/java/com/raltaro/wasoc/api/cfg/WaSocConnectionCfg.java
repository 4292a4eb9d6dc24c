package com.raltaro.wasoc.api.cfg;

import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapter;

import java.util.concurrent.TimeUnit;

/**
 * Base of all connection configs. The setters return this for chaining, and each subclass creates
 * its protocol adapter from its own settings.
 */
public abstract class WaSocConnectionCfg {
    /**
     * Connection attempts are spaced at least this far apart, 1000 ms by default.
     */
    public static final long DEFAULT_MINIMUM_CONNECT_ATTEMPT_RATE_MS = TimeUnit.SECONDS.toMillis(1);
    public static final int DEFAULT_COMMUNICATION_STATE_HIST_SIZE = 10;
    private String connectionName = null;
    private String executionGroup = null;
    private String host = null;
    private int port;
    private boolean asyncSending = false;
    private boolean serverSocket;
    private int socketReadTimeout;
    /**
     * Set again in the constructor to the same value, so both places must change together.
     */
    private long minimumConnectAttemptRate = DEFAULT_MINIMUM_CONNECT_ATTEMPT_RATE_MS;
    private boolean autoEnable = true;    // whether the connection is enabled automatically
    /**
     * if not {@code null} then the delay time in ms until an ACK must come from the partner
     */
    private Long acknowledgeDelay = null;
    private int communicationStateHistorySize = DEFAULT_COMMUNICATION_STATE_HIST_SIZE;

    public WaSocConnectionCfg(String connectionName, String host, int port, boolean serverSocket) {
        this.connectionName = connectionName;
        // Connections share an execution group only if it is set explicitly. Renaming the
        // connection later with setConnectionName does not change the group.
        this.executionGroup = connectionName;   // per default the connection name is the execution group
        this.host = host;
        this.port = port;
        this.serverSocket = serverSocket;
        // 60000 ms read timeout by default.
        this.socketReadTimeout = 60000;
        this.minimumConnectAttemptRate = DEFAULT_MINIMUM_CONNECT_ATTEMPT_RATE_MS;
    }

    /**
     * Each subclass binds its own protocol adapter to this config.
     */
    public abstract ProtocolAdapter createProtocolAdapter();

    /**
     * Same value as getConnectionName.
     */
    public String getName() {
        return connectionName;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public boolean isAutoEnable() {
        return autoEnable;
    }

    public String getExecutionGroup() {return executionGroup;}

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isServerSocket() {
        return serverSocket;
    }

    /**
     * use async sending of messages?
     */
    public boolean isAsyncSending() {
        return asyncSending;
    }

    /**
     * @return socket read timeout in ms
     */
    public int getSocketReadTimeout() {
        return socketReadTimeout;
    }

    public long getMinimumConnectAttemptRate() {
        return minimumConnectAttemptRate;
    }

    /**
     * @return if not {@code null} then the delay time in ms until an ACK must come from the partner
     */
    public Long getAcknowledgeDelay() {
        return acknowledgeDelay;
    }

    /**
     * @return the depth of the communication state history that is saved
     */
    public int getCommunicationStateHistorySize() {
        return communicationStateHistorySize;
    }

    /**
     * set the target hostname or IP address for a client socket
     */
    public WaSocConnectionCfg setHost(String host) {
        // Used as the target for a client socket; toString shows it for both socket kinds.
        this.host = host;
        return this;
    }

    /**
     * set the port no
     */
    public WaSocConnectionCfg setPort(int port) {
        this.port = port;
        return this;
    }

    public WaSocConnectionCfg setAutoEnable(boolean autoEnable) {
        this.autoEnable = autoEnable;
        return this;
    }

    public WaSocConnectionCfg setServerSocket(boolean serverSocket) {
        this.serverSocket = serverSocket;
        return this;
    }

    public WaSocConnectionCfg setConnectionName(String connectionName) {
        this.connectionName = connectionName;
        return this;
    }

    public WaSocConnectionCfg setExecutionGroup(String executionGroup) {
        this.executionGroup = executionGroup;
        return this;
    }

    public WaSocConnectionCfg setAsyncSending(boolean asyncSending) {
        this.asyncSending = asyncSending;
        return this;
    }

    /**
     * set the socket read timeout in ms
     */
    public WaSocConnectionCfg setSocketReadTimeout(int socketReadTimeout) {
        this.socketReadTimeout = socketReadTimeout;
        return this;
    }

    public WaSocConnectionCfg setMinimumConnectAttemptRate(long minimumConnectAttemptRate) {
        this.minimumConnectAttemptRate = minimumConnectAttemptRate;
        return this;
    }

    /**
     * @param acknowledgeDelay if not {@code null} then the delay time in ms until an ACK must come from the partner
     */
    public WaSocConnectionCfg setAcknowledgeDelay(Long acknowledgeDelay) {
        this.acknowledgeDelay = acknowledgeDelay;
        return this;
    }

    /**
     * @param communicationStateHistorySize the depth of the communication state history that is saved
     */
    public WaSocConnectionCfg setCommunicationStateHistorySize(int communicationStateHistorySize) {
        this.communicationStateHistorySize = communicationStateHistorySize;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(this.getClass().getSimpleName()).append(":");
        b.append("name=").append(connectionName);
        // Only the label differs; host and port are printed the same way for both socket kinds.
        if (serverSocket) {
            b.append(", serverSocket(").append(host).append(":").append(port).append(")");
        } else {
            b.append(", clientSocket(").append(host).append(":").append(port).append(")");
        }
        b.append(", execGrp=").append(executionGroup);
        b.append(", readTimeout=").append(socketReadTimeout);
        return b.toString();
    }
}
