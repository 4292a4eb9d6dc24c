package com.raltaro.wasoc.plugin.protocol.delimiter;

import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapterState;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolError;
import com.raltaro.wasoc.internal.nio.protocol.filter.ByteStreamTelegramFilter;

import java.util.Arrays;

/**
 * An example {@link com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapter} which uses a fixed starting and/or
 * ending sequence delimiter to check incoming telegrams and wrap outgoing payload.
 * <p>
 * Supports unwrapping telegrams with headers (start delimiter) and/or trailers
 * (end delimiter), optionally cutting the delimiters off.
 * <p>
 * Also supports adding start and end delimiters during {@link #wrapWithHeader(byte[])} calls. 
 * <p>
 * This protocol adapter supports no ACK or NACK telegrams, only life sign messages based on a defined
 * life sign payload.
 * <p>
 * To exchange an alive telegram with the other side, just send the lifeSignPayload data as a non-ack/non-nack
 * message.
 * 
 */
public class ExampleDelimiterBasedProtocolAdapter extends AbstractDelimiterBasedProtocolAdapter {

   protected long sendAliveTelegramRate;
   protected byte[] lifeSignPayload;
   
   /**
    * Constructs a new delimiter-based protocol adapter.
    * 
    * @param name an adapter name
    * @param startDelimiter the start delimiter (optional)
    * @param cutStartDelimiter false, if start delimiter should be leaved in telegram data, true if it should be removed
    * @param endDelimiter the end delimiter (optional)
    * @param cutEndDelimiter false, if end delimiter should be leaved in telegram data, true if it should be removed
    * @param disconnectIdleTime timeout in ms without telegrams before connection is closed
    * @param sendAliveTelegramRate the rate of alive telegram sending in ms (e.g. of telegrams containing only the life sign payload),
    *   0 if no alive sign messages are send
    * @param lifeSignPayload the life sign payload as used in wrapped telegram body
    */
   public ExampleDelimiterBasedProtocolAdapter(String name, byte[] startDelimiter, boolean cutStartDelimiter, 
         byte[] endDelimiter, boolean cutEndDelimiter, long disconnectIdleTime, long sendAliveTelegramRate, byte[] lifeSignPayload) {
      super(name, startDelimiter, cutStartDelimiter, endDelimiter, cutEndDelimiter, disconnectIdleTime);
      // A rate of 0 disables alive sending, as required by the interface.
      this.sendAliveTelegramRate = sendAliveTelegramRate;
      // Stored by reference; changing the array afterwards changes what is sent and recognized as
      // alive.
      this.lifeSignPayload = lifeSignPayload;
   }
   
   @Override
   public ByteStreamTelegramFilter getTelegramFilter() {
      // Overrides with the same behaviour as the superclass.
      return telegramFilter;
   }

   @Override
   public byte[] createAckTelegram(byte[] recTel) {
      // Returning null signals that ACKs are not supported, as allowed by the interface.
      return null; // ACK telegrams not supported
   }

   @Override
   public byte[] createNAckTelegram(byte[] recTel, ProtocolError errorCode) {
      return null; // NACK telegrams not supported
   }
   
   @Override
   public byte[] createAliveTelegram() {
      // The alive telegram is the life sign payload framed like any data telegram; a null payload
      // gives just the delimiters.
      return wrapWithHeader(lifeSignPayload);
   }

   @Override
   public boolean isDataTelegram(byte[] tel) {
      // Every telegram that is not a life sign counts as data, because ACK and NACK telegrams
      // never occur here.
      return !isAliveTelegram(tel);
   }

   @Override
   public ProtocolError checkAliveTelegram(byte[] tel, byte[] currentlyHandledTel) {
      // Always passes, since no sequence counter or address is kept.
      return null; // no sequence checks as no sequence counter present
   }

   @Override
   public ProtocolError checkDataTelegram(byte[] tel, byte[] currentlyHandledTel) {
      return null; // no sequence checks as no sequence counter present
   }

   @Override
   public boolean isAckTelegram(byte[] tel) {
      return false; // no acks supported
   }

   @Override
   public boolean isMatchingAckTelegram(byte[] sendTel, byte[] ack) {
      return false; // no acks supported
   }

   @Override
   public boolean isNAckTelegram(byte[] tel) {
      return false; // no NACK telegrams used
   }
   
   @Override
   public boolean isAliveTelegram(byte[] tel) {
      // Compares the whole framed telegram, so the result does not depend on the cut settings.
      return Arrays.equals(createAliveTelegram(), tel);
   }

   @Override
   public boolean isWaitingForAckAfterSend(byte[] outgoingTel) {
      // Must agree with getWaitForAckBeforeRepeatTimeout returning 0, so that no resend is ever
      // done.
      return false; // no resend after time without ACK as no ACKs supported
   }

   @Override
   public long getSendAliveTelegramRate() {
      return sendAliveTelegramRate;
   }

   @Override
   public long getWaitForAckBeforeRepeatTimeout(byte[] outgoingTel) {
      // Zero means no timeout and no resending.
      return 0; // no resend after time without ACK as no ACKs supported
   }
   
   @Override
   public ProtocolAdapterState getProtocolState() {
      // no sequence counters or other state kept 
      return ProtocolAdapterState.STATELESS;
   }
   
   @Override
   public void confirmTelegramHandled() {
      // NOP, as no state is managed
   }

   @Override
   public void reset() {
      // NOP, as no state is managed
   }
}
