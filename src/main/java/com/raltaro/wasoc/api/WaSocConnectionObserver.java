package com.raltaro.wasoc.api;

/**
 * The Interface WaSocConnectionObserver.
 */
public interface WaSocConnectionObserver {

	/**
	 * Called when the connection is connected (i.e. connection established).
	 */
	void onConnect();

	/**
	 * Called when the connection is disconnected.
	 */
	void onDisconnect();

	/**
	 * Called when an exception occurs on connection level.
	 *
	 * @param msg
	 *            the message
	 * @param t
	 *            the throwable causing the exception
	 */
	void onException(String msg, Throwable t);

}
