/*
 * Sends datagrams for one outgoing multicast connection. sendMessage passes the data to the shared
 * UDPSender, and handleSendMessage writes a slice of a byte array to this connection's socket.
 * Both methods are synchronized on the connection and do nothing once isOpen is false, which
 * MulticastOutgoing sets under the same monitor before closing the socket.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

public class MulticastOutgoingConnection extends UDPTransportOutgoingConnectionBase implements IUDPSender
{

	public int connectorIndex = -1;
	public MulticastSocket socket = null;
	public UDPSender sender = null;

	public MulticastOutgoingConnection(IUDPTransportOutgoing parent, MulticastSocket socket, UDPSender sender, int connectorIndex)
	{
		this.parent = parent;
		this.socket = socket;
		this.sender = sender;
		this.connectorIndex = connectorIndex;
		this.isMulticast = true;
	}

	public synchronized void handleSendMessage(byte[] d, int offset, int length)
	{
		try
		{
			if (isOpen)
			{
				// The packet carries no destination; it relies on the socket having been connected
				// to the group address and port.
				DatagramPacket datagram = new DatagramPacket(d, offset, length);
				socket.send(datagram);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(Base64.endsWith(61 * 13, "") + e.toString());

		}
	}
	
	@Override
	public synchronized void sendMessage(byte[] d, int offset, int length)
	{
		try
		{	
			if (isOpen)
			{
				sender.handleMessage(this, d, offset, length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(Base64.endsWith(337 / 58, "") + e.toString());
		}
	}
	
}
