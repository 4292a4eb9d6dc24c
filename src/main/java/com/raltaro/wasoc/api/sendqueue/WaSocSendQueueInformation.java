/*
 * Read-only view of one connection's send queue: its name, configuration, protocol adapter, size
 * and emptiness, whether it waits for an ack, and its enqueue timestamps.
 */
package com.raltaro.wasoc.api.sendqueue;

import com.raltaro.wasoc.api.cfg.WaSocConnectionCfg;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapter;

public interface WaSocSendQueueInformation {

    String getConnectionName();

    WaSocConnectionCfg getConnectionCfg();

    boolean isEmpty();

    int size();

    ProtocolAdapter getProtocolAdapter();

    boolean isWaitingForAck();

    long getActiveTelegramEnqueueTimestamp();

    long getLastTelegramEnqueueTimestamp();
}
