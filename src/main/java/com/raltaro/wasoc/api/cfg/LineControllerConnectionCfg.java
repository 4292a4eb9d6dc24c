/*
 * Holds the settings for a line-controller socket connection: the base name, host, port and
 * server/client choice, plus a pbl system number, an idle disconnect time and an alive telegram
 * rate, both in ms. The short constructor delegates to the full one with fixed timing defaults.
 * Setters return this so calls can be chained. createProtocolAdapter hands this object to the
 * line-controller adapter factory.
 */
package com.raltaro.wasoc.api.cfg;

import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapter;
import com.raltaro.wasoc.plugin.protocol.linecontroller.LineControllerProtocollAdapter;

public class LineControllerConnectionCfg extends WaSocConnectionCfg {
    private int pblSystem;
    private long disconnectIdleTime;
    private long sendAliveTelegramRate;

    public LineControllerConnectionCfg(String connectionName, String host, int port, int pblSystem,
        boolean serverSocket) {
        // The defaults are 10000 ms of idle time before disconnecting and 5000 ms between alive
        // telegrams, so the idle window is twice the alive rate.
        this(connectionName, host, port, pblSystem, serverSocket, 10000, 5000);
    }

    /**
     * @param disconnectIdleTime    idle time in ms after which the socket is disconnected
     * @param sendAliveTelegramRate rate in ms at which alive telegrams are sent
     */
    public LineControllerConnectionCfg(String connectionName, String host, int port, int pblSystem,
        boolean serverSocket, long disconnectIdleTime, long sendAliveTelegramRate) {
        super(connectionName, host, port, serverSocket);
        this.pblSystem = pblSystem;
        this.disconnectIdleTime = disconnectIdleTime;
        this.sendAliveTelegramRate = sendAliveTelegramRate;
    }

    @Override
    public ProtocolAdapter createProtocolAdapter() {
        // The factory receives this configuration object itself, not a copy of its fields.
        return LineControllerProtocollAdapter.create(this);
    }

    public int getPblSystem() {
        return pblSystem;
    }

    public long getDisconnectIdleTime() {
        return disconnectIdleTime;
    }

    public LineControllerConnectionCfg setDisconnectIdleTime(long disconnectIdleTime) {
        this.disconnectIdleTime = disconnectIdleTime;
        return this;
    }

    public long getSendAliveTelegramRate() {
        return sendAliveTelegramRate;
    }

    public LineControllerConnectionCfg setSendAliveTelegramRate(long sendAliveTelegramRate) {
        this.sendAliveTelegramRate = sendAliveTelegramRate;
        return this;
    }
}
