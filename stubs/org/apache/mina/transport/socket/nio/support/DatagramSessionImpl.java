// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// a UDP session: the datagrams between a local address and one peer; writes are sent at once.
package org.apache.mina.transport.socket.nio.support;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.common.support.BaseIoSession;

public class DatagramSessionImpl extends BaseIoSession
{
	private final DatagramChannel channel;
	private final SocketAddress localAddress;
	private final SocketAddress remoteAddress;
	private final Consumer<IoSession> onClose;
	private final Object closeLock = new Object();

	// (created by the datagram acceptor and connector) onClose is called when the session is closed
	public DatagramSessionImpl(DatagramChannel channel, SocketAddress localAddress, SocketAddress remoteAddress, IoHandler handler, IoServiceConfig config, Executor executor, Consumer<IoSession> onClose)
	{
		this.channel = channel;
		this.localAddress = localAddress;
		this.remoteAddress = remoteAddress;
		this.onClose = onClose;
		initFilterChain(handler, config, executor);
	}

	public SocketAddress getLocalAddress()
	{
		return localAddress;
	}

	public SocketAddress getRemoteAddress()
	{
		return remoteAddress;
	}

	// writes the message to the given peer instead of the session's
	public WriteFuture write(Object message, SocketAddress destination)
	{
		return super.write(message, destination);
	}

	public void doWrite(IoFilter.WriteRequest writeRequest)
	{
		Object message = writeRequest.getMessage();
		if (!(message instanceof ByteBuffer))
			throw new IllegalArgumentException("no encoder made bytes of " + message.getClass().getName());
		java.nio.ByteBuffer buffer = ((ByteBuffer) message).buf().duplicate();
		int size = buffer.remaining();
		writeScheduled(size);
		SocketAddress destination = writeRequest.getDestination() != null ? writeRequest.getDestination() : remoteAddress;
		try
		{
			// a full socket buffer drops the datagram
			int count = channel.isConnected() ? channel.write(buffer) : channel.send(buffer, destination);
			writeProgress(writeRequest, count);
			if (count < size)
				writeFailed(writeRequest, size - count);
			else
				writeCompleted(writeRequest);
		}
		catch (IOException e)
		{
			writeFailed(writeRequest, size);
			getFilterChain().fireExceptionCaught(this, e);
		}
	}

	public void close()
	{
		synchronized (closeLock)
		{
			if (closed)
				return;
			closing = true;
			closed = true;
		}
		onClose.accept(this);
		getFilterChain().fireSessionClosed(this);
	}
}
