/*
 * Wraps a datagram connector, its handler and a pending connect future as one unicast outgoing UDP
 * connection, and sends byte ranges through the session that the future yields. The constructor
 * stores the parent and marks the connection as not multicast. The fields are public and can also
 * be read and set through plain getters and setters. sendMessage writes only when the inherited
 * isOpen flag is set and the future has a connected session; in every other case the bytes are
 * dropped without a message.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UnicastOutgoingConnection extends UDPTransportOutgoingConnectionBase
{
	public DatagramConnector connector = null; 
	public RTPUDPHandler handlerAdapter = null;
	public ConnectFuture connectFuture = null;
	/**
	 * Starts at -1, but the constructor always overwrites it with the given index.
	 */
	public int connectorIndex = -1;
	
	
	public UnicastOutgoingConnection(IUDPTransportOutgoing parent, DatagramConnector connector, int connectorIndex, RTPUDPHandler handlerAdapter, ConnectFuture connectFuture)
	{
		this.parent = parent; 
		this.connector = connector;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
		this.connectFuture = connectFuture;
		// parent and isMulticast are inherited fields; this class always reports unicast.
		this.isMulticast = false;
	}
	
	public DatagramConnector getConnector()
	{
		return connector;
	}

	public void setConnector(DatagramConnector connector)
	{
		this.connector = connector;
	}

	public RTPUDPHandler getHandlerAdapter()
	{
		return handlerAdapter;
	}

	public void setHandlerAdapter(RTPUDPHandler handlerAdapter)
	{
		this.handlerAdapter = handlerAdapter;
	}

	public ConnectFuture getConnectFuture()
	{
		return connectFuture;
	}

	public void setConnectFuture(ConnectFuture connectFuture)
	{
		this.connectFuture = connectFuture;
	}

	public int getConnectorIndex()
	{
		return connectorIndex;
	}

	public void setConnectorIndex(int connectorIndex)
	{
		this.connectorIndex = connectorIndex;
	}
	
	@Override
	public synchronized void sendMessage(byte[] bytes, int offset, int length)
	{
		try
		{
			if (isOpen && connectFuture != null)
			{
				IoSession session = connectFuture.getSession();
				if (session != null)
				{
					if (session.isConnected())
					{
						// Wraps only the requested range: offset 12 with length 100 sends bytes 12
						// through 111 of the array.
						ByteBuffer writeBuffer = ByteBuffer.wrap(bytes,offset,length);
						session.write(writeBuffer);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure is logged and printed here and never reaches the caller.
			WMSLoggerFactory.getLogger(UnicastOutgoingConnection.class).error(Base64.endsWith(31 * 11, "")+ex.toString());
			ex.printStackTrace();
		}
		
	}	

}
