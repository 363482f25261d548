/*
 * A thread-safe registry of shared objects keyed by name, together with the listeners told when
 * objects are created, destroyed, connected or disconnected. The name map is guarded by a
 * read-write lock: lookups take the read lock and changes take the write lock. Exceptions inside
 * these sections are logged, and the method returns its default value. Listener callbacks run only
 * after the lock is released, on a copy of the listener list taken under that list's own monitor.
 * Bulk per-client operations loop over a snapshot of the objects. load fills the map from files
 * under the storage directory when the registry is persistent.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	/**
	 * Raw map from name to ISharedObject, read or changed only while holding lock.
	 */
	private Map objects = new HashMap();
	/**
	 * Passed to every SharedObject this class creates. load returns at once while it is false.
	 */
	private boolean persistent = false;
	private List listeners = new ArrayList();
	/**
	 * Null until setStorageDir is called. Calling load on a persistent registry before that fails,
	 * because new File(null) throws NullPointerException.
	 */
	private String storageDir = null;
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	public SharedObjects()
	{
		
	}
	
	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}

	/**
	 * Exposed so callers can hold the same lock across several calls on this registry.
	 */
	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	
	/**
	 * Returns 0 if reading the map throws.
	 */
	public int size()
	{
		int size=0;
		lock.readLock().lock();
		try
		{
			size = objects.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.equals("", 120-62)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();	
		}		
		return size;
	}	
	
	public ISharedObject get(String name)
	{
		ISharedObject obj=null;
		lock.readLock().lock();
		try
		{
			obj = (ISharedObject)objects.get(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.endsWith(51*35,"")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();	
		}		
		return obj;
	}
	
	/**
	 * The lookup and insert run under one write lock, so two threads asking for the same new name
	 * receive the same object. Only the creating thread fires the create notification, after the
	 * lock is released.
	 */
	public ISharedObject getOrCreate(String name)
	{
    	ISharedObject obj=null;
    	boolean created=false;
		lock.writeLock().lock();
		try
		{
			obj = (ISharedObject)objects.get(name);
			if (obj == null)
			{
				obj = new SharedObject(name, persistent, storageDir);
				objects.put(name, obj);
				((SharedObject)obj).setParent(this);
				created = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.equals("", 502/124)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();	
		}		
		if (created)
			notifySharedObjectCreate(obj);
        return obj;
	}
	
	public List<String> getObjectNames()
	{
		List<String> ret = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			ret.addAll(this.objects.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.endsWith(20+68,"")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();	
		}
		return ret;
	}

	/**
	 * An existing entry with the same name is replaced. Parent and listener notification happen
	 * outside the lock, and listeners are told of a create even when an entry was replaced.
	 */
	public void put(String name, ISharedObject so)
	{
		lock.writeLock().lock();
		try
		{
			objects.put(name,so);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.endsWith(127-125,"")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();	
		}		
		((SharedObject)so).setParent(this);
		notifySharedObjectCreate(so);
	}

	/**
	 * Returns the removed object, or null if the name was absent, without notifying anyone. remove
	 * adds the destroy notification only when something was removed.
	 */
	public ISharedObject removeInternal(String name)
	{
		ISharedObject obj = null;
		lock.writeLock().lock();
		try
		{
			obj = (ISharedObject)objects.get(name);
			objects.remove(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.equals("", 586/103)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();	
		}		
		return obj;		
	}
	
	public void remove(String name)
	{
		ISharedObject obj = removeInternal(name);
		if (obj != null)
			notifySharedObjectDestroy(obj);		
	}

	public boolean exists(String name)
	{
		boolean exists=false;
		lock.readLock().lock();
		try
		{
			exists = objects.containsKey(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.equals("", -33-(-29))+e.toString());
		}
		finally
		{
			lock.readLock().unlock();	
		}		
		
		return exists;
	}

	/**
	 * containsValue scans every entry and compares with equals.
	 */
	public boolean exists(ISharedObject so)
	{
		boolean exists=false;
		lock.readLock().lock();
		try
		{
			exists = objects.containsValue(so);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.endsWith(28-(-21),"")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();	
		}		
		
		return exists;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}


	/**
	 * The copy is taken under the read lock, so callers loop over it without the lock held.
	 * Objects added or removed during the loop are not reflected in it.
	 */
	private final List<ISharedObject> snapshotObjects()
	{
		List<ISharedObject> objectsCopy = new ArrayList<ISharedObject>();
		lock.readLock().lock();
		try
		{
			objectsCopy.addAll(this.objects.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.endsWith(123+53,"")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();	
		}
	
		return objectsCopy;
	}
	
	public void removeClient(IClient client)
	{
		for(ISharedObject so : snapshotObjects())
		{
			so.removeClient(client);
		}
	}
	
	public void flush()
	{
		for(ISharedObject so : snapshotObjects())
		{
			so.flush();
		}
	}

	/**
	 * This cast is unchecked. An element that is not a SharedObject throws ClassCastException when
	 * the loop assigns it.
	 */
	public void getClientUpdates(IClient client)
	{
		for(SharedObject so : (List<SharedObject>)(List)snapshotObjects())
		{
			so.getClientUpdates(client);
		}
	}

	public void disconnect(IClient client)
	{
		for(ISharedObject so : snapshotObjects())
		{
			so.disconnect(client);
		}
	}
	
	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * Callbacks run on a copy made under the listeners monitor. A listener can therefore add or
	 * remove listeners during its callback without disturbing this loop, and the monitor is not
	 * held while it runs.
	 */
	public void notifySharedObjectCreate(ISharedObject so)
	{
		ArrayList<ISharedObjectNotify> tempListeners = null;
		
		synchronized(listeners)
		{
			tempListeners = new ArrayList<ISharedObjectNotify>(listeners);
		}
		
		for(ISharedObjectNotify listener : tempListeners)
		{
			listener.onSharedObjectCreate(so);
		}
	}
	
	public void notifySharedObjectDestroy(ISharedObject so)
	{
		ArrayList<ISharedObjectNotify> tempListeners = null;
		synchronized(listeners)
		{
			tempListeners = new ArrayList<ISharedObjectNotify>(listeners);
		}
		
		for(ISharedObjectNotify listener : tempListeners)
		{
			listener.onSharedObjectDestroy(so);
		}
	}
	
	public void notifySharedObjectConnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> tempListeners = null;
		synchronized(listeners)
		{
			tempListeners = new ArrayList<ISharedObjectNotify>(listeners);
		}
		
		for(ISharedObjectNotify listener : tempListeners)
		{
			listener.onSharedObjectConnect(so, client);
		}
	}
	
	public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> tempListeners = null;
		synchronized(listeners)
		{
			tempListeners = new ArrayList<ISharedObjectNotify>(listeners);
		}
		
		for(ISharedObjectNotify listener : tempListeners)
		{
			listener.onSharedObjectDisconnect(so, client);
		}
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	/**
	 * Walks the storage directory with FileUtils.traverseDirectory, which hands files to
	 * FileProcessor.onFile.
	 */
	public void load()
	{
		if (!persistent)
			return;
		FileProcessor fileProcessor = new FileProcessor(this);
		File wwwsof = new File(storageDir);
        FileUtils.traverseDirectory(wwwsof, fileProcessor);
	}
	
	/**
	 * Turns each stored file under the storage directory into a registry entry named after its
	 * path relative to that directory.
	 */
	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;
		String rootPath = ""; 
		int rootPathLength = 0;

		public FileProcessor(SharedObjects owner)
		{
			this.owner = owner;
	        // File.getPath normalizes the root, and its length lets onFile strip the root and one
	        // separator character from each file path.
	        rootPath = new File(owner.getStorageDir()).getPath();
	        rootPathLength = rootPath.length();
		}
		
		public void onFile(File file)
		{
	        if (!file.isFile())
	        	return;
	        
	        String filePath = file.getPath();
	        if (filePath.endsWith(Base64.endsWith(1483/240,"")))
	        {
	        	try
	        	{
	        		// For a root of /r (length 2) and a file /r/app/x followed by a four-character
	        		// suffix, substring(3) gives app/x plus the suffix. The next line then removes
	        		// four characters, leaving app/x.
	        		String name = filePath.substring(rootPathLength + 1).replace("", "");
	        		name = name.substring(0, name.length()-4);
	        		// Names already registered are skipped, so running load again never replaces
	        		// live objects.
	        		if (!owner.exists(name))
					{
	        			try
						{
	        				ISharedObject so = new SharedObject(name, owner.persistent, owner.getStorageDir());
	        				// put sets the parent and fires onSharedObjectCreate, so each loaded
	        				// file notifies listeners once.
	        				owner.put(name, so);
	        				((SharedObject)so).setParent(owner);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", 166/51)+e.toString());
						}

					}
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", -31-(-45))+e.toString());			
	        	}
	        }
		}
	}

}
