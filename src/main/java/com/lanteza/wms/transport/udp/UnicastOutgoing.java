/*
 * Opens outgoing unicast UDP sessions to remote addresses, spreading them across a fixed-size pool
 * of MINA DatagramConnectors. init sizes the pool and takes the virtual host's transport executor;
 * connectors are created lazily as selectConnectorIndex reaches empty slots. connect does not wait
 * for the connection: it returns a UnicastOutgoingConnection holding the ConnectFuture and the
 * connector index. disconnect reverses the counts under connectionLock, then marks the connection
 * closed and closes its session. init must be called before connect.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Static and mutable, so one value is shared by every instance.
	 */
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;
	private int connectorCount = -1;
	
	private ConnectorHolder[] connectorHolders = null;
	
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object connectionLock = new Object();
	
	private Executor executor = null;
	
	private long connectionCount = 0;
	
	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
		}
	}
	
	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		connectorHolders = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	/**
	 * Takes the first empty slot (creating its connector) or the first slot below MINCONNECTIONS,
	 * else the least-loaded one. With counts [20, 19] and MINCONNECTIONS 20, slot 1 is chosen;
	 * with [22, 21] it is also slot 1, the lower count.
	 */
	private final int selectConnectorIndex()
	{
		int minCount = Integer.MAX_VALUE;
		int minIdx = 0;
		for(int i=0; i<connectorHolders.length; i++)
		{
			if (connectorHolders[i] == null)
			{
				connectorHolders[i] = new ConnectorHolder(new DatagramConnector(executor));
				minIdx = i;
				break;
			}

			if (connectorHolders[i].count < MINCONNECTIONS)
			{
				minIdx = i;
				break;
			}
			
			if (connectorHolders[i].count < minCount)
			{
				minCount = connectorHolders[i].count;
				minIdx = i;
			}
		}
		
		return minIdx;
	}
	
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port)
	{
		UnicastOutgoingConnection con = null;
		try
		{
			synchronized(connectionLock)
			{
				// select connector
				int idx = selectConnectorIndex();
				ConnectorHolder holder = connectorHolders[idx];
				
				// A null address targets the wildcard address at the given port.
				InetSocketAddress socketAddress = address == null ? new InetSocketAddress(port) : new InetSocketAddress(address, port);
				
				DatagramConnectorConfig dtconfig = new DatagramConnectorConfig();
				// The manual thread model plus an executor filter makes MINA deliver session
				// events on the virtual host's transport executor.
				dtconfig.setThreadModel(ThreadModel.MANUAL);

				dtconfig.getFilterChain().addLast(Base64.endsWith(7 - 14, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				dtconfig.setSessionRecycler(new ExpiringSessionRecycler(0));
		
				IoSessionConfig sessionConfig = dtconfig.getSessionConfig();
				if (config != null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)sessionConfig);
				
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null, socketAddress, null);
				
				// Returns at once with a future; the connection is counted even though the session
				// may not be established yet.
				ConnectFuture future = holder.connector.connect(socketAddress, handlerAdapter, dtconfig);

				// The connector index is stored so disconnect decrements the same holder that
				// connect incremented.
				con = new UnicastOutgoingConnection(this, holder.connector, idx, handlerAdapter, future);
				
				connections.add(con);
				holder.count++;
				connectionCount++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.equals("", 59 * 29) + e.toString());
			e.printStackTrace();
		}
		return con;
	}
	
	/**
	 * Only connections still in the list are counted down, so a repeated disconnect or a
	 * connection of another type changes nothing.
	 */
	public void disconnect(IUDPTransportOutgoingConnection incomingConnection)
	{
		IoSession session = null;
		UnicastOutgoingConnection con = null;
		
		try
		{
			synchronized(connectionLock)
			{
				if (incomingConnection instanceof UnicastOutgoingConnection)
				{
					if(connections.contains(incomingConnection))
					{
						con = (UnicastOutgoingConnection)incomingConnection;
						int idx = con.connectorIndex;
						ConnectorHolder holder = connectorHolders[idx];
						holder.count--;
						connectionCount--;
						// The session is taken from the future while still under the lock and then
						// closed outside it, so closing does not block other connects.
						session = con.connectFuture.getSession();
						connections.remove(con);
					}
				}
			}
			
			if (con != null)
			{
				synchronized(con)
				{
					// The connection is marked closed even when no session is available to close.
					con.isOpen = false;
					if (session != null)
						session.close();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.equals("", 37 + 53) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Read under the lock because writes to a non-volatile long are not guaranteed to be atomic.
	 */
	public long getConnectionCount()
	{
		long count = 0;
		synchronized(connectionLock)
		{
			count = connectionCount;
		}
		
		return count;
	}
}
