package com.raltaro.wasoc.api.cfg;

/**
 * Definitions that are needed for establishing a NGKP connection.
 */
public abstract class NgkpConnectionCfg extends WaSocConnectionCfg {
    /**
     * Shared settings for NGKP variants; the sending direction decides whether alive telegrams are
     * sent or awaited.
     */
    private int nodeId;
    private int partnerId;

    private long acknowledgeTimeout = 10000;    // time to wait for an acknowledge after the last sent telegram
    private long aliveTelegramRate = 30000;
    /**
     * Always overwritten in the constructor; the value here only holds until then.
     */
    private long disconnectIdleTime = 0;
    private boolean sendingDirection;

    private boolean handshakeMode = true;

    public NgkpConnectionCfg(String connectionName, String host, Integer port, int nodeId, int partnerId,
        boolean sendingDirection) {
        // NGKP connections always start as client sockets; only setServerSocket can change that
        // afterwards.
        super(connectionName, host, port, false);
        this.nodeId = nodeId;
        this.partnerId = partnerId;
        this.sendingDirection = sendingDirection;

        if (sendingDirection) {
            disconnectIdleTime = 0;
        } else {
            // The receiver waits two alive periods before disconnecting, e.g. 2 * 30000 = 60000
            // ms, so one lost alive telegram does not drop the link. This is computed once: a
            // later setAliveTelegramRate or setSendingDirection does not update it.
            disconnectIdleTime = 2 * aliveTelegramRate; // our idle time is twice the sender rate
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(super.toString());
        if (sendingDirection) {
            // The base output has no trailing separator, so a "," precedes this text as it
            // precedes the other fields.
            b.append(",ngkpConn=").append(nodeId).append("->").append(partnerId);
        } else {
            b.append(",ngkpConn=").append(nodeId).append("<-").append(partnerId);
        }
        b.append(",ackTimeout=").append(acknowledgeTimeout);
        b.append(",aliveTelRate=").append(aliveTelegramRate);
        b.append(",disconnectIdleTime=").append(disconnectIdleTime);
        b.append(",handshakeMode=").append(handshakeMode);
        return b.toString();
    }


    public int getNodeId() {
        return nodeId;
    }

    public int getPartnerId() {
        return partnerId;
    }

    public boolean isSendingDirection() {
        return sendingDirection;
    }

    /**
     * get the time in ms in which alive telegrams are sent.
     * returns 0 if this is not the sending direction. */
    public long getAliveTelegramRate() {
        // The stored rate is kept even for the receiver, so switching setSendingDirection back to
        // true restores it.
        if (sendingDirection) {
            return this.aliveTelegramRate;
        } else {
            // if wasoc instance is the receiver then it must not be sending alive telegrams
            return 0;
        }
    }

    /**
     * the time in ms a socket performs no action until it is closed.
     */
    public long getDisconnectIdleTime() {
        return disconnectIdleTime;
    }

    public long getAcknowledgeTimeout() {
        return acknowledgeTimeout;
    }

    public boolean isHandshakeMode() {
        return handshakeMode;
    }

    public NgkpConnectionCfg setNodeId(int nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    public NgkpConnectionCfg setPartnerId(int partnerId) {
        this.partnerId = partnerId;
        return this;
    }

    /**
     * Changes only the flag; disconnectIdleTime keeps the value derived in the constructor.
     */
    public NgkpConnectionCfg setSendingDirection(boolean sendingDirection) {
        this.sendingDirection = sendingDirection;
        return this;
    }

    /**
     * set the time in ms the socket disconnects after the last performed action.
     */
    public NgkpConnectionCfg setDisconnectIdleTime(long disconnectIdleTime) {
        this.disconnectIdleTime = disconnectIdleTime;
        return this;
    }

    /**
     * set the time in ms in which alive telegrams are sent.
     */
    public WaSocConnectionCfg setAliveTelegramRate(long aliveTelegramRate) {
        this.aliveTelegramRate = aliveTelegramRate;
        return this;
    }

    /**
     * set the time in ms the socket waits for the acknowledgement of the partner
     */
    public NgkpConnectionCfg setAcknowledgeTimeout(long acknowledgeTimeout) {
        this.acknowledgeTimeout = acknowledgeTimeout;
        return this;
    }

    public NgkpConnectionCfg setHandshakeMode(boolean handshakeMode) {
        this.handshakeMode = handshakeMode;
        return this;
    }
}
