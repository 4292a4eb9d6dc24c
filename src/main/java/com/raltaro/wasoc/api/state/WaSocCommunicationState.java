/*
 * Defines the fixed set of socket communication states. Each state pairs a human-readable message
 * with a severity level. The states are grouped into startup, connection management, receive
 * validation, exceptions, acknowledgement failures and socket errors. Callers read the pair
 * through message() and severity(), and can rank states by the nested severity enum.
 */
package com.raltaro.wasoc.api.state;

/**
 * Enum of all possible socket connection communication states.
 */
public enum WaSocCommunicationState {
  //@formatter:off

  // Initial state after object construction
  INITIAL("Initial state on startup!", WaSocCommunicationStateSeverity.INFO),
  
  // Connection management: Connected, not connected
  DISABLED("Connection is disabled!", WaSocCommunicationStateSeverity.INFO),
  /**
   * Not being connected is WARN, while a deliberately disabled connection is only INFO.
   */
  NOT_CONNECTED("Not connected to SOC!", WaSocCommunicationStateSeverity.WARN),
  CONNECTED("Connected", WaSocCommunicationStateSeverity.INFO),
  VERIFIED("Verified", WaSocCommunicationStateSeverity.INFO),

  // Processing and validating received telegrams
  RECEIVING_NOT_A_VALID_MESSAGE("Received something but not a valid message!", WaSocCommunicationStateSeverity.WARN),
  /**
   * The receive-validation states are all WARN: a bad or unexpected telegram is reported, not
   * treated as an error.
   */
  RECEIVING_MESSAGE_DUPLICATE("Received duplicate message!", WaSocCommunicationStateSeverity.WARN),  
  RECEIVING_MESSAGE_COUNTER_ERROR("Receives message with unexpected counter value!", WaSocCommunicationStateSeverity.WARN),
  RECEIVING_MESSAGE_CONNECTION_NOT_READY("Receives unexpected message while another message is handled!", WaSocCommunicationStateSeverity.WARN),
  RECEIVING_MESSAGE_ADDRESS_ERROR("Receives Telegram which is not addressed to the current receiver!", WaSocCommunicationStateSeverity.WARN),

  // Exceptions 
  RECEIVING_EXCEPTION("Exception during receiving from socket!", WaSocCommunicationStateSeverity.ERROR),
  HANDLING_EXCEPTION("Exception during handling receivied telegram!", WaSocCommunicationStateSeverity.ERROR),
  SENDING_EXCEPTION("Exception during sending to socket!", WaSocCommunicationStateSeverity.ERROR),

  // Sending errors
  ACK_RECEIVING_FAILED_ONCE("No ACK received for last message!", WaSocCommunicationStateSeverity.WARN),
  ACK_RECEIVING_FAILED_REPEATEDLY("After repeated sending no ACK received!", WaSocCommunicationStateSeverity.WARN),

  // Socket errors
  SOCKET_BIND_ERROR("Failed to bind server socket!", WaSocCommunicationStateSeverity.ERROR),
  SOCKET_ACCEPT_EXCEPTION("Exception during establishing an incoming client socket connection!", WaSocCommunicationStateSeverity.ERROR),
  /**
   * A single connect exception is WARN; the repeated case below is raised to ERROR.
   */
  SOCKET_CONNECT_EXCEPTION("Exception during establishing a socket connection!", WaSocCommunicationStateSeverity.WARN),
  SOCKET_CONNECT_EXCEPTION_REPEATEDLY("Exception during establishing a socket connection happened repeatedly!", WaSocCommunicationStateSeverity.ERROR),
  /**
   * The lone semicolon ends the constant list, so every constant line can keep its trailing comma
   * when entries are added.
   */
  ;
  //@formatter:on

  public static enum WaSocCommunicationStateSeverity {
    /**
     * Declaration order fixes the ordinals, so compareTo ranks INFO lowest and FATAL highest,
     * matching "higher is more urgent"; no constant in this enum uses FATAL.
     */
    INFO,
    WARN,
    ERROR,
    FATAL;
  }

  /**
   * These fields are set only in the constructor and never reassigned afterwards.
   */
  private String message;
  private WaSocCommunicationStateSeverity level;

  private WaSocCommunicationState(String message, WaSocCommunicationStateSeverity level) {
    this.message = message;
    this.level = level;
  }

  /**
   * The message to describe the status in greater detail.
   */
  public String message() {
    return message;
  }

  /**
   * The severity of the communication state: The higher the more urgent problem.
   */
  public WaSocCommunicationStateSeverity severity() {
    return level;
  }
}
