package com.raltaro.wasoc.internal.nio.protocol.filter;

/**
 * An interface for filters that try to extract a complete telegram of a byte stream.
 * <p>
 * E.g. for a telegram having start and end delimitiers surrounding a payload, this
 * class will extract telegrams from a mixed byte stream and identify junk bytes
 * that can be skipped.
 * 
 */
public interface ByteStreamTelegramFilter {

   /**
    * Tries to extract the next complete telegram from given byte array.
    * @param buffer the byte array containing new and possibly already handled bytes
    * @param offset the current start of unfiltered/unhandled bytes, i.e. the first
    *    byte to handle to add to a telegram
    * @param size the number of bytes from offset until relevant data in buffer ends
    * @return a TelegramFilterResult that holds information about the offset of the
    *   telegram found and its length or about the number of bytes to skip as
    *   junk, or null, if nothing is found
    */   
   TelegramFilterResult extractNextTelegram(byte[] buffer, int offset, int size);
}
