package com.raltaro.wasoc.api.telegram;

import com.raltaro.wasoc.api.util.ByteUtilities;

/**
 * A telegram to be sent, holding the payload, an optional reference to the source data object and its creation time.
 */
public class OutboundTelegram implements RawTelegram {
  private static final long serialVersionUID = 1L;
  private final byte[] payload;
  private final Object telegramObject;
  /**
   * Uses System.currentTimeMillis directly, unlike InboundTelegram's receive time.
   */
  private final long creationTimestampMs;


  /**
   * telegramObject may be null, as the one-argument constructor passes.
   */
  public OutboundTelegram(byte[] payload, Object telegramObject) {
    this.payload = payload;
    this.telegramObject=telegramObject;
    this.creationTimestampMs=System.currentTimeMillis();
  }
  public OutboundTelegram(byte[] payload) {
    this(payload, null);
  }
  @Override
  public byte[] getPayload() {
    return payload;
  }


  /**
   * A reference to the data object which was used to create this telegram.
   */
  public Object getTelegramObject() {
    return telegramObject;
  }


  public long getCreationTimestampMs() {
    return creationTimestampMs;
  }
  @Override
  public String toString() {
    // Only the payload is printed; telegram object and creation time are left out.
    return "OutboundTelegram [payload=" + ByteUtilities.toHex(payload) + "]";
  }
 
}
