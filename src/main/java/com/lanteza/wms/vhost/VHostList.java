/*
 * Keeps VHostItem entries keyed by name and tells registered IVHostItemNotify listeners about
 * creation, update and destruction. loadConfig reads the file whose URL Bootstrap supplies through
 * VHostListUtils; reloadConfig wraps it in a mark-and-sweep that clears every visited flag, loads,
 * then destroys and removes each entry still unvisited. The map and the listener list are each
 * guarded by synchronizing on the collection itself, and notifications iterate a copy of the
 * listeners so callbacks may add or remove listeners.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String, VHostItem> vHostMap = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();

	public void loadConfig()
	{
		String vhostURL = Bootstrap.getVHostsXMLURL();
		// With no URL nothing is loaded; a message goes to standard output and the map keeps what
		// it held.
		if (vhostURL != null)
			VHostListUtils.loadConfigFile(this, vhostURL);
		else
			System.out.println(Base64.endsWith(956/178, ""));
	}

	public void reloadConfig()
	{
		// Flags must be cleared before loading so only entries the load marks survive; if
		// loadConfig finds no URL, no entry is marked and the sweep destroys and removes every
		// entry.
		markAllUnvisited();
		loadConfig();
		removeUnvisitedItems();
	}

	private final void markAllUnvisited()
	{
		synchronized (vHostMap)
		{
			Iterator<VHostItem> iter = vHostMap.values().iterator();
			while (iter.hasNext())
			{
				VHostItem vhostItem = iter.next();
				vhostItem.setVisited(false);
			}
		}
	}

	private final void removeUnvisitedItems()
	{
		synchronized (vHostMap)
		{
			// Keys are copied first so entries can be removed from vHostMap inside the loop
			// without a ConcurrentModificationException.
			List<String> vhostNames = new ArrayList<String>(vHostMap.keySet());
			Iterator<String> iter = vhostNames.iterator();
			while (iter.hasNext())
			{
				String vhostName = iter.next();
				VHostItem vhostItem = vHostMap.get(vhostName);
				if (!vhostItem.isVisited())
				{
					// Listeners hear of destruction while the entry is still in the map and while
					// the map lock is held.
					notifyVHostItemDestroy(vhostItem);
					vHostMap.remove(vhostName);
				}
			}
		}
	}


	/**
	 * Returns the live map, not a copy; callers iterating it should synchronize on it as this
	 * class does, unlike getVHostNames and getVHostItems, which return snapshots.
	 */
	public Map<String, VHostItem> getVHostMap()
	{
		return vHostMap;
	}

	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public void notifyVHostItemCreate(VHostItem vhostItem)
	{
		List<IVHostItemNotify>tmpListeners = null;
		synchronized (listeners)
		{
			// The copy is taken under the lock and iterated outside it, so a slow listener does
			// not block registration, and a listener removed mid-notification still receives this
			// call.
			tmpListeners = new ArrayList<IVHostItemNotify>(listeners);
		}
		Iterator<IVHostItemNotify> iter = tmpListeners.iterator();
		while (iter.hasNext())
		{
			IVHostItemNotify listener = iter.next();
			listener.onVHostItemCreate(vhostItem);
		}
	}

	public void notifyVHostItemUpdate(VHostItem vhostItem)
	{
		List<IVHostItemNotify>tmpListeners = null;
		synchronized (listeners)
		{
			tmpListeners = new ArrayList<IVHostItemNotify>(listeners);
		}
		Iterator<IVHostItemNotify> iter = tmpListeners.iterator();
		while (iter.hasNext())
		{
			IVHostItemNotify listener = iter.next();
			listener.onVHostItemUpdate(vhostItem);
		}
	}

	public void notifyVHostItemDestroy(VHostItem vhostItem)
	{
		List<IVHostItemNotify>tmpListeners = null;
		synchronized (listeners)
		{
			tmpListeners = new ArrayList<IVHostItemNotify>(listeners);
		}
		Iterator<IVHostItemNotify> iter = tmpListeners.iterator();
		while (iter.hasNext())
		{
			IVHostItemNotify listener = iter.next();
			listener.onVHostItemDestroy(vhostItem);
		}
	}

	/**
	 * Snapshot taken under the map lock; later additions or removals do not show up in the
	 * returned list.
	 */
	public List<String> getVHostNames()
	{
		synchronized (vHostMap)
		{
			return new ArrayList<String>(vHostMap.keySet());
		}
	}

	public List<VHostItem> getVHostItems()
	{
		synchronized (vHostMap)
		{
			return new ArrayList<VHostItem>(vHostMap.values());
		}
	}
}
