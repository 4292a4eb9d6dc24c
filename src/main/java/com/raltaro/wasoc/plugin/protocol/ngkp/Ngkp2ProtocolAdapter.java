/*
 * The NGKP2 variant: it fixes a ten-byte header, parses telegrams with Ngkp2Header, and builds
 * outgoing headers that carry the configured protocol version and the partner id cut to its lower
 * three digits. All protocol logic is inherited. The create factory copies node and partner ids,
 * timing values, version and handshake mode from the configuration.
 */
package com.raltaro.wasoc.plugin.protocol.ngkp;

import com.raltaro.wasoc.api.cfg.Ngkp2ConnectionCfg;
import com.raltaro.wasoc.plugin.protocol.ngkp.filter.Ngkp2TelegramFilter;
import com.raltaro.wasoc.plugin.protocol.ngkp.header.Ngkp2Header;

public class Ngkp2ProtocolAdapter extends AbstractNgkpProtocolAdapter
{
    /**
     * The base class uses this to tell alive telegrams (exactly this long) from data telegrams
     * (longer).
     */
    private static final short HEADER_LEN = 10;

    private final int ngkp2Version;

    public static Ngkp2ProtocolAdapter create(Ngkp2ConnectionCfg cfg)
    {
        int nId = cfg.getNodeId();
        int pId = cfg.getPartnerId();
        long aliveTelRate = cfg.getAliveTelegramRate();
        long maxIdleTime = cfg.getDisconnectIdleTime();
        long ackTimeout = cfg.getAcknowledgeTimeout();
        int version = cfg.getNgkp2ProtocolVersion();
        boolean handshake = cfg.isHandshakeMode();
        return new Ngkp2ProtocolAdapter(version, nId, pId, aliveTelRate, maxIdleTime, ackTimeout, handshake);
    }

    protected Ngkp2ProtocolAdapter(int ngkp2Version, int nodeId, int destinationId, long aliveTelegramRate, long maxIdleTime, long ackTimeout, boolean handshake)
    {
        // Each adapter is given a new filter instance.
        super(nodeId, destinationId, new Ngkp2TelegramFilter(), aliveTelegramRate, maxIdleTime, ackTimeout, handshake);
        this.ngkp2Version = ngkp2Version;
    }

    @Override
    protected int getHeaderLength()
    {
        return HEADER_LEN;
    }

    @Override
    protected Ngkp2Header mask(byte[] msg)
    {
        return Ngkp2Header.createFrom(msg);
    }

    @Override
    public Ngkp2Header createHeaderToSend(int payloadLen, char type, char cnt)
    {
        return Ngkp2Header.createNew(payloadLen, getPartnerIdToSend(), type, cnt, ngkp2Version);
    }
}
