package com.raltaro.wasoc.api.sendqueue;

import java.io.Serializable;
import java.util.Collection;

public interface WaSocSendQueueInitializer {

    /**
     * Returns a collection of prepared telegrams which have to be enqueued before sending starts.
     *
     * @return the telegram data used to initialize the send queue
     */
    public Collection<WasocQueuedTelegramData> getTelegramsToInitializeQueue();

    /**
     * Serializable so prepared telegrams and their observer info can be stored and restored into a
     * queue.
     */
    public static class WasocQueuedTelegramData implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The array is kept as given, not copied, so changing it later changes the queued
         * telegram.
         */
        private final byte[] payload;
        /**
         * Carried through to the queued telegram unchanged for observers to read back.
         */
        private final Serializable attachedObserverInfo;

        public WasocQueuedTelegramData(byte[] payload, Serializable attachedObserverInfo) {
            this.payload = payload;
            this.attachedObserverInfo = attachedObserverInfo;
        }

        public byte[] getPayload() {
            return payload;
        }

        public Serializable getAttachedObserverInfo() {
            return attachedObserverInfo;
        }
    }
}
