/*
 * Configures an SDXP connection whose idle disconnect time defaults to 125 seconds (125000 ms) and
 * can be changed through a chaining setter. createProtocolAdapter passes this object to the SDXP
 * adapter factory.
 */
package com.raltaro.wasoc.api.cfg;

import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapter;
import com.raltaro.wasoc.plugin.protocol.sdxp.SdxpProtocolAdapter;

import java.util.concurrent.TimeUnit;

public class SdxpConnectionCfg extends WaSocConnectionCfg {
    private long disconnectIdleTime = TimeUnit.SECONDS.toMillis(125);

    public SdxpConnectionCfg(String connectionName, String host, Integer port, boolean socketServer) {
        super(connectionName, host, port, socketServer);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(super.toString());
        // This appends a space rather than a comma, and it repeats the name the base output
        // already printed, e.g. "...readTimeout=60000 sdxpConn=x, disconnectIdleTime=125000".
        b.append(" sdxpConn=").append(getName());
        b.append(", disconnectIdleTime=").append(disconnectIdleTime);
        return b.toString();
    }

    @Override
    public ProtocolAdapter createProtocolAdapter() {
        return SdxpProtocolAdapter.create(this);
    }


    public long getDisconnectIdleTime() {
        return disconnectIdleTime;
    }

    public SdxpConnectionCfg setDisconnectIdleTime(long disconnectIdleTime) {
        this.disconnectIdleTime = disconnectIdleTime;
        return this;
    }
}
