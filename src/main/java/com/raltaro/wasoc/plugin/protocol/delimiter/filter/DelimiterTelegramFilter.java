package com.raltaro.wasoc.plugin.protocol.delimiter.filter;

import com.raltaro.wasoc.api.util.ByteUtilities;
import com.raltaro.wasoc.internal.nio.protocol.filter.ByteStreamTelegramFilter;
import com.raltaro.wasoc.internal.nio.protocol.filter.TelegramFilterResult;

/**
 * This class is a {@link ByteStreamTelegramFilter} that filters incoming telegrams having a fixed
 * starting and/or ending byte array delimiter. Junk data before the start delimiter is skipped.
 * <p>
 * Only complete telegrams are returned. The first occurrence of the start delimiter and the first
 * following occurrence of the end delimiter are used.
 * <p>
 * If no start delimiter is found and a maximum telegram length is set (by {@link #setMaxTelegramLength(int)}),
 * the filter skips the junk data except for the last bytes, which might still be the beginning of a
 * start delimiter.
 * 
 */
public class DelimiterTelegramFilter implements ByteStreamTelegramFilter {

   /**
    * Integer.MAX_VALUE counts as unlimited and disables skipping junk when no start delimiter is
    * found.
    */
   protected int maxTelegramLength = Integer.MAX_VALUE;
   protected byte[] startDelimiter = null;
   protected byte[] endDelimiter = null;
   
   /**
    * Constructs a telegram filter with unlimited maximum telegram length.
    * <p>
    * At least one of the two given delimiter sequences must be of len greater than 0!
    * 
    * @param startDelimiter the one byte array containing the text delimiting the start of a telegram
    * @param endDelimiter the byte array containing the text delimiting the end of a telegram
    */
   public DelimiterTelegramFilter(byte[] startDelimiter, byte[] endDelimiter) {
      setStartDelimiter(startDelimiter);
      setEndDelimiter(endDelimiter);
   }

   public byte[] getStartDelimiter() {
      // Returns the internal array itself, so callers must not modify it.
      return this.startDelimiter;
   }

   public DelimiterTelegramFilter setStartDelimiter(byte[] startDelimiter) {
      // Null is ignored and leaves the current value; the array is copied so later changes by the
      // caller have no effect.
      if (startDelimiter != null) {
         this.startDelimiter = new byte[startDelimiter.length];
         System.arraycopy(startDelimiter, 0, this.startDelimiter, 0, startDelimiter.length);
      }
      return this;
   }

   public byte[] getEndDelimiter() {
      return this.endDelimiter;
   }

   public DelimiterTelegramFilter setEndDelimiter(byte[] endDelimiter) {
      // Same rule as for the start delimiter: null keeps the old value, otherwise a copy is
      // stored.
      if (endDelimiter != null) {
         this.endDelimiter = new byte[endDelimiter.length];
         System.arraycopy(endDelimiter, 0, this.endDelimiter, 0, endDelimiter.length);
      }
      return this;
   }

   public int getMaxTelegramLength() {
      return maxTelegramLength;
   }

   /**
    * Sets the maximum length including start and end delimiter of a telegram. The default value is
    * Integer#MAX_VALUE.
    * 
    * @param maxTelegramLength the length in bytes
    * @return this filter object
    */
   public DelimiterTelegramFilter setMaxTelegramLength(int maxTelegramLength) {
      // Any value below Integer.MAX_VALUE and >= 0 enables skipping of junk bytes.
      this.maxTelegramLength = maxTelegramLength;
      return this;
   }

   /**
    * Returns offset of first occurrence of delimiter in buffer starting at given offset if it is contained in given length,
    * or -1, if the delimiter is not found in the scanned range.
    * <p>
    * A possible starting position to start scanning for another occurrence of the given delimiter is
    * (resulting index) + delimiter.length.
    * 
    * @param delimiter the delimiter byte array to scan for
    * @param bytes the buffer to scan through
    * @param offset the offset to start searching from in buffer
    * @param length the length of the scan area in buffer, the delimiter has to lie completely within it
    * @return an offset to the first element of the delimiter within buffer or -1, if not contained in work area
    */
   protected int findFirstOccurrence(byte[] delimiter, byte[] bytes, int offset, int length) {
      // upTo is exclusive; a match must fit completely before it, e.g. offset 3 and length 5 only
      // accept delimiters ending at index 7.
      int upTo = offset + length;
      for (int p = offset; p < upTo; p++) {
         boolean matches = true;
         for (int dp = 0; dp < delimiter.length; dp++) {
            // Stops at the range end, so a delimiter that is cut off at the buffer end is not
            // reported as a match.
            if ((p + dp) >= upTo || delimiter[dp] != bytes[p + dp]) {
               matches = false;
               break;
            }
         }
         if (matches) {
            return p;
         }
      }
      return -1;
   }

   @Override
   public TelegramFilterResult extractNextTelegram(byte[] bytes, int offset, int length) {
      // Without a start delimiter the telegram starts right at offset.
      int start = offset;
      int startDelimiterLength = (startDelimiter == null ? 0 : startDelimiter.length);
      int endDelimiterLength = (endDelimiter == null ? 0 : endDelimiter.length);
      
      // search start delimiter
      if (startDelimiter != null) {
         start = findFirstOccurrence(startDelimiter, bytes, offset, length);
      }

      // Can only be reached when a start delimiter is set, so startDelimiter is not null below.
      if (start < 0) {
         // nothing found that looks like a telegram start? Skip bytes that can safely be skipped or nothing at all.
         // Skipping is only done if the length of any telegrams is restricted.
         if (maxTelegramLength >= 0 && maxTelegramLength < Integer.MAX_VALUE) {
            // Keeps the last startDelimiter.length bytes, which could be the beginning of a split
            // delimiter; e.g. length 10 with a 3-byte delimiter skips 7.
            int bytesToSkip = length - startDelimiter.length;
            if (bytesToSkip > 0) {
               return new TelegramFilterResult(bytesToSkip);
            } else {
               // skip nothing
               return null;
            }
         } else {
            // skip nothing
            return null;
         }
      }

      // search end delimiter
      int end = offset+length;
      if (endDelimiter != null) {
         // The end delimiter is searched only after the full start delimiter, so the two can never
         // overlap.
         int searchOffset = start + startDelimiterLength;
         int searchLength = (offset + length - searchOffset);
         end = findFirstOccurrence(endDelimiter, bytes, searchOffset, searchLength);
      }

      // nothing found that looks like an end of telegram?
      if (end < 0) {
         // skip the junk in front of the start delimiter
         int bytesToSkip = start - offset;
         // Junk before a found start is dropped, but the start itself is kept until the end
         // arrives in more data.
         if (bytesToSkip > 0) {
            return new TelegramFilterResult(bytesToSkip);
         } else {
            // skip nothing
            return null;
         }
      }
      // The end delimiter is included in the telegram, e.g. start 2 and end delimiter found at 8
      // with length 2 gives Telegram[2..10].
      end += endDelimiterLength;

      // Guards against an empty telegram, for example when there is no end delimiter and no bytes
      // after the start.
      if (end > start) {
         return new TelegramFilterResult(start, end - start);
      }
      return null;
   }
   
   @Override
   public String toString() {
      StringBuilder b = new StringBuilder();
      b.append(getClass().getSimpleName());
      b.append("(");
         b.append("[").append(ByteUtilities.toHex(startDelimiter)).append("..").append(ByteUtilities.toHex(endDelimiter)).append("]");
         if (maxTelegramLength < Integer.MAX_VALUE) {
            b.append("maxLen=").append(maxTelegramLength);
         }
      b.append(")");
      return b.toString();
   }
}
