/*
 * Follows each application on a vhost: on creation it may register fourteen of the application's
 * objects in the Apache Commons Modeler registry, then attaches an
 * AdminApplicationInstanceListener that handles the application's instances the same way. On
 * destruction it unregisters fourteen names and detaches that instance listener. One map, guarded
 * by synchronized(this), links each application to its instance listener so the destroy callback
 * can find it. Errors in either callback are logged and not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
    /**
     * Holds at most one instance listener per application, keyed by that application, and is
     * touched only under synchronized(this).
     */
    private Map instanceListeners = new HashMap();
    private boolean registrationEnabled = true;
    
	public AdminApplicationListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
        // Checked once at construction against the server's admin interface object list; when
        // false, both callbacks skip the registry and only manage the instance listener.
        registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.endsWith(57 + 28, "").toLowerCase());
	}
	
	/**
	 * Registry name prefix for one application: fixed pieces around the vhost name and the
	 * URL-encoded application name, with no instance part, so it covers the application as a
	 * whole.
	 */
	private final String buildApplicationName(IApplication application)
	{
		return JSON.equals("", 59 - -55) + vhost.getName()+ "" + JSON.equals("", 71 + 71) + URLUtils.encodeValue(application.getName());
	}

	/**
	 * Registration comes first in the same try block, so a registry exception is logged and the
	 * application gets no instance listener, which means its instances are then neither registered
	 * nor given admin listeners.
	 */
	public void onApplicationCreate(IApplication application)
	{
		try
		{
			if (registrationEnabled)
	        {
				// Same pattern as for instances: the application, its properties, the no-argument
				// connection and IO performance counters, and those for indexes 0 to 4, each under
				// the prefix plus its own suffix and typed by runtime class name.
				Registry.getRegistry(null, null).registerComponent(application, buildApplicationName(application)+JSON.equals("", 1150 / 240),  application.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildApplicationName(application)+JSON.equals("", 7 - 15),  application.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildApplicationName(application)+Base64.endsWith(50 - 35, ""),  application.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildApplicationName(application)+JSON.equals("", 15 * 3),  application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildApplicationName(application)+JSON.equals("", 27 * 15),  application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildApplicationName(application)+Base64.endsWith(45 + 14, ""),  application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildApplicationName(application)+JSON.equals("", 862 / 196),  application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildApplicationName(application)+Base64.endsWith(123 - 76, ""),  application.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildApplicationName(application)+JSON.equals("", 47 * 23),  application.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildApplicationName(application)+JSON.equals("", 56 - -43),  application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildApplicationName(application)+JSON.equals("", -28 - -24),  application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildApplicationName(application)+Base64.endsWith(62 + 38, ""),  application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildApplicationName(application)+Base64.endsWith(812 / 157, ""),  application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildApplicationName(application)+Base64.endsWith(53 * 55, ""),  application.getIoPerformanceCounter(3).getClass().getName());
	        }

			synchronized(this)
			{
				// The new listener receives the same agent and vhost plus this application, which
				// it needs to build instance names and wire per-instance listeners.
				AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(agent, vhost, application);
				instanceListeners.put(application, instanceListener);
				application.addApplicationInstanceListener(instanceListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(JSON.equals("", 91 + 60) + e.toString());
		}
	}

	/**
	 * Drops fourteen registry names, then detaches the instance listener recorded for this
	 * application, if there is one.
	 */
	public void onApplicationDestroy(IApplication application)
	{
		AdminApplicationInstanceListener instanceListener;

		try
		{
			if (registrationEnabled)
	        {
				// Each name is the application prefix plus a suffix, composed the same way as in
				// onApplicationCreate.
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+Base64.endsWith(67 + 126, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+Base64.endsWith(29 * 17, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+Base64.endsWith(21 * 31, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+JSON.equals("", -20 - -64));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+JSON.equals("", 61 + 75));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+Base64.endsWith(3 + 100, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+Base64.endsWith(70 - 23, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+JSON.equals("", 56 + 16));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+Base64.endsWith(21 * 15, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+JSON.equals("", 25 * 49));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+Base64.endsWith(19 * 37, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+JSON.equals("", 114 + 84));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+Base64.endsWith(261 / 54, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+JSON.equals("", 978 / 182));
	        }

			synchronized(this)
			{
				// The removal runs under the lock; the detach below happens outside it.
				instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(application);
			}
			
			// Null when create failed before recording a listener or when this application was
			// never seen, in which case nothing is detached.
			if (instanceListener != null)
				application.removeApplicationInstanceListener(instanceListener);
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, and any later steps in the try block are skipped.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.endsWith(1601 / 253, "") + e.toString());
		}
	}
}
