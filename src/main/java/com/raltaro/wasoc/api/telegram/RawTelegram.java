package com.raltaro.wasoc.api.telegram;

import java.io.Serializable;

/**
 *  A telegram carrying a raw byte payload.
 */
public interface RawTelegram extends Serializable {

  /**
   * The array is returned as stored by the implementations shown, not a copy.
   */
  public byte[] getPayload();

}
