package com.raltaro.wasoc.api.state;

import com.raltaro.wasoc.internal.WaSocUtilities;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * Information of the communication state, consisting of {@link WaSocCommunicationState}, additional information and timestamp.
 */
public class WaSocCommunicationStateInfo implements Serializable {
  private static final long serialVersionUID = 1L;
  protected final WaSocCommunicationState state;
  protected final String additionalInfo;
  protected final long timestampMs;

  /**
   * Create a new {@link WaSocCommunicationStateInfo} based on the given data set.
   */
  public WaSocCommunicationStateInfo(WaSocCommunicationState state, String additionalInfo, Throwable exception, long timestampMs) {
    this.state = state;
    // A null additionalInfo becomes the text "null" here, never a null field; the exception is
    // kept only as its toString text in parentheses.
    this.additionalInfo = additionalInfo + (exception == null ? "" : " (" + exception + ")");
    this.timestampMs = timestampMs;
  }

  public WaSocCommunicationState getState() {
    return state;
  }

  public String getAdditionalInfo() {
    return additionalInfo;
  }

  public long getTimestampMs() {
    return timestampMs;
  }

  /**
   * Check if this {@link WaSocCommunicationStateInfo} should be tracked. This is the case if there is no previous
   * {@link WaSocCommunicationStateInfo} with same state, or if the previous one has the same additional info and is
   * more than 15 minutes older.
   */
  public boolean trackAfterPrevious(WaSocCommunicationStateInfo prev) {
    // A different or null previous state always tracks. With the same state, track only if the
    // info text is equal and more than 15 minutes passed; a changed info text under the same state
    // is not tracked.
    if (prev != null && prev.getState() != null && prev.getState().equals(getState())) {
      if (WaSocUtilities.nullSafeEquals(getAdditionalInfo(), prev.getAdditionalInfo())
        && getTimestampMs() - prev.getTimestampMs() > TimeUnit.MINUTES.toMillis(15)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append(state);
    b.append(" (");
    b.append(additionalInfo);
    b.append(" at ");
    b.append(WaSocUtilities.getTimeAsString(timestampMs));
    b.append(")");
    return b.toString();
  }
}
