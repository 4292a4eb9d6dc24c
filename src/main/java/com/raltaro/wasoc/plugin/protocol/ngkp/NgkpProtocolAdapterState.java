/*
 * An immutable snapshot of an NGKP adapter's counters, returned by getProtocolState: the last
 * confirmed received counter and the next counter to send.
 */
package com.raltaro.wasoc.plugin.protocol.ngkp;

import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapterState;

public class NgkpProtocolAdapterState implements ProtocolAdapterState
{
    private static final long serialVersionUID = 1L;

    /**
     * '-' here means nothing has been confirmed since reset.
     */
    private final char prevReceivedNgkpCounter;
    /**
     * '/' here means nothing has been sent since reset.
     */
    private final char nextNgkpCounterSending;

    /**
     * The received counter comes first and the sending counter second, matching the call in
     * getProtocolState.
     */
    public NgkpProtocolAdapterState(char prevReceivedNgkpCounter, char nextngkpCounterSending)
    {
        this.prevReceivedNgkpCounter = prevReceivedNgkpCounter;
        this.nextNgkpCounterSending = nextngkpCounterSending;
    }

    public char getPrevReceivedNgkpCounter()
    {
        return prevReceivedNgkpCounter;
    }

    public char getNextngkpCounterSending()
    {
        return nextNgkpCounterSending;
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append("nextNgkpCounterSending=").append(nextNgkpCounterSending);
        b.append(", prevReceivedNgkpCounter=").append(prevReceivedNgkpCounter);
        return b.toString();
    }
}
