package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTestVHost;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.junit.Test;

public class RTPUDPTransportMinaTest
{
	@Test
	public void bindToAPortInUseFailsAndReleasesTheAddress() throws Exception
	{
		RTPContext rtpContext = RTPTestVHost.get().getRTPContext();
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(rtpContext);
		try (DatagramSocket taken = new DatagramSocket(0))
		{
			int port = taken.getLocalPort();
			assertNull(transport.bind(null, null, null, port, null, -1, 1));
			assertFalse(rtpContext.releaseSocketAddress(new InetSocketAddress(port)));
		}
	}
}
