// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// a UDP channel of an acceptor or a connector: it receives the datagrams on the selector thread and hands each
// to the session of its peer (of an acceptor, a session per peer; of a connector, its one session).
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

class DatagramBinding implements NioProcessor.Client
{
	private static final int MAX_DATAGRAM_SIZE = 65536;

	private final NioProcessor processor;
	private final DatagramChannel channel;
	private final SocketAddress localAddress;
	private final IoHandler handler;
	private final IoServiceConfig config;
	private final Executor executor;
	private final IoSessionRecycler recycler;
	private final Set<DatagramSessionImpl> sessions = ConcurrentHashMap.newKeySet();
	// the session of a connector
	private DatagramSessionImpl connectorSession = null;

	private final Consumer<IoSession> onSessionClose = new Consumer<IoSession>()
	{
		public void accept(IoSession session)
		{
			recycler.remove(session);
			sessions.remove(session);
			if (session == connectorSession)
				close();
		}
	};

	/**
	 * Opens the channel, with the session settings of the configuration, bound to localAddress (or any address when
	 * it is null).
	 */
	DatagramBinding(NioProcessor processor, SocketAddress localAddress, IoHandler handler, IoServiceConfig config, IoSessionRecycler recycler, Executor executor) throws IOException
	{
		this.processor = processor;
		this.handler = handler;
		this.config = config;
		this.executor = executor;
		this.recycler = recycler != null ? recycler : new ExpiringSessionRecycler();
		this.channel = DatagramChannel.open();
		try
		{
			((DatagramSessionConfigImpl) config.getSessionConfig()).apply(channel.socket());
			channel.bind(localAddress);
			channel.configureBlocking(false);
		}
		catch (IOException e)
		{
			channel.close();
			throw e;
		}
		this.localAddress = channel.getLocalAddress();
	}

	void register()
	{
		processor.register(channel, SelectionKey.OP_READ, this);
	}

	// makes the connector's session with the peer (null: any peer)
	DatagramSessionImpl connect(SocketAddress remoteAddress) throws IOException
	{
		if (remoteAddress != null)
			channel.connect(remoteAddress);
		connectorSession = newSession(remoteAddress);
		return connectorSession;
	}

	private DatagramSessionImpl newSession(SocketAddress remoteAddress)
	{
		DatagramSessionImpl session = new DatagramSessionImpl(channel, localAddress, remoteAddress, handler, config, executor, onSessionClose);
		sessions.add(session);
		recycler.put(session);
		session.getFilterChain().fireSessionCreated(session);
		session.getFilterChain().fireSessionOpened(session);
		return session;
	}

	public void ready(SelectionKey key) throws IOException
	{
		SocketAddress from;
		java.nio.ByteBuffer buffer = processor.getReadBuffer(MAX_DATAGRAM_SIZE);
		while ((from = channel.receive(buffer)) != null)
		{
			byte[] bytes = new byte[buffer.position()];
			buffer.flip();
			buffer.get(bytes);
			DatagramSessionImpl session = connectorSession;
			if (session == null)
			{
				session = (DatagramSessionImpl) recycler.recycle(localAddress, from);
				if (session == null)
					session = newSession(from);
			}
			session.dataRead(bytes.length);
			session.getFilterChain().fireMessageReceived(session, ByteBuffer.wrap(bytes));
			buffer = processor.getReadBuffer(MAX_DATAGRAM_SIZE);
		}
	}

	public void tick(long now)
	{
		for (DatagramSessionImpl session : sessions)
			session.checkIdle(now);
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

	// unbinds; the sessions are closed too unless they are to stay open
	void unbind(boolean closeSessions)
	{
		close();
		if (closeSessions)
		{
			for (DatagramSessionImpl session : sessions)
				session.close();
		}
	}
}
