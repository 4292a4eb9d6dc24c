/*
 * Serializable record of one queued outbound telegram: its identity and payload, ack and blocking
 * flags, and a send history of timestamps, attempts and ack wait; only the attached observer info
 * can be set.
 */
package com.raltaro.wasoc.api.sendqueue;

import com.raltaro.wasoc.api.telegram.OutboundTelegram;

import java.io.Serializable;

public interface WasocSendQueueTelegram extends Serializable {

    String getConnectionName();

    long getId();

    byte[] getPayload();

    OutboundTelegram getOutboundTelegram();

    boolean isWaitForAck();

    boolean isBlockingSend();

    boolean isDataTelegram();

    long getEnqueueTimestamp();

    long getFirstSendTimestamp();

    long getLastSendTimestamp();

    int getAttemptsToSend();

    long getAckTimestamp();

    long getWaitForAckDurationMs();

    void setAttachedObserverInfo(Serializable attachedObserverInfo);

    Serializable getAttachedObserverInfo();
}
