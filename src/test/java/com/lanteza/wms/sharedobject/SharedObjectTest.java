package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.IVHost;

// The slots of a shared object: each change is a new shared object version, and deleted slots stay (so that
// clients are told of the delete) until the clients have acknowledged a later version.
public class SharedObjectTest
{
	private final List<String> events = new ArrayList<String>();

	private SharedObject sharedObject()
	{
		SharedObject sharedObject = new SharedObject("chat");
		sharedObject.addSlotListener(new ISharedObjectSlotNotify()
		{
			public void onSlotSetValue(SharedObject sharedObject, ISharedObjectSlot slot)
			{
				events.add("set " + slot.getData().getValue() + " " + slot.getSoVersion());
			}

			public void onSlotDelete(SharedObject sharedObject, ISharedObjectSlot slot)
			{
				events.add("delete " + slot.getSoVersion());
			}
		});
		return sharedObject;
	}

	@Test
	public void setAndDeleteSlotsStepTheVersionAndNotify()
	{
		SharedObject sharedObject = sharedObject();
		sharedObject.setProperty("a", "x");
		sharedObject.setProperty("b", "y");
		sharedObject.setProperty("a", "z");

		assertEquals(3, sharedObject.getVersion());
		assertEquals(2, sharedObject.size());
		assertEquals("z", sharedObject.getProperty("a").getValue());

		sharedObject.deleteSlot("a");

		assertEquals(4, sharedObject.getVersion());
		assertFalse(sharedObject.containsSlot("a"));
		assertTrue(sharedObject.containsSlot("b"));
		assertEquals(1, sharedObject.size());
		assertNotNull(sharedObject.getSlot("a"));
		assertEquals(0, sharedObject.purge(4));
		assertEquals(1, sharedObject.purge(5));
		assertNull(sharedObject.getSlot("a"));
		assertNotNull(sharedObject.getSlot("b"));
		assertArrayEquals(new String[] {"set x 1", "set y 2", "set z 3", "delete 4"}, events.toArray());
	}

	@Test
	public void clearDeletesEveryLiveSlotAndStepsTheVersionOnceMore()
	{
		SharedObject sharedObject = sharedObject();
		sharedObject.setProperty("a", "x");
		sharedObject.setProperty("b", "y");
		sharedObject.deleteSlot("b");
		events.clear();

		sharedObject.clear();

		assertEquals(0, sharedObject.size());
		assertEquals(5, sharedObject.getVersion());
		assertArrayEquals(new String[] {"delete 4"}, events.toArray());
		assertEquals(2, sharedObject.purge(6));
	}

	@Test
	public void anObjectMadeForAStoreCountsReferencesBeforeItHasAParent()
	{
		SharedObject sharedObject = new SharedObject("chat", false, null);
		sharedObject.acquire();

		assertEquals(1, sharedObject.getRefCount());
	}

	// a refused change or delete answers with the slot (event 9 or 4) and then the status (event 7)
	@Test
	public void aRefusedChangeNamesTheSlotInAnEventOfItsOwnLength() throws Exception
	{
		Client client = new Client((IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IVHost.class},
				(proxy, method, args) -> method.getReturnType() == int.class ? 0 : null), 1);
		SharedObject chat = sharedObject();
		chat.setProperty("color", "red");

		chat.writeSetValueError(client, "chat", false, "color", "denied");
		assertEquals("9 color 7", firstEvent(client));
		chat.writeDeleteError(client, "chat", false, "color", "denied");
		assertEquals("4 color 7", firstEvent(client));
	}

	private static String firstEvent(Client client) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, 4096);
		byte[] bytes = out.toByteArray();
		int header = new int[] {12, 8, 4, 1}[(bytes[0] >> 6) & 3];
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, header, bytes.length - header));
		in.readUTF();
		in.skipBytes(12);
		int type = in.readByte();
		byte[] event = new byte[in.readInt()];
		in.readFully(event);
		return type + " " + new DataInputStream(new ByteArrayInputStream(event)).readUTF() + " " + in.readByte();
	}

	@Test
	public void aClientWithoutReadAccessIsNotSubscribed()
	{
		final SharedObjects sharedObjects = new SharedObjects();
		SharedObject chat = new SharedObject("chat");
		sharedObjects.put("chat", chat);
		Client client = new Client((IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IVHost.class},
				(proxy, method, args) -> method.getReturnType() == int.class ? 0 : null), 1);
		client.setAppInstance((IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IApplicationInstance.class},
				(proxy, method, args) -> method.getName().equals("getSharedObjects") ? sharedObjects : null));
		client.setSharedObjectReadAccess("x");

		SharedObjectActions.connect(client, "chat", false);

		assertFalse(chat.isClient(client));
	}
}
