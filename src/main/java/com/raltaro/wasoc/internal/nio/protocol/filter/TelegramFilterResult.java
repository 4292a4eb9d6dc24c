package com.raltaro.wasoc.internal.nio.protocol.filter;

/**
 * {@link TelegramFilterResult}s result from
 * {@link ByteStreamTelegramFilter#extractNextTelegram(byte[], int, int)}
 * calls. They contains details about the found telegram or about the count of
 * bytes to return as unhandled, because they were identified as containing
 * junk.
 * <p>
 * This class is immutable.
 * 
 */
public class TelegramFilterResult {

   protected final int offset;
   protected final int length;
   protected final int bytesToSkip;
   
   /**
    * Constructs a result for a found telegram at given offset and length within some
    * reader-specific byte array.  
    * 
    * @param offset the starting offset of the telegram found in bytes, greater than or equal to 0 
    * @param length the length of the telegram found in bytes, greater than 0
    */
   public TelegramFilterResult(int offset, int length) {
      // No validation is done here; callers must pass offset >= 0 and length > 0, or telegramFound
      // will report false.
      this.offset = offset;
      this.length = length;
      this.bytesToSkip = 0;
   }
   
   /**
    * Constructs a result saying, that given number of bytes should be skipped as no telegram was found in 
    * this junk data.
    * 
    * @param bytesToSkip the number of bytes to skip
    */
   public TelegramFilterResult(int bytesToSkip) {
      // Offset and length are set to -1 so that telegramFound is false and only bytesToSkip is
      // meaningful.
      this.offset = -1;
      this.length = -1;
      this.bytesToSkip = bytesToSkip;
   }
   
   public boolean telegramFound() {
      // Both conditions are checked, so a skip result and a found telegram can never be confused.
      return offset >= 0 && length > 0;
   }
   
   public int getOffset() {
      return offset;
   }

   public int getLength() {
      return length;
   }

   public int getBytesToSkip() {
      return bytesToSkip;
   }
   
   @Override
   public String toString() {
      if (telegramFound()) {
         // Prints a half-open range, e.g. offset 4 and length 6 gives "Telegram[4..10]".
         return "Telegram[" + offset + ".." + (offset+length) + "]";
      } else {
         return "Skip[" + bytesToSkip + "]";
      }
   }
}
