// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// accepts TCP sessions at the addresses it is bound to, on one selector thread; the session events run on its
// executor unless the configuration's thread model is MANUAL.
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSession;

public class SocketAcceptor implements IoAcceptor
{
	private final NioProcessor processor = new NioProcessor("SocketAcceptor");
	private final Executor executor;
	private final Map<SocketAddress, Binding> bindings = new ConcurrentHashMap<SocketAddress, Binding>();

	public SocketAcceptor()
	{
		this(1, NioProcessor.getDefaultExecutor());
	}

	// one selector thread serves all sessions, whatever the processor count
	public SocketAcceptor(int processorCount, Executor executor)
	{
		this.executor = executor;
	}

	public void bind(SocketAddress address, IoHandler handler, IoServiceConfig config) throws IOException
	{
		SocketAcceptorConfig acceptorConfig = config == null ? new SocketAcceptorConfig() : (SocketAcceptorConfig) config;
		ServerSocketChannel channel = ServerSocketChannel.open();
		try
		{
			channel.socket().setReuseAddress(acceptorConfig.isReuseAddress());
			channel.bind(address, acceptorConfig.getBacklog());
			channel.configureBlocking(false);
		}
		catch (IOException e)
		{
			channel.close();
			throw e;
		}
		Binding binding = new Binding(channel, handler, acceptorConfig);
		bindings.put(address, binding);
		processor.register(channel, SelectionKey.OP_ACCEPT, binding);
	}

	public void unbind(SocketAddress address)
	{
		Binding binding = bindings.remove(address);
		if (binding != null)
		{
			binding.close();
			for (SocketSessionImpl session : binding.sessions)
				session.close();
		}
	}

	// stops accepting at the address; the sessions accepted there go on
	public void suspend(SocketAddress address)
	{
		Binding binding = bindings.remove(address);
		if (binding != null)
			binding.close();
	}

	public Set<SocketAddress> getManagedServiceAddresses()
	{
		return new HashSet<SocketAddress>(bindings.keySet());
	}

	private class Binding implements NioProcessor.Client
	{
		private final ServerSocketChannel channel;
		private final IoHandler handler;
		private final IoServiceConfig config;
		private final Set<SocketSessionImpl> sessions = ConcurrentHashMap.newKeySet();

		private final Consumer<IoSession> onSessionClose = new Consumer<IoSession>()
		{
			public void accept(IoSession session)
			{
				sessions.remove(session);
			}
		};

		Binding(ServerSocketChannel channel, IoHandler handler, IoServiceConfig config)
		{
			this.channel = channel;
			this.handler = handler;
			this.config = config;
		}

		public void ready(SelectionKey key) throws IOException
		{
			SocketChannel accepted;
			while ((accepted = channel.accept()) != null)
			{
				try
				{
					SocketSessionImpl session = new SocketSessionImpl(processor, accepted, handler, config, executor, onSessionClose);
					sessions.add(session);
					session.start(null);
				}
				catch (IOException e)
				{
					accepted.close();
				}
			}
		}

		public void tick(long now)
		{
		}

		void close()
		{
			processor.removeClient(this);
			try
			{
				channel.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
