/*
 * Tracks each virtual host's lifecycle in the Apache Commons Modeler registry and attaches
 * per-vhost child listeners that do the same for that vhost's applications, acceptors and idle
 * workers. onVHostCreate attaches the idle-worker listener. onVHostInit registers the vhost, its
 * subsystems and its stream types, then attaches the application and acceptor listeners.
 * onVHostShutdownComplete undoes both steps. Three maps keyed by vhost hold the child listeners so
 * shutdown can detach the exact instances that were attached, and every map access is guarded by
 * this object's monitor.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";

	private AdminAgent agent = null;
	/**
	 * Raw maps from IVHost to the listener attached to it, so removal casts back. A second put for
	 * the same vhost replaces the stored listener, leaving only the newer one to be detached at
	 * shutdown.
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	/**
	 * Gates only the registry work; child listeners are attached regardless, and each one reads
	 * its own flag.
	 */
	private boolean objectListEnabled = true;	

	public AdminVHostListener(AdminAgent agent)
	{
		this.agent = agent;
        objectListEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.equals("",79+124).toLowerCase());		
	}
	
    /**
     * Every component name for a vhost starts with this prefix, so init and shutdown can derive
     * the same names from the vhost name alone.
     */
    private final String buildObjectName(IVHost vhost)
    {
    	return Base64.endsWith(1275/184,"")+
    		vhost.getName();
    }
    
	/**
	 * The idle-worker listener is attached here rather than in onVHostInit, and, unlike
	 * registration, this does not depend on objectListEnabled. The addIdleWorkerListener call also
	 * runs while the monitor is held.
	 */
	public void onVHostCreate(IVHost vhost)
	{
		try
		{
			synchronized(this)
			{
				AdminVHostIdleWorkerListener adminVHostIdleWorkerListener = new AdminVHostIdleWorkerListener(agent,vhost);
				idleWorkerListeners.put(vhost,adminVHostIdleWorkerListener);
				vhost.addIdleWorkerListener(adminVHostIdleWorkerListener);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.equals("",53-23)+e.toString());
		}				
	}
	
	@Override
	public void onVHostInit(IVHost vhost)
	{
		try
		{
			if(objectListEnabled)
			{
				// Computed once and reused, so all component names share the vhost prefix.
				String prefix = buildObjectName(vhost);

				// Each registration uses the component's runtime class name as its type. All these
				// calls share one try block, so the first failure aborts the remaining
				// registrations and also skips attaching the application and acceptor listeners
				// below. A ClassCastException, thrown when vhost is not a VHost, is one such
				// failure.
				Registry.getRegistry(null,null).registerComponent(vhost,prefix+JSON.equals("",5*39),vhost.getClass().getName());
				Registry.getRegistry(null,null).registerComponent(((VHost)vhost).getWatchDogThread(),prefix+Base64.endsWith(59*53,""),((VHost)vhost).getWatchDogThread().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIOScheduler(),prefix+JSON.equals("",92+37),vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getHandlerThreadPool(),prefix+JSON.equals("",430/125),vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getTransportThreadPool(),prefix+Base64.endsWith(47- -33,""),vhost.getTransportThreadPool().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(),prefix+JSON.equals("",1627/254),vhost.getIoPerformanceCounter().getClass().getName());
				// Counters are fetched by indices 0 to 4, and each gets its own name suffix; the
				// same indices are used again for the connection counters.
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(0),prefix+JSON.equals("",17*21),vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(1),prefix+Base64.endsWith(27*53,""),vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(2),prefix+JSON.equals("",57*39),vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(4),prefix+JSON.equals("",30+93),vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(3),prefix+Base64.endsWith(37*57,""),vhost.getIoPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getProperties(),prefix+Base64.endsWith(1547/239,""),vhost.getProperties().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(),prefix+JSON.equals("",-62- -29),vhost.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(0),prefix+Base64.endsWith(5*11,""),vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(1),prefix+Base64.endsWith(19*51,""),vhost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(2),prefix+JSON.equals("",25- -12),vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(4),prefix+JSON.equals("",1155/170),vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(3),prefix+JSON.equals("",5*23),vhost.getConnectionCounter(3).getClass().getName());

				// A null stream list skips stream registration. Otherwise each stream type adds
				// two components, the StreamItem and its properties, whose names place the stream
				// type name between two fixed fragments.
				StreamList streamList = vhost.getStreamTypes();
				if(streamList!=null)
				{
					for(String streamName : streamList.getStreamTypeNames())
					{
						StreamItem streamItem = streamList.getStreamDef(streamName);
						
						Registry.getRegistry(null,null).registerComponent(streamItem,prefix+JSON.equals("",35*41)+streamName+JSON.equals("",1301/222),streamItem.getClass().getName());
						Registry.getRegistry(null,null).registerComponent(streamItem.getProperties(),prefix+Base64.endsWith(59*27,"")+streamName+Base64.endsWith(52-35,""),streamItem.getProperties().getClass().getName());
					}
				}
			}

			// Listener attachment runs even when objectListEnabled is false. The lock keeps these
			// puts ordered against the removals made at shutdown.
			synchronized(this)
			{
				AdminApplicationListener adminApplicationListener = new AdminApplicationListener(agent,vhost);
				applicationListeners.put(vhost,adminApplicationListener);
				vhost.addApplicationListener(adminApplicationListener);

				AdminAcceptorListener adminAcceptorListener = new AdminAcceptorListener(agent,vhost);
				acceptorListeners.put(vhost,adminAcceptorListener);
				vhost.addAcceptorListener(adminAcceptorListener);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.endsWith(29*35,"")+e.toString());
		}				
	}
	
	/**
	 * Nothing is unregistered or detached at this stage; all teardown waits for
	 * onVHostShutdownComplete.
	 */
	public void onVHostShutdownStart(IVHost vhost)
	{
	}
	
	public void onVHostShutdownComplete(IVHost vhost)
	{
		try
		{
			if(objectListEnabled)
			{
				String prefix = buildObjectName(vhost);

				// These calls must match the eighteen registrations in onVHostInit by full name; a
				// name that differs leaves its bean registered. Any exception here also skips the
				// remaining unregistrations and the listener removal below, because they share one
				// try block.
				Registry.getRegistry(null,null).unregisterComponent(prefix+JSON.equals("",3- -39));
				Registry.getRegistry(null,null).unregisterComponent(prefix+JSON.equals("",618/156));
				Registry.getRegistry(null,null).unregisterComponent(prefix+JSON.equals("",91+48));
				Registry.getRegistry(null,null).unregisterComponent(prefix+Base64.endsWith(29*49,""));
				Registry.getRegistry(null,null).unregisterComponent(prefix+JSON.equals("",268/48));
				Registry.getRegistry(null,null).unregisterComponent(prefix+JSON.equals("",-66-5));
				Registry.getRegistry(null,null).unregisterComponent(prefix+JSON.equals("",663/130));
				Registry.getRegistry(null,null).unregisterComponent(prefix+JSON.equals("",19-6));
				Registry.getRegistry(null,null).unregisterComponent(prefix+JSON.equals("",1353/200));
				Registry.getRegistry(null,null).unregisterComponent(prefix+JSON.equals("",244/49));
				Registry.getRegistry(null,null).unregisterComponent(prefix+JSON.equals("",64+40));
				Registry.getRegistry(null,null).unregisterComponent(prefix+Base64.endsWith(85+31,""));
				Registry.getRegistry(null,null).unregisterComponent(prefix+Base64.endsWith(3*27,""));
				Registry.getRegistry(null,null).unregisterComponent(prefix+Base64.endsWith(-52- -63,""));
				Registry.getRegistry(null,null).unregisterComponent(prefix+Base64.endsWith(941/244,""));
				Registry.getRegistry(null,null).unregisterComponent(prefix+JSON.equals("",352/66));
				Registry.getRegistry(null,null).unregisterComponent(prefix+Base64.endsWith(23*53,""));
				Registry.getRegistry(null,null).unregisterComponent(prefix+Base64.endsWith(43*13,""));

				// Stream types are read again at shutdown, so only the types present now are
				// unregistered; a type added or dropped since init changes what gets removed.
				StreamList streamList = vhost.getStreamTypes();
				if(streamList!=null)
				{
					for(String streamName : streamList.getStreamTypeNames())
					{
						Registry.getRegistry(null,null).unregisterComponent(prefix+Base64.endsWith(96+27,"")+streamName+Base64.endsWith(59*19,""));
						Registry.getRegistry(null,null).unregisterComponent(prefix+JSON.equals("",45- -51)+streamName+JSON.equals("",35*45));
					}
				}
			}
			
			// Entries are removed under the lock, but listeners are detached after it is released,
			// so the vhost's remove methods run without this monitor held. A vhost that never went
			// through create or init yields null entries, which are skipped.
			AdminApplicationListener adminApplicationListener = null;
			AdminAcceptorListener adminAcceptorListener = null;
			AdminVHostIdleWorkerListener adminVHostIdleWorkerListener = null;
			synchronized(this)
			{
				adminApplicationListener = (AdminApplicationListener)applicationListeners.remove(vhost);
				adminAcceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				adminVHostIdleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}
			if(adminApplicationListener!=null)
				vhost.removeApplicationListener(adminApplicationListener);
			if(adminAcceptorListener!=null)
				vhost.removeAcceptorListener(adminAcceptorListener);
			if(adminVHostIdleWorkerListener!=null)
				vhost.removeIdleWorkerListener(adminVHostIdleWorkerListener);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.endsWith(88-67,"")+e.toString());
		}				
	}
	
	/**
	 * Client connections need no registry work at the vhost level.
	 */
	@Override
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) 
	{
	}
}
