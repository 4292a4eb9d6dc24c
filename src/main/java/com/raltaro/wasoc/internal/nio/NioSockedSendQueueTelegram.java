/*
 * Wraps one outbound telegram while it waits in a connection's send queue, together with its
 * payload, its send options and the record of send attempts and acknowledgement. The track methods
 * record the first send, retries and ack time, and the getters expose these to send-queue
 * observers. A one-shot latch lets a thread wait in waitUntilEnqueueFinished until
 * notifyEnqueueFinished is called. Equality and hashing rest only on the id.
 */
package com.raltaro.wasoc.internal.nio;

import com.raltaro.wasoc.api.sendqueue.WasocSendQueueTelegram;
import com.raltaro.wasoc.api.telegram.OutboundTelegram;
import com.raltaro.wasoc.api.util.ByteUtilities;
import com.raltaro.wasoc.internal.WaSocDateTimeUtilities;
import com.raltaro.wasoc.internal.WaSocUtilities;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class NioSockedSendQueueTelegram implements WasocSendQueueTelegram, Cloneable {

	private static final long serialVersionUID = 1L;

	private final transient NioSocketTelegramSendQueue queue;
	/**
	 * One-shot gate with count 1, released by the countDown in notifyEnqueueFinished. Once open it
	 * stays open.
	 */
	private final transient CountDownLatch dequeueGate = new CountDownLatch(1);
	
	private final String connectionName;
	private final long id;
	private final OutboundTelegram outboundTelegram;
	private final byte[] payload;

	private final boolean waitForAck;
	
	private final boolean blockingSend;
	private final boolean dataTelegram;
	private final long enqueueTimestamp;

	private volatile AtomicInteger attemptsToSend = new AtomicInteger(0);
	/**
	 * Send bookkeeping uses -1 for "not yet". toString and getWaitForAckDurationMs test for values
	 * above 0.
	 */
	private volatile long firstSendTimestamp = -1;
	private volatile long lastSendTimestamp = -1;
	private volatile long ackTimestamp = -1;

	private volatile Serializable attachedObserverInfo = null;

	
	public NioSockedSendQueueTelegram(NioSocketTelegramSendQueue queue, long id, OutboundTelegram telegram, byte[] payload, boolean waitForAck, boolean blockingSend, boolean dataTelegram) {
		this.queue = queue;
		this.connectionName = queue.getConnectionName();
		this.id = id;
		this.outboundTelegram = telegram;
		this.payload = payload;
		this.waitForAck = waitForAck;
		this.blockingSend = blockingSend;
		this.dataTelegram = dataTelegram;
		this.enqueueTimestamp = WaSocDateTimeUtilities.getCurrentTimeMillis();
	}
	
	
	@Override
	public synchronized NioSockedSendQueueTelegram clone() {
		try {
			return (NioSockedSendQueueTelegram) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError("Failed to clone " + this + "! " + e);
		}
	}


	/**
	 * Starts counting afresh: attempts becomes 1 even if earlier attempts were recorded, and both
	 * send timestamps are set to now.
	 */
	synchronized void trackInitialSendAttempt(long now) {
		attemptsToSend.set(1);
		firstSendTimestamp = now;
		lastSendTimestamp = now;
	}
	
	/**
	 * On a retry the count rises by one and only the last send time moves. The first send time
	 * stays as the reference for ack waiting.
	 */
	synchronized void trackAttemptToSend(long now) {
		attemptsToSend.incrementAndGet();
		lastSendTimestamp = now;
	}
	
	synchronized void trackAcknowledge(long now) {
		ackTimestamp = now;
	}
	
	
	/**
	 * Opens the gate. Further calls have no effect, and threads already blocked or arriving later
	 * return at once.
	 */
	void notifyEnqueueFinished() {
		dequeueGate.countDown();
	}
	
	
	/**
	 * Warning: if this method is not released after 999 waits of 10 seconds a RuntimeException will be thrown.
	 * This method should <b>never</b> block for that long.
	 */
	void waitUntilEnqueueFinished() {
		// Waits in 10-second slices and throws after the last slice, about 9990 s in total. On the
		// first timeout startTime is moved back by one slice, so logged durations count from when
		// waiting began. Warnings appear for slices 1 to 4 and then on every sixth slice. An
		// interrupt logs a warning, restores the interrupt flag and returns without the gate being
		// open.
		try {
			long startTime = 0;
			int timeoutSeconds = 10;
			for (int i=1; i<1000; i++) {				
				if (dequeueGate.await(timeoutSeconds, TimeUnit.SECONDS)) {
					return;
				}
				
				if (i == 1) {
					startTime = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(timeoutSeconds);
				}
				
				// every 60seconds show 
				if (i<5 || i%6 == 0) {
					long duration = System.currentTimeMillis() - startTime;
					NioSocketTelegramSendQueue.log.warn("Thread is still waiting for enqueue finished for more that {} ms! Queued Telegram: {}, Thread: {}", duration, this, Thread.currentThread().getName());
				}				
			}
			
			long duration = System.currentTimeMillis() - startTime;
			throw new RuntimeException("Thread is still waiting for enqueue finished for more that " + duration + " ms! Queued Telegram: " + this + ", Thread: " + Thread.currentThread().getName());
		} catch (InterruptedException e) {
			NioSocketTelegramSendQueue.log.warn("Thread is interrupted waiting for enqueue finished! Queued Telegram: {}, Thread: {}", this, Thread.currentThread().getName());
			Thread.currentThread().interrupt();
		}
	}
	
		

	/**
	 * Returns the duration that this telegram is waiting for acknowledge:
	 * from the first send until the ack telegram is received, or until now
	 * if no ack telegram was received yet.
	 */
	@Override
	public long getWaitForAckDurationMs() {
		// Example: a first send at 1000 and an ack at 1250 give 250. Without an ack the result
		// keeps growing with the current time.
		if (ackTimestamp > 0) {
			return ackTimestamp - firstSendTimestamp;
		} else {
			return WaSocDateTimeUtilities.getCurrentTimeMillis() - firstSendTimestamp;
		}
	}
	
	
	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getConnectionName() {
		return connectionName;
	}
	
	@Override
	public byte[] getPayload() {
		return payload;
	}

	@Override
	public OutboundTelegram getOutboundTelegram() {
		return outboundTelegram;
	}
	
	@Override
	public long getEnqueueTimestamp() {
		return enqueueTimestamp;
	}
	
	@Override
	public boolean isWaitForAck() {
		return waitForAck;
	}
	
	@Override
	public boolean isBlockingSend() {
		return blockingSend;
	}
	
	@Override
	public boolean isDataTelegram() {
		return dataTelegram;
	}
	
	@Override
	public int getAttemptsToSend() {
		return attemptsToSend.get();
	}

	
	@Override
	public long getFirstSendTimestamp() {
		return firstSendTimestamp;
	}
	
	@Override
	public long getLastSendTimestamp() {
		return lastSendTimestamp;
	}

	@Override
	public long getAckTimestamp() {
		return ackTimestamp;
	}
	
	
	@Override
	public Serializable getAttachedObserverInfo() {
		return attachedObserverInfo;
	}
	
	@Override
	public void setAttachedObserverInfo(Serializable attachedObserverInfo) {
		this.attachedObserverInfo = attachedObserverInfo;
	}


	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		
		b.append("Telegram(").append(id).append("):");
		
		// The payload is formatted by the queue when one is attached. Without a queue (the field
		// is transient) it falls back to hex.
		if (queue != null) {
			b.append(queue.format(payload));
		} else {
			b.append(ByteUtilities.toHex(payload));
		}

		b.append("(");
		b.append("enqueued:").append(WaSocUtilities.getTimeAsString(enqueueTimestamp));
		// A positive last send time marks the telegram as sent, but the time shown is the first
		// send.
		if (lastSendTimestamp > 0) {
			b.append(", send:").append(WaSocUtilities.getTimeAsString(firstSendTimestamp));
		} else {
			b.append(", not send");
		}
		


		// Ack details and the retry count appear only for sent telegrams that wait for an ack, and
		// the count appears only above one attempt.
		if (lastSendTimestamp > 0 && waitForAck) {
			if (ackTimestamp > 0) {
				b.append(", ack received after ").append(getWaitForAckDurationMs()).append(" ms");
			} else {
				b.append(", waiting for ack since ").append(getWaitForAckDurationMs()).append(" ms");
			}
			
			if (attemptsToSend.get() > 1) {
				b.append(", tried to send #").append(attemptsToSend).append(" times");
			}
		}

		b.append(")");
		return b.toString();
	}
	
	
	@Override
	public int hashCode() {
		// Hashes only the id, matching equals. For example, id 5 gives 31 + 5 = 36.
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NioSockedSendQueueTelegram other = (NioSockedSendQueueTelegram) obj;
		if (id != other.id)
			return false;
		return true;
	}
	
}
