package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class DvrPlayerAdapterBaseTest
{
	private static long startTime(final int windowSeconds, final long storedMillis)
	{
		final IDvrPurgeController purgeController = (IDvrPurgeController)Proxy.newProxyInstance(IDvrPurgeController.class.getClassLoader(), new Class<?>[] {IDvrPurgeController.class},
				(proxy, method, args) -> storedMillis);
		IDvrStreamStore store = (IDvrStreamStore)Proxy.newProxyInstance(IDvrStreamStore.class.getClassLoader(), new Class<?>[] {IDvrStreamStore.class},
				(proxy, method, args) -> {
					switch (method.getName())
					{
					case "getDvrStorageWindowSeconds":
						return windowSeconds;
					case "getPurgeController":
						return purgeController;
					case "getClosestStartTime":
						return args[1];
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
		return new DvrPlayerAdapterBase() {}.determineDvrStartTime(9, 0, store);
	}

	@Test
	public void requestBeforeTheStorageWindowStartsAtTheWindow()
	{
		// 60 second window, 10 minutes of DVR time stored
		assertEquals(540000L, startTime(60, 600000L));
		// 30 day window, 40 days stored
		assertEquals(10L * 86400000L, startTime(30 * 86400, 40L * 86400000L));
	}
}
