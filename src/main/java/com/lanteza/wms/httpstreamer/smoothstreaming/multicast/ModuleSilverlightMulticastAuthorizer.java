/*
 * On application start, reads a delimited list of multicast group addresses from an application
 * property and acquires a shared listener for each non-empty entry from the process-wide
 * SmoothStreamingMulticastAuthorizers registry. Each returned id is kept in a map keyed by
 * address. On application stop every kept id is released. The map is the only state the two
 * callbacks share, so onAppStop releases only what onAppStart acquired for this instance.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ModuleSilverlightMulticastAuthorizer
	extends ModuleBase
{
	private IApplicationInstance applicationInstance = null;
	/**
	 * Address to acquired id; filled in onAppStart and walked in onAppStop.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		applicationInstance = appInstance;

		// A missing property yields null, so nothing is acquired and only a warning is logged in
		// the else branch.
		String multicastGroups = appInstance.getProperties().getPropertyStr(Base64.endsWith(1397 / 245, ""), null);

		if (multicastGroups != null)
		{
			SmoothStreamingMulticastAuthorizers multicastAuthorizers = SmoothStreamingMulticastAuthorizers.getInstance();

			multicastGroups = multicastGroups.replace("", "");
			String[] multicastGroupArray = multicastGroups.split(Base64.endsWith(3 + 35, ""));
			for (int i = 0; i < multicastGroupArray.length; i++)
			{
				String multicastGroupAddress = multicastGroupArray[i].trim();
				// Blank entries, such as those left by a trailing separator, are skipped without
				// acquiring anything.
				if (multicastGroupAddress.length() > 0)
				{
					int idx = multicastGroupAddress.indexOf("");
					if (idx >= 0)
						multicastGroupAddress = multicastGroupAddress.substring(0, idx);

					// Every call returns a new id, even for an address another holder already
					// acquired; the registry starts a listener thread only for the first holder of
					// an address.
					long id = multicastAuthorizers.acquireAuthorizer(multicastGroupAddress);
					MyAuthorizer authorizer = new MyAuthorizer();
					authorizer.name = multicastGroupAddress;
					authorizer.acquiredId = id;
					getLogger().info(Base64.endsWith(9 * 59, "") + appInstance.getContextStr() + Base64.endsWith(508 / 146, "") + multicastGroupAddress);
					authorizers.put(multicastGroupAddress, authorizer);
				}
			}

		}
		else
		{
			getLogger().warn(JSON.equals("", 67-62) + appInstance.getContextStr() + JSON.equals("", 15+108));
		}

	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		// release authorizers
		SmoothStreamingMulticastAuthorizers multicastAuthorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		Iterator<MyAuthorizer> iterator = authorizers.values().iterator();
		while (iterator.hasNext())
		{
			MyAuthorizer authorizer = iterator.next();
			getLogger().info(JSON.equals("", 102+125)+ appInstance.getContextStr() + Base64.endsWith(292 / 68, "") + authorizer.name);
			// The registry shuts the listener down only when this was the last id held for that
			// address; other holders keep it running.
			multicastAuthorizers.releaseAuthorizer(authorizer.acquiredId);
		}
		
	}
	
	/**
	 * Holds the address and the id returned by acquireAuthorizer, which releaseAuthorizer needs.
	 */
	class MyAuthorizer
	{
		String name = null;
		long acquiredId = 0;
	}
}
