// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// connects TCP sessions, on one selector thread; the session events run on its executor unless the
// configuration's thread model is MANUAL.
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.support.DefaultIoFuture;

public class SocketConnector
{
	private static final Consumer<IoSession> NOTHING = new Consumer<IoSession>()
	{
		public void accept(IoSession session)
		{
		}
	};

	private final NioProcessor processor = new NioProcessor("SocketConnector");
	private final Executor executor;

	public SocketConnector()
	{
		this(1, NioProcessor.getDefaultExecutor());
	}

	// one selector thread serves all sessions, whatever the processor count
	public SocketConnector(int processorCount, Executor executor)
	{
		this.executor = executor;
	}

	public ConnectFuture connect(SocketAddress address, IoHandler handler, IoServiceConfig config)
	{
		return connect(address, null, handler, config);
	}

	// the future's session throws a RuntimeIOException when the connect fails or times out
	public ConnectFuture connect(SocketAddress address, SocketAddress localAddress, IoHandler handler, IoServiceConfig config)
	{
		SocketConnectorConfig connectorConfig = config == null ? new SocketConnectorConfig() : (SocketConnectorConfig) config;
		DefaultIoFuture future = new DefaultIoFuture(null);
		SocketChannel channel = null;
		try
		{
			channel = SocketChannel.open();
			if (localAddress != null)
				channel.bind(localAddress);
			channel.configureBlocking(false);
			Connect connect = new Connect(channel, handler, connectorConfig, future);
			if (channel.connect(address))
				processor.execute(connect);
			else
				processor.register(channel, SelectionKey.OP_CONNECT, connect);
		}
		catch (IOException e)
		{
			close(channel);
			future.setException(new RuntimeIOException(e));
		}
		return future;
	}

	private static void close(SocketChannel channel)
	{
		try
		{
			if (channel != null)
				channel.close();
		}
		catch (IOException e)
		{
		}
	}

	// a connect under way
	private class Connect implements NioProcessor.Client, Runnable
	{
		private final SocketChannel channel;
		private final IoHandler handler;
		private final IoServiceConfig config;
		private final DefaultIoFuture future;
		private final long deadline;

		Connect(SocketChannel channel, IoHandler handler, SocketConnectorConfig config, DefaultIoFuture future)
		{
			this.channel = channel;
			this.handler = handler;
			this.config = config;
			this.future = future;
			this.deadline = System.currentTimeMillis() + config.getConnectTimeout() * 1000L;
		}

		// the channel connected at once
		public void run()
		{
			connected(null);
		}

		public void ready(SelectionKey key)
		{
			try
			{
				if (channel.finishConnect())
					connected(key);
			}
			catch (IOException e)
			{
				failed(key, new RuntimeIOException(e));
			}
		}

		public void tick(long now)
		{
			if (now >= deadline)
				failed(null, new RuntimeIOException("connect timed out"));
		}

		private void connected(SelectionKey key)
		{
			processor.removeClient(this);
			try
			{
				SocketSessionImpl session = new SocketSessionImpl(processor, channel, handler, config, executor, NOTHING);
				session.start(key);
				future.setSession(session);
			}
			catch (IOException e)
			{
				failed(key, new RuntimeIOException(e));
			}
		}

		private void failed(SelectionKey key, RuntimeIOException exception)
		{
			processor.removeClient(this);
			if (key != null)
				key.cancel();
			close(channel);
			future.setException(exception);
		}
	}
}
