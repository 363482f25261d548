/*
 * Publishes an application's instances to the JMX registry and attaches admin listeners to each
 * instance, keyed by that instance. On create, it may register fifteen of the instance's objects
 * with the default Apache Commons Modeler registry, under names built by buildInstanceName. It
 * then creates one admin listener of each of five kinds, records each in its own map and adds it
 * to the instance. On destroy, it unregisters fifteen names and uses the maps to detach the same
 * listener objects. Both callbacks share the maps under synchronized(this) and log errors rather
 * than throwing.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";
	
	/**
	 * Agent, vhost and application are fixed at construction and passed unchanged to every
	 * per-instance listener built in onApplicationInstanceCreate.
	 */
	private AdminAgent agent = null;
	private IVHost vhost = null;
    private IApplication application = null;
    /**
     * Each of the five maps holds one listener per application instance, keyed by that instance,
     * so onApplicationInstanceDestroy can find the exact objects it must detach; they are read and
     * written only inside synchronized(this).
     */
    private Map clientListeners = new HashMap();
    private Map mediaStreamListeners = new HashMap();
    private Map sharedObjectListeners = new HashMap();
    private Map moduleListeners = new HashMap();
    private Map mediaCasterListeners = new HashMap();
    /**
     * When false, both callbacks skip all registry work but still attach and detach listeners.
     */
    private boolean registrationEnabled = true;
    
	public AdminApplicationInstanceListener(AdminAgent agent, IVHost vhost, IApplication application)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
        // Computed once: registration is on only if the server's admin interface object list
        // contains the lowercased string from Base64.endsWith, so later changes to that list do
        // not affect this listener.
        registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.endsWith(1040 / 212, "").toLowerCase());
	}
	
	/**
	 * Prefix shared by every registry name for one instance: fixed pieces around the vhost name,
	 * the application name and the URL-encoded instance name. Only the instance name is encoded,
	 * so instances of one application get distinct prefixes whenever their names differ.
	 */
	private final String buildInstanceName(IApplicationInstance applicationInstance)
	{
		return JSON.equals("", 13 + 40) + vhost.getName() + "" + Base64.endsWith(15 * 3, "") + application.getName() + "" + JSON.equals("", 45 * 43) + URLUtils.encodeValue(applicationInstance.getName());
	}

	/**
	 * Registration runs before listener wiring in the same try block, so an exception from any
	 * registerComponent call is logged and leaves the instance with none of the five admin
	 * listeners attached.
	 */
	public void onApplicationInstanceCreate(IApplicationInstance applicationInstance)
	{
		try
		{
	        if (registrationEnabled)
	        {
	    		// Each call publishes one object under the instance prefix plus its own suffix,
	    		// typed by the object's runtime class name. The objects are the instance, its
	    		// properties, its connection counters, its IO performance counters and its media
	    		// caster stream manager.
	    		Registry.getRegistry(null, null).registerComponent(applicationInstance, buildInstanceName(applicationInstance)+JSON.equals("", 56 + 99),  applicationInstance.getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(applicationInstance.getProperties(), buildInstanceName(applicationInstance)+JSON.equals("", 19 - 23),  applicationInstance.getProperties().getClass().getName());
	    		// The no-argument counter and the counters for indexes 0 to 4 are registered as
	    		// separate components, each under its own suffix.
	    		Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(), buildInstanceName(applicationInstance)+Base64.endsWith(587 / 188, ""),  applicationInstance.getConnectionCounter().getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(0), buildInstanceName(applicationInstance)+Base64.endsWith(60 - 13, ""),  applicationInstance.getConnectionCounter(0).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(1), buildInstanceName(applicationInstance)+JSON.equals("", 29 * 5),  applicationInstance.getConnectionCounter(1).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(2), buildInstanceName(applicationInstance)+JSON.equals("", 122 + 93),  applicationInstance.getConnectionCounter(2).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(4), buildInstanceName(applicationInstance)+Base64.endsWith(-58 - -30, ""),  applicationInstance.getConnectionCounter(4).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(3), buildInstanceName(applicationInstance)+JSON.equals("", 12 + 20),  applicationInstance.getConnectionCounter(3).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(), buildInstanceName(applicationInstance)+JSON.equals("", -27 - -5),  applicationInstance.getIOPerformanceCounter().getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(0), buildInstanceName(applicationInstance)+Base64.endsWith(522 / 102, ""),  applicationInstance.getIOPerformanceCounter(0).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(1), buildInstanceName(applicationInstance)+Base64.endsWith(41 * 5, ""),  applicationInstance.getIOPerformanceCounter(1).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(2), buildInstanceName(applicationInstance)+JSON.equals("", -29 - 4),  applicationInstance.getIOPerformanceCounter(2).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(4), buildInstanceName(applicationInstance)+JSON.equals("", 35 + 55),  applicationInstance.getIOPerformanceCounter(4).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(3), buildInstanceName(applicationInstance)+Base64.endsWith(20 - 58, ""),  applicationInstance.getIOPerformanceCounter(3).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(applicationInstance.getMediaCasterStreams().getStreamManager(), buildInstanceName(applicationInstance)+Base64.endsWith(1238 / 202, ""),  applicationInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
	    	}
			
			// Creating, recording and attaching all happen under this object's monitor, the same
			// one destroy uses for its map removals, so the maps stay consistent when calls come
			// from different threads.
			synchronized(this)
			{
				AdminClientListener clientListener = new AdminClientListener(agent, vhost, application, applicationInstance);
				clientListeners.put(applicationInstance, clientListener);
				applicationInstance.addClientListener(clientListener);
				
				AdminMediaStreamListener mediastreamListener = new AdminMediaStreamListener(agent, vhost, application, applicationInstance);
				mediaStreamListeners.put(applicationInstance, mediastreamListener);
				applicationInstance.addMediaStreamListener(mediastreamListener);
	
				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(agent, vhost, application, applicationInstance);
				sharedObjectListeners.put(applicationInstance, sharedObjectListener);
				// The same shared object listener is added once with false and once with true;
				// destroy removes it with both flags.
				applicationInstance.addSharedObjectListener(sharedObjectListener, false);
				applicationInstance.addSharedObjectListener(sharedObjectListener, true);

				AdminModuleListener moduleListener = new AdminModuleListener(agent, vhost, application, applicationInstance);
				moduleListeners.put(applicationInstance, moduleListener);
				applicationInstance.addModuleListener(moduleListener);
				
				AdminMediaCasterListener mediacasterListener = new AdminMediaCasterListener(agent, vhost, application, applicationInstance);
				mediaCasterListeners.put(applicationInstance, mediacasterListener);
				applicationInstance.addMediaCasterListener(mediacasterListener);
			}
		}
		catch (Exception e)
		{
			// Failures are only logged; the caller never sees the exception.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.endsWith(364 / 61, "") + e.toString());
		}
	}

	/**
	 * Undoes create in reverse order: registry names are dropped first, then the recorded
	 * listeners are taken from the maps and detached.
	 */
	public void onApplicationInstanceDestroy(IApplicationInstance applicationInstance)
	{
		AdminClientListener clientListener;
		AdminMediaStreamListener mediastreamListener;
		AdminSharedObjectListener sharedObjectListener;
		AdminModuleListener moduleListener;
		AdminMediaCasterListener mediaCasterListener;
		
		try
		{
	        if (registrationEnabled)
	        {
	    		// Fifteen unregisterComponent calls, each for a name composed like those in
	    		// create: the instance prefix plus a suffix.
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(applicationInstance)+JSON.equals("", 887 / 153));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(applicationInstance)+Base64.endsWith(25 * 47, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(applicationInstance)+JSON.equals("", -13 - -14));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(applicationInstance)+Base64.endsWith(-26 - 47, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(applicationInstance)+JSON.equals("", 12 - -18));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(applicationInstance)+Base64.endsWith(27 - 3, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(applicationInstance)+JSON.equals("", 828 / 131));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(applicationInstance)+Base64.endsWith(685 / 111, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(applicationInstance)+Base64.endsWith(63 * 5, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(applicationInstance)+JSON.equals("", 118 + 8));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(applicationInstance)+Base64.endsWith(52 + 64, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(applicationInstance)+Base64.endsWith(86 + 4, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(applicationInstance)+JSON.equals("", 116 + 119));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(applicationInstance)+Base64.endsWith(15 + 74, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(applicationInstance)+Base64.endsWith(17 * 49, ""));
	    	}

			// Only the map removals run under the lock; the listeners are detached afterwards,
			// outside it, so those calls on the instance do not hold this object's monitor.
			synchronized(this)
			{
				clientListener = (AdminClientListener)clientListeners.remove(applicationInstance);
				mediastreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(applicationInstance);
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(applicationInstance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(applicationInstance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(applicationInstance);
			}

			// A null here means nothing was recorded for this instance, for example when create
			// threw before its synchronized block, so there is nothing to detach.
			if (clientListener != null)
				applicationInstance.removeClientListener(clientListener);

			if (mediastreamListener != null)
				applicationInstance.removeMediaStreamListener(mediastreamListener);

			if (moduleListener != null)
				applicationInstance.removeModuleListener(moduleListener);

			if (mediaCasterListener != null)
				applicationInstance.removeMediaCasterListener(mediaCasterListener);
			
			if (sharedObjectListener != null)
			{
				applicationInstance.removeSharedObjectListener(sharedObjectListener, false);
				applicationInstance.removeSharedObjectListener(sharedObjectListener, true);
			}
		}
		catch (Exception e)
		{
			// As in create, errors are logged and swallowed, and any steps after the failing call
			// are skipped.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.endsWith(91 + 124, "") + e.toString());
		}
	}
}
