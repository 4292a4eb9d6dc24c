/*
 * Takes a point-in-time snapshot of a NioSocketConnection by reading everything once in the
 * constructor. It copies the enabled and connected flags, the worker runtime state, the last
 * exception, and the communication state and its history. It also reads the protocol state, send
 * queue size, server channel flags, buffer figures and remote address. The getters only return
 * what was captured. A missing socket or server channel is mapped to false, 0 or null instead of
 * failing, and toString condenses the snapshot into one line.
 */
package com.raltaro.wasoc.api.state;

import com.raltaro.wasoc.internal.WaSocDateTimeUtilities;
import com.raltaro.wasoc.internal.nio.NioSocketConnection;
import com.raltaro.wasoc.internal.nio.NioSocketController;
import com.raltaro.wasoc.internal.nio.protocol.ProtocolAdapterState;

import java.io.Serializable;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data holder for storing the state of a connection.
 */
public class WaSocConnectionState implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final Logger log = LoggerFactory.getLogger(WaSocConnectionState.class);

  protected final String connectionName;

  protected final boolean enabled;
  protected final boolean connected;
  protected final Throwable lastException;

  protected final String runtimeState;

  protected final WaSocCommunicationStateInfo communicationState;
  protected final List<WaSocCommunicationStateInfo> communicationStateHistory;
  protected final ProtocolAdapterState protocolState;

  protected final int sendQueueSize;
  protected final long currentWaitForAckTimeMs;

  protected final boolean socketChannelOpen;
  protected final boolean socketChannelRegisteredAtSelector;
  protected final boolean socketChannelBlocking;

  protected final int readBufferCapacity;
  protected final int writeBufferCapacity;
  protected final int bytesInWriteBuffer;
  protected final int bytesInReadBuffer;
  protected final long snapshotTime;
  /**
   * Not final because it is assigned on both the try and the catch path below, which the
   * definite-assignment rules reject for a final field.
   */
  protected SocketAddress socketAddress;

  public WaSocConnectionState(NioSocketConnection connection) {

    connectionName = connection.getConnectionName();

    enabled = connection.isEnabled();
    connected = connection.isConnected();
    // init times as early as possible!
    snapshotTime = WaSocDateTimeUtilities.getCurrentTimeMillis();

    // The runtime state is read from the worker, so the connection must already have a worker when
    // the snapshot is taken.
    runtimeState = connection.getWorker().getRuntimeState();

    lastException = connection.getStatistics().getLastException();

    communicationStateHistory = connection.getCommunicationStateHistory();
    communicationState = connection.getCommunicationState();

    protocolState = connection.getProtocolAdapter().getProtocolState();

    sendQueueSize = connection.getTelegramSendQueue().size();

    // A timestamp above zero marks a telegram still waiting for its ACK. For example, enqueued at
    // 10_000 with a snapshot at 10_750 gives 750 ms; zero or negative gives 0.
    long activeTelegramEnqueueTimestamp = connection.getTelegramSendQueue().getActiveTelegramEnqueueTimestamp();
    if (activeTelegramEnqueueTimestamp > 0) {
      currentWaitForAckTimeMs = snapshotTime - activeTelegramEnqueueTimestamp;
    } else {
      currentWaitForAckTimeMs = 0;
    }

    NioSocketController socket = connection.getSocket();
    // When no socket, hand over nulls
    ServerSocketChannel serverChannel = socket == null ? null : socket.getServerChannel();

    // When there is no socket or no server channel, all three flags read false, so false alone
    // cannot tell "no channel" from "closed channel".
    socketChannelOpen = serverChannel == null ? false : serverChannel.isOpen();
    socketChannelRegisteredAtSelector = serverChannel == null ? false : serverChannel.isRegistered();
    socketChannelBlocking = serverChannel == null ? false : serverChannel.isBlocking();

    // Without a socket, all buffer figures are 0, as for an empty buffer.
    readBufferCapacity = socket == null ? 0 : socket.getReadBufferCapacity();
    writeBufferCapacity = socket == null ? 0 : socket.getWriteBufferCapacity();
    bytesInWriteBuffer = socket == null ? 0 : socket.getBytesInWriteBuffer();
    bytesInReadBuffer = socket == null ? 0 : socket.getBytesInReadBuffer();
    try {
      // The remote address is only looked up while connected. Any exception from the lookup,
      // including one from a null socket or channel, is logged as a warning and leaves the address
      // null.
      if (connected) {
        socketAddress = socket.getChannel().getRemoteAddress();
      } else {
        socketAddress = null;
      }
    } catch (Exception e) {
      log.warn("Remote address not available. Channel socket not connected. Exception: {}", e.toString());
      socketAddress = null;
    }
  }

  /**
   * The connection name for identification
   */
  public String getConnectionName() {
    return connectionName;
  }

  /**
   * Is the connection enabled.
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Is the connection currently connected to the socket.
   */
  public boolean isConnected() {
    return connected;
  }

  /**
   * When we are connected (see {@link #isConnected()}), here we store the remote {@link SocketAddress}.
   */
  public SocketAddress getSocketAddress() {
    return socketAddress;
  }

  /**
   * The current runtime state of the Worker thread.
   */
  public String getRuntimeState() {
    return runtimeState;
  }

  /**
   * The last exception that occurred for the connection.
   */
  public Throwable getLastException() {
    return lastException;
  }

  public long getSnapshotTime() {
    return snapshotTime;
  }

  public WaSocCommunicationStateInfo getCommunicationState() {
    return communicationState;
  }

  public List<WaSocCommunicationStateInfo> getCommunicationStateHistory() {
    return communicationStateHistory;
  }

  public ProtocolAdapterState getProtocolState() {
    return protocolState;
  }

  public int getSendQueueSize() {
    return sendQueueSize;
  }

  public long getCurrentWaitForAckTimeMs() {
    return currentWaitForAckTimeMs;
  }

  public boolean isSocketChannelOpen() {
    return socketChannelOpen;
  }

  public boolean isSocketChannelRegisteredAtSelector() {
    return socketChannelRegisteredAtSelector;
  }

  public boolean isSocketChannelBlocking() {
    return socketChannelBlocking;
  }

  public int getReadBufferCapacity() {
    return readBufferCapacity;
  }

  public int getWriteBufferCapacity() {
    return writeBufferCapacity;
  }

  public int getBytesInWriteBuffer() {
    return bytesInWriteBuffer;
  }

  public int getBytesInReadBuffer() {
    return bytesInReadBuffer;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append(getClass().getSimpleName());
    b.append("(");
    b.append(connectionName);
    b.append(")");

    // Yields one of four words with no separator after the closing parenthesis. For example,
    // enabled and not connected with runtime state RUNNING gives
    // "WaSocConnectionState(name)disconnected-RUNNING".
    if (!enabled) {
      if (connected) {
        b.append("disabled but connected");
      } else {
        b.append("disabled");
      }
    } else {
      if (connected) {
        b.append("connected");
      } else {
        b.append("disconnected");
      }
    }
    b.append("-").append(runtimeState);
    // The protocol state is only shown when it is present and not STATELESS.
    if (protocolState != null && !protocolState.equals(ProtocolAdapterState.STATELESS)) {
      b.append("protocolState=[").append(protocolState).append("]");
    }
    if (lastException != null) {
      b.append("-lastExcetion:").append(lastException);
    }
    return b.toString();
  }
}
