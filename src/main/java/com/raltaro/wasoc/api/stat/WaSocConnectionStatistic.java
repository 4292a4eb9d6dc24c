/*
 * Abstract per-connection statistics record. The public constructor stamps the connection name and
 * start times, subclasses fill the counters, timestamps and durations held in the protected
 * volatile fields, and callers read them through plain getters. Because the class is both
 * Serializable and Cloneable, a copy made with clone() or by serialization can serve as a
 * point-in-time view while the live instance keeps changing. Logging is left to subclasses through
 * the abstract level-based logOnLevel, which is also reachable by level name through the public
 * overload.
 */
package com.raltaro.wasoc.api.stat;

import com.raltaro.wasoc.api.cfg.WaSocConnectionCfg;
import com.raltaro.wasoc.internal.WaSocDateTimeUtilities;
import com.raltaro.wasoc.internal.etc.logging.WaSocLoggerUtils;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapter;

import java.io.Serializable;

public abstract class WaSocConnectionStatistic implements Serializable, Cloneable {

    /**
     * The fixed version number lets serialized copies be read back only while the field layout
     * stays compatible, so it must change whenever fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field is volatile, so a value written by the updating thread is visible to any thread
     * calling the getters, and the long fields are read and written as single atomic values.
     */
    protected volatile String connectionName;
    protected volatile int readBufferCapacity;
    protected volatile int writeBufferCapacity;
    protected volatile long instantiationTime;
    protected volatile long terminationTime;
    /**
     * onlineSince and offlineSince are boxed Longs so they can be null; the public constructor
     * sets only offlineSince, so a fresh statistic starts offline with onlineSince null.
     */
    protected volatile Long onlineSince;
    protected volatile Long offlineSince;
    /**
     * onlineDuration and offlineDuration start at 0 and have no getter in this class; readers get
     * the snapshot variants below, which nothing in this class assigns.
     */
    protected volatile long onlineDuration;
    protected volatile long offlineDuration;
    protected volatile long snapshotOnlineDuration;
    protected volatile long snapshotOfflineDuration;
    /**
     * lastException keeps the Throwable itself, which a clone shares with the original; this class
     * exposes no getter for lastExceptionTime.
     */
    protected volatile Throwable lastException;
    protected volatile long lastExceptionTime;
    /**
     * Each count-and-last-time pair (alive received, alive sent, invalid received, received, sent)
     * holds a count and the time of the latest event; the invalid pair also keeps the latest
     * reason text.
     */
    protected volatile int receivedAliveTelegramCnt;
    protected volatile long lastReceivedAliveTelegramTime;
    protected volatile int sendAliveTelegramCnt;
    protected volatile long lastSendAliveTelegramTime;
    protected volatile int receivedInvalidTelegramCnt;
    protected volatile long lastReceivedInvalidTelegramTime;
    protected volatile String lastReceivedInvalidTelegramReason;
    protected volatile int receivedTelegramCnt;
    protected volatile long lastReceivedTelegramTime;
    /**
     * Handling outcomes are split into successful, failed and exception counts, followed by the
     * last, total and max handling durations.
     */
    protected volatile int successfulTelegramHandlingCnt;
    protected volatile int failedTelegramHandlingCnt;
    protected volatile int telegramHandlingExceptionCnt;
    protected volatile long lastTelegramHandlingDuration;
    protected volatile long totalTelegramHandlingDuration;
    protected volatile long maxTelegramHandlingDuration;
    protected volatile int sendTelegramCnt;
    protected volatile long lastSendTelegramTime;
    protected volatile int successfulTelegramSendingCnt;
    protected volatile int failedTelegramSendingCnt;
    /**
     * Ack and nack responses each have a count plus total and max wait durations;
     * resendAfterMissingAckCnt sits beside them for resends tied to a missing ack.
     */
    protected volatile int receivedAckTelegramCnt;
    protected volatile long totalWaitForAckDuration;
    protected volatile long maxWaitForAckDuration;
    protected volatile int receivedNackTelegramCnt;
    protected volatile long totalWaitForNackDuration;
    protected volatile long maxWaitForNackDuration;
    protected volatile int resendAfterMissingAckCnt;
    protected volatile long lastTelegramSendingDuration;
    protected volatile long totalTelegramSendingDuration;
    protected volatile long maxTelegramSendingDuration;
    /**
     * snapshotTime and the two snapshot durations stay 0 until a subclass or same-package code
     * sets them, since nothing here assigns them.
     */
    protected volatile long snapshotTime;

    /**
     * Leaves every field at its Java default (null or 0), so neither instantiationTime nor
     * offlineSince is stamped; only subclasses can call it.
     */
    protected WaSocConnectionStatistic() {
    }

    /**
     * Only the name is read from cfg, so a null cfg throws NullPointerException before any field
     * is set. The two timestamps come from separate clock calls and can differ: if the clock reads
     * 1000 and then 1001, instantiationTime is 1000, offlineSince is 1001, and both durations are
     * 0. The buffer capacities and all counters stay 0.
     */
    public WaSocConnectionStatistic(WaSocConnectionCfg cfg, ProtocolAdapter protocolAdapter) {
        connectionName = cfg.getName();

        instantiationTime = WaSocDateTimeUtilities.getCurrentTimeMillis();
        offlineSince = WaSocDateTimeUtilities.getCurrentTimeMillis();
        onlineDuration = 0L;
        offlineDuration = 0L;
    }

    /**
     * Object.clone makes a shallow field-by-field copy: primitive counters are copied, while
     * lastException and the Long and String references are shared with the original. Because the
     * class implements Cloneable, the catch cannot be reached for it or its subclasses, and the
     * InternalError only satisfies the checked signature.
     */
    @Override
    public WaSocConnectionStatistic clone() {
        try {
            return (WaSocConnectionStatistic) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw new InternalError("Failed to clone " + this + "! " + e);
        }
    }

    /**
     * Resolves the level name with LogLevel.valueOf and passes the result to the abstract
     * overload, so the string must name a LogLevel value.
     */
    public void logOnLevel(String level) {
        logOnLevel(WaSocLoggerUtils.LogLevel.valueOf(level));
    }

    /**
     * Subclasses decide what to write at the given level; the String overload above is its only
     * caller in this class.
     */
    protected abstract void logOnLevel(WaSocLoggerUtils.LogLevel logLevel);

    public String getConnectionName() {
        return connectionName;
    }

    public int getReadBufferCapacity() {
        return readBufferCapacity;
    }

    public int getWriteBufferCapacity() {
        return writeBufferCapacity;
    }

    public long getInstantiationTime() {
        return instantiationTime;
    }

    public long getTerminationTime() {
        return terminationTime;
    }

    /**
     * May return null, as a fresh statistic has no online time yet; unboxing the result into a
     * long without a check throws NullPointerException.
     */
    public Long getOnlineSince() {
        return onlineSince;
    }

    public Long getOfflineSince() {
        return offlineSince;
    }

    public long getSnapshotOnlineDuration() {
        return snapshotOnlineDuration;
    }

    public long getSnapshotOfflineDuration() {
        return snapshotOfflineDuration;
    }

    public Throwable getLastException() {
        return lastException;
    }

    public int getReceivedAliveTelegramCnt() {
        return receivedAliveTelegramCnt;
    }

    public long getLastReceivedAliveTelegramTime() {
        return lastReceivedAliveTelegramTime;
    }

    public int getSendAliveTelegramCnt() {
        return sendAliveTelegramCnt;
    }

    public long getLastSendAliveTelegramTime() {
        return lastSendAliveTelegramTime;
    }

    public int getReceivedInvalidTelegramCnt() {
        return receivedInvalidTelegramCnt;
    }

    public long getLastReceivedInvalidTelegramTime() {
        return lastReceivedInvalidTelegramTime;
    }

    public String getLastReceivedInvalidTelegramReason() {
        return lastReceivedInvalidTelegramReason;
    }

    public int getReceivedTelegramCnt() {
        return receivedTelegramCnt;
    }

    public long getLastReceivedTelegramTime() {
        return lastReceivedTelegramTime;
    }

    public int getSuccessfulTelegramHandlingCnt() {
        return successfulTelegramHandlingCnt;
    }

    public int getFailedTelegramHandlingCnt() {
        return failedTelegramHandlingCnt;
    }

    public int getTelegramHandlingExceptionCnt() {
        return telegramHandlingExceptionCnt;
    }

    public long getLastTelegramHandlingDuration() {
        return lastTelegramHandlingDuration;
    }

    public long getTotalTelegramHandlingDuration() {
        return totalTelegramHandlingDuration;
    }

    public long getMaxTelegramHandlingDuration() {
        return maxTelegramHandlingDuration;
    }

    public int getSendTelegramCnt() {
        return sendTelegramCnt;
    }

    public long getLastSendTelegramTime() {
        return lastSendTelegramTime;
    }

    public int getSuccessfulTelegramSendingCnt() {
        return successfulTelegramSendingCnt;
    }

    public int getFailedTelegramSendingCnt() {
        return failedTelegramSendingCnt;
    }

    public int getReceivedAckTelegramCnt() {
        return receivedAckTelegramCnt;
    }

    public long getTotalWaitForAckDuration() {
        return totalWaitForAckDuration;
    }

    public long getMaxWaitForAckDuration() {
        return maxWaitForAckDuration;
    }

    public int getReceivedNackTelegramCnt() {
        return receivedNackTelegramCnt;
    }

    public long getTotalWaitForNackDuration() {
        return totalWaitForNackDuration;
    }

    public long getMaxWaitForNackDuration() {
        return maxWaitForNackDuration;
    }

    public int getResendAfterMissingAckCnt() {
        return resendAfterMissingAckCnt;
    }

    public long getLastTelegramSendingDuration() {
        return lastTelegramSendingDuration;
    }

    public long getTotalTelegramSendingDuration() {
        return totalTelegramSendingDuration;
    }

    public long getMaxTelegramSendingDuration() {
        return maxTelegramSendingDuration;
    }

    public long getSnapshotTime() {
        return snapshotTime;
    }
}
