package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

// One datagram acceptor (and its session recycler) that several unicast RTP ports are bound on
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = null;

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor ret = new UDPTransportUnicastAcceptor();
		ret.acceptor = new DatagramAcceptor(vhost.getTransportThreadPool().getExecutor());
		ret.recycler = new ExpiringSessionRecycler();
		return ret;
	}

	public DatagramAcceptor getAcceptor()
	{
		return this.acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return this.recycler;
	}
}
