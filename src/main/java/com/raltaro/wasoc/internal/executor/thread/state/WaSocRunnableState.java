/*
 * Immutable snapshot of a runnable's name, its executing thread, its runtime state and its
 * lifecycle timestamps, copied once from a WaSocRuntimeStateManager at construction. Timestamps
 * and the duration that the manager reports as zero or negative are stored as null, so callers and
 * toString can tell an unset value from a real one. The snapshot keeps no reference to the
 * manager, so later changes in the manager do not appear in an existing object.
 */
package com.raltaro.wasoc.internal.executor.thread.state;

import com.raltaro.wasoc.internal.WaSocDateTimeUtilities;

import java.io.Serializable;

public class WaSocRunnableState implements Serializable {

	private static final long serialVersionUID = 1L;

	protected final String name;
	protected final String executionThread;
	protected final WaSocRuntimeState runtimeState;
	protected final Long lastStartingTimestamp;
	protected final Long lastStartTimestamp;
	protected final Long lastStoppingTimestamp;
	protected final Long lastStopTimestamp;
	protected final Long lastFailureTimestamp;
	protected final Long lastDuration;
	

	public WaSocRunnableState(String name, WaSocRuntimeStateManager stateManager, String executionThread) {
		this.name = name;
		this.executionThread = executionThread;
		
		// Each value is read from the manager at this moment and is not refreshed later. For
		// example, a getLastStopTimestamp() of 0 leaves lastStopTimestamp null.
		this.runtimeState = stateManager.getState();
		this.lastStartingTimestamp = stateManager.getLastStartingTimestamp() > 0 ? stateManager.getLastStartingTimestamp() : null;
		this.lastStartTimestamp = stateManager.getLastStartTimestamp() > 0 ? stateManager.getLastStartTimestamp() : null;
		this.lastStoppingTimestamp = stateManager.getLastStoppingTimestamp() > 0 ? stateManager.getLastStoppingTimestamp() : null;
		this.lastStopTimestamp = stateManager.getLastStopTimestamp() > 0 ? stateManager.getLastStopTimestamp() : null;
		this.lastFailureTimestamp = stateManager.getLastFailureTimestamp() > 0 ? stateManager.getLastFailureTimestamp() : null;
		this.lastDuration = stateManager.getLastDuration() > 0 ? stateManager.getLastDuration() : null;
	}

	
	public String getName() {
		return name;
	}
	
	public String getExecutionThread() {
		return executionThread;
	}

	public WaSocRuntimeState getRuntimeState() {
		return runtimeState;
	}

	public Long getLastStartingTimestamp() {
		return lastStartingTimestamp;
	}

	public Long getLastStartTimestamp() {
		return lastStartTimestamp;
	}

	public Long getLastStoppingTimestamp() {
		return lastStoppingTimestamp;
	}

	public Long getLastStopTimestamp() {
		return lastStopTimestamp;
	}
	
	public Long getLastDuration() {
		return lastDuration;
	}

	public Long getLastFailureTimestamp() {
		return lastFailureTimestamp;
	}

	@Override
	public String toString() {
		// Builds text such as "Daemon(worker):RUNNING, lastStartingTimestamp=...,
		// lastStopTimestamp=-, ...", with the executing thread appended last.
		StringBuilder b = new StringBuilder();
		b.append("Daemon(").append(name);
		b.append("):").append(runtimeState);
		appendTimestamp(b, "lastStartingTimestamp", lastStartingTimestamp);
		appendTimestamp(b, "lastStartTimestamp", lastStartTimestamp);
		appendTimestamp(b, "lastStoppingTimestamp", lastStoppingTimestamp);
		appendTimestamp(b, "lastStopTimestamp", lastStopTimestamp);
		// lastDuration is a span in ms, not a point in time; unset prints "-" like the timestamps.
		b.append(", lastDuration=").append(lastDuration == null ? "-" : lastDuration + " ms");
		appendTimestamp(b, "lastFailureTimestamp", lastFailureTimestamp);
		b.append(" executed by ").append(executionThread);
		return b.toString();
	}

	/**
	 * Appends ", name=value", where a non-null value is formatted as a time string by
	 * WaSocDateTimeUtilities and null is written as "-".
	 */
	protected void appendTimestamp(StringBuilder b, String tsName, Long val) {
		b.append(", ").append(tsName).append("=");
		if (val == null) {
			b.append("-");
		} else {
			b.append(WaSocDateTimeUtilities.getTimeAsString(val));
		}
	}
}
