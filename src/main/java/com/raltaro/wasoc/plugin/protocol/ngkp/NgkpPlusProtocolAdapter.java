/*
 * The NGKP+ variant: it fixes a six-byte header, parses telegrams with NgkpPlusHeader, and builds
 * headers addressed to the lower three digits of the partner id, without any protocol version. All
 * protocol logic is inherited. The create factory copies ids, timing values and handshake mode
 * from the configuration.
 */
package com.raltaro.wasoc.plugin.protocol.ngkp;

import com.raltaro.wasoc.api.cfg.NgkpPlusConnectionCfg;
import com.raltaro.wasoc.plugin.protocol.ngkp.filter.NgkpPlusTelegramFilter;
import com.raltaro.wasoc.plugin.protocol.ngkp.header.NgkpPlusHeader;

public class NgkpPlusProtocolAdapter extends AbstractNgkpProtocolAdapter
{
    /**
     * A telegram of exactly six bytes is an alive telegram; a longer one carries data.
     */
    private static final short HEADER_LEN = 6;

    public static NgkpPlusProtocolAdapter create(NgkpPlusConnectionCfg cfg)
    {
        int nId = cfg.getNodeId();
        int pId = cfg.getPartnerId();
        long aliveTelRate = cfg.getAliveTelegramRate();
        long maxIdleTime = cfg.getDisconnectIdleTime();
        long ackTimeout = cfg.getAcknowledgeTimeout();
        boolean handshake = cfg.isHandshakeMode();
        return new NgkpPlusProtocolAdapter(nId, pId, aliveTelRate, maxIdleTime, ackTimeout, handshake);
    }

    protected NgkpPlusProtocolAdapter(int nodeId, int partnerId, long aliveTelegramRate, long maxIdleTime, long acknowledgeTimeout, boolean handshake)
    {
        // Each adapter is given a new filter instance.
        super(nodeId, partnerId, new NgkpPlusTelegramFilter(), aliveTelegramRate, maxIdleTime, acknowledgeTimeout, handshake);
    }

    @Override
    protected int getHeaderLength()
    {
        return HEADER_LEN;
    }
    
    @Override
    protected NgkpPlusHeader mask(byte[] msg)
    {
        return NgkpPlusHeader.createFrom(msg);
    }

    @Override
    public NgkpPlusHeader createHeaderToSend(int payloadLen, char type, char cnt)
    {
        return NgkpPlusHeader.createNew(payloadLen, getPartnerIdToSend(), type, cnt);
    }
}
