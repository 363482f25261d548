package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import static org.junit.Assert.*;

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

	// a group address that can't be resolved leaves no thread spinning on a missing socket
	@Test
	public void failedInitStartsNoThread() throws Exception
	{
		SmoothStreamingMulticastAuthorizer authorizer = new SmoothStreamingMulticastAuthorizer("[bad");
		authorizer.init();
		boolean alive = authorizer.isAlive();
		authorizer.shutdown();

		assertFalse(alive);
	}
}
