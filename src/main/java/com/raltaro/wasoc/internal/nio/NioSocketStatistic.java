/*
 * Records per-connection counters, timestamps and durations as the NIO layer reports connect,
 * disconnect, telegram, ack and error events through the package-private track methods. Online and
 * offline time are each kept as a running start timestamp (onlineSince or offlineSince) plus an
 * accumulated total, and the connect and disconnect methods move elapsed time from one into the
 * other. takeSnapshot clones the object and adds the still-running period to the totals.
 * logOnLevel prints those snapshot figures, which in this class are filled only on a copy returned
 * by takeSnapshot.
 */
package com.raltaro.wasoc.internal.nio;

import com.raltaro.wasoc.api.cfg.WaSocConnectionCfg;
import com.raltaro.wasoc.api.stat.WaSocConnectionStatistic;
import com.raltaro.wasoc.api.telegram.InboundTelegram;
import com.raltaro.wasoc.api.telegram.OutboundTelegram;
import com.raltaro.wasoc.internal.WaSocDateTimeUtilities;
import com.raltaro.wasoc.internal.WaSocUtilities;
import com.raltaro.wasoc.internal.etc.logging.WaSocLoggerUtils;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapter;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NioSocketStatistic extends WaSocConnectionStatistic {

    private static final Logger log = LoggerFactory.getLogger(NioSocketStatistic.class);

    private static final long serialVersionUID = 1L;

    protected NioSocketStatistic() {
    }

    /**
     * init a new statistic object for the given connection
     *
     * @param cfg
     * @param protocolAdapter
     */
    public NioSocketStatistic(WaSocConnectionCfg cfg, ProtocolAdapter protocolAdapter) {
        // The connection counts as offline from its creation time and both totals start at zero,
        // so the first trackConnected moves the time since construction into offlineDuration.
        this.connectionName = cfg.getName();
        this.instantiationTime = WaSocDateTimeUtilities.getCurrentTimeMillis();
        this.offlineSince = WaSocDateTimeUtilities.getCurrentTimeMillis(); // a new connection is born offline
        this.onlineDuration = 0L;
        this.offlineDuration = 0L;
    }

    @Override
    public NioSocketStatistic clone() {
        return (NioSocketStatistic) super.clone();
    }

    /**
     * return a snapshot (= clone) of this statistic object
     *
     * @return
     */
    public NioSocketStatistic takeSnapshot() {
        // The durations are computed on the clone, so the live object's totals and start
        // timestamps stay untouched. Example: onlineDuration 2000 ms, onlineSince 5000 and clock
        // 5300 give snapshotOnlineDuration 2300 ms.
        NioSocketStatistic clone = clone();
        clone.snapshotOnlineDuration = clone.getOnlineDurationSnapshot();
        clone.snapshotOfflineDuration = clone.getOfflineDurationSnapshot();
        clone.snapshotTime = WaSocDateTimeUtilities.getCurrentTimeMillis();
        return clone;
    }

    /**
     * Adds the currently running online period, if any, to the closed-period total; while offline,
     * onlineSince is null and the total is returned unchanged.
     */
    private long getOnlineDurationSnapshot() {
        long res = this.onlineDuration;
        if (this.onlineSince != null) {
            res += WaSocDateTimeUtilities.getCurrentTimeMillis() - this.onlineSince;
        }
        return res;
    }

    /**
     * Same computation as for online time, using offlineSince and offlineDuration.
     */
    private Long getOfflineDurationSnapshot() {
        long res = this.offlineDuration;
        if (this.offlineSince != null) {
            res += WaSocDateTimeUtilities.getCurrentTimeMillis() - this.offlineSince;
        }
        return res;
    }

    /* ************************** track performed actions **********************************/

    void trackBufferCapacities(int readBufferCap, int writeBufferCap) {
        this.readBufferCapacity = readBufferCap;
        this.writeBufferCapacity = writeBufferCap;
    }

    /**
     * Returns true only on an offline-to-online transition; a repeated connect while onlineSince
     * is set returns false and changes nothing, so duplicate events don't add time twice. It
     * relies on offlineSince being set whenever onlineSince is null. Example: offlineSince 1000
     * and a connect at 1500 add 500 ms to offlineDuration.
     */
    boolean trackConnected() {
        if (this.onlineSince == null) {
            this.onlineSince = WaSocDateTimeUtilities.getCurrentTimeMillis();
            this.offlineDuration += onlineSince - offlineSince;
            this.offlineSince = null; // we are not offline anymore
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mirrors trackConnected: closes the online period into onlineDuration and switches to
     * offline, and a second disconnect returns false. It needs onlineSince to be set whenever
     * offlineSince is null.
     */
    boolean trackDisconnected() {
        if (this.offlineSince == null) {
            this.offlineSince = WaSocDateTimeUtilities.getCurrentTimeMillis();
            this.onlineDuration += this.offlineSince - this.onlineSince;
            this.onlineSince = null; // we are not online anymore
            return true;
        } else {
            return false;
        }
    }

    void trackTerminated(Throwable terminationException) {
        this.terminationTime = WaSocDateTimeUtilities.getCurrentTimeMillis();
    }

    void trackException(String operation, Throwable e) {
        // Only the most recent exception and its time are kept; the operation name is not stored.
        this.lastException = e;
        this.lastExceptionTime = WaSocDateTimeUtilities.getCurrentTimeMillis();
    }

    void trackReceivedAliveTelegram(byte[] tel) {
        this.receivedAliveTelegramCnt++;
        this.lastReceivedAliveTelegramTime = WaSocDateTimeUtilities.getCurrentTimeMillis();
    }

    void trackReceivedInvalidAliveTelegram(byte[] tel, ProtocolError protocolError) {
    }

    void trackSendAliveTelegram(byte[] aliveTel) {
        this.sendAliveTelegramCnt++;
        this.lastSendAliveTelegramTime = WaSocDateTimeUtilities.getCurrentTimeMillis();
    }

    void trackInvalidDataTelegram(InboundTelegram telegram, ProtocolError errorCode) {
        this.receivedInvalidTelegramCnt++;
        this.lastReceivedInvalidTelegramTime = WaSocDateTimeUtilities.getCurrentTimeMillis();
        // The reason is stored as the error's toString(), so each new invalid telegram overwrites
        // the previous reason.
        this.lastReceivedInvalidTelegramReason = errorCode.toString();
    }

    void trackDataTelegramReceived(InboundTelegram telegram) {
        this.receivedTelegramCnt++;
        this.lastReceivedTelegramTime = WaSocDateTimeUtilities.getCurrentTimeMillis();
    }

    void trackDataTelegramHandled(InboundTelegram telegram, boolean success, Throwable telegramHandlingException) {
        // A failed handling also counts as an exception case only when an exception object was
        // passed.
        if (success) {
            this.successfulTelegramHandlingCnt++;
        } else {
            this.failedTelegramHandlingCnt++;
            if (telegramHandlingException != null) {
                this.telegramHandlingExceptionCnt++;
            }
        }
        // The duration runs from lastReceivedTelegramTime, the most recent tracked receive, rather
        // than from a time held for this telegram. Example: a receive at 1000 and handling
        // finished at 1040 give 40 ms, which is added to the total and raises the max if larger.
        this.lastTelegramHandlingDuration = WaSocDateTimeUtilities.getCurrentTimeMillis() - this.lastReceivedTelegramTime;
        this.totalTelegramHandlingDuration += this.lastTelegramHandlingDuration;
        this.maxTelegramHandlingDuration = Math.max(this.maxTelegramHandlingDuration, this.lastTelegramHandlingDuration);
    }

    void trackSendTelegram(OutboundTelegram telegram) {
        this.sendTelegramCnt++;
        this.lastSendTelegramTime = WaSocDateTimeUtilities.getCurrentTimeMillis();
    }

    void trackSendTelegramFinished(OutboundTelegram telegram, boolean success) {
        if (success) {
            this.successfulTelegramSendingCnt++;
        } else {
            this.failedTelegramSendingCnt++;
        }

        // Sending duration likewise runs from lastSendTelegramTime, the most recent
        // trackSendTelegram call. Example: a send tracked at 2000 and finished at 2025 give 25 ms.
        this.lastTelegramSendingDuration = WaSocDateTimeUtilities.getCurrentTimeMillis() - this.lastSendTelegramTime;
        this.totalTelegramSendingDuration += this.lastTelegramSendingDuration;
        this.maxTelegramSendingDuration = Math.max(this.maxTelegramSendingDuration, this.lastTelegramSendingDuration);
    }

    void trackResendUnacknowledgedTelegram(byte[] telToResend, boolean success) {
        this.resendAfterMissingAckCnt++;
    }

    void trackReceivedAckTelegram(byte[] ack, NioSockedSendQueueTelegram activeTel) {
        this.receivedAckTelegramCnt++;
        // The wait time comes from the send-queue telegram itself, not from a timestamp kept in
        // this class.
        long waitTime = activeTel.getWaitForAckDurationMs();
        this.totalWaitForAckDuration += waitTime;
        this.maxWaitForAckDuration = Math.max(maxWaitForAckDuration, waitTime);
    }

    void trackReceivedNAckTelegram(byte[] nack, NioSockedSendQueueTelegram activeTel) {
        this.receivedNackTelegramCnt++;
        // A NACK uses the same wait measurement of the telegram but feeds the separate NACK total
        // and maximum.
        long waitTime = activeTel.getWaitForAckDurationMs();
        this.totalWaitForNackDuration += waitTime;
        this.maxWaitForNackDuration = Math.max(maxWaitForNackDuration, waitTime);
    }

    void trackSwitchEnabled(boolean oldEnabledState, boolean newEnabledState) {
    }

    private String time(long timestamp) {
        return WaSocUtilities.getTimeAsString(timestamp);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Stat(").append(this.connectionName).append("):");
        // Shows the online start when onlineSince is set and otherwise the offline start,
        // following the either-online-or-offline state kept by the track methods.
        if (this.onlineSince != null) {
            b.append("onlineSince=").append(time(this.onlineSince));
        } else {
            b.append("offlineSince=").append(time(this.offlineSince));
        }
        if (this.lastException != null) {
            b.append(",lastExc:").append(this.lastException);
        }
        return b.toString();
    }

    @Override
    protected void logOnLevel(WaSocLoggerUtils.LogLevel level) {
        // The level check comes first, so no time formatting or average arithmetic runs when the
        // level is off.
        if (WaSocLoggerUtils.isLevelEnabled(log, level)) {
            WaSocLoggerUtils.log(log, level, "Statistics for connection {} (startet at {}, snapshot taken at {})", connectionName, time(this.instantiationTime), time(this.snapshotTime));
            if (this.onlineSince != null) {
                WaSocLoggerUtils.log(log, level, "...online since {}", time(this.onlineSince));
            } else {
                WaSocLoggerUtils.log(log, level, "...offline since {}", time(this.offlineSince));
            }

            // These durations include the running period only because takeSnapshot computed them;
            // in this class no other code sets them.
            WaSocLoggerUtils.log(log, level, "...online for {} ms, offline for {} ms", snapshotOnlineDuration, snapshotOfflineDuration);
            // Guarded against division by zero when no send has finished. Example: total 300 ms
            // over 4 finished telegrams gives avg 75 ms.
            int finishedSendCnt = successfulTelegramSendingCnt + failedTelegramSendingCnt;
            long avgSendDuration = (finishedSendCnt == 0 ? 0 : totalTelegramSendingDuration / finishedSendCnt);
            WaSocLoggerUtils.log(log, level, "...send {} telegrams (avg: {} ms, max: {} ms, #{} succeed) ", sendTelegramCnt, avgSendDuration, maxTelegramSendingDuration,
                successfulTelegramSendingCnt);
            // Divides by the handled count, as the handling total only grows when
            // trackDataTelegramHandled is called.
            int handledCnt = successfulTelegramHandlingCnt + failedTelegramHandlingCnt;
            long avgHandlingDuration = (handledCnt == 0 ? 0 : totalTelegramHandlingDuration / handledCnt);
            WaSocLoggerUtils.log(log, level, "...received {} telegrams (avg: {} ms, max: {} ms, #{} succeed) ", receivedTelegramCnt, avgHandlingDuration, maxTelegramHandlingDuration,
                successfulTelegramHandlingCnt);
            WaSocLoggerUtils.log(log, level, "...received {} invalid telegrams ", receivedInvalidTelegramCnt);
            WaSocLoggerUtils.log(log, level, "...send {} and received {} alive telegrams ", sendAliveTelegramCnt, receivedAliveTelegramCnt);
            WaSocLoggerUtils.log(log, level, "...readBufferCapacity={}, writeBufferCapacity={}", this.readBufferCapacity, this.writeBufferCapacity);
            if (this.lastException != null) {
                WaSocLoggerUtils.log(log, level, "...last Exception (at {}): {}", time(this.lastExceptionTime), String.valueOf(this.lastException));
            }
        }
    }
}
