/*
 * Holds the NGKP logic shared by both header variants; each subclass supplies header parsing
 * (mask), header creation and the fixed header length. Outgoing telegrams carry a send counter
 * that runs '/', '0' to '9', then back to '0'. Handshake mode selects type D (acknowledged) or K
 * (not acknowledged). An inbound telegram is checked for its destination address, for overlap with
 * the telegram still being handled, and for a repeated counter. A passing check only records its
 * counter as pending; confirmTelegramHandled commits it, so a telegram must be checked before it
 * is confirmed. reset restores the initial counters and already runs in the constructor.
 */
package com.raltaro.wasoc.plugin.protocol.ngkp;

import com.raltaro.wasoc.api.telegram.InboundTelegram;
import com.raltaro.wasoc.api.util.ByteUtilities;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapter;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapterState;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolError;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolErrorCode;
import com.raltaro.wasoc.internal.nio.protocol.filter.ByteStreamTelegramFilter;
import com.raltaro.wasoc.plugin.protocol.ngkp.filter.NgkpTelegramFilter;
import com.raltaro.wasoc.plugin.protocol.ngkp.header.NgkpHeader;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractNgkpProtocolAdapter implements ProtocolAdapter
{
    private static final Logger log = LoggerFactory.getLogger(AbstractNgkpProtocolAdapter.class);

    protected static final char ACK_TEL = 'Q';
    protected static final char DATA_TEL_WITH_HANDSHAKE = 'D';
    protected static final char DATA_TEL_WITHOUT_HANDSHAKE = 'K';

    /**
     * '/' is the character just before '0'. It is the first send counter after reset and is
     * treated specially on receipt.
     */
    private static final char NGKP_COUNTER_START = '/';
    /**
     * While the confirmed counter holds this value, the gap warning in both check methods is
     * skipped.
     */
    private static final char NGKP_COUNTER_RECEIVED_START = '-';
    private static final int NGKP_COUNTER_MOD = 10;

    private final int nodeId;
    private final int partnerId;
    private final boolean handshake;
    private final long aliveTelegramRate;
    private final long maxIdleTime;
    private final long acknowledgeTimeout;

    private final NgkpTelegramFilter telegramFilter;

    /**
     * The last received counter committed by confirmTelegramHandled; both check methods compare
     * against it.
     */
    private volatile char confirmedPreviousCounter;
    /**
     * The counter of the last telegram that passed a check, pending until confirmTelegramHandled
     * copies it over confirmedPreviousCounter.
     */
    private volatile char nonConfirmedPreviousCounter;
    /**
     * The next counter to send, advanced only by getNextNgkpCounterSending and reset.
     */
    private volatile char ngkpCounterSending;

    protected AbstractNgkpProtocolAdapter(int nodeId, int partnerId, NgkpTelegramFilter telegramFilter, long aliveTelegramRate, long maxIdleTime, long ackTimeout, boolean handshake)
    {
        this.nodeId = nodeId;

        this.partnerId = partnerId;
        this.maxIdleTime = maxIdleTime;
        this.telegramFilter = telegramFilter;
        this.aliveTelegramRate = aliveTelegramRate;
        this.acknowledgeTimeout = ackTimeout;
        this.handshake = handshake;

        reset();
    }

    protected int getPartnerId()
    {
        return partnerId;
    }

    /**
     * The address written into outgoing headers; for example, partner id 12345 is sent as 345.
     */
    protected int getPartnerIdToSend()
    {
        // get the lower 3 digits
        return getPartnerId() % 1000;
    }

    /**
     * A node id whose lower three digits are 0, such as 1000, yields 0, which turns off the
     * destination check in both check methods.
     */
    protected int getNodeIdToReceive()
    {
        // get the lower 3 digits
        return nodeId % 1000;
    }

    protected abstract NgkpHeader mask(byte[] msg);

    protected abstract NgkpHeader createHeaderToSend(int payloadLen, char type, char counter);

    protected abstract int getHeaderLength();

    /**
     * Returns the current counter and then advances it; synchronized so the read and the advance
     * happen as one step.
     */
    protected synchronized char getNextNgkpCounterSending()
    {
        char res = ngkpCounterSending;

        if (ngkpCounterSending == NGKP_COUNTER_START)
        {
            ngkpCounterSending = '0';
        }
        else
        {
            // Subtracting 48, the code of '0', maps a digit to 0..9. For example, '9' gives 9,
            // (9+1)%10 = 0, and the counter becomes '0' again, never '/'.
            int counterAsVal = ngkpCounterSending - 48;
            counterAsVal = (counterAsVal + 1) % NGKP_COUNTER_MOD;
            ngkpCounterSending = (char) (counterAsVal + 48);
        }

        log.trace("{}.getNextNgkpCounterSending() -> {} (next value will be {})", this, res, ngkpCounterSending);

        return res;
    }

    protected char getNgkpCounterFrom(byte[] tel)
    {
        return mask(tel).getTelegramCounter();
    }

    /**
     * Because '/' is '0' minus one, prev '/' followed by next '0' also counts as consecutive, and
     * '9' is followed by '0'.
     */
    protected boolean isNextCounterValue(char next, char prev)
    {
        if (prev == '9')
        {
            return next == '0';
        }
        return (next == prev + 1);
    }

    protected char getType()
    {
        return handshake ? DATA_TEL_WITH_HANDSHAKE : DATA_TEL_WITHOUT_HANDSHAKE;
    }

    protected boolean isDataTelegram(char type)
    {
        return (DATA_TEL_WITH_HANDSHAKE == type || DATA_TEL_WITHOUT_HANDSHAKE == type);
    }

    @Override
    public byte[] wrapWithHeader(byte[] payload)
    {
        // The type follows handshake mode, and each call consumes one send counter.
        NgkpHeader tel = createHeaderToSend(payload.length, getType(), getNextNgkpCounterSending());
        tel.setPayload(payload);

        log.trace("{}.wrapWithHeader() -> {}", this, tel);

        return tel.getByteArray();
    }

    @Override
    public InboundTelegram prepareTelegram(byte[] tel)
    {
        byte[] payload = mask(tel).getPayload();
        NgkpHeader header = mask(tel).getHeaderOnly();
        InboundTelegram it = new InboundTelegram(payload, header);

        log.trace("{}.prepareTelegram(...) -> {}", this, it);

        return it;
    }

    @Override
    public byte[] createAckTelegram(byte[] recTel)
    {
        NgkpHeader ack = null;
        // Only D telegrams are acknowledged; K telegrams and ACKs yield null. The ACK echoes the
        // received counter, which is what isMatchingAckTelegram compares.
        if (DATA_TEL_WITH_HANDSHAKE == mask(recTel).getTelegramType())
        {
            ack = createHeaderToSend(0, ACK_TEL, getNgkpCounterFrom(recTel));
        }

        log.trace("{}.createAckTelegram(...) -> {}", this, ack);

        return ack == null ? null : ack.getByteArray();
    }

    @Override
    public byte[] createNAckTelegram(byte[] recTel, ProtocolError protocolError)
    {
        if (protocolError == null)
        {
            return null;
        }
        byte[] ba;
        // Duplicate and not-ready errors get no reply. Sequence and address errors get the normal
        // ACK (only for a D telegram), so a telegram with a repeated counter is acknowledged
        // again. Any other code throws.
        switch (protocolError.getErrorCode())
        {
            case DUPLICATE_ERROR:
                ba = null;
                break;

            case NOT_READY_ERROR:
                ba = null;
                break;

            case SEQUENCE_ERROR:
                ba = createAckTelegram(recTel);
                break;

            case ADDRESS_ERROR:
                ba = createAckTelegram(recTel);
                break;

            default:
                throw new IllegalArgumentException("Unknown error code " + protocolError + " for received telegram " + Arrays.toString(recTel));
        }
        return ba;
    }

    @Override
    public byte[] createAliveTelegram()
    {
        // Always type D regardless of handshake mode, so isWaitingForAckAfterSend reports alive
        // telegrams as awaiting an ACK.
        char type = DATA_TEL_WITH_HANDSHAKE;

        NgkpHeader at = createHeaderToSend(0, type, getNextNgkpCounterSending());

        log.trace("{}.createAliveTelegram(...) -> {}", this, at);

        return at.getByteArray();
    }

    @Override
    public boolean isDataTelegram(byte[] tel)
    {
        char type = mask(tel).getTelegramType();
        // A data telegram must carry payload; a D or K telegram of exactly header length is an
        // alive telegram instead.
        return isDataTelegram(type) && (tel.length > getHeaderLength());
    }

    @Override
    public ProtocolError checkDataTelegram(byte[] tel, byte[] currentlyHandledTel)
    {
        log.trace("===> Check data telegram {} -- CurrentlyHandled telegram {} -- RecCnt {} -- PrevNgkpCnt {}", tel, currentlyHandledTel, mask(tel).getTelegramCounter(), confirmedPreviousCounter);

        // Resetting the pending counter to the confirmed one first means a failed check leaves
        // nothing new for confirmTelegramHandled to commit.
        nonConfirmedPreviousCounter = confirmedPreviousCounter;
        NgkpHeader ngkp = mask(tel);
        short dst = ngkp.getDestinationAddress();

        char recCnt = ngkp.getTelegramCounter();

        ProtocolErrorCode errCode = null;
        StringBuilder errTxt = new StringBuilder();

        int expectedNodeId = getNodeIdToReceive();
        // The address check comes first, so a wrongly addressed telegram is reported as
        // ADDRESS_ERROR even if it is also a duplicate.
        if (expectedNodeId > 0 && dst != expectedNodeId)
        {
            errCode = ProtocolErrorCode.ADDRESS_ERROR;
            errTxt.append(" received telegram for destination ").append(dst).append(" which is not the local node ").append(nodeId);
        }
        else if (currentlyHandledTel != null)
        {
            // While a telegram is still being handled, an identical copy is a DUPLICATE_ERROR and
            // any other telegram a NOT_READY_ERROR; counters are not compared in that case.
            if (Arrays.equals(currentlyHandledTel, tel))
            {
                errCode = ProtocolErrorCode.DUPLICATE_ERROR;
                errTxt.append(" received the currently handled telegram again");
            }
            else
            {
                errCode = ProtocolErrorCode.NOT_READY_ERROR;
                errTxt.append(" received new telegram while handling of another telegram is still in progress");
            }
        }
        else if (recCnt != NGKP_COUNTER_START)
        {
            // For example, with confirmed '4': receiving '4' gives SEQUENCE_ERROR, '6' only logs a
            // gap and is accepted, and '5' passes silently.
            if (recCnt == confirmedPreviousCounter)
            {
                errCode = ProtocolErrorCode.SEQUENCE_ERROR;
                errTxt.append(" received duplicate telegrams with counter ").append(recCnt);
            }
            else if (confirmedPreviousCounter != NGKP_COUNTER_RECEIVED_START && !isNextCounterValue(recCnt, confirmedPreviousCounter))
            {
                log.warn("{} gap in NGKP counter valued detected! Last Received: {} Currently received: {} Received data telegram: {}", this, confirmedPreviousCounter, recCnt, format(tel));
            }
        }
        else if (recCnt == NGKP_COUNTER_START)
        {
            // A '/' counter is accepted unless the confirmed counter is also '/'; only a second
            // '/' directly after a confirmed '/' is rejected.
            if (recCnt == NGKP_COUNTER_START && confirmedPreviousCounter == NGKP_COUNTER_START)
            {
                errCode = ProtocolErrorCode.SEQUENCE_ERROR;
                errTxt.append(" received duplicate telegrams with counter ").append(recCnt);
            }
        }
        if (errCode != null)
        {
            String errorTxt = errTxt.toString();
            log.trace("{} Data Telegram Error {} ({}) for {}", this, errCode, errorTxt, format(tel));
            return new ProtocolError(errCode, errorTxt);
        }

        // This stays pending until confirmTelegramHandled; only after that is the next telegram
        // compared against it.
        nonConfirmedPreviousCounter = recCnt;
        log.trace("===> After check data telegram {} -- CurrentlyHandled telegram {} -- RecCnt {} -- PrevNgkpCnt {}", tel, currentlyHandledTel, ngkp.getTelegramCounter(), confirmedPreviousCounter);

        return null;
    }

    /**
     * Mirrors checkDataTelegram, except that a received '/' counter is accepted without comparing
     * it to the confirmed counter.
     */
    @Override
    public ProtocolError checkAliveTelegram(byte[] tel, byte[] currentlyHandledTel)
    {
        nonConfirmedPreviousCounter = confirmedPreviousCounter;
        NgkpHeader ngkp = mask(tel);
        short dst = ngkp.getDestinationAddress();

        char recCnt = ngkp.getTelegramCounter();

        ProtocolErrorCode errCode = null;
        StringBuilder errTxt = new StringBuilder();

        int expectedNodeId = getNodeIdToReceive();
        if (expectedNodeId > 0 && dst != expectedNodeId)
        {
            errCode = ProtocolErrorCode.ADDRESS_ERROR;
            errTxt.append(" received alive telegram for destination ").append(dst).append(" which is not the local node ").append(nodeId);
        }
        else if (currentlyHandledTel != null)
        {
            if (Arrays.equals(currentlyHandledTel, tel))
            {
                errCode = ProtocolErrorCode.DUPLICATE_ERROR;
                errTxt.append(" received alive telegram which equals the currently handled telegram");
            }
            else
            {
                errCode = ProtocolErrorCode.NOT_READY_ERROR;
                errTxt.append(" received alive telegram while handling of another telegram is still in progress");
            }
        }
        else if (recCnt != NGKP_COUNTER_START)
        {

            if (recCnt == confirmedPreviousCounter)
            {
                errCode = ProtocolErrorCode.SEQUENCE_ERROR;
                errTxt.append(" received duplicate (alive) telegrams with counter ").append(recCnt);
            }
            else if (confirmedPreviousCounter != NGKP_COUNTER_RECEIVED_START && !isNextCounterValue(recCnt, confirmedPreviousCounter))
            {
                log.warn("{} gap in NGKP counter valued detected! Last Received: {} Currently received: {} Received alive telegram: {}", this, confirmedPreviousCounter, recCnt, format(tel));
            }
        }

        if (errCode != null)
        {
            String errorTxt = errTxt.toString();
            log.trace("{} Data Telegram Error {} ({}) for {}", this, errCode, errorTxt, format(tel));
            return new ProtocolError(errCode, errorTxt);
        }

        nonConfirmedPreviousCounter = recCnt;
        return null;
    }

    @Override
    public boolean isAckTelegram(byte[] tel)
    {
        return (ACK_TEL == mask(tel).getTelegramType());
    }

    @Override
    public boolean isMatchingAckTelegram(byte[] sendTel, byte[] ack)
    {
        // Matching is by counter alone; addresses and types are not compared.
        char sendCnt = mask(sendTel).getTelegramCounter();
        char ackCnt = mask(ack).getTelegramCounter();
        return (sendCnt == ackCnt);
    }

    @Override
    public boolean isNAckTelegram(byte[] tel)
    {
        // no NACK in NGKP
        // -> all errors are handled in the std way (by ACK or no ack)
        return false;
    }

    @Override
    public boolean isAliveTelegram(byte[] tel)
    {
        char type = mask(tel).getTelegramType();
        // An alive telegram is a D or K telegram with no payload.
        return (isDataTelegram(type) && tel.length == getHeaderLength());
    }

    @Override
    public ByteStreamTelegramFilter getTelegramFilter()
    {
        return telegramFilter;
    }

    @Override
    public boolean isWaitingForAckAfterSend(byte[] outgoingTel)
    {
        // Only D telegrams wait for an ACK, and that includes every alive telegram built by
        // createAliveTelegram.
        return (DATA_TEL_WITH_HANDSHAKE == mask(outgoingTel).getTelegramType());
    }

    @Override
    public long getSendAliveTelegramRate()
    {
        return aliveTelegramRate;
    }

    @Override
    public long getWaitForAckBeforeRepeatTimeout(byte[] outgoingTel)
    {
        return acknowledgeTimeout;
    }

    @Override
    public long getDisconnectIdleTime()
    {
        return maxIdleTime;
    }

    @Override
    public String format(byte[] tel)
    {
        StringBuilder b = new StringBuilder();
        // Null formats as "-"; otherwise the output is the header's short form and the hex bytes
        // joined by ':'.
        if (tel == null)
        {
            b.append("-");
        }
        else
        {
            b.append(mask(tel).toShortString());
            b.append(":");
            b.append(ByteUtilities.toHex(tel));
        }
        return b.toString();
    }

    @Override
    public void confirmTelegramHandled()
    {
        // Commits the counter recorded by the last passing check. After a failed check this just
        // re-commits the confirmed value, because each check first resets the pending counter.
        confirmedPreviousCounter = nonConfirmedPreviousCounter;
    }

    @Override
    public void reset()
    {
        // Sending restarts at '/', and the confirmed receive counter becomes '-', so the next
        // received counter is accepted without a gap warning.
        ngkpCounterSending = NGKP_COUNTER_START;
        nonConfirmedPreviousCounter = NGKP_COUNTER_START;
        confirmedPreviousCounter = NGKP_COUNTER_RECEIVED_START;
    }

    @Override
    public ProtocolAdapterState getProtocolState()
    {
        // A snapshot of the confirmed receive counter and the next counter to send; the pending
        // counter is not included.
        return new NgkpProtocolAdapterState(confirmedPreviousCounter, ngkpCounterSending);
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName());
        // Square brackets mark handshake mode and round brackets non-handshake, e.g.
        // NgkpPlusProtocolAdapter[12<->34].
        b.append(handshake ? "[" : "(");
        b.append(nodeId);
        b.append("<->");
        b.append(partnerId);
        b.append(handshake ? "]" : ")");
        return b.toString();
    }
}
