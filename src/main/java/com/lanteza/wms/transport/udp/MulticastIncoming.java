/*
 * Manages incoming multicast UDP receivers for a virtual host. bind starts one listener thread for
 * each address and port, wraps it in a connection, and records that connection in a list and a
 * count. unbind removes the connection and tells its listener to leave the group. init must run
 * first, because bind hands each listener the executor taken from the host's transport thread
 * pool. The list and the count are changed only while holding one lock object.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming
{
	
	private IVHost vhost = null;
	private int connectionIndex = -1;	
	private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;

	public void init(int connectorCount, IVHost vhost)
	{
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	/**
	 * Returns null when creating or binding the listener throws. The thread is a daemon, so it
	 * does not keep the JVM running, and it runs at maximum priority.
	 */
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig udpConfig, IUDPMessageHandler handler, String address, int port)
	{
		MulticastIncomingConnection connector = null;
		
		try
		{
			synchronized(lock)
			{
				MulticastListener incoming = new MulticastListener();
				incoming.bind(udpConfig, executor, handler, address, port);

				connector = new MulticastIncomingConnection(this, incoming);
				connections.add(connector);
				connectionCount++;

				incoming.setDaemon(true);
				incoming.setPriority(Thread.MAX_PRIORITY);
				incoming.start();				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.equals("", 57 * 47) + e.toString());
			e.printStackTrace();
		}
		
		
		
		return connector;
	}
	
	public void unbind(IUDPTransportIncomingConnection connector)
	{	
		MulticastIncomingConnection udpConnector = null;
		
		try
		{
			synchronized(lock)
			{
				// Only connections made by this instance and still tracked are removed, so a
				// repeated unbind does nothing.
				if (connector instanceof MulticastIncomingConnection && connections.contains(connector))
				{
					udpConnector = (MulticastIncomingConnection)connector;
					connectionCount--;
					connections.remove(udpConnector);
				}
			}
			
			// The connection is marked closed and its listener unbound outside the shared lock,
			// under the connection's own monitor, so this does not hold up other binds.
			if (udpConnector != null)
			{
				synchronized(udpConnector)
				{
					udpConnector.isOpen = false;
					udpConnector.listener.unbind();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.endsWith(13 * 27, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}
}
