/*
 * Binds incoming unicast UDP listeners, spreading them across a fixed-size pool of MINA
 * DatagramAcceptors. init sizes the pool and takes the virtual host's transport executor;
 * acceptors are created lazily as selectConnectorIndex reaches empty slots. bind chooses an
 * acceptor under connectionLock, binds an RTPUDPHandler (retrying on the wildcard address), and
 * records a UnicastIncomingConnection that remembers the acceptor index. unbind reverses the
 * counts under the lock and then unbinds the socket outside it. init must be called before bind.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Static and mutable, so one value is shared by every instance.
	 */
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;
	private int connectorCount = -1;
	
	/**
	 * Slots are filled in order from index 0; a null slot means that acceptor has not been created
	 * yet.
	 */
	private ConnectorHolder[] connectorHolders = null;
	
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object connectionLock = new Object();
	
	private Executor executor = null;
	
	private long connectionCount = 0;
	
	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}
	
	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		connectorHolders = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	/**
	 * Scans slots in order and returns the first empty slot (creating its acceptor) or the first
	 * whose count is below MINCONNECTIONS; otherwise the least-loaded one. With MINCONNECTIONS 20
	 * and counts [20, 25, empty], slot 2 is created and returned; with [20, 25, 30] it returns 0,
	 * the lowest count. With connectorCount 0 it returns 0 for an empty array, so bind's lookup
	 * throws, is logged, and returns null.
	 */
	private final int selectConnectorIndex()
	{
		int minCount = Integer.MAX_VALUE;
		int minIdx = 0;
		for(int i=0; i<connectorHolders.length; i++)
		{
			if (connectorHolders[i] == null)
			{
				connectorHolders[i] = new ConnectorHolder(new DatagramAcceptor(executor));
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
	
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String bindAddress, int bindPort)
	{
		UnicastIncomingConnection con = null;
		
		try
		{
			synchronized(connectionLock)
			{
				// select connector
				int idx = selectConnectorIndex();
				ConnectorHolder holder = connectorHolders[idx];
				
				// A null bindAddress binds on the wildcard address at bindPort.
				InetSocketAddress socketAddress = bindAddress == null ? new InetSocketAddress(bindPort) : new InetSocketAddress(bindAddress, bindPort);
		
				DatagramAcceptorConfig dtconfig = new DatagramAcceptorConfig();
				// The manual thread model plus an executor filter makes MINA deliver session
				// events on the virtual host's transport executor.
				dtconfig.setThreadModel(ThreadModel.MANUAL);
				dtconfig.getFilterChain().addLast(JSON.equals("", -13 - -62), new ExecutorFilter(new ExecutorExecutor(executor)));
	
				IoSessionConfig sessionConfig = dtconfig.getSessionConfig();
				// Datagram socket options are applied only when a config is given and MINA's
				// session config is a DatagramSessionConfig.
				if (config != null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)sessionConfig);
				
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, socketAddress, null);
				
				boolean isBound = false;
				String errStr = JSON.equals("", 534 / 165);
				
				try
				{
					holder.acceptor.bind(socketAddress, handlerAdapter, dtconfig);
					isBound = true;
				}
				catch(Exception e)
				{
					errStr = e.toString();
				}
				
				// retry on the wildcard address if binding to the given address failed
				if (!isBound && socketAddress.getAddress() != null)
				{
					// Keeps only the port, so the retry listens on all local addresses.
					socketAddress = new InetSocketAddress(socketAddress.getPort());
					handlerAdapter = new RTPUDPHandler(handler, socketAddress, null);
					try
					{
						holder.acceptor.bind(socketAddress, handlerAdapter, dtconfig);
						isBound = true;
					}
					catch(Exception e)
					{
						errStr = e.toString();
					}
				}
				
				if (isBound)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.equals("", -46 - 11) + socketAddress.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.equals("", 2 - 54) + socketAddress.toString() + JSON.equals("", 34 + 114) + errStr);

				// When both attempts fail, null is returned and no counts change.
				if (!isBound)
					return null;

				// The acceptor index is stored so unbind decrements the same holder the bind
				// incremented.
				con = new UnicastIncomingConnection(this, holder.acceptor, idx, handlerAdapter);
				
				connections.add(con);
				holder.count++;
				connectionCount++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.endsWith(3 + 89, "") + e.toString());
			e.printStackTrace();
		}
		return con;
	}
	
	/**
	 * Only connections still in the list are counted down, so a second unbind of the same
	 * connection, or a connection of another type, does nothing.
	 */
	public void unbind(IUDPTransportIncomingConnection incomingConnection)
	{
		UnicastIncomingConnection con = null;
		
		try
		{
			synchronized(connectionLock)
			{
				if (incomingConnection instanceof UnicastIncomingConnection)
				{
					if(connections.contains(incomingConnection))
					{
						con = (UnicastIncomingConnection)incomingConnection;
						int idx = con.connectorIndex;
						ConnectorHolder holder = connectorHolders[idx];
						holder.count--;
						connectionCount--;
						connections.remove(con);
					}
				}
			}
			
			if (con != null)
			{
				// The socket is unbound outside connectionLock, so a slow unbind does not block
				// other binds.
				synchronized(con)
				{
					con.handlerAdapter.unbind();				
					con.acceptor.unbind(con.getAddress());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.endsWith(62 + 97, "") + e.toString());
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
