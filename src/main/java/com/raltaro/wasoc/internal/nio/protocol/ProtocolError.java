package com.raltaro.wasoc.internal.nio.protocol;

import com.raltaro.wasoc.api.state.WaSocCommunicationState;

import java.io.Serializable;

/**
 * Errors encountered while checking a telegram.
 * 
 */
public class ProtocolError implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ProtocolErrorCode errorCode;
	private final String errorText;

	/**
	 * Neither argument is checked; a null errorCode makes getErrorCommunicationState throw a
	 * NullPointerException.
	 */
	public ProtocolError(ProtocolErrorCode errorCode, String errorText) {
		this.errorCode = errorCode;
		this.errorText = errorText;
	}

	/**
	 * @return an error code, that specifies this protocol error
	 */
	public ProtocolErrorCode getErrorCode() {
		return errorCode;
	}

	
	/**
	 * An adaptation to WaSoc communication state. Each ProtocolErrorCode is mapped
	 * to a WaSoc communication error state.
	 * 
	 * @return the communication state of this protocol error
	 */
	public WaSocCommunicationState getErrorCommunicationState() {
		// Delegates to the enum mapping, so the state is fixed per code and does not depend on the
		// error text.
		return errorCode.getCommunicationState();
	}

	
	/**
	 * @return a descriptive text of the occurred protocol error
	 */
	public String getErrorText() {
		return errorText;
	}

	
	@Override
	public String toString() {
		// Both parts are appended as they are, so a null code or text shows as "null".
		return errorCode + " " + errorText;
	}
}
