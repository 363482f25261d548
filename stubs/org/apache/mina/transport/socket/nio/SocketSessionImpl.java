// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// a TCP session: reads on the selector thread, queues the writes and sends them when the socket takes them.
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

class SocketSessionImpl extends BaseIoSession implements NioProcessor.Client
{
	private final NioProcessor processor;
	private final SocketChannel channel;
	private final SocketAddress localAddress;
	private final SocketAddress remoteAddress;
	private final int readBufferSize;
	// called when the session is closed
	private final Consumer<IoSession> onClose;
	private final Queue<Write> writeQueue = new ConcurrentLinkedQueue<Write>();
	private final AtomicBoolean flushScheduled = new AtomicBoolean(false);
	private SelectionKey key = null;

	private final Runnable flushTask = new Runnable()
	{
		public void run()
		{
			flushOrClose();
		}
	};

	// a queued request with the bytes it sends
	private static class Write
	{
		final IoFilter.WriteRequest request;
		final java.nio.ByteBuffer[] buffers;
		final int size;

		Write(IoFilter.WriteRequest request, java.nio.ByteBuffer[] buffers)
		{
			this.request = request;
			this.buffers = buffers;
			int size = 0;
			for (java.nio.ByteBuffer buffer : buffers)
				size += buffer.remaining();
			this.size = size;
		}
	}

	SocketSessionImpl(NioProcessor processor, SocketChannel channel, IoHandler handler, IoServiceConfig config, Executor executor, Consumer<IoSession> onClose) throws IOException
	{
		this.processor = processor;
		this.channel = channel;
		this.onClose = onClose;
		SocketSessionConfig sessionConfig = (SocketSessionConfig) config.getSessionConfig();
		Socket socket = channel.socket();
		socket.setReuseAddress(sessionConfig.isReuseAddress());
		if (sessionConfig.getReceiveBufferSize() > 0)
			socket.setReceiveBufferSize(sessionConfig.getReceiveBufferSize());
		if (sessionConfig.getSendBufferSize() > 0)
			socket.setSendBufferSize(sessionConfig.getSendBufferSize());
		if (sessionConfig.getTrafficClass() >= 0)
			socket.setTrafficClass(sessionConfig.getTrafficClass());
		socket.setKeepAlive(sessionConfig.isKeepAlive());
		socket.setOOBInline(sessionConfig.isOobInline());
		if (sessionConfig.getSoLinger() >= 0)
			socket.setSoLinger(true, sessionConfig.getSoLinger());
		socket.setTcpNoDelay(sessionConfig.isTcpNoDelay());
		this.readBufferSize = Math.max(sessionConfig.getReadBufferSize(), 64);
		this.localAddress = socket.getLocalSocketAddress();
		this.remoteAddress = socket.getRemoteSocketAddress();
		channel.configureBlocking(false);
		initFilterChain(handler, config, executor);
	}

	// starts reading, on the selector thread, with the key the channel was connected with or a new one
	void start(SelectionKey connectKey) throws IOException
	{
		if (connectKey != null)
		{
			key = connectKey;
			key.attach(this);
			key.interestOps(SelectionKey.OP_READ);
		}
		else
			key = processor.registerNow(channel, SelectionKey.OP_READ, this);
		processor.addClient(this);
		getFilterChain().fireSessionCreated(this);
		getFilterChain().fireSessionOpened(this);
	}

	public SocketAddress getLocalAddress()
	{
		return localAddress;
	}

	public SocketAddress getRemoteAddress()
	{
		return remoteAddress;
	}

	public void ready(SelectionKey key) throws IOException
	{
		try
		{
			if (key.isReadable())
				read();
			if (key.isValid() && key.isWritable())
				flush();
		}
		catch (IOException e)
		{
			getFilterChain().fireExceptionCaught(this, e);
			closeNow();
		}
	}

	public void tick(long now)
	{
		checkIdle(now);
	}

	private void read() throws IOException
	{
		java.nio.ByteBuffer buffer = processor.getReadBuffer(readBufferSize);
		int count = channel.read(buffer);
		if (count < 0)
		{
			closeNow();
			return;
		}
		if (count == 0)
			return;
		byte[] bytes = new byte[count];
		buffer.flip();
		buffer.get(bytes);
		dataRead(count);
		getFilterChain().fireMessageReceived(this, ByteBuffer.wrap(bytes));
	}

	// the bytes a message sends: a buffer that carries a FastMinaMessage sends the message's buffers instead
	private static java.nio.ByteBuffer[] toBuffers(ByteBuffer message)
	{
		if (message.getExtra() instanceof FastMinaMessage)
		{
			List<ByteBuffer> bodyList = ((FastMinaMessage) message.getExtra()).getBodyList();
			java.nio.ByteBuffer[] buffers = new java.nio.ByteBuffer[bodyList.size()];
			for (int i = 0; i < buffers.length; i++)
				buffers[i] = bodyList.get(i).buf().duplicate();
			return buffers;
		}
		return new java.nio.ByteBuffer[] {message.buf().duplicate()};
	}

	public void doWrite(IoFilter.WriteRequest writeRequest)
	{
		Object message = writeRequest.getMessage();
		if (!(message instanceof ByteBuffer))
			throw new IllegalArgumentException("no encoder made bytes of " + message.getClass().getName());
		Write write = new Write(writeRequest, toBuffers((ByteBuffer) message));
		writeScheduled(write.size);
		if (closed)
		{
			writeFailed(writeRequest, write.size);
			return;
		}
		writeQueue.add(write);
		if (closed && writeQueue.remove(write))
		{
			writeFailed(writeRequest, write.size);
			return;
		}
		if (flushScheduled.compareAndSet(false, true))
			processor.execute(flushTask);
	}

	public long getFirstWriteRequestId()
	{
		Write write = writeQueue.peek();
		return write == null ? -1 : write.request.getWriteId();
	}

	// sends what the socket takes of the queued writes; a closing session is closed once they are sent
	private void flush() throws IOException
	{
		flushScheduled.set(false);
		Write write;
		while ((write = writeQueue.peek()) != null)
		{
			long count = channel.write(write.buffers);
			if (count > 0)
				writeProgress(write.request, count);
			if (write.buffers.length > 0 && write.buffers[write.buffers.length - 1].hasRemaining())
			{
				key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				return;
			}
			writeQueue.poll();
			writeCompleted(write.request);
		}
		key.interestOps(SelectionKey.OP_READ);
		if (closing)
			closeNow();
	}

	private void flushOrClose()
	{
		if (closed || key == null)
			return;
		try
		{
			flush();
		}
		catch (IOException e)
		{
			getFilterChain().fireExceptionCaught(this, e);
			closeNow();
		}
	}

	public void close()
	{
		closing = true;
		processor.execute(flushTask);
	}

	// closes the channel at once, dropping the writes that wait (selector thread)
	void closeNow()
	{
		if (closed)
			return;
		closed = true;
		closing = true;
		if (key != null)
			key.cancel();
		try
		{
			channel.close();
		}
		catch (IOException e)
		{
		}
		processor.removeClient(this);
		Write write;
		while ((write = writeQueue.poll()) != null)
			writeFailed(write.request, write.size);
		onClose.accept(this);
		getFilterChain().fireSessionClosed(this);
	}
}
