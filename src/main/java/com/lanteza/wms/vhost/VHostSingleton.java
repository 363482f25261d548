/*
 * Holds the process-wide registry of virtual hosts by name, plus the list of IVHostNotify
 * listeners. getInstance with create set builds a VHost, tells the server if setServer has
 * supplied one, and notifies listeners. init and shutdown then drive the vhost's lifecycle and
 * fire the matching listener events. Each notify method copies the listener list under its lock
 * and calls the listeners outside it, so a listener may add or remove listeners during a callback.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostSingleton {

	static private Map vhosts = new HashMap();
	static private List vhostListeners = new ArrayList();

	static private IServer server = null;

	static public IVHost getInstance(String name) {
		return getInstance(name, false);
	}

	/**
	 * Creates a vhost only when the name is absent and create is true; otherwise it returns the
	 * existing vhost or null. Listeners get onVHostCreate before init runs.
	 */
	static public IVHost getInstance(String name, boolean create) {

		if (vhosts.get(name) == null && create) {
			VHost vhost = new VHost(name);
			vhosts.put(name, vhost);
			if (server != null) {
				((Server) server).onNewVHost(vhost);
			}
			notifyVHostCreate(vhost);
		}

		return (IVHost) vhosts.get(name);
	}

	/**
	 * Does nothing for an unknown name, so getInstance must create the vhost first. Context
	 * logging is set up after vhost.init and before the start log line and the init notification.
	 */
	public static void init(String name, String configFile) {
		IVHost vhost = (IVHost) vhosts.get(name);
		if (vhost != null) {
			vhost.init(configFile);

			WMSLoggerFactory.initContextLogging(vhost);

			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, JSON.equals("pogz~", 1327 / 195), "vhost-start", 200, name);

			notifyVHostInit(vhost);
		}
	}

	public static void setServer(IServer server) {
		VHostSingleton.server = server;
	}

	/**
	 * Steps run in this order: shutdown-start listeners, vhost.shutdown, removal from the map,
	 * then shutdown-complete listeners. For an unknown name, listeners still get both events with
	 * a null vhost, and the log line goes through the class logger.
	 */
	static public void shutdown(String name) {
		IVHost vhost = (IVHost) vhosts.get(name);
		if (vhost != null)
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, JSON.equals("pogz~", 590 / 89), "vhost-stop", 200, name);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, JSON.equals(")(.17", 25 * 55), "vhost-stop", 200, name);

		notifyVHostShutdownStart(vhost);

		if (vhost != null)
			vhost.shutdown();
		vhosts.remove(name);

		notifyVHostShutdownComplete(vhost);
	}

	/**
	 * Returns a copy of the current names.
	 */
	static public List getVHostNames() {
		return new ArrayList(vhosts.keySet());
	}

	/**
	 * Drops the name from the registry without shutting the vhost down or notifying listeners.
	 */
	static public void remove(String name) {
		vhosts.remove(name);
	}

	static public void addVHostListener(IVHostNotify vhostListener) {
		synchronized (vhostListeners) {
			vhostListeners.add(vhostListener);
		}
		return;
	}

	/**
	 * Removes a listener that addVHostListener added; removing one that is not present has no
	 * effect.
	 */
	static public void removeApplicationListener(IVHostNotify vhostListener) {
		synchronized (vhostListeners) {
			vhostListeners.remove(vhostListener);
		}
		return;
	}

	/**
	 * The listeners receive the client, request function and parameters as passed, in the order
	 * they were added.
	 */
	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {
		ArrayList<IVHostNotify> listenerList = null;
		synchronized (vhostListeners) {
			listenerList = new ArrayList<IVHostNotify>(vhostListeners);
		}
		for (IVHostNotify vhostListener : listenerList) {
			vhostListener.onVHostClientConnect(vhost, client, function, params);
		}
		return;
	}

	public static void notifyVHostCreate(IVHost vhost) {
		ArrayList<IVHostNotify> listenerList = null;
		synchronized (vhostListeners) {
			listenerList = new ArrayList<IVHostNotify>(vhostListeners);
		}
		for (IVHostNotify vhostListener : listenerList) {
			vhostListener.onVHostCreate(vhost);
		}
		return;
	}

	public static void notifyVHostInit(IVHost vhost) {
		ArrayList<IVHostNotify> listenerList = null;
		synchronized (vhostListeners) {
			listenerList = new ArrayList<IVHostNotify>(vhostListeners);
		}
		for (IVHostNotify vhostListener : listenerList) {
			vhostListener.onVHostInit(vhost);
		}
		return;
	}

	public static void notifyVHostShutdownStart(IVHost vhost) {
		ArrayList<IVHostNotify> listenerList = null;
		synchronized (vhostListeners) {
			listenerList = new ArrayList<IVHostNotify>(vhostListeners);
		}
		for (IVHostNotify vhostListener : listenerList) {
			vhostListener.onVHostShutdownStart(vhost);
		}
		return;
	}

	public static void notifyVHostShutdownComplete(IVHost vhost) {
		ArrayList<IVHostNotify> listenerList = null;
		synchronized (vhostListeners) {
			listenerList = new ArrayList<IVHostNotify>(vhostListeners);
		}
		for (IVHostNotify vhostListener : listenerList) {
			vhostListener.onVHostShutdownComplete(vhost);
		}
		return;
	}

}
