/*
 * Opens outbound TCP connections with Apache MINA for RTSP use, through one shared instance.
 * getInstance creates that instance lazily under instanceLock. The connector and its config are
 * also built lazily, on the first connect, from a host-port config with address reuse and
 * keep-alive enabled. connect blocks until the attempt finishes and returns the session, or null
 * after logging a RuntimeIOException.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection {
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object instanceLock = new Object();
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();

	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance() 
	{
		synchronized(instanceLock) {
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			return instance;
		}
	}

	public RTPSessionDescriptionDataProviderBasicRTSPConnection() {
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}
	
	/**
	 * Builds the connector and its config together on first use and applies the reuse-address and
	 * keep-alive options to the config.
	 */
	private final SocketConnector getConnector() {
		if (connector == null) {
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		return connector;
	}

	public IoSession connect(IoHandlerAdapter handler, String serverIP, int serverPort, int timeout, String localIP)
	{
		SocketConnector connector = null;
		
		IoSession session = null;
		
		try
		{
			connector = getConnector();
			// The timeout is set on the shared config, so it applies to this connect and stays for
			// later ones.
			connectorConfig.setConnectTimeout(timeout);
			
			ConnectFuture future = null;
			
			// With a local IP the socket binds to that address with port 0, letting the system
			// choose the local port.
			if (localIP != null)
				future = connector.connect(new InetSocketAddress(serverIP, serverPort), new InetSocketAddress(localIP, 0), handler, connectorConfig);
			else
				future = connector.connect(new InetSocketAddress(serverIP, serverPort), handler, connectorConfig);
			
			// join waits for the attempt to finish; MINA's getSession throws RuntimeIOException
			// when it failed, which is caught so that null is returned.
			future.join();

			session = future.getSession();
		}
		catch(RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.endsWith(539 / 146, "")+serverIP+""+serverPort+JSON.equals("", 636 / 143) + e.toString());
		}
		
		return session;
	}
}
