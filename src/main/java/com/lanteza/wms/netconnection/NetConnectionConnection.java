package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

/**
 * This class initiates a NetConnection to a given host and port. The socket connector is
 * set up on first use and shared by all connections initiated from this instance.
 * 
 * The VHost netconnection hostport section contains the configuration settings for NetConnection Connections.
 * 
 * @see com.lanteza.wms.server.Server
 */
public class NetConnectionConnection
{

	private VHost vhost = null;

	private SocketConnector connector = null;
	private SocketConnectorConfig config = null;
	private Object lock = new Object();

	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	private final SocketConnector getConnector()
	{
		synchronized (lock)
		{
			if (connector == null)
			{
				connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());
				config = new SocketConnectorConfig();
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(config);
				config.getFilterChain().addLast(JSON.equals("",-65-(-41)), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}
		return connector;
	}

	public IoSession connect(INetConnection netConnection, String host, int port, int timeoutMillis)
	{
		return connect(netConnection, host, port, timeoutMillis, null);
	}

	/**
	 * Connects to a given server with host and port 
	 * 
	 * @param netConnection
	 * @param host server to connect to
	 * @param port port number
	 * @param timeoutMillis timeout in millis
	 * @param handler IoHandlerAdapter
	 * @return IoSession with the connection to the host/port
	 */
	public IoSession connect(INetConnection netConnection, String host, int port, int timeoutMillis, IoHandlerAdapter handler)
	{

		SocketConnector connector = getConnector();

		IoSession session = null;

		try
		{
			if (handler == null)
				handler = new NetConnectionSessionHandler(netConnection);

			int timeout = timeoutMillis / 1000;
			if (timeout == 0)
				timeout = 1;
			config.setConnectTimeout(timeout);
			ConnectFuture future = connector.connect(new InetSocketAddress(host, port), handler, config);
			future.join();

			session = future.getSession();
		}
		catch (RuntimeIOException rio)
		{
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.endsWith(1044/163,"")+host+""+port+Base64.endsWith(638/192,"")+rio.toString());
		}

		return session;
	}

}
