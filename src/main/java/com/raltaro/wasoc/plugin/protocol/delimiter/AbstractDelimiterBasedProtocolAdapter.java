package com.raltaro.wasoc.plugin.protocol.delimiter;

import com.raltaro.wasoc.api.telegram.InboundTelegram;
import com.raltaro.wasoc.api.util.ByteUtilities;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapter;
import com.raltaro.wasoc.internal.nio.protocol.filter.ByteStreamTelegramFilter;
import com.raltaro.wasoc.plugin.protocol.delimiter.filter.DelimiterTelegramFilter;

import java.util.Arrays;

/**
 * An abstract {@link ProtocolAdapter} using a fixed starting and/or ending sequence delimiter.
 * <p>
 * Supports unwrapping telegrams with headers (start delimiter) and/or trailers
 * (end delimiter), optionally cutting the delimiters off.
 * <p>
 * Also supports adding start and end delimiters during {@link #wrapWithHeader(byte[])} calls. 
 * 
 */
public abstract class AbstractDelimiterBasedProtocolAdapter implements ProtocolAdapter {

   protected final String name;
   protected final long disconnectIdleTime;
   protected final DelimiterTelegramFilter telegramFilter;
   private boolean cutStartDelimiter;
   private boolean cutEndDelimiter;
   
   /**
    * Constructs a new delimiter-based protocol adapter.
    * 
    * @param name an adapter name
    * @param startDelimiter the start delimiter (optional)
    * @param cutStartDelimiter false, if start delimiter should be leaved in telegram data, true if it should be removed
    * @param endDelimiter the end delimiter (optional)
    * @param cutEndDelimiter false, if end delimiter should be leaved in telegram data, true if it should be removed
    * @param disconnectIdleTime timeout in ms without telegrams before connection is closed
    */
   public AbstractDelimiterBasedProtocolAdapter(String name, byte[] startDelimiter, boolean cutStartDelimiter, 
         byte[] endDelimiter, boolean cutEndDelimiter, long disconnectIdleTime) {
      this.name = name;
      this.cutStartDelimiter = cutStartDelimiter;
      this.cutEndDelimiter = cutEndDelimiter;
      this.disconnectIdleTime = disconnectIdleTime;
      this.telegramFilter = new DelimiterTelegramFilter(startDelimiter, endDelimiter);
   }

   @Override
   public ByteStreamTelegramFilter getTelegramFilter() {
      return telegramFilter;
   }

   @Override
   public byte[] wrapWithHeader(byte[] payload) {
      // The filter's delimiters are used for both directions, so outgoing framing always matches
      // what the filter extracts.
      byte[] startDelimiter = telegramFilter.getStartDelimiter();
      byte[] endDelimiter = telegramFilter.getEndDelimiter();
      // Null payload or null delimiters count as length 0, e.g. a 2-byte start, 5-byte payload and
      // 1-byte end give 8 bytes.
      int len = (payload != null ? payload.length : 0) + (startDelimiter != null ? startDelimiter.length : 0)
            + (endDelimiter != null ? endDelimiter.length : 0);
      int startPos = 0;
      // Always a new array, so the caller's payload is never modified.
      byte[] wrappedPayload = new byte[len];
      if (startDelimiter != null) {
         System.arraycopy(startDelimiter, 0, wrappedPayload, startPos, startDelimiter.length);
         startPos += startDelimiter.length;
      }
      if (payload != null) {
         System.arraycopy(payload, 0, wrappedPayload, startPos, payload.length);
         startPos += payload.length;
      }
      if (endDelimiter != null) {
         System.arraycopy(endDelimiter, 0, wrappedPayload, startPos, endDelimiter.length);
         // no need for further incrementing startPos
      }
      return wrappedPayload;
   }

   /**
    * Cuts the start and/or end delimiter off the given telegram, as far as cutting is configured.
    * 
    * @param rawTel the received telegram including delimiters
    * @return the telegram data without the cut delimiters
    */
   protected byte[] unwrap(byte[] rawTel) {
      byte[] startDelimiter = telegramFilter.getStartDelimiter();
      byte[] endDelimiter = telegramFilter.getEndDelimiter();
      // Only a configured and present delimiter is cut; a null delimiter contributes 0 bytes.
      int cutStartLen = (cutStartDelimiter && startDelimiter != null) ? startDelimiter.length : 0;
      int cutEndLen = (cutEndDelimiter && endDelimiter != null) ? endDelimiter.length : 0;
      // E.g. a 10-byte telegram with 2-byte start and 1-byte end, both cut, gives a 7-byte payload
      // starting at index 2.
      int len = rawTel.length - cutStartLen - cutEndLen;
      // Catches telegrams shorter than the delimiters being cut, which arraycopy could not handle.
      if (len < 0) {
         throw new IllegalArgumentException("Can not unwrap telegram because length after cutting start "
               + "and end delimiter would be " + len + "! Filter: " + telegramFilter + ", Telegram:" + Arrays.toString(rawTel));
      }
      byte[] payload = new byte[len];
      System.arraycopy(rawTel, cutStartLen, payload, 0, len);
      return payload;
   }

   @Override
   public InboundTelegram prepareTelegram(byte[] rawTel) {
      // A null raw telegram yields a null inbound telegram instead of an exception from unwrap.
      if (rawTel == null) {
         return null;
      }
      byte[] payload = unwrap(rawTel);
      return new InboundTelegram(payload, null);
   }

   @Override
   public long getDisconnectIdleTime() {
      return disconnectIdleTime;
   }
   
   
   @Override
   public String format(byte[] tel) {
      StringBuilder b = new StringBuilder();
      if (tel == null) {
         b.append("-");
      } else {
         // A null telegram is shown as "-" so log output never shows a "null" string.
         b.append(ByteUtilities.toHex(tel));
      }
      return b.toString();
   }

   @Override
   public String toString() {
      StringBuilder b = new StringBuilder();
      b.append(getClass().getSimpleName());
      return b.toString();
   }
}
