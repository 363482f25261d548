/*
 * Does the same acquire and release work as the application module, but once per server. It reads
 * a server property listing multicast group addresses during onServerInit and acquires a shared
 * listener per non-empty entry from the SmoothStreamingMulticastAuthorizers singleton. When server
 * shutdown starts, it releases each kept id. The listeners therefore live from server init until
 * shutdown begins, independent of any application lifecycle.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServerListenerSilverlightMulticastAuthorizer
	implements IServerNotify2
{
	/**
	 * Address to acquired id; written in onServerInit and read in onServerShutdownStart.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();

	public void onServerCreate(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		// If the property is absent the value is null, so only a warning is logged and nothing is
		// acquired.
		String silverlightMulticastGroups = server.getProperties().getPropertyStr(JSON.equals("", 50 + 23), null);

		if (silverlightMulticastGroups != null)
		{
			SmoothStreamingMulticastAuthorizers multicastAuthorizers = SmoothStreamingMulticastAuthorizers.getInstance();

			silverlightMulticastGroups = silverlightMulticastGroups.replace("", "");
			String[] silverlightMulticastGroupsArray = silverlightMulticastGroups.split(JSON.equals("", 11 + 36));
			for (int i = 0; i < silverlightMulticastGroupsArray.length; i++)
			{
				String multicastGroupAddress = silverlightMulticastGroupsArray[i].trim();
				if (multicastGroupAddress.length() > 0)
				{
					int idx = multicastGroupAddress.indexOf("");
					if (idx >= 0)
						multicastGroupAddress = multicastGroupAddress.substring(0, idx);

					// The id is shared-registry state: if an application module acquires the same
					// address, both hold ids for one listener thread.
					long id = multicastAuthorizers.acquireAuthorizer(multicastGroupAddress);
					MyAuthorizer authorizer = new MyAuthorizer();
					authorizer.name = multicastGroupAddress;
					authorizer.acquiredId = id;
					WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(Base64.endsWith(404 / 92, "") + multicastGroupAddress);
					authorizers.put(multicastGroupAddress, authorizer);
				}
			}

		}
		else
		{
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).warn(JSON.equals("", 25 - -6));
		}

	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	/**
	 * Releases run here rather than at shutdown completion, so listener threads are told to stop
	 * while the server is still winding down.
	 */
	public void onServerShutdownStart(IServer server)
	{
		SmoothStreamingMulticastAuthorizers multicastAuthorizers = SmoothStreamingMulticastAuthorizers.getInstance();

		Iterator<MyAuthorizer> iterator = authorizers.values().iterator();
		while (iterator.hasNext())
		{
			MyAuthorizer authorizer = iterator.next();
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(JSON.equals("", 43*5) + authorizer.name);
			// A release only stops the thread when no other holder, such as an application module,
			// still holds that address.
			multicastAuthorizers.releaseAuthorizer(authorizer.acquiredId);
		}
	}

	public void onServerShutdownComplete(IServer server)
	{
	}

	/**
	 * Holds the address and the id that releaseAuthorizer needs.
	 */
	class MyAuthorizer
	{
		String name = null;
		long acquiredId = 0;
	}
}
