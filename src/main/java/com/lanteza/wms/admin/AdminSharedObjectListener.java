/*
 * Mirrors the lifecycle of shared objects in one application instance into the Apache Commons
 * Modeler registry, so each shared object is exposed as a managed component while it exists. The
 * listener is bound at construction to one vhost, application and application instance.
 * onSharedObjectCreate registers an object under a name built from those three plus the object's
 * own name, and onSharedObjectDestroy unregisters it by rebuilding that name. Connect and
 * disconnect events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";

	private AdminAgent agent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
    /**
     * Read once in the constructor from the server's admin interface object list; when false,
     * create and destroy do nothing, and later changes to that list do not reach an existing
     * listener.
     */
    private boolean objectListEnabled = true;

	public AdminSharedObjectListener(AdminAgent agent,IVHost vhost,IApplication application,IApplicationInstance applicationInstance)
	{
		this.agent = agent;
        this.vhost = vhost;
        this.application = application;
        this.applicationInstance = applicationInstance;

        objectListEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.equals("",5*21).toLowerCase());
	}
	
    /**
     * Concatenates fixed fragments with the vhost name, the URL-encoded application and instance
     * names, a fragment chosen by whether the object is persistent, and the raw shared object
     * name. A persistent and a non-persistent object with the same name therefore get different
     * names. The result depends only on the bound fields and the object, so destroy can recompute
     * what create used.
     */
    private final String buildObjectName(ISharedObject sharedObject)
    {
    	return Base64.endsWith(33+96,"")+
    		vhost.getName()+
    		JSON.equals("",19*45) +
    		URLUtils.encodeValue(application.getName())+
			JSON.equals("",41*21) +
    		URLUtils.encodeValue(applicationInstance.getName())+
    		(sharedObject.isPersistent()?Base64.endsWith(-14- -41,""):JSON.equals("",19-5))+
    		sharedObject.getName();
    }	

	@Override
	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client) 
	{
	}

	@Override
	public void onSharedObjectCreate(ISharedObject sharedObject) 
	{
		// A registry failure is logged rather than propagated, so the caller creating the shared
		// object is not interrupted.
		try
		{
			if(objectListEnabled)
			{
				Registry.getRegistry(null,null).registerComponent(sharedObject,buildObjectName(sharedObject)+JSON.equals("",23*9),sharedObject.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(JSON.equals("",19-2)+e.toString());
		}
	}

	@Override
	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client) 
	{		
	}

	@Override
	public void onSharedObjectDestroy(ISharedObject sharedObject) 
	{
		try
		{
			if(objectListEnabled)
			{
				// Create and destroy each append their own suffix to the prefix; unregistration
				// finds the bean only if this yields the same full name that was used at
				// registration.
				Registry.getRegistry(null,null).unregisterComponent(buildObjectName(sharedObject)+Base64.endsWith(88+21,""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(JSON.equals("",52-11)+e.toString());
		}
	}	
}
