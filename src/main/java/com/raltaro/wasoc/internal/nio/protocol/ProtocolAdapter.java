package com.raltaro.wasoc.internal.nio.protocol;

import com.raltaro.wasoc.api.telegram.InboundTelegram;
import com.raltaro.wasoc.internal.nio.protocol.filter.ByteStreamTelegramFilter;

/**
 * A ProtocolAdapter is responsible for telegram-based transport protocol-level tasks. 
 * <p>
 * It's primary task is to extract and construct telegrams of the supported format, i.e.
 * it possibly adds a header, start of telegram delimiter, end of telegram delimiter, 
 * telegram length or a checksum to given application-level data or - on the receiving side - 
 * removes this adapter-specific telegram envelope.
 * <p>
 * Other tasks of a ProtocolAdapter is to provide more advanced communication pattern, like
 * automatically replying with an acknowledge or creating a telegram for a negative acknowledge,
 * deliver a life sign telegram, filter double telegrams of same type and sequence number or
 * resend a telegram after a timeout.    
 * <p>
 * Another extension point is to support adapter specific state, which can be saved for
 * recovering a broken connection. 
 * 
 */
public interface ProtocolAdapter {

   /**
    * Returns the filter that filters complete telegrams of a particular IP stream message format from
    * a byte stream.
    * 
    * @return a telegram filter, not null
    */
   ByteStreamTelegramFilter getTelegramFilter();

   /**
    * Inserts the adapter specific envelope around the given data.
    * <p>
    * A typical implementation is to add a telegram header and/or a telegram tail to the
    * given data.
    * 
    * @param rawData the data to wrap. Could be null.
    * @return the resulting telegram including header or tail and data
    */
   byte[] wrapWithHeader(byte[] rawData);

   /**
    * Creates the inbound telegram from a received raw telegram, removing the adapter specific envelope.
    * 
    * @param rawTel the received telegram
    * @return the inbound telegram
    */
   InboundTelegram prepareTelegram(byte[] rawTel);

   /**
    * Returns an acknowledge telegram for given (received) telegram.
    * <p>
    * The acknowledge telegram will contain the same sequence number as the received telegram so
    * a creator of an acknowledge will usually extract the sequence number from the given telegram
    * and set the correct flags in the header to indicate an acknowledge. 
    * 
    * @param recTel the received telegram to acknowledge, must not be null
    * @return an acknowledge, or null if acknowledges are not supported
    */
   byte[] createAckTelegram(byte[] recTel);

   /**
    * Returns a not acknowledge telegram for the given (received) telegram.
    * <p>
    * A negative acknowledge telegram will typically contain a code that identifies the
    * cause of the negative acknowledge and might contain informations about the 
    * received telegram itself. This is a protocol specific info.
    * 
    * @param recTel the received telegram to negatively acknowledge, must not be null
    * @param errorCode an error code that specifies the reason of the negative ack, may be null
    * @return a negative acknowledge, or null if negative acknowledges are not supported
    */
   byte[] createNAckTelegram(byte[] recTel, ProtocolError errorCode);

   /**
    * Returns a life sign telegram.
    * 
    * @return a life sign telegram
    */
   byte[] createAliveTelegram();

   /**
    * Checks, if the telegram is an data (non-life sign, non-ack-or-nack) telegram.
    * @param tel the telegram
    * @return true, if the telegram is a data telegram
    */
   boolean isDataTelegram(byte[] tel);

   /**
    * Checks, if the communications state sensitive aspects of given alive telegram are in the defined and
    * expected state for the communication state, and if the data in the telegram itself is wrong.
    * 
    * @param tel the telegram to check, must not be null
    * @param currentlyHandledTel the telegram that is currently handled (null, if no telegram handling in progress)
    * @return a description of the error that occurred, if a check fails, null otherwise, indicating that the
    *  check was successfull
    */
   ProtocolError checkAliveTelegram(byte[] tel, byte[] currentlyHandledTel);

   /**
    * Checks, if the communications state sensitive aspects of given data telegram are in the defined and
    * expected state for the communication state.
    * 
    * If the telegram is handled, then a call to {@link #confirmTelegramHandled()} must be done.
    * 
    * @param tel the telegram to check, must not be null
    * @param currentlyHandledTel the telegram that is currently handled (null, if no telegram handling in progress)
    * @return a description of the error that occured, if a check fails, null otherwise, indicating that the
    *  check was successfull
    */
   ProtocolError checkDataTelegram(byte[] tel, byte[] currentlyHandledTel);

   /**
    * Confirms, that the currently handled telegram was handled and there is no telegram handling in progress
    * anymore.
    */
   void confirmTelegramHandled();

   /**
    * Check, if the given telegram is a positive acknowledge telegram. 
    * @param ack the telegram to check
    * @return true if the telegram is an positive acknowledge telegram
    */
   boolean isAckTelegram(byte[] ack);

   /**
    * Check, if an expected positive acknowledge is received.
    * @param sendTel the sent telegram that is being acknowledged by this acknowledge.
    * @param recTel a received telegram to check
    * @return true if the received telegram is an acknowledge matching the sent telegram
    */
   boolean isMatchingAckTelegram(byte[] sendTel, byte[] recTel);

   /**
    * Check, if the given telegram is a negative acknowledge telegram.
    * @param nAck the telegram to check
    * @return true if the telegram is a negative acknowledge telegram
    */
   boolean isNAckTelegram(byte[] nAck);

   /**
    * Check, if the given telegram is considered as a life sign telegram
    * @param tel the telegram to check
    * @return if the telegram is a life sign telegram
    */
   boolean isAliveTelegram(byte[] tel);

   /**
    * Checks, if the ProtocolAdapter expects an ACK telegram to the given telegram from the other side. 
    * <p>
    * The ACK is expected within the timeout specified by {@link #getWaitForAckBeforeRepeatTimeout(byte[])}.
    * 
    * @param tel the telegram to check
    * @return true, if the ProtocolAdapter is currently waiting for the sent telegram to be acknowledged and
    *  this ack timeout should be used for connection supervision.
    */
   boolean isWaitingForAckAfterSend(byte[] tel);

   /**
    * Gets the rate in which alive sign telegrams are sent to keep current connection up.
    * @return the rate in ms or 0 for no alive sign sending, must be greater than or equal to 0
    */
   long getSendAliveTelegramRate();

   /**
    * Returns the timeout for which this protocol adapter waits for an ACK on a telegram before resending this telegram.
    * If this returns 0 then no automatic resending of telegrams is done.
    * @param tel the telegram to send
    * @return the timeout, zero means infinite - no timeout or resending is used
    */
   long getWaitForAckBeforeRepeatTimeout(byte[] tel);

   /**
    * Returns the time without incoming telegrams on receiver side after which the connection
    * is considered as no more working.
    * @return the time in ms
    */
   long getDisconnectIdleTime();

   /**
    * Formats given telegram to a string.  
    * 
    * @param tel the telegram to format, might be null
    * @return the formatted telegram
    */
   String format(byte[] tel);

   /**
    * Returns this ProtocolAdapter's current communication state. 
    * <p>
    * Mainly used in recoverable connections to save information about the communication
    * state when a connection closes and rebuild this state after the 
    * connection is reopened.
    * 
    * @return the state of the ProtocolAdapter or STATELESS, never null
    */
   ProtocolAdapterState getProtocolState();

   /**
    * Resets this ProtocolAdapter's internal state.
    */
   void reset();
}
