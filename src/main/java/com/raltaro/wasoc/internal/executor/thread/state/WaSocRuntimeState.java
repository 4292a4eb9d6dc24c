/*
 * States a runnable can report: INITIAL, STARTING, RUNNING, STOPPING, OFF, FAILURE and UNKNOWN.
 * Each isX method tests this constant for equality with one value.
 */
package com.raltaro.wasoc.internal.executor.thread.state;

public enum WaSocRuntimeState {
	INITIAL, OFF, FAILURE, RUNNING, STARTING, STOPPING, UNKNOWN;
	
	public boolean isInitial() {
		return INITIAL.equals(this);
	}
	
	public boolean isOff() {
		return OFF.equals(this);
	}
	
	public boolean isFailure() {
		return FAILURE.equals(this);
	}
	
	public boolean isRunning() {
		return RUNNING.equals(this);
	}
	
	public boolean isStarting() {
		return STARTING.equals(this);
	}
	
	public boolean isStopping() {
		return STOPPING.equals(this);
	}
	
	public boolean isUnknown() {
		return UNKNOWN.equals(this);
	}
	
}
