package com.raltaro.wasoc.internal.nio.protocol;

import com.raltaro.wasoc.api.state.WaSocCommunicationState;

/**
 * A codes describing the error identified while checking a telegram.
 * <p>
 * Specific protocol error codes are matched to WaSoc communication error states.
 * 
 */
public enum ProtocolErrorCode {

	/**
	 * Each code maps to exactly one communication state; a new code must name its state here,
	 * since the constructor takes no default.
	 */
	DUPLICATE_ERROR(WaSocCommunicationState.RECEIVING_MESSAGE_DUPLICATE),
	SEQUENCE_ERROR(WaSocCommunicationState.RECEIVING_MESSAGE_COUNTER_ERROR),
	NOT_READY_ERROR(WaSocCommunicationState.RECEIVING_MESSAGE_CONNECTION_NOT_READY),
	ADDRESS_ERROR(WaSocCommunicationState.RECEIVING_MESSAGE_ADDRESS_ERROR);

	private final WaSocCommunicationState communicationState;
	
	/**
	 * Enum constructors are implicitly private; the mapping cannot be changed after class loading.
	 */
	ProtocolErrorCode(WaSocCommunicationState state) {
	   this.communicationState = state;
	}
	
	/**
	 * @return an error state, that specifies how this protocol error is described by the WaSoc communication state
	 */
	  public WaSocCommunicationState getCommunicationState() {
	    return communicationState;
	  }
}
