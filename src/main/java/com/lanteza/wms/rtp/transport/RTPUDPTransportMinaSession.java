/*
 * Wraps a MINA session so that RTP code can send byte ranges through it, counting each send on the
 * owning handler; init must come first, since write does nothing while session is null.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public RTPUDPTransportMinaSession()
	{
	}
	
	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}
	
	public void write(byte[] data, int pos, int size, SocketAddress endpoint)
	{
		try
		{
			if (session != null)
			{
				// Given an endpoint and a datagram session, the packet goes to that address rather
				// than the session's own remote one. The sent counter rises once the write call
				// returns, and failures are logged rather than thrown.
				if (endpoint != null && session instanceof DatagramSessionImpl)
					((DatagramSessionImpl)session).write(ByteBuffer.wrap(data, pos, size), endpoint);
				else
					session.write(ByteBuffer.wrap(data, pos, size));
				
				if (udpHandler != null)
				{
					udpHandler.incSentPacketCount();
				}
			}
		}
		catch (Exception e)
		{ WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.endsWith(27 * 49, "") + e.toString()); }
	}

}
