/*
 * Creates outgoing multicast UDP connections for a virtual host, each with its own socket joined
 * and connected to the target group. Connections are spread across a fixed array of shared
 * UDPSender slots whose size is set by init. connect picks a slot with selectConnector, stores the
 * slot index in the connection and increments that slot's count. disconnect decrements the count
 * and closes the socket. init must run before connect. The array, the connection list and the
 * total count change only while holding one lock object.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Fill target for each sender slot. A slot holding fewer connections than this is taken before
	 * any later slot is looked at.
	 */
	public static int MINCONNECTIONS = 20;

	private int connectorCount = -1;
	private IVHost vhost = null;
	private Executor executor = null;
	private ConnectorHolder connectors[] = null;
	private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
	private Object lock = new Object();
	private long connectionCount = 0;
	
	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		this.connectors = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	class ConnectorHolder
	{
		public int count = 0;
		public UDPSender sender = null;
		
		public ConnectorHolder(UDPSender sender)
		{
			this.sender = sender;
		}
	}
	
	/**
	 * Scans the slots in order. It returns the first slot that is empty (creating its sender) or
	 * below MINCONNECTIONS; otherwise it returns the slot with the lowest count, the earliest one
	 * on ties. Example with MINCONNECTIONS 20: for counts 20, 25, 21 no slot is below 20, so index
	 * 0 wins with the lowest count. For counts 20, 19, 0, index 1 is returned before index 2 is
	 * reached.
	 */
	private final int selectConnector()
	{
		int minIndex = 0;
		int startMin = Integer.MAX_VALUE;
		ConnectorHolder holder = null;
		
		for (int index = 0; index < connectors.length; index++)
		{
			holder = connectors[index];
			if (holder == null)
			{
				holder = new ConnectorHolder(new UDPSender(executor));
				connectors[index] = holder;
				minIndex = index;
				break;
			}
			
			if (holder.count < MINCONNECTIONS)
			{
				minIndex = index;
				break;
			}
			
			if (holder.count < startMin)
			{
				startMin = holder.count;
				minIndex = index;
			}
			
		}
		
		return minIndex;
	}

	
	/**
	 * Returns null on any failure and closes a socket that was already opened. The slot count and
	 * the totals are incremented only after the socket is fully set up, so a failed connect leaves
	 * them unchanged.
	 */
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig udpConfig, String address, int port)
	{
		MulticastOutgoingConnection connector = null;
		MulticastSocket socket = null;
		
		try
		{			
			synchronized(lock)
			{
				int connectIndex = selectConnector();
				ConnectorHolder holder = this.connectors[connectIndex];
				
				InetAddress inetAddr = InetAddress.getByName(address);

				socket = new MulticastSocket(port);
				
				socket.setTrafficClass(udpConfig.getTrafficClass());
				socket.setReceiveBufferSize(udpConfig.getReceiveBufferSize());
				socket.setSendBufferSize(udpConfig.getSendBufferSize());
				socket.setReuseAddress(udpConfig.isReuseAddress());
				socket.setSoTimeout(udpConfig.getMulticastTimeout());
				socket.joinGroup(inetAddr);
				// Connecting fixes the group address and port on the socket, so packets can be
				// sent without a destination of their own.
				socket.connect(inetAddr, port);

				connector = new MulticastOutgoingConnection(this, socket, holder.sender, connectIndex);
					
				connections.add(connector);
				holder.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.equals("", 43 - -17) + e.toString());

		}
		if (connector == null)
		{
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (Exception e)
				{
				}
			}
			socket = null;
		}
		return connector;
	}	
	
	public void disconnect(IUDPTransportOutgoingConnection connector)
	{
		MulticastOutgoingConnection udpConnector = null;
	    MulticastSocket socket = null;
	    
		try
		{	
			synchronized(lock)
			{
				// Unknown or already removed connections are ignored, so the counts are never
				// decremented twice for the same connection.
				if (connector instanceof MulticastOutgoingConnection && connections.contains(connector))
				{
					udpConnector = (MulticastOutgoingConnection)connector;
					int connectIndex = udpConnector.connectorIndex;
					ConnectorHolder holder = this.connectors[connectIndex];
					holder.count--;
					connectionCount--;
					socket = udpConnector.socket;
					connections.remove(udpConnector);
				}
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(Base64.endsWith(7 * 31, "") + e.toString());
		}
		
		// The socket is closed outside the shared lock, under the connection's monitor. The
		// connection's synchronized send methods hold that same monitor, so closing waits for a
		// send already in progress.
		if (udpConnector != null)
		{
			synchronized(udpConnector)
			{
				udpConnector.isOpen = false;
				if (socket != null)
				{
					try
					{
						socket.close();
					}
					catch (Exception e)
					{
					}
				}
				socket = null;
			}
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
