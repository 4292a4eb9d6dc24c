/*
 * Adapts a line controller connection to the generic protocol adapter contract using delimiter
 * framing alone. The create factory reads the name, idle time and alive rate from the
 * configuration and fixes the framing: no start delimiter, and one end byte that is cut off. There
 * are no acknowledgements, negative acknowledgements or sequence checks, so every inbound telegram
 * is accepted. A telegram counts as alive only when it equals the framed life sign; any other
 * telegram counts as data.
 */
package com.raltaro.wasoc.plugin.protocol.linecontroller;

import com.raltaro.wasoc.api.cfg.LineControllerConnectionCfg;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapterState;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolError;
import com.raltaro.wasoc.internal.nio.protocol.filter.ByteStreamTelegramFilter;
import com.raltaro.wasoc.plugin.protocol.delimiter.AbstractDelimiterBasedProtocolAdapter;

import java.util.Arrays;

/**
 * Will *NOT* create automatic ACKs. Alive telegrams carry the life sign payload.
 */
public class LineControllerProtocollAdapter extends AbstractDelimiterBasedProtocolAdapter
{
    /**
     * The single byte that ends each telegram. create passes it with cutEndDelimiter set, so the
     * base class is asked to strip it from received telegrams.
     */
    public static final byte[] END_DELIMITER = new byte[] { 26 };

    /**
     * Payload that marks an alive telegram; isAliveTelegram compares the telegram against it,
     * framed, byte for byte.
     */
    protected static final byte[] LIFE_SIGN = "life".getBytes();

    /**
     * Reported as-is by getSendAliveTelegramRate; this class does nothing else with it.
     */
    protected long sendAliveTelegramRate;
    protected byte[] lifeSignPayload;

    public static LineControllerProtocollAdapter create(LineControllerConnectionCfg cfg)
    {
        String name = cfg.getName();
        // A null start delimiter means telegrams are framed by the end byte alone.
        byte[] startDelimiter = null;
        boolean cutStartDelimiter = false;
        byte[] endDelimiter = END_DELIMITER;
        boolean cutEndDelimiter = true;
        long disconnectIdleTime = cfg.getDisconnectIdleTime();
        long sendAliveTelegramRate = cfg.getSendAliveTelegramRate();
        byte[] lifeSignPayload = LIFE_SIGN;
        return new LineControllerProtocollAdapter(name, startDelimiter, cutStartDelimiter, endDelimiter, cutEndDelimiter, disconnectIdleTime, sendAliveTelegramRate, lifeSignPayload);
    }

    public LineControllerProtocollAdapter(String name, byte[] startDelimiter, boolean cutStartDelimiter, byte[] endDelimiter, boolean cutEndDelimiter, long disconnectIdleTime,
            long sendAliveTelegramRate, byte[] lifeSignPayload)
    {
        super(name, startDelimiter, cutStartDelimiter, endDelimiter, cutEndDelimiter, disconnectIdleTime);
        this.sendAliveTelegramRate = sendAliveTelegramRate;
        this.lifeSignPayload = lifeSignPayload;
    }

    @Override
    public ByteStreamTelegramFilter getTelegramFilter()
    {
        return telegramFilter;
    }

    @Override
    public void confirmTelegramHandled()
    {
    }

    @Override
    public void reset()
    {
    }

    /**
     * Both acknowledgement factories return null, so no reply telegram is built for a received
     * telegram, whatever the error.
     */
    @Override
    public byte[] createAckTelegram(byte[] recTel)
    {
        return null;
    }

    @Override
    public byte[] createNAckTelegram(byte[] recTel, ProtocolError error)
    {
        return null;
    }

    @Override
    public byte[] createAliveTelegram()
    {
        // Framed through the inherited wrapWithHeader; isAliveTelegram rebuilds this same telegram
        // to compare against.
        return wrapWithHeader(lifeSignPayload);
    }

    @Override
    public boolean isDataTelegram(byte[] tel)
    {
        // Anything that does not equal the alive telegram is treated as data, including frames
        // that match nothing else.
        return !isAliveTelegram(tel);
    }

    /**
     * Null means no protocol error, so alive and data telegrams pass without address, duplicate or
     * sequence checks.
     */
    @Override
    public ProtocolError checkAliveTelegram(byte[] tel, byte[] currentlyHandledTel)
    {
        return null;
    }

    @Override
    public ProtocolError checkDataTelegram(byte[] tel, byte[] currentlyHandledTel)
    {
        return null;
    }

    @Override
    public boolean isAckTelegram(byte[] tel)
    {
        return false;
    }

    @Override
    public boolean isMatchingAckTelegram(byte[] sendTel, byte[] ack)
    {
        return false;
    }

    @Override
    public boolean isNAckTelegram(byte[] tel)
    {
        return false;
    }

    @Override
    public boolean isAliveTelegram(byte[] tel)
    {
        return Arrays.equals(createAliveTelegram(), tel);
    }

    /**
     * No outgoing telegram waits for an ACK, which fits the zero repeat timeout below.
     */
    @Override
    public boolean isWaitingForAckAfterSend(byte[] outgoingTel)
    {
        return false;
    }

    @Override
    public long getSendAliveTelegramRate()
    {
        return sendAliveTelegramRate;
    }

    @Override
    public long getWaitForAckBeforeRepeatTimeout(byte[] outgoingTel)
    {
        return 0;
    }

    @Override
    public ProtocolAdapterState getProtocolState()
    {
        // There are no counters to snapshot, so the constant STATELESS state is returned.
        return ProtocolAdapterState.STATELESS;
    }
}
