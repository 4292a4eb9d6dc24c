package com.raltaro.wasoc.api;

import com.raltaro.wasoc.api.exception.SendTelegramException;
import com.raltaro.wasoc.api.exception.SendTelegramTimeoutException;
import com.raltaro.wasoc.api.sendqueue.WasocSendQueueTelegram;
import com.raltaro.wasoc.api.stat.WaSocConnectionStatistic;
import com.raltaro.wasoc.api.state.WaSocCommunicationStateInfo;
import com.raltaro.wasoc.api.state.WaSocConnectionState;
import com.raltaro.wasoc.api.telegram.OutboundTelegram;

import java.util.List;

/**
 * The Interface WaSocConnection represents the connection to be implemented for
 * the specific transport layers.
 */
public interface WaSocConnection {

	/**
	 * Gets the name of the connection.
	 *
	 * @return the connection name
	 */
	String getConnectionName();

	/**
	 * Gets the current connection state.
	 *
	 * @return the state
	 */
	WaSocConnectionState getState();

	/**
	 * Gets the current number of telegrams remaining in the send queue pending
	 * to be sent to the peer application.
	 *
	 * @return the current size of the send queue
	 */
	int getSendQueueSize();

	/**
	 * Gets the list of telegrams remaining in the send queue pending to be sent
	 * to the peer application.
	 *
	 * @return the current list telegrams pending in the send queue, empty list
	 *         if no telegram is pending in queue or if the queue size is
	 *         limited to one element
	 */
	List<WasocSendQueueTelegram> getSendQueueTelegrams();

	/**
	 * Enables the connection. After enabling, the connection will be opened if
	 * the connection is configured and the auto-open was set in the API.
	 */
	void enable();

	/**
	 * Disables the connection. The receiver loop of the connection and the send
	 * queue are cleanly terminated and the communication socket is closed.
	 */
	void disable();

	/**
	 * Logic reset the connection. Clears the sequence numbers of the underlying
	 * protocol so that communication can be started from scratch. If auto-open
	 * is set, the connection will be automatically opened again (no further
	 * call to enable() should be necessary).
	 */
	void reset();

	/**
	 * Destroys the connection.
	 */
	void destroy();

	/**
	 * Clears the send queue to remove all telegrams waiting to be sent to the
	 * peer application.
	 */
	void clearSendQueue();

	/**
	 * Sends the specified outbound telegram to the peer application using the
	 * currently open underlying transport layer connection associated to the
	 * connection name.
	 * <p>
	 * The telegram is added into the connections send queue and is sent
	 * asynchronously. No synchronization can be performed and thus, the state
	 * of the telegram after sending can only be determined by the implemented
	 * protocol.
	 *
	 * @param telegram
	 *            the outbound telegram to be sent to the peer application
	 * @throws SendTelegramException
	 *             if the telegram cannot be sent for any reason
	 */
	void sendTelegram(OutboundTelegram telegram) throws SendTelegramException;

	/**
	 * Synchronously sends the specified outbound telegram to the peer
	 * application using the currently open underlying transport layer
	 * connection associated to the connection name.
	 * <p>
	 * This method ends the thread block if a result returned by the protocol,
	 * if a notification happens or if an exception occurs.
	 *
	 * @param telegram
	 *            the outbound telegram to be sent to the peer application
	 * @throws SendTelegramException
	 *             if the telegram cannot be sent for any reason
	 */
	void sendTelegramSync(OutboundTelegram telegram) throws SendTelegramException;

	/**
	 * Synchronously sends the specified outbound telegram to the peer
	 * application using the currently open underlying transport layer
	 * connection associated to the connection name.
	 * <p>
	 * This method ends the thread block if a result returned by the protocol,
	 * if a notification happens or if an exception occurs.
	 * <p>
	 * If the protocol cannot notify a result because of communication problems
	 * or protocol configuration, the thread block is automatically removed
	 * after the specified timeout.
	 *
	 * @param telegram
	 *            the outbound telegram to be sent to the peer application
	 * @param timeout
	 *            the timeout to wait for sending the telegram synchronously
	 * @throws SendTelegramException
	 *             if the telegram cannot be sent for any reason
	 * @throws SendTelegramTimeoutException
	 *             if the configured timeout was reached before thread block was
	 *             removed
	 */
	void sendTelegramSync(OutboundTelegram telegram, Long timeout)
			throws SendTelegramException, SendTelegramTimeoutException;

	/**
	 * Same function like {@link #sendTelegramSync(OutboundTelegram, Long)}.
	 *
	 * @param telegram
	 *            the telegram
	 * @param timeout
	 *            the timeout
	 * @throws SendTelegramException
	 *             the send telegram exception
	 * @throws SendTelegramTimeoutException
	 *             the send telegram timeout exception
	 * @deprecated use {@link #sendTelegramSync(OutboundTelegram, Long)} instead
	 */
	@Deprecated
	void sendTelegram(OutboundTelegram telegram, Long timeout) throws SendTelegramException, SendTelegramTimeoutException;

	/**
	 * Sends the specified outbound telegram to the peer application using the
	 * currently open underlying transport layer connection associated to the
	 * connection name.
	 * <p>
	 * In the protocol return is needed to notify a result. Failures can occur
	 * in some protocols during this return.
	 *
	 * @param telegram
	 *            the outbound telegram to be sent to the peer application
	 * @throws SendTelegramException
	 *             if the telegram cannot be sent for any reason
	 */
	void sendTelegramAsync(OutboundTelegram telegram) throws SendTelegramException;

	/**
	 * Gets the statistics related to the connection like number of sent or
	 * received telegrams, total connection time.
	 *
	 * @return the statistics of the connection
	 */
	WaSocConnectionStatistic getStatistics();

	/**
	 * Gets the info about the most current communication state of the
	 * connection.
	 *
	 * @return the current communication state of the connection
	 */
	WaSocCommunicationStateInfo getCommunicationState();

	/**
	 * Gets the history of communication state changes of the connection.
	 *
	 * @return the history of all communication state changes of the
	 *         connection
	 */
	List<WaSocCommunicationStateInfo> getCommunicationStateHistory();

}
