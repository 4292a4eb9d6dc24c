/*
 * Configures a PCX connection that is either a command or a status connection. The short
 * constructors chain into the full one. The first picks port 9200 for command or 8888 for status,
 * and the second fills in 10000 ms of idle disconnect time and a 5000 ms alive rate. Setters
 * return this for chaining. createProtocolAdapter passes this object to the PCX adapter factory.
 */
package com.raltaro.wasoc.api.cfg;

import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapter;
import com.raltaro.wasoc.plugin.protocol.pcx.PcxProtocolAdapter;

/**
 * Definitions that are needed for establishing a PCX connection
 */
public class PcxConnectionCfg extends WaSocConnectionCfg {
    private static final int DEFAULT_COMMAND_PORT = 9200;
    private static final int DEFAULT_STATUS_PORT = 8888;
    private static final long DEFAULT_DISCONNECT_IDLE_MILLIS = 10000;
    private static final long DEFAULT_KEEP_ALIVE_RATE_MILLIS = 5000;

    /**
     * Also decides the default port when the port-less constructor is used, but setCommandPort
     * later does not change the port already stored.
     */
    private boolean isCommandPort;

    /**
     * the time in ms a socket performs no action until it is closed.
     */
    private long disconnectIdleTime;
    /**
     * Rate in ms at which alive telegrams are sent; the shorter constructors set it to 5000.
     */
    private long sendAliveTelegramRate;

    public PcxConnectionCfg(final String connectionName, final String host,
            final boolean isCommandPort, final boolean isServerSocket) {
        // getDefaultPort is static, so it can be called before this(...) runs; e.g. isCommandPort
        // true yields port 9200.
        this(connectionName, host, getDefaultPort(isCommandPort), isCommandPort, isServerSocket);
    }

    /**
     * Being public and static, it gives callers the same port this class would choose, e.g. false
     * yields 8888.
     */
    public static int getDefaultPort(final boolean isCommandPort) {
        return isCommandPort ? DEFAULT_COMMAND_PORT : DEFAULT_STATUS_PORT;
    }

    public PcxConnectionCfg(final String connectionName, final String host, final int port,
            final boolean isCommandPort, final boolean serverSocket) {
        // Fills in 10000 ms of idle time and a 5000 ms alive rate, the same values the
        // line-controller configuration uses by default.
        this(connectionName, host, port, isCommandPort, serverSocket, DEFAULT_DISCONNECT_IDLE_MILLIS,
                DEFAULT_KEEP_ALIVE_RATE_MILLIS);
    }

    /**
     * @param disconnectIdleTime    idle time in ms after which the socket is disconnected
     * @param sendAliveTelegramRate rate in ms at which alive telegrams are sent
     */
    public PcxConnectionCfg(final String connectionName, final String host, final int port,
            final boolean isCommandPort, final boolean serverSocket,
            final long disconnectIdleTime, final long sendAliveTelegramRate) {
        super(connectionName, host, port, serverSocket);
        this.isCommandPort = isCommandPort;
        this.disconnectIdleTime = disconnectIdleTime;
        this.sendAliveTelegramRate = sendAliveTelegramRate;
    }

    @Override
    public ProtocolAdapter createProtocolAdapter() {
        // The factory receives this configuration object, including whatever the setters have
        // changed up to this call.
        return PcxProtocolAdapter.create(this);
    }


    public boolean isCommandPort() {
        return isCommandPort;
    }

    public PcxConnectionCfg setCommandPort(final boolean value) {
        this.isCommandPort = value;
        return this;
    }

    public long getDisconnectIdleTime() {
        return disconnectIdleTime;
    }

    public PcxConnectionCfg setDisconnectIdleTime(final long disconnectIdleTime) {
        this.disconnectIdleTime = disconnectIdleTime;
        return this;
    }

    public long getSendAliveTelegramRate() {
        return sendAliveTelegramRate;
    }

    public PcxConnectionCfg setSendAliveTelegramRate(final long sendAliveTelegramRate) {
        this.sendAliveTelegramRate = sendAliveTelegramRate;
        return this;
    }
}
