// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// makes UDP sessions with a peer, on one selector thread; the session events run on its executor unless the
// configuration's thread model is MANUAL.
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.support.DefaultIoFuture;

public class DatagramConnector
{
	private final NioProcessor processor = new NioProcessor("DatagramConnector");
	private final Executor executor;

	public DatagramConnector(Executor executor)
	{
		this.executor = executor;
	}

	public ConnectFuture connect(SocketAddress address, IoHandler handler, IoServiceConfig config)
	{
		return connect(address, null, handler, config);
	}

	/**
	 * Binds a channel to localAddress (null: any) and connects it to address (null: it takes datagrams from any
	 * peer and writes to the destination each write names). The future is done at once.
	 */
	public ConnectFuture connect(SocketAddress address, SocketAddress localAddress, IoHandler handler, IoServiceConfig config)
	{
		DatagramConnectorConfig connectorConfig = config == null ? new DatagramConnectorConfig() : (DatagramConnectorConfig) config;
		DefaultIoFuture future = new DefaultIoFuture(null);
		DatagramBinding binding = null;
		try
		{
			binding = new DatagramBinding(processor, localAddress, handler, connectorConfig, connectorConfig.getSessionRecycler(), executor);
			future.setSession(binding.connect(address));
			binding.register();
		}
		catch (IOException e)
		{
			if (binding != null)
				binding.close();
			future.setException(new RuntimeIOException(e));
		}
		return future;
	}
}
