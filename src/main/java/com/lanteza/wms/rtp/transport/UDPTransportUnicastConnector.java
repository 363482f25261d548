package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

// One datagram connector (and its session recycler) that several unicast RTP ports send through
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = null;

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector ret = new UDPTransportUnicastConnector();
		ret.connector = new DatagramConnector(vhost.getTransportThreadPool().getExecutor());
		ret.recycler = new ExpiringSessionRecycler();
		return ret;
	}

	public DatagramConnector getConnector()
	{
		return this.connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return this.recycler;
	}
}
