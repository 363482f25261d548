package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SharedObjectsTest
{
	@Test
	public void getOrCreateAnnouncesANewObjectOnceAsRemoveAnnouncesItsEnd()
	{
		final List<String> events = new ArrayList<String>();
		SharedObjects sharedObjects = new SharedObjects();
		sharedObjects.addSharedObjectListener((ISharedObjectNotify)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ISharedObjectNotify.class},
				(proxy, method, args) -> {
					events.add(method.getName() + " " + ((ISharedObject)args[0]).getName());
					return null;
				}));

		ISharedObject chat = sharedObjects.getOrCreate("chat");
		assertSame(chat, sharedObjects.getOrCreate("chat"));
		sharedObjects.remove("chat");

		assertEquals(Arrays.asList("onSharedObjectCreate chat", "onSharedObjectDestroy chat"), events);
	}
}
