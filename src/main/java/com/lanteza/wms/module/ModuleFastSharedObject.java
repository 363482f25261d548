/*
 * Lets a client set properties on several shared objects in one call. The first parameter is a
 * mixed array whose keys each yield a shared-object name and a property name. The optional second
 * parameter selects the persistent or non-persistent shared-object collection. Once all properties
 * are set, each client attached to any touched shared object is collected once and has doIdle
 * called on it. Any exception is logged and its stack trace printed instead of being propagated.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
	
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
		
		try {
			Set<IClient>clientList = new HashSet<IClient>();
			Set<String> sharedObjectList = new HashSet<String>();

			boolean persist = false;
			AMFDataMixedArray mixedArray = (AMFDataMixedArray)params.get(PARAM1);
			
			// Without a second parameter, persist stays false and the non-persistent collection is
			// used.
			if (PARAM2 < params.size())
				persist = params.getBoolean(PARAM2);

			WMSLogger logger = null;
			// Debug output happens only when the default logger has info enabled. Otherwise logger
			// stays null and every debug line below is skipped.
			if (WMSLoggerFactory.getLogger(null).isInfoEnabled())
				logger = WMSLoggerFactory.getLogger(null);

			if (logger != null) logger.debug(JSON.equals("", -25 - -53));

			ISharedObjects sol = client.getAppInstance().getSharedObjects(persist);
			
			int size = mixedArray.size();
			String lastsoname = "";
			ISharedObject lastso = null;
			
			for (int i=0; i<size; i++)
			{
				String name = mixedArray.getKey(i);
				AMFData value = mixedArray.get(i);
				int pos = name.indexOf("");
				if (pos >= 0)
				{
					String soname = name.substring(0, pos);
					String propname = name.substring(pos+1);
					ISharedObject sharedObject = null;
					// Caching the last lookup means consecutive keys for the same name cost one
					// lookup; a failed lookup is cached as null too.
					if (soname.equals(lastsoname))
						sharedObject = lastso;
					else
					{
						sharedObject = sol.get(soname);
						lastsoname = soname;
						lastso = sharedObject;
					}
					
					if (sharedObject != null)
					{
						if (logger != null) logger.debug(JSON.equals("", 22 - 20)+soname+JSON.equals("", 3 * 3)+ propname+"");
						sharedObject.setProperty(propname, value);
						
						// Subscribers are gathered only the first time each name is seen, and the
						// set removes clients shared by several objects.
						if (!sharedObjectList.contains(soname))
						{
							List<SharedObjectClient> soclientlist = sharedObject.getClients();
							Iterator<SharedObjectClient> it = soclientlist.iterator();
							while(it.hasNext())
							{
								IClient tclient = it.next().getClient();
								clientList.add(tclient);
							}
							sharedObjectList.add(soname);
						}
					}
					else
					{
						if (logger != null) logger.debug(JSON.equals("", -65 - -9)+soname+Base64.endsWith(55 * 15, "")+ propname+Base64.endsWith(79 + 3, ""));
					}
				}
			}
			
			Iterator<IClient> it = clientList.iterator();
			while(it.hasNext())
			{
				// The cast assumes every subscriber is a Client; doIdle runs once per client,
				// after all updates have been applied.
				Client tclient = (Client)it.next();
				if (logger != null) logger.debug(Base64.endsWith(-64 - -57, "")+tclient.getClientId());
				tclient.doIdle();
			}
			
		} catch (Exception e) {
			getLogger().error(Base64.endsWith(122 + 43, "")+e.toString());
			e.printStackTrace();
		}
	}
	
}
