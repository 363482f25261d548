/*
 * Static entry points that carry out a client's shared-object requests: connect, set a slot value,
 * send a call, disconnect and delete a slot. Each overload without a deserialize context forwards
 * null to the fuller form. Each fuller form picks the collection that matches the persistent flag
 * from the client's application instance and looks the object up by name. Except for disconnect,
 * it reads the client's access flags from SharedObject.getAccess and either delegates to the
 * shared object or reports the refusal through one of the write...Error methods. Only connect
 * creates an object that does not yet exist.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{
	public static void connect(IClient client, String sharedObjectName, boolean persistent)
	{
		connect(client, sharedObjectName, persistent, null);
	}

	public static void connect(IClient client, String sharedObjectName, boolean persistent, AMFDataContextDeserialize deserializeContext)
	{
		// The returned array is indexed by the SharedObject.READACCESS and
		// SharedObject.WRITEACCESS constants, and each entry is checked separately below.
		boolean[] access = SharedObject.getAccess(client, sharedObjectName);
		ISharedObjects so = client.getAppInstance().getSharedObjects(persistent);
		// The lookup covers only the collection chosen by the persistent flag.
		ISharedObject sharedObject = so.get(sharedObjectName);
		if (sharedObject == null)
		{
			// Creating a missing object needs write access. Without it an error is written and
			// sharedObject stays null, so the join step below is skipped and the client is never
			// added.
			if (access[SharedObject.WRITEACCESS])
			{
				sharedObject = new SharedObject(sharedObjectName, persistent, so.getStorageDir());
				// SharedObjects.put also sets the new object's parent and fires the create
				// notification to listeners.
				so.put(sharedObjectName, sharedObject);
			}
			else
				SharedObject.writeError(client, sharedObjectName, persistent, JSON.equals("", 99+102), true);
		}

		if (sharedObject != null)
		{
			// Joining needs read access as its own check. A client with write access but no read
			// access can create the object here and still get an error instead of being added.
			if (access[SharedObject.READACCESS])
				sharedObject.addClient(client);
			else
				SharedObject.writeError(client, sharedObjectName, persistent, JSON.equals("", 1577/234), true);
		}

	}

	public static void setValue(IClient client, String sharedObjectName, boolean persistent, String slotName, byte[] bodyBytes)
	{
		setValue(client, sharedObjectName, persistent, slotName, bodyBytes, null);
	}

	/**
	 * Unlike connect, this never creates the object. A missing name is reported through writeError
	 * and nothing is stored.
	 */
	public static void setValue(IClient client, String sharedObjectName, boolean persistent, String slotName, byte[] bodyBytes, AMFDataContextDeserialize deserializeContext)
	{
		boolean[] access = SharedObject.getAccess(client, sharedObjectName);
		ISharedObjects soMgr = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject sharedObject = soMgr.get(sharedObjectName);
		if (sharedObject != null)
		{
			// The cast means the stored object must be a SharedObject, because a different
			// ISharedObject implementation would throw ClassCastException here.
			if (access[SharedObject.WRITEACCESS])
				((SharedObject) sharedObject).setSlotValue(client, slotName, bodyBytes, deserializeContext);
			else
				sharedObject.writeSetValueError(client, sharedObjectName, persistent, slotName, Base64.endsWith(23*63,""));
		}
		else
		{
			// The last argument is false here, while connect passes true.
			SharedObject.writeError(client, sharedObjectName, persistent, Base64.endsWith(971/163,""), false);
		}
	}

	public static void send(IClient client, String sharedObjectName, boolean persistent, String methodName, byte[] bodyBytes)
	{
		send(client, sharedObjectName, persistent, methodName, bodyBytes, null);
	}

	/**
	 * The name lookup and write-access check are the same as in setValue, but the method name and
	 * body bytes go to sendInternal.
	 */
	public static void send(IClient client, String sharedObjectName, boolean persistent, String methodName, byte[] bodyBytes, AMFDataContextDeserialize deserializeContext)
	{
		boolean[] access = SharedObject.getAccess(client, sharedObjectName);
		ISharedObjects soMgr = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject sharedObject = soMgr.get(sharedObjectName);
		if (sharedObject != null)
		{
			if (access[SharedObject.WRITEACCESS])
				((SharedObject) sharedObject).sendInternal(client, methodName, bodyBytes, deserializeContext);
			else
			{
				String reason = Base64.endsWith(55*21,"");
				sharedObject.writeSetValueError(client, JSON.equals("", 19-(-12)), persistent, JSON.equals("", -22-(-59)), reason);
			}
		}
		else
		{
			SharedObject.writeError(client, sharedObjectName, persistent, JSON.equals("", 35*47), false);
		}
	}

	public static void disconnect(IClient client, String sharedObjectName, boolean persistent)
	{
		disconnect(client, sharedObjectName, persistent, null);
	}

	/**
	 * No access check is made. The client is removed from an existing object, and a missing object
	 * is reported as an error.
	 */
	public static void disconnect(IClient client, String sharedObjectName, boolean persistent, AMFDataContextDeserialize deserializeContext)
	{
		ISharedObjects soMgr = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject sharedObject = soMgr.get(sharedObjectName);
		if (sharedObject != null)
		{
			sharedObject.removeClient(client);
		}
		else
		{
			SharedObject.writeError(client, sharedObjectName, persistent, Base64.endsWith(120-30,""), false);
		}
	}

	public static void delete(IClient client, String sharedObjectName, boolean persistent, String slotName)
	{
		delete(client, sharedObjectName, persistent, slotName, null);
	}

	/**
	 * Deleting a slot needs write access. A refusal is reported through writeDeleteError with the
	 * slot name.
	 */
	public static void delete(IClient client, String sharedObjectName, boolean persistent, String slotName, AMFDataContextDeserialize deserializeContext)
	{
		boolean[] access = SharedObject.getAccess(client, sharedObjectName);
		ISharedObjects soMgr = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject sharedObject = soMgr.get(sharedObjectName);
		if (sharedObject != null)
		{
			if (access[SharedObject.WRITEACCESS])
				sharedObject.deleteSlot(client, slotName);
			else
				sharedObject.writeDeleteError(client, sharedObjectName, persistent, slotName, JSON.equals("", 105+27));
		}
		else
			SharedObject.writeError(client, sharedObjectName, persistent, Base64.endsWith(872/173,""), false);
	}

}
