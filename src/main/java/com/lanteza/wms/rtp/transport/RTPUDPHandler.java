package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

// Adapts the datagram sessions of one bound or connected address to an IUDPMessageHandler
public class RTPUDPHandler extends IoHandlerAdapter
{
	private IUDPMessageHandler handler = null;
	private InetSocketAddress address = null;
	private RTPContext rtpContext = null;
	private Map<IoSession, RTPUDPTransportMinaSession> sessions = new HashMap<IoSession, RTPUDPTransportMinaSession>();
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();
	private boolean unbound = false;

	public RTPUDPHandler(IUDPMessageHandler handler, InetSocketAddress address, RTPContext rtpContext)
	{
		this.handler = handler;
		this.address = address;
		this.rtpContext = rtpContext;
	}

	public InetSocketAddress getAddress()
	{
		return this.address;
	}

	public synchronized void unbind()
	{
		this.unbound = true;
	}

	public synchronized List<IoSession> getActiveSessions()
	{
		return new ArrayList<IoSession>(sessions.keySet());
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}

	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}

	public void incSentPacketCount()
	{
		sentPacketCount.incrementAndGet();
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		RTPUDPTransportMinaSession transportSession = new RTPUDPTransportMinaSession();
		transportSession.init(session, this);
		synchronized(this)
		{
			sessions.put(session, transportSession);
		}

		if (handler != null)
			handler.sessionOpened(transportSession);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		RTPUDPTransportMinaSession transportSession = null;
		synchronized(this)
		{
			transportSession = sessions.remove(session);
		}

		if (handler != null && transportSession != null)
			handler.sessionClosed(transportSession);
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		boolean isUnbound = false;
		synchronized(this)
		{
			isUnbound = this.unbound;
		}

		// a session that outlived its binding is closed on the next idle pass
		if (isUnbound)
		{
			if (rtpContext != null)
				rtpContext.getUDPTransportManager().killSession(session);
			else
				session.close();
			return;
		}

		receivedPacketCount.incrementAndGet();
		if (handler != null)
			handler.handleMessage(session.getRemoteAddress(), message);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug("RTPUDPHandler.exceptionCaught[" + address + "]: " + cause.toString());
	}
}
