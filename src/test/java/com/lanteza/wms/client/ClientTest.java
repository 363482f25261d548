package com.lanteza.wms.client;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Test;

import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

public class ClientTest
{
	@Test
	public void requestDataIsQueuedForTheWorker()
	{
		// a thread pool never initialised runs nothing, so the queued data stays for the test to take
		final ThreadPool threadPool = new ThreadPool(null, "");
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IVHost.class}, (proxy, method, args) ->
				method.getName().equals("getThreadPool") ? threadPool : method.getReturnType() == int.class ? 0 : null);
		Client client = new Client(vhost, 1);

		client.addRequestData(null, 7, 3, null);

		assertEquals(1, client.getRequestDataSize());
		assertEquals(7, client.getNextRequestData().getSize());
	}
}
