package com.raltaro.wasoc.api;

import com.raltaro.wasoc.api.telegram.InboundTelegram;

/**
 * The Interface WaSocTelegramHandler.
 */
public interface WaSocTelegramHandler {

	/**
	 * Handles an inbound telegram. This method is called when a new telegram is
	 * received from the peer application. It should remove as fast as possible
	 * the telegram out of the buffer in order to avoid excessive buffering from
	 * the peer application.
	 * <p>
	 * Thus, the method should return immediately or as fast as possible in
	 * order to relieve the buffer from inbound telegrams. If the processing of
	 * the telegram needs some more CPU time, it is recommended to forward the
	 * telegram for processing in a separate task/thread using appropriate
	 * synchronization methods suitable for the implementation.
	 *
	 * @param telegram
	 *            the telegram
	 * @return true in order to indicate that the telegram has been correctly
	 *         received and is now set for processing, false in order to
	 *         indicate that the telegram could not be handled and should be
	 *         re-sent
	 */
	boolean handleTelegram(InboundTelegram telegram);

}
