/*
 * A sequence record: a sequence name, its current value, the timestamp the sequence was
 * initialised, and an optional SOC event timestamp string set later. equals and hashCode cover all
 * four fields. compareTo prefers the event timestamps when both sides have one. Otherwise it
 * orders within the same sequence name by init timestamp and then by value.
 */
package com.raltaro.wasoc.api.telegram;

import com.raltaro.wasoc.internal.WaSocUtilities;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A set of information for sequence numbers common for all supported protocols.
 */
public class TelegramSequenceInfo implements Serializable, Comparable<TelegramSequenceInfo>{
  private static final long serialVersionUID = 1L;
  protected final String telegramSequenceName;
  protected final long telegramSequenceValue;
  protected final long telegramSequenceInitTimestamp;
  /**
   * The only mutable field. It is null until set and takes part in equals and hashCode, so setting
   * it after an instance is stored in a hash-based collection changes its hash.
   */
  protected String socEventTimeStamp;
  
  public TelegramSequenceInfo(String telegramSequenceName, long telegramSequenceValue, long telegramSequenceInitTimestamp) {
    this.telegramSequenceName=telegramSequenceName;
    this.telegramSequenceValue=telegramSequenceValue;
    this.telegramSequenceInitTimestamp=telegramSequenceInitTimestamp;
  }
  public String getTelegramSequenceName() {
    return telegramSequenceName;
  }
  
  public long getTelegramSequenceValue() {
    return telegramSequenceValue;
  }
  
  public long getTelegramSequenceInitTimestamp() {
    return telegramSequenceInitTimestamp;
  }
  
  public String getSocEventTimeStamp() {
    return socEventTimeStamp;
  }
  public void setSocEventTimeStamp(String socEventTimeStamp) {
    this.socEventTimeStamp = socEventTimeStamp;
  }
  @Override
  public boolean equals(Object o){
    // instanceof is false for null, so equals(null) returns false.
    if (o instanceof TelegramSequenceInfo) {
      TelegramSequenceInfo that=(TelegramSequenceInfo) o;
      EqualsBuilder eb=new EqualsBuilder();
      eb.append(this.telegramSequenceName, that.telegramSequenceName);
      eb.append(this.telegramSequenceValue, that.telegramSequenceValue);
      eb.append(this.telegramSequenceInitTimestamp, that.telegramSequenceInitTimestamp);
      eb.append(this.socEventTimeStamp, that.socEventTimeStamp);
      return eb.isEquals();
    }else{
      return false;
    }
  }
  @Override
  public int hashCode(){
    HashCodeBuilder hb=new HashCodeBuilder();
    hb.append(this.telegramSequenceName);
    hb.append(this.telegramSequenceValue);
    hb.append(this.telegramSequenceInitTimestamp);
    hb.append(this.socEventTimeStamp);
    return hb.toHashCode();
  }
  @Override
  public String toString() {
    StringBuilder b=new StringBuilder();
    b.append("BookingSeq(").append(telegramSequenceName).append("@");
    b.append(WaSocUtilities.getTimeAsString(telegramSequenceInitTimestamp)).append(")=");
    b.append(telegramSequenceValue);
    return b.toString();
  }
  @Override
  public int compareTo(TelegramSequenceInfo that) {
    // A null argument compares as equal instead of throwing.
    if ( that==null  )  {
      return 0;
    }
    else if (this.socEventTimeStamp!=null && that.socEventTimeStamp!=null) {
      // The event timestamps are compared as plain Strings, in lexicographic order, and this takes
      // precedence over name, init timestamp and value.
      return this.socEventTimeStamp.compareTo(that.socEventTimeStamp);
    }
    else {
      // The init timestamp decides first, then the value. For example, init 2000 vs 1000 gives 1
      // whatever the values are, and equal init 1000 with values 5 vs 7 gives -1.
      if (WaSocUtilities.nullSafeEquals(this.telegramSequenceName, that.telegramSequenceName)) {
        if (telegramSequenceInitTimestamp<that.telegramSequenceInitTimestamp) {
          return -1;
        } else if (telegramSequenceInitTimestamp>that.telegramSequenceInitTimestamp) {
          return 1;
        } else if (telegramSequenceValue<that.telegramSequenceValue) {
          return -1;
        } else if (telegramSequenceValue>that.telegramSequenceValue) {
          return 1;
        }else {
          return 0;
        }
      }else {
        // Sequences of different names are not comparable
        return 0;
      }
    }
  }
}
