package com.raltaro.wasoc.internal.nio;

import com.raltaro.wasoc.api.util.ByteUtilities;
import com.raltaro.wasoc.internal.nio.protocol.filter.ByteStreamTelegramFilter;
import com.raltaro.wasoc.internal.nio.protocol.filter.TelegramFilterResult;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NioSocketController {

	private static final Logger log = LoggerFactory.getLogger(NioSocketController.class);

	// hex / serialize util methods
	private String toHex(byte[] bytes) {
		return ByteUtilities.toHex(bytes);
	}

	public static NioSocketController createServerSocketController(String desc, InetAddress address, int port) {
		return new NioSocketController(desc).asServerSocket(address, port);
	}

	public static  NioSocketController createClientSocketController(String desc, InetAddress address, int port) {
		return new NioSocketController(desc).asClientSocket(address, port);
	}


	static final int INITIAL_READ_BUFFER_SIZE = 1024;

	static final int INITIAL_WRITE_BUFFER_SIZE = 1024;

	static final int DEFAULT_READ_BUFFER_EXTEND_SIZE = 1024;

	// ================ helper classes ================

	public static class SelectorRegistrator implements WasocSelectorWrapper.SelectorRenewListener {

		@Override
		public String toString() {
			return this.getClass().getSimpleName() + "(" + name + ")";
		}

		private final String name;

		private final int registerOps;

		private final Object attachnment;

		private final WasocSelectorWrapper selector;

		private SelectableChannel registeredChannel;


		public SelectorRegistrator(WasocSelectorWrapper selector, int registerOps, Object attachnment, String name) {
			this.name = name;
			this.selector = selector.addRenewListener(SelectorRegistrator.this);

			this.registerOps = registerOps;
			this.attachnment = attachnment;
		}

		public void destroy() {
			if (selector != null) {
				selector.removeRenewListener(SelectorRegistrator.this);
			}
		}

		public SelectionKey register(SelectableChannel channel) {
			// Registering a different channel closes the previously registered one, so each
			// registrator owns only one open channel at a time.
			if (registeredChannel != null && !registeredChannel.equals(channel)) {
				try {
					registeredChannel.close();
				} catch (IOException e) {
					log.warn("{} can not close channel {}! ", this, registeredChannel);
				}
			}
			// If the selector was closed, it is renewed once. If it still cannot be obtained, the
			// new channel is closed and null is returned, because no selector is available to
			// serve it.
			if (channel != null && selector.getSelector() == null) {
				try {
					log.warn("{} renew already closed selector {}! ", this, selector);
					selector.renew();
				} catch (IOException e) {
					log.warn("{} can not renew selector {}! ", this, selector);
				}
				if (selector.getSelector() == null) {
					try {
						channel.close();
					} catch (IOException e) {
						log.warn("{} can not close channel {}! ", this, channel);
					}
					return null;
				}
			}
			registeredChannel = channel;
			if (channel != null) {
				try {
					return channel.register(selector.getSelector(), registerOps, attachnment);
				} catch (ClosedChannelException e) {
					log.warn("{} can not register closed channel {} to selector! ", this, channel);
				}
			}
			return null;
		}

		// selector.SelectorRenewListener method
		@Override
		public void onSelectorRenew(Selector oldSelector, Selector newSelector) {
			if (registeredChannel != null) {
				try {
					registeredChannel.register(newSelector, registerOps, attachnment);
				} catch (ClosedChannelException e) {
					registeredChannel = null;
				}
			}
		}
	}

	public static class SocketConfiguration {
		public InetAddress address = null;
		public int port = -1;
		public boolean serverSocket = false;
		public int socketReadTimeout = 60000;
		public boolean useTcpNoDelay = true;
		public boolean resuseAddr = true;
		public boolean blocking = false;
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("SocketConfiguration [address=");
			builder.append(address);
			builder.append(", port=");
			builder.append(port);
			builder.append(", serverSocket=");
			builder.append(serverSocket);
			builder.append(", socketReadTimeout=");
			builder.append(socketReadTimeout);
			builder.append(", useTcpNoDelay=");
			builder.append(useTcpNoDelay);
			builder.append(", resuseAddr=");
			builder.append(resuseAddr);
			builder.append(", blocking=");
			builder.append(blocking);
			builder.append("]");
			return builder.toString();
		}
	};


	// ================ data members ================

	// communication

	volatile SocketChannel channel;

	private volatile ServerSocketChannel serverSocketChannel;

	private ByteBuffer readBuffer = ByteBuffer.allocate(INITIAL_READ_BUFFER_SIZE);

	private ByteBuffer writeBuffer = ByteBuffer.allocate(INITIAL_WRITE_BUFFER_SIZE);


	// configuration

	/**
	 * mainly used as log message prefix
	 */
	private final String socketDescription;

	private final SocketConfiguration configuration = new SocketConfiguration();

	private String logPrefix = "-not initialized-";


	// internal values

	private boolean socketClosedException = false;

	private long lastSocketOperationTime;


	// other

	private SelectorRegistrator socketRegistrator = null;

	private SelectorRegistrator serverSocketRegistrator = null;

	private NioSocketStateTracker stateTracker;


	// ================ ctors and initialization methods ================

	protected NioSocketController(String description) {
		socketDescription = description;
		trackRemoteSocketOperation();
		log.trace("NioSocketController({}) created -> {}", description, this);
	}

	/**
	 * register a state tracker to track incoming socket messages and statistics
	 * of these messages. Any old state tracker is replaced.
	 *
	 * @param stateTracker
	 */
	public void registerStateTracker(NioSocketStateTracker stateTracker) {
		this.stateTracker = stateTracker;
	}

	private void trackRemoteSocketOperation() {
		lastSocketOperationTime = System.currentTimeMillis();
	}


	@Override
	public String toString() {
		return "WaSocCon[" + socketDescription + "]-Ctr";
	}

	private String logPrefix() {
		return logPrefix;
	}

	public String getSocketDescription() {
		return socketDescription;
	}

	public long idleTime() {
		return idleTime(System.currentTimeMillis());
	}

	/**
	 * The idle time counts from the last successful read or channel change, and from
	 * construction; own writes (e.g. alive telegrams) do not count.
	 */
	public long idleTime(long now) {
		return now - lastSocketOperationTime;
	}

	public SocketConfiguration getConfiguration() {
		return configuration;
	}

	public NioSocketController asServerSocket(InetAddress address, int port) {
		configuration.address = address;
		configuration.port = port;
		configuration.serverSocket = true;
		logPrefix = "localhost:" + port;
		return this;
	}

	public NioSocketController asClientSocket(InetAddress address, int port) {
		configuration.address = address;
		configuration.port = port;
		logPrefix = address + ":" + port;
		return this;
	}

	public NioSocketController withReadTimeout(int readTimeout) {
		configuration.socketReadTimeout = readTimeout;
		return this;
	}

	// ================ connection handling ================
	// bind + accept == server socket,
	// connect  == client socket

	public void connect() throws IOException {
		if (configuration.serverSocket) {
			accept();
		} else {
			connectClientSocket();
		}
	}

	protected void connectServerSocket() throws IOException {
		accept();
	}

	protected void connectClientSocket() throws IOException {
		log.trace("connectClientSocket() on {} (cfg: {})", logPrefix(), configuration);
		if (isConnected()) {
			return;
		}
		try {
			// connect
			SocketChannel ch;
			ch = SocketChannel.open();
			// This is a blocking connect on a freshly opened channel; non-blocking mode is
			// switched on only afterwards in configureClientChannel.
			ch.socket().connect(new InetSocketAddress(configuration.address, configuration.port));
			// configure
			configureClientChannel(ch);
			// set new open socket to controller
			socketClosedException = false;
			// The exception flag is reset only on a successful connect, so the next socket failure
			// is logged again at debug level.
			setSocketChannel(ch);
		} catch (IOException e) {
			// socket may be opened
			handleSocketConnectException(e);
		}
	}

	public void bind() throws IOException {
		log.trace("bind() on {} (cfg: {})", logPrefix(), configuration);

		if (!configuration.serverSocket) {
			throw new IllegalStateException("Can not bind client socket! " + this);
		}

		// close old
		if (channel != null) {
			disconnectClientSocket();
		}
		if (serverSocketChannel != null) {
			disconnectServerSocket();
		}

		// create new
		ServerSocketChannel ch = ServerSocketChannel.open();

		// configure new
		configureServerChannel(ch);

		// set new open socket to controller
		setServerSocketChannel(ch);

		// bind listener on new open socket
		InetSocketAddress address = new InetSocketAddress(configuration.address, configuration.port);
		// The channel is registered with the selector before bind, so the selector sees the
		// listener as soon as it is bound.
		ch.socket().bind(address);

		log.trace("{} - bound socket to {}... ", logPrefix(), address);
	}

	public void accept() throws IOException {
		log.trace("accept() on {} (cfg: {})", logPrefix(), configuration);

		if (!configuration.serverSocket) {
			throw new IllegalStateException("Can not accept on client socket! " + this);
		}

		try {
			// use old socket channel to convert in registered client socket
			SocketChannel ch = channel;
			// Any current client is closed first, because accept() always starts a fresh
			// connection.
			if (ch != null) {
				try {
					ch.close();
				} catch (Exception e) {
					log.warn("Unexpected Exception closing old channel {}: {}", channel, e);
				}
				this.channel = null;
			}

			// A missing or closed listener is recreated here, which lets repeated accept() calls
			// run after a client was taken or dropped.
			if (serverSocketChannel == null || serverSocketChannel.socket().isClosed()) {
				bind();
			}

			if (channel != null) {
				log.debug("{} - accept returns because already connected with {}", logPrefix(), channel.socket());
			} else {
				// receive new connection
				SocketChannel newChannel = serverSocketChannel.accept();
				if (newChannel != null) {
					// allow only one connection: close serverSocketChannel
					safeCloseChannel(serverSocketChannel);
					serverSocketChannel = null;

					SocketChannel oldChannel = channel;
					if (oldChannel != null) {
						log.warn("{} - receives new client connection {} while there is still an old one active: {} -> close old connection...", logPrefix(), newChannel, oldChannel);
						safeCloseChannel(oldChannel);
					}
					configureClientChannel(newChannel);
					logPrefix = "localhost:" + configuration.port + "<->" + String.valueOf(newChannel.getRemoteAddress());
					Socket socket = newChannel.socket();
					setSocketChannel(newChannel);
					log.trace("{} - accepted connection from {}... ", logPrefix(), socket);
				} else {
					// no blocking mode
					log.trace("{} - accept returns without connection", logPrefix());
				}
			}
		} catch (IOException e) {
			// socket may be opened
			handleSocketConnectException(e);
		}
	}

	private void configureClientChannel(SocketChannel ch) throws IOException {
		ch.socket().setSoTimeout(configuration.socketReadTimeout);
		ch.socket().setTcpNoDelay(configuration.useTcpNoDelay);
		ch.socket().setReuseAddress(configuration.resuseAddr);
		// The selector needs non-blocking mode; with the default configuration, reads and writes
		// may therefore transfer zero bytes.
		ch.configureBlocking(configuration.blocking); //!!!!!!! for selector mode
	}

	private void configureServerChannel(ServerSocketChannel ch) throws IOException {
		ch.socket().setReuseAddress(configuration.resuseAddr);
		ch.configureBlocking(false);
	}


	// ================ read / write handling ================

	protected void extendReadBuffer() {
		extendReadBuffer(readBuffer.capacity() + DEFAULT_READ_BUFFER_EXTEND_SIZE);
	}

	/**
	 * The buffer is flipped and its contents copied, so the new buffer keeps all buffered bytes
	 * and stays in write mode at the same position.
	 */
	protected void extendReadBuffer(int newCapacity) {
		int oldCapacity = readBuffer.capacity();
		String oldBufferStr = String.valueOf(readBuffer);
		ByteBuffer newBuffer = ByteBuffer.allocate(newCapacity);
		readBuffer.flip();
		newBuffer.put(readBuffer);
		readBuffer = newBuffer;
		String newBufferStr = String.valueOf(readBuffer);
		log.info("{}.extendReadBuffer(...) - extend capacity of read buffer from {} to {} bytes! (Buffer changes from {} to {})", logPrefix(), oldCapacity, newCapacity, oldBufferStr, newBufferStr);
	}

	/**
	 * Buffered but unsent bytes are kept in order; the new buffer stays in write mode so send()
	 * can keep appending.
	 */
	protected void extendWriteBuffer(int newCapacity) {
		log.info("{}.extendWriteBuffer(...) - extend capacity of write buffer from {} to {} bytes!", logPrefix(), writeBuffer.capacity(), newCapacity);
		ByteBuffer newBuffer = ByteBuffer.allocate(newCapacity);
		writeBuffer.flip();
		newBuffer.put(writeBuffer);
		writeBuffer = newBuffer;
	}

	public boolean isWriteBufferEmpty() {
		return (writeBuffer.position() <= 0);
	}

	public int getBytesInWriteBuffer() {
		return writeBuffer.position();
	}

	public int getBytesInReadBuffer() {
		return readBuffer.position();
	}

	/**
	 *
	 * @return true if there was anything to write, false otherwise
	 * @throws IOException
	 */
	public boolean flushToChannel() throws IOException {
		if (writeBuffer.position() <= 0) {
			// nothing in writebuffer
			log.trace("{}.flushToChannel() - nothing in byte buffer to write to channel: {}", logPrefix(), writeBuffer);
			return false;
		}

		log.trace("{}.flushToChannel() - write byte buffer to channel: {}", logPrefix(), writeBuffer);

		try {
			if (log.isTraceEnabled()) {
				byte[] bytes = bufferToByteArray(writeBuffer);
				log.trace("{} - before write: found {} bytes in write buffer {} : {}", logPrefix(), bytes.length, writeBuffer, writeBuffer.array());
				log.trace("{} - before write: bytes in write buffer: {}", logPrefix(), bytes);
				log.trace("{} - before write: hex   in write buffer: {}", logPrefix(), toHex(bytes));
			}

			// prepare for write -> switch from write to read mode
			writeBuffer.flip();
			// write
			int writtenBytes = this.channel.write(writeBuffer);
			// prepare for more reads -> switch from read to write mode and compact buffer
			writeBuffer.compact();

			if (log.isTraceEnabled()) {
				byte[] bytes = bufferToByteArray(writeBuffer);
				log.trace("{} - written {} bytes...", logPrefix(), writtenBytes);
				log.trace("{} - after write: found {} bytes in write buffer {} : {}", logPrefix(), bytes.length, writeBuffer, writeBuffer.array());
				log.trace("{} - after write: bytes in write buffer: {}", logPrefix(), bytes);
				log.trace("{} - after write: hex   in write buffer: {}", logPrefix(), toHex(bytes));
			}

			// Returns true whenever bytes were buffered, even if a non-blocking write sent zero of
			// them; the remaining bytes are retried by later flushes.
			return true;
		} catch (IOException e) {
			// back to write mode, keeping the unsent bytes as every other disconnect does
			writeBuffer.compact();
			handleSocketSendException(e);
			// may throw exception
			return false;
		}
	}


	public boolean send(byte[] bytes) throws IOException {
		if(log.isTraceEnabled()) {
			log.trace("{}.send({})", logPrefix(), toHex(bytes));
			log.trace("{} ... bytes: {}", logPrefix(), bytes);
		}

		final boolean bytesReadyForWriting;

		if (channel == null) {
			// socket is closed
			handleSocketClosedDuringSend(bytes);
			// may throw exception
			return false;
		} else if (bytes == null || bytes.length == 0) {
			// nothing to write
			log.trace("{}.send({}) - no bytes to send", logPrefix(), bytes);
			bytesReadyForWriting = true;
		} else if (writeBuffer.remaining() < bytes.length) {
			// not enough capacity for new bytes or buffer is already extended
			log.trace("{}.send({}) - not enough remaining space in write buffer: {}", logPrefix(), bytes, writeBuffer);
			// The buffer grows only when the message exceeds the total capacity, to the message
			// length plus 10 bytes. Example: 3000 bytes grows the buffer to 3010.
			if (bytes.length > writeBuffer.capacity()) {
				log.debug("{}.send({}) - number of bytes to send ({}) do not fit into current write buffer with capacity {}! Bytes: {}", logPrefix(), bytes.length, bytes.length, writeBuffer.capacity(), bytes);
				int newCapacity = bytes.length + 10;
				extendWriteBuffer(newCapacity);
			}
			// try to flush write buffer
			if (writeBuffer.remaining() < bytes.length) {
				flushToChannel();
			}
			if (writeBuffer.remaining() >= bytes.length) {
				// try to append to write buffer again
				writeBuffer.put(bytes);
				bytesReadyForWriting = true;
			} else {
				// do not use buffer -> try to write directly to channel
				// will not work, because we have to keep stream ordering...
				// therefore return false
				log.warn("{}.send({}) - number of bytes to send ({}) do not fit into current write buffer because there are still bytes to flush! (Total capacity: {}, remaining capacity: {}, bytes: {}, buffer: {})", logPrefix(),
						bytes.length, bytes.length, writeBuffer.capacity(), writeBuffer.remaining(), bytes, writeBuffer);
				// not enough space left in write buffer -> even after trying to flush does not have enough space
				// return false
				return false;
			}
		} else {
			if(log.isTraceEnabled()) log.trace("{} send appends #{} bytes to write buffer: {}", logPrefix(), bytes.length, toHex(bytes));
			writeBuffer.put(bytes);
			bytesReadyForWriting = true;
		}

		// flush bytes to channel? Nagle configuration should do this for us
		if (!isWriteBufferEmpty()) {
			flushToChannel();
		}

		return bytesReadyForWriting;
	}

	public List<byte[]> receiveTelegrams(ByteStreamTelegramFilter filter) throws IOException {
		log.trace("{}.receive({})", logPrefix(), filter);

		int count = 0;

		if (channel == null) {
			// socket is closed
			handleSocketClosedDuringReceive(filter);

			return Collections.emptyList();
		}

		// TODO problem is?!: remembered by SocketChannel.read(ByteBuffer) docs. If a read operation is interrupted by an exception, its state is lost
		// TODO? rather do not switch from CLOSED directly to MOVEMENT because of socket exceptions like timeout
		try {

			count = channel.read(readBuffer);
			if (count > 0) {
				trackRemoteSocketOperation();
				log.trace("{} - received {} bytes from channel {}", logPrefix(), count, channel);
			} else if (count < 0) {
				log.trace("{} - receive reached end-of-stream (-1 bytes read)", logPrefix());
				handleEndOfStream();
			} else {
				// A zero-byte read into a full buffer would repeat forever, so the read buffer
				// grows by 1024 bytes and the next call can make progress.
				if (readBuffer.hasRemaining()) {
					// not an error
					log.trace("{} - received {} bytes (no bytes received, but read buffer still has space left. Read buffer: {})", logPrefix(), count, readBuffer);
				} else {
					// no error (but warn because no bytes were read, even read buffer has not enough space)
					// NOTE: receiveTelegrams() has to be called in a loop
					// will be processed at least once, because readBuffer always has min capacity 1
					// -> warn and extend size of readBuffer
					log.warn("{} - received {} bytes (no bytes received because read buffer is full -> extend it. Read buffer: {})", logPrefix(), count, readBuffer);
					extendReadBuffer();
				}
			}
		} catch (IOException e) {
			handleSocketReceiveException(e);
		}

		// Position equals the number of valid bytes, because the read buffer is kept in write mode
		// between calls.
		int nbytes = readBuffer.position();
		if (log.isTraceEnabled()) {
			// do not use readBuffer.array() : the backing array might be larger than actual buffer length!
			byte[] bytes = bufferToByteArray(readBuffer);
			log.trace("{} - found {} bytes in buffer {} : {}", logPrefix(), nbytes, readBuffer, readBuffer.array());
			log.trace("{} - bytes in buffer: {}", logPrefix(), bytes);
			log.trace("{} - hex   in buffer: {}", logPrefix(), toHex(bytes));
		}

		LinkedList<byte[]> retval = new LinkedList<>();
		byte[] result = null;

		// Without a filter, every buffered byte is returned as one array and the buffer is
		// emptied.
		if (filter == null) {
			// no filter, return all available bytes
			if (nbytes > 0) {
				//TODO? keep original size or extend buffer if more encodings available
				result = bufferToByteArray(readBuffer);
				readBuffer.clear();

				// always return a list
				retval.add(result);
				// no additional bytes in buffer

				return retval;
			}
		} else {
			int offset = 0;
			if (nbytes > 0) {

				byte[] bytes;
				int bytesOffset;
				// Offsets from the backing array are used, so the filter works on the array
				// without copying it.
				if (readBuffer.hasArray()) {
					bytes = readBuffer.array();
					bytesOffset = readBuffer.arrayOffset();
				} else {
					bytes = bufferToByteArray(readBuffer);
					bytesOffset = offset;
				}

				//TODO refactor handle byte[], offset and length instead of byte[]
				int length = nbytes;

				// bytes already read from buffer that are no part of an encoding
				// or a (from the beginning of byte stream) encoded telegram
				int skipBytesInBuffer = 0;

				// bytes from buffer that belong to an encoding, only used for log and sanity check
				int foundBytesInBuffer = 0;

				// iteratively try to encode all telegrams in buffer
				while (bytesOffset < nbytes) {
					// extracts the next encoding at position offset or later
					TelegramFilterResult filterResult = filter.extractNextTelegram(bytes, bytesOffset, length);
					if (filterResult != null && filterResult.telegramFound()) {
						// found a telegram -> the retval matters (tails are not relevant in that case)

						// TODO replace byte[] by (byte[], int, int), set byte[] result only if empty list / last iteration
						// TODO create an elaborated data object to store result of filter incl. flag if telegram was found

						int startPos = filterResult.getOffset();
						// The filter's offset is an index into the whole backing array rather than
						// relative to bytesOffset, so the copy uses it directly. Example: offset 4
						// and length 6 copy bytes 4..9 and the next search starts at 10.
						int endPos = startPos + filterResult.getLength();
						result = Arrays.copyOfRange(bytes, startPos, endPos);
						retval.add(result);

						if (log.isTraceEnabled()) {
							log.trace("{} - found telegram at pos  {}..{} (telegram #{} from buffer of length: {}, used filter {}): {}", logPrefix(), startPos, endPos, retval.size(), nbytes, filter, toHex(result));
						}

						// increase counter of filtered data
						skipBytesInBuffer += startPos - bytesOffset;
						foundBytesInBuffer += filterResult.getLength();

						// prepare next iteration
						bytesOffset = endPos;
						// The length passed to the filter is always measured to the end of the
						// filled region (nbytes), not to the backing array's capacity.
						length = nbytes - endPos;
					} else {
						if (log.isTraceEnabled()) {
							log.trace("{} - found no telegram in buffer (using filter {})", logPrefix(), filter);
						}

						// bytes from current offset to end of buffer will be returned on next receiveTelegrams() call
						int skipBytes = (filterResult == null ? 0 : filterResult.getBytesToSkip());
						if (skipBytes > 0) {
							//TODO? sanity check to avoid look (if search algorithm does not do its work)?
							// increase number of buffer bytes that do not lead to the encoding of a telegram, next buffer content will contain the beginning of the next telegram
							skipBytesInBuffer += skipBytes;
						}

						// break on first incomplete telegram
						break;
					}
				}

				// remove found telegrams from read buffer
				skipBufferedBytes(skipBytesInBuffer + foundBytesInBuffer, nbytes, "skipp "+ retval.size() + " telegrams with totally " + foundBytesInBuffer + " bytes and skip " + skipBytesInBuffer + " additional bytes of the buffer (which can not contain a telegram according to filter result)");

				// Garbage is reported only when this call found no telegram at all; skipped bytes
				// that lie between found telegrams are not tracked.
				if (foundBytesInBuffer == 0 && skipBytesInBuffer > 0 && stateTracker != null) {
					stateTracker.trackReceivedGarbageBytes(skipBytesInBuffer);
				}
			}

			// callback filtered data
			return retval;
		}

		return retval;
	}

	private void skipBufferedBytes(int skipBytes, int fromTotalBytes, String reason) {
		// remove found telegrams from read buffer
		if (skipBytes <= 0) {
			// do not skip bytes from buffer, keep buffer
			log.trace("{} skip  {} / {}  bytes -> no bytes -> keep buffer (reason={})", logPrefix(), skipBytes, fromTotalBytes, reason);
		} else {
			String oldBufferStr = String.valueOf(readBuffer);
			// If the skip covers all valid bytes, clearing the buffer is equivalent to compacting
			// and is cheaper.
			if (skipBytes >= fromTotalBytes) {
				// all bytes belong to found telegrams or none of the additional bytes can contain the beginning of a telegram -> clear buffer
				log.trace("{} skip  {} / {}  bytes -> all bytes -> clear buffer (reason={})", logPrefix(), skipBytes, fromTotalBytes, reason);
				readBuffer.clear();
			} else {
				// some bytes of buffer do neither belong to encoding nor can they contain the beginning of the next telegram
				log.trace("{} skip {} / {} bytes -> cut head... (reason={})", logPrefix(), skipBytes, fromTotalBytes, reason);
				// The limit is set to the end of the valid data and the position to the cut point
				// before compact(), so the surviving tail is moved to index 0 and the buffer is
				// left ready for the next read. Example: 10 bytes with 6 skipped leaves 4 bytes
				// and position 4.
				readBuffer.limit(readBuffer.position());
				readBuffer.position(skipBytes);
				readBuffer.compact();

				if (log.isTraceEnabled()) {
					byte[] bytes = bufferToByteArray(readBuffer);
					log.trace("{} - after skip found {} bytes in buffer {} : {}", logPrefix(), bytes.length, readBuffer, readBuffer.array());
					log.trace("{} - after skip bytes in buffer: {}", logPrefix(), bytes);
					log.trace("{} - after skip hex   in buffer: {}", logPrefix(), toHex(bytes));
				}
			}
			String newBufferStr = String.valueOf(readBuffer);
			log.trace("skipped {} / {} bytes from buffer ({} -> {}) because {}", skipBytes, fromTotalBytes, oldBufferStr, newBufferStr, reason);
		}
	}

	private byte[] bufferToByteArray(ByteBuffer buffer) {
		// The buffer must be in write mode, with position marking the end of the data. The bytes
		// 0..position-1 are copied, and afterwards the position is back at the end, so the buffer
		// keeps appending correctly.
		byte[] bytes = new byte[buffer.position()];
		buffer.rewind();
		buffer.get(bytes, 0, bytes.length);
		return bytes;
	}

	private void setSocketChannel(SocketChannel ch) {
		this.channel = ch;
		if (socketRegistrator != null) {
			socketRegistrator.register(channel);
		}
		trackRemoteSocketOperation();
	}

	private void setServerSocketChannel(ServerSocketChannel ch) {
		this.serverSocketChannel = ch;
		if (serverSocketRegistrator != null) {
			serverSocketRegistrator.register(serverSocketChannel);
		}
		trackRemoteSocketOperation();
	}

	public void registerSelector(WasocSelectorWrapper selector, int operations, Object attachment) {
		log.trace("{}.registerSelector({}, {}, {})", logPrefix(), selector, operations, attachment);

		SelectorRegistrator oldSocketRegistrator = socketRegistrator;
		if (oldSocketRegistrator != null) {
			oldSocketRegistrator.destroy();
		}
		socketRegistrator = new SelectorRegistrator(selector, operations, attachment, getSocketDescription());
		socketRegistrator.register(channel);
	}

	public void registerSelectorOnServerSocketChannel(WasocSelectorWrapper selector, int operations, Object attachment) {
		log.trace("{}.registerSelectorOnServerSocketChannel({}, {}, {})", logPrefix(), selector, operations, attachment);

		SelectorRegistrator oldSocketRegistrator = serverSocketRegistrator;
		if (oldSocketRegistrator != null) {
			oldSocketRegistrator.destroy();
		}
		serverSocketRegistrator = new SelectorRegistrator(selector, operations, attachment, getSocketDescription());
		serverSocketRegistrator.register(serverSocketChannel);
	}

	public void deregisterSelector() {
		log.trace("{}.deregisterSelector()", logPrefix());
		if (socketRegistrator != null) {
			socketRegistrator.destroy();
		}
		if (serverSocketRegistrator != null) {
			serverSocketRegistrator.destroy();
		}
		socketRegistrator = null;
		serverSocketRegistrator = null;
	}

	public boolean isServerSocket() {
		return configuration.serverSocket;
	}

	public boolean isClientSocket() {
		return !configuration.serverSocket;
	}

	public boolean isConnected() {
		// A channel that is open but not connected is dropped without being closed.
		if (channel != null && !channel.isConnected()) {
			log.trace("{}.isConnected() -> set not connected channel to null", logPrefix());
			// not connected, but not closed -> be nice !-)
			channel = null;
		}
		return ((channel != null) && channel.isConnected());
	}

	public boolean isServerSocketBound() {
		return (serverSocketChannel != null);
	}


	// ================ disconnect ================

	private void disconnectClientSocket() throws IOException {
		log.trace("{}.disconnectClientSocket()", logPrefix());
		SocketChannel ch = channel;
		if (ch != null) {
			try {
				ch.close();
			} catch (IOException e) {
				handleSocketCloseException(e);
			}
			channel = null;
		}
	}

	private void disconnectServerSocket() throws IOException {
		log.trace("{}.disconnectServerSocket()", logPrefix());
		if (channel != null) {
			// close first client socket if exists
			disconnectClientSocket();
		}
		ServerSocketChannel ch = serverSocketChannel;
		if (ch != null) {
			try {
				ch.close();
			} catch (IOException e) {
				handleSocketCloseException(e);
			}
			serverSocketChannel = null;
		}
	}

	// ================ close/disconnect methods ================


	public void disconnect() throws IOException {
		disconnectClientSocket();
	}

	public void unbind() throws IOException {
		disconnectServerSocket();
	}



	// ================ other methods ================

	public SocketChannel getChannel() {
		return this.channel;
	}

	public ServerSocketChannel getServerChannel() {
		return this.serverSocketChannel;
	}

	protected void safeCloseChannel(ServerSocketChannel ch) {
		if (ch != null) {
			try {
				ch.close();
			} catch (Throwable e) {
				log.warn("exception in {} closing server socket channel {}: {}", this, ch, e);
			}
		}
	}

	protected void safeCloseChannel(SocketChannel ch) {
		if (ch != null) {
			try {
				ch.close();
			} catch (Throwable e) {
				log.warn("exception in {} closing socket channel {}: {}", this, ch, e);
			}
		}
	}

	public int getReadBufferCapacity() {
		return readBuffer.capacity();
	}

	public int getWriteBufferCapacity() {
		return writeBuffer.capacity();
	}

	/**
	 * End of stream means the peer closed the connection, so the channel is closed and nulled;
	 * isConnected() then reports false.
	 */
	protected void handleEndOfStream() throws IOException {
		// received -1 -> EOF -> disconnect
		disconnectClientSocket();
		log.trace("{}.handleEndOfStream()", logPrefix());
	}

	protected void handleSocketConnectException(IOException e) throws IOException {
		log.trace("{}.handleSocketConnectException({})", logPrefix(), e, e);
		handleSocketClosedException(e);
		// may throw exception
	}

	/**
	 * The client channel is closed before the exception is rethrown, so the next connect() starts
	 * clean.
	 */
	protected void handleSocketSendException(IOException e) throws IOException {
		// disconnect to be able to reconnect...
		disconnectClientSocket();
		log.trace("{}.handleSocketSendException({})", logPrefix(), e, e);
		throw e;
	}

	protected void handleSocketClosedDuringSend(byte[] bytes) throws IOException {
		// disconnect to be able to reconnect...
		disconnectClientSocket();
		if (log.isTraceEnabled()) log.trace("{}.handleSocketClosedDuringSend({})", logPrefix(), toHex(bytes));
	}

	protected void handleSocketReceiveException(IOException e) throws IOException {
		log.trace("{}.handleSocketReceiveException({})", logPrefix(), e, e);
		handleSocketClosedException(e);
        // may throw exception
	}

	protected void handleSocketClosedDuringReceive(ByteStreamTelegramFilter filter) throws IOException {
		//TODO disconnectServerSocket -> back to start on new connection?!?
		// disconnect to be able to reconnect...
		disconnectClientSocket();
		log.trace("{}.handleSocketClosedDuringReceive({})", logPrefix(), filter);
	}

	/**
	 * The first failure since the last successful connect is logged at debug level; every failure
	 * still disconnects and is rethrown to the caller.
	 */
	protected void handleSocketClosedException(IOException e) throws IOException {
		// disconnect to be able to reconnect...
		disconnectClientSocket();

		if (!socketClosedException) {
			log.debug("{} caught socked exception (-> socket closed): {}: {}", this, e.getClass().getName(), e.getMessage());
			socketClosedException = true;
		}
		throw e;
	}

	/**
	 * The channel is closed again and set to null so that a failed close never leaves a stale
	 * reference.
	 */
	protected void handleSocketCloseException(IOException e) throws IOException {
		disconnectClientSocket();
		log.trace("{}.handleSocketCloseException({})", logPrefix(), e, e);
		log.warn("{} caught exception during closing socket: {}", this, e, e);
	}
}
