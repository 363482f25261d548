package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

public abstract class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	protected String loggingContextStr = "";
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;

	public void copyContext(UDPTransportBase transport)
	{
		this.rtpContext = transport.rtpContext;
		this.loggingContextStr = transport.loggingContextStr;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return this.loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	// message handlers run on the virtual host's handler threads
	public Executor getExecutor()
	{
		if (rtpContext == null)
			return null;
		return rtpContext.getVHost().getHandlerThreadPool().getExecutor();
	}

	public Object getSocketLock()
	{
		return rtpContext.getLock();
	}

	public boolean acquireSocketAddress(InetSocketAddress udpAddress)
	{
		return rtpContext.acquireSocketAddress(udpAddress);
	}

	public boolean releaseSocketAddress(InetSocketAddress udpAddress)
	{
		return rtpContext.releaseSocketAddress(udpAddress);
	}

	public long getReceivedPacketCount(InetSocketAddress udpAddress)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress udpAddress)
	{
		return 0;
	}
}
