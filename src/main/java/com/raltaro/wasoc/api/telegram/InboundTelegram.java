/*
 * A received telegram holding the raw payload and a header object, both fixed at construction. It
 * also carries the connection name, receive timestamp and sequence info, which are filled in
 * afterwards. Until then the name and sequence info are null and the timestamp is 0. toString
 * renders the payload in hex.
 */
package com.raltaro.wasoc.api.telegram;

import com.raltaro.wasoc.api.util.ByteUtilities;
import com.raltaro.wasoc.internal.WaSocDateTimeUtilities;

import java.io.Serializable;

public class InboundTelegram implements RawTelegram {
  private static final long serialVersionUID = 1L;
  private final byte[] payload;
  private final Serializable headerObject;
  private String connectionName;
  private long receivedTimestamp;
  private TelegramSequenceInfo telegramSequenceInfo;

  public InboundTelegram (byte[] payload, Serializable headerObject) {
    this.payload=payload;
    this.headerObject = headerObject;
  }

  @Override
  public byte[] getPayload() {
    return payload;
  }

  public Serializable getHeaderObject() {
    return headerObject;
  }

  public long getReceivedTimestamp() {
    return receivedTimestamp;
  }

  public String getConnectionName() {
    return connectionName;
  }
  
  public TelegramSequenceInfo getTelegramSequenceInfo() {
    return telegramSequenceInfo;
  }

  /**
   * Returns this so it can be chained right after the constructor. It stamps the receive time from
   * the current clock, and calling it again overwrites all three fields and restamps the time.
   */
  public InboundTelegram  setConnectionData(String conName, TelegramSequenceInfo sequenceInfo) {
    this.connectionName=conName;
    this.receivedTimestamp=WaSocDateTimeUtilities.getCurrentTimeMillis();
    this.telegramSequenceInfo=sequenceInfo;
    return this;
  }
  /**
   * Lets the receive time be set explicitly, replacing the clock value that setConnectionData
   * wrote.
   */
  public void setReceivedTimestamp(long receivedTimestamp) {
    this.receivedTimestamp = receivedTimestamp;
  }

  public void setTelegramSequenceInfo(TelegramSequenceInfo withTelegramSequenceInfo) {
    this.telegramSequenceInfo = withTelegramSequenceInfo;
  }

  @Override
  public String toString() {
    StringBuilder b=new StringBuilder();
    b.append("InboundTelegram [payload=");
    b.append(ByteUtilities.toHex(payload));
    b.append(", headerObject=");
    b.append(headerObject);
    b.append(", connectionName=");
    b.append(connectionName);
    b.append(", receivedTimestamp=");
    b.append(receivedTimestamp);
    b.append(", telegramSequenceInfo=");
    b.append(telegramSequenceInfo);
    b.append("]");
    return b.toString();
  }
 
}
