/*
 * Configures an NGKP2 connection. It keeps all NGKP settings of the parent class and adds a
 * protocol version, which starts at 2 and can be changed through a chaining setter.
 * createProtocolAdapter passes this object to the NGKP2 adapter factory, and toString appends the
 * version to the parent's text.
 */
package com.raltaro.wasoc.api.cfg;

import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapter;
import com.raltaro.wasoc.plugin.protocol.ngkp.Ngkp2ProtocolAdapter;

/**
 * Configuration specific for an NGKP2 connection.
 */
public class Ngkp2ConnectionCfg extends NgkpConnectionCfg {
    /**
     * Stays 2 unless setNgkp2ProtocolVersion is called, and the setter does no range check.
     */
    private int ngkp2ProtocolVersion = 2;

    public Ngkp2ConnectionCfg(String connectionName, String host, Integer port, int nodeId, int partnerId,
        boolean sendingDirection) {
        super(connectionName, host, port, nodeId, partnerId, sendingDirection);
    }

    public int getNgkp2ProtocolVersion() {
        return ngkp2ProtocolVersion;
    }

    public Ngkp2ConnectionCfg setNgkp2ProtocolVersion(int ngkp2ProtocolVersion) {
        this.ngkp2ProtocolVersion = ngkp2ProtocolVersion;
        return this;
    }

    @Override
    public ProtocolAdapter createProtocolAdapter() {
        return Ngkp2ProtocolAdapter.create(this);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(super.toString());
        // The leading comma continues the parent's comma-separated fields, e.g.
        // "...,handshakeMode=true,ngkp2ProtocolVersion=2".
        b.append(",ngkp2ProtocolVersion=").append(ngkp2ProtocolVersion);
        return b.toString();
    }
}
