/*
 * Callbacks for telegrams entering and leaving a send queue, each receiving the telegram and a
 * view of that queue.
 */
package com.raltaro.wasoc.api.sendqueue;

public interface WaSocSendQueueObserver {

    public void onEnqueue(WasocSendQueueTelegram sendQueueTelegram, WaSocSendQueueInformation sendQueueInfo);

    public void onDequeue(WasocSendQueueTelegram deQueuedTelegram, WaSocSendQueueInformation sendQueueInfo);

    /**
     * Unless overridden, a cleared telegram is reported exactly like a normal dequeue.
     */
    public default void onClear(WasocSendQueueTelegram deQueuedTelegram, WaSocSendQueueInformation sendQueueInfo) {
        onDequeue(deQueuedTelegram, sendQueueInfo);
    }
}
