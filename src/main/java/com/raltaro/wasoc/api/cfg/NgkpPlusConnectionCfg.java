/*
 * Configures an NGKPPLUS connection on top of the NGKP settings and builds its protocol adapter
 * from itself.
 */
package com.raltaro.wasoc.api.cfg;

import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapter;
import com.raltaro.wasoc.plugin.protocol.ngkp.NgkpPlusProtocolAdapter;

/**
 * Definitions that are needed for establishing a NGKPPLUS connection.
 */
public class NgkpPlusConnectionCfg extends NgkpConnectionCfg {
    public NgkpPlusConnectionCfg(String connectionName, String host, Integer port, int nodeId,
            int partnerId, boolean sendingDirection) {
        super(connectionName, host, port, nodeId, partnerId, sendingDirection);
        // Both values are zeroed after the parent constructor runs, which replaces its 30000 ms
        // alive default and its receiver idle time of twice that rate.
        setAliveTelegramRate(0);
        setDisconnectIdleTime(0);
    }

    @Override
    public ProtocolAdapter createProtocolAdapter() {
        return NgkpPlusProtocolAdapter.create(this);
    }
}
