package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.io.ScheduledRandomAccessReaderWrapperTest;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.net.DatagramSocket;

import org.junit.Test;

public class UnicastIncomingTest
{
	@Test
	public void aPortInUseIsAFailedBindAndIsNotCounted() throws Exception
	{
		ThreadPool pool = new ThreadPool(null, "udp");
		pool.init(1);
		UnicastIncoming incoming = new UnicastIncoming();
		incoming.init(1, ScheduledRandomAccessReaderWrapperTest.answer(IVHost.class, "getTransportThreadPool", pool));
		try (DatagramSocket taken = new DatagramSocket(0))
		{
			assertNull(incoming.bind(null, null, "127.0.0.1", taken.getLocalPort()));
			assertEquals(0, incoming.getConnectionCount());
		}
		finally
		{
			pool.terminate();
		}
	}
}
