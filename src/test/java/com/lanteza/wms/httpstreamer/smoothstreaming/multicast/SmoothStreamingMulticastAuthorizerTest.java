package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import java.net.DatagramSocket;

import org.junit.Test;

public class SmoothStreamingMulticastAuthorizerTest
{
	// once the receive thread ends on shutdown, the listener port is free again
	@Test
	public void shutdownFreesThePort() throws Exception
	{
		SmoothStreamingMulticastAuthorizer authorizer = new SmoothStreamingMulticastAuthorizer("239.1.2.3");
		authorizer.init();
		authorizer.shutdown();
		authorizer.join(5000);

		new DatagramSocket(SmoothStreamingMulticastAuthorizer.LISTENER_PORT).close();
	}
}
