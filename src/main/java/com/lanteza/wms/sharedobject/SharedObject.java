/*
 * Keeps a named set of slots holding AMF values, the clients attached to them and a reference
 * count. It turns slot changes, errors and handler calls into binary messages and queues them on
 * each client's response list. Every set, delete or clear stamps slots with a rising object
 * version, and getClientUpdates compares that version with the client's own to send the slots
 * changed since then, or every live slot on a late join. Slot data and the version sit behind the
 * object's own read-write lock, while the client map and reference count sit behind activeLock,
 * which setParent points at the parent's lock. When persistence is on, content is loaded from a
 * file under the storage directory at construction and written back by flush when the reference
 * count falls to zero.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{
	/**
	 * Indexes into the two-element array returned by getAccess: entry 0 holds the read permission,
	 * entry 1 the write permission.
	 */
	public static final int READACCESS = 0;
	public static final int WRITEACCESS = 1;
	
	/**
	 * Deleted slots are not removed here; they stay with last operation 10 until purge drops them,
	 * so size, getSlots, getSlotNames and containsSlot count a slot only while its last operation
	 * is 3.
	 */
	private Map slots = new HashMap();					// list of slots for this shared object, each keyed by slot name
	/**
	 * Raised by one for each slot set or delete and once more per clear; getClientUpdates sends
	 * the slots whose stored version exceeds the client's lower bound.
	 */
	private int version = 0;							// the shared object version that is stored with the shared object data object itself
	private boolean persistent = false;					// flag determining if the shared object is persisted to disk
	
	private String name;								// name of the shared object
	/**
	 * Guarded by its own monitor rather than by lock; notifications iterate over a copy, so a
	 * listener can add or remove listeners during a callback.
	 */
	private List slotListeners = new ArrayList();
	/**
	 * Object versions recorded at the end of each clear, oldest first; getClientUpdates reads only
	 * the last entry.
	 */
	private List clearVersions = new ArrayList();
	private String storageDir = null;

	/**
	 * Guards slots, version, persistent, name, storageDir and clearVersions. Several methods call
	 * getSlot, putSlot or setName while already holding the write lock, so they rely on the lock
	 * letting its write holder lock it again.
	 */
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	private ISharedObjects parent = null;
	/**
	 * Keyed by Integer client id with SharedObjectClient values; guarded by activeLock, not by
	 * lock.
	 */
	private Map clients = new HashMap();
	/**
	 * Counts attached clients plus acquire calls; reaching zero in removeClient or release flushes
	 * a persistent object and detaches it from the parent.
	 */
	private int refCount = 0;

	// shared object to use client lock	
	private WMSReadWriteLock activeLock = null;
	
	public SharedObject(String name)
	{
		init(name, false, null);
		// Until setParent is called, the client map shares the object's own lock.
		this.activeLock = lock;
	}

	public SharedObject(String name, boolean persistent, String storageDir)
	{
		init(name, persistent, storageDir);
		this.activeLock = lock;
	}
	
	/**
	 * Stores the settings and, for a persistent object, loads stored content; any failure is
	 * logged and leaves the object as set so far rather than throwing from the constructor.
	 */
	private final void init(String name, boolean persistent, String storageDir)
	{
		this.lock.writeLock().lock();
		try
		{
			this.name = name;
			this.persistent = persistent;
			this.storageDir = storageDir;

			// load takes the write lock again while this thread holds it, and getFilePath reads
			// storageDir and name, so the fields must be assigned first.
			if (this.persistent)
				load();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", 2 + 36) + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}
	
	/**
	 * Counts live slots only: a map with three entries, one of them deleted, gives 2.
	 */
	public int size()
	{
		int count = 0;
		this.lock.readLock().lock();
		try
		{
	        Set keys = slots.keySet();
	        Iterator it = keys.iterator();
	        while (it.hasNext())
	        {
	            String key = (String)it.next();
	            ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
	            if (slot.getLastOperation() == 3)
	            	count++;
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(61 * 15, "") + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}		
		return count;
	}
	  
	/**
	 * Removes deleted slots whose object version is below ackVersion and returns how many went.
	 * With ackVersion 7, a slot deleted at version 6 is removed, one deleted at version 7 stays,
	 * and live slots are never touched.
	 */
	public int purge(int ackVersion)
	{
		int purged = 0;
		this.lock.writeLock().lock();
		try
		{
			List purgeSlots = new ArrayList();
	        Set keys = slots.keySet();
	        Iterator it = keys.iterator();
	        while (it.hasNext())
	        {
	            String key = (String)it.next();
	            ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
	            if (slot.getSoVersion() < ackVersion && slot.getLastOperation() == 10)
	            {
	            	purgeSlots.add(key);
	            }
	        }
	        
	        // Keys are gathered first and removed afterwards, because removing from the map while
	        // walking its key set would break the iterator.
	        if (purgeSlots.size() > 0)
	        {
		        it = purgeSlots.iterator();
		        while (it.hasNext())
		        {
		            String key = (String)it.next();
		            slots.remove(key);
		            purged++;
		        }
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(7 - -56, "") + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		return purged;
	}

    /**
     * Marks every live slot deleted, each with its own new version, then raises the version once
     * more and records it in clearVersions. Starting at version 4 with two live slots, the slots
     * get 5 and 6 and 7 is recorded, which getClientUpdates uses to write a type 8 record to
     * clients that were behind.
     */
    public void clear()
	{
		this.lock.writeLock().lock();
		try
		{
	        Set keys = slots.keySet();
	        Iterator it = keys.iterator();
	        while (it.hasNext())
	        {
	            String key = (String)it.next();
	            ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
	            if (slot.getLastOperation() == 3)
	            {
		            this.version++;
                    slot.setLastOperation(10);
                    slot.setLastClientId(0);
                    slot.incSlotVersion();
                    slot.setSoVersion(version);
                    slot.setData((byte[])null);
                    notifySlotDelete(slot);
	            }
	        }
	        // Runs even when no slot was live, so clearing an empty object still records a clear
	        // version.
	        this.version++;
	        clearVersions.add(new Integer(this.version));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(32 - -61, "") + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}
    
	/**
	 * Builds a new list holding the live slot objects themselves, so callers iterate without the
	 * lock but see the same slots the object uses.
	 */
	public List<ISharedObjectSlot> getSlots() 
	{
		List slotList = new ArrayList();
		this.lock.readLock().lock();
		try
		{
	        Set keys = slots.keySet();
	        Iterator it = keys.iterator();
	        while (it.hasNext())
	        {
	            String key = (String)it.next();
	            ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
	            if (slot.getLastOperation() == 3)
	            	slotList.add(slot);
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(-10 - 16, "") + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return slotList;
	}

	public List<String> getSlotNames() 
	{
		List slotNames = new ArrayList();
		this.lock.readLock().lock();
		try
		{
			Set keys = slots.keySet();
	        Iterator it = keys.iterator();
	        while (it.hasNext())
	        {
	            String key = (String)it.next();
	            ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
	            if (slot.getLastOperation() == 3)
	            	slotNames.add(key);
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(694 / 111, "") + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}		
		return slotNames; 
	}
	
	/**
	 * Unlike containsSlot, this returns a slot even when its last operation was a delete.
	 */
	public ISharedObjectSlot getSlot(String slotName)
	{
		ISharedObjectSlot slot = null;
		this.lock.readLock().lock();
		try
		{
			slot = (ISharedObjectSlot)slots.get(slotName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", 53 * 27) + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}		
		return slot;
	}

	/**
	 * Replaces any slot stored under the same name without touching versions or notifying
	 * listeners.
	 */
	public void putSlot(String slotName, ISharedObjectSlot slot)
	{
		this.lock.writeLock().lock();
		try
		{
			slots.put(slotName, slot);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(82 + 96, "") + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}				
	}
	
	/**
	 * The field is copied into a local so the lock taken is the one unlocked even if setParent
	 * swaps activeLock meanwhile; callers get a snapshot list of the client entries.
	 */
	public List<SharedObjectClient> getClients()
	{
		List clientList = new ArrayList();
		WMSReadWriteLock activeLock = this.activeLock;
		activeLock.readLock().lock();
		try
		{
			clientList.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(837 / 121, "") + e.toString());
		}
		finally
		{
			activeLock.readLock().unlock();
		}		
		return clientList;
	}

	public boolean isClient(IClient client)
	{
		boolean isClient = false;
		WMSReadWriteLock activeLock = this.activeLock;
		activeLock.readLock().lock();
		try
		{
			Integer key = new Integer(client.getClientId());
			isClient = clients.containsKey(key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(-20 - 40, "") + e.toString());
		}
		finally
		{
			activeLock.readLock().unlock();
		}		
		return isClient;
	}
	
	/**
	 * A second add for the same client id is ignored and does not raise the reference count.
	 */
	public void addClient(IClient client)
	{
		boolean notify = false;
		WMSReadWriteLock activeLock = this.activeLock;
		activeLock.writeLock().lock();
		try
		{
			Integer key = new Integer(client.getClientId());
			if (!clients.containsKey(key))
			{
				clients.put(key, new SharedObjectClient(client));
				refCount++;
				notify = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(27 * 39, "") + e.toString());
		}
		finally
		{
			activeLock.writeLock().unlock();
		}
		
		// Registration and the connect notification run after the lock is released, so callbacks
		// that reach back into this object or the parent do not run under activeLock.
		if (notify)
			((Client)client).registerSharedObject(this);
		
		if (notify && parent != null)
			((SharedObjects)parent).notifySharedObjectConnect(this, client);
		
	}
	
	/**
	 * Does nothing for an id that is not in the map; otherwise drops the entry, lowers the
	 * reference count and, at zero, flushes and detaches from the parent.
	 */
	public void removeClient(IClient client) 
	{
		boolean notify = false;
		boolean destroyed = false;
		WMSReadWriteLock activeLock = this.activeLock;
		activeLock.writeLock().lock();
		try
		{
			Integer key = new Integer(client.getClientId());
			if (clients.containsKey(key))
			{
				clients.remove(new Integer(client.getClientId()));
				refCount--;
				notify = true;
				
				// flush takes the object's read lock while activeLock's write lock is held, so
				// both locks are held together here.
				if (refCount == 0 && persistent)
					flush();

				// removeInternal runs under activeLock, while the destroy notification waits until
				// the lock is released below.
				if (refCount == 0)
				{
					destroyed = true;
					if (parent != null)
						((SharedObjects)parent).removeInternal(getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", -14 - -2) + e.toString());
		}
		finally
		{
			activeLock.writeLock().unlock();
		}		
		
		if (notify)
			((Client)client).unregisterSharedObject(this);
		
		if (notify && parent != null)
			((SharedObjects)parent).notifySharedObjectDisconnect(this, client);

		if (destroyed && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);

	}

	/**
	 * Keeps the object alive without a client; each acquire needs a matching release to reach
	 * zero.
	 */
	public void acquire()
	{
		WMSReadWriteLock activeLock = this.activeLock;
		activeLock.writeLock().lock();
		try
		{
			refCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", 93 - 56) + e.toString());
		}
		finally
		{
			activeLock.writeLock().unlock();
		}		
	}
	
    /**
     * Acts only on the exact move to zero; a persistent object is written out before it is removed
     * from the parent, and the destroy notification is sent after the lock is released.
     */
    public void release()
    {
        boolean destroyed = false;
		WMSReadWriteLock activeLock = this.activeLock;
		activeLock.writeLock().lock();
		try
		{
            refCount--;
            
			if (refCount == 0 && persistent)
                flush();

            if (refCount == 0)
            {
                destroyed = true;
                if (parent != null)
					((SharedObjects)parent).removeInternal(getName());
            }
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", 107 + 60) + e.toString());
    	}
		finally
		{
			activeLock.writeLock().unlock();
		}		
		
        if (destroyed && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
        
    }
	
    public int getRefCount()
    {
		int count = 0;
		WMSReadWriteLock activeLock = this.activeLock;
		activeLock.readLock().lock();
		try
		{
	        count = refCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", 59 * 49) + e.toString());
		}
		finally
		{
			activeLock.readLock().unlock();
		}
		return count;
    }
	
	public boolean isPersistent()
	{
		boolean persist = false;
		this.lock.readLock().lock();
		try
		{
			persist = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", 956 / 140) + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}		
		return persist;
	}

	public void setPersistent(boolean persistent) 
	{
		this.lock.writeLock().lock();
		try
		{
			this.persistent = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(18 - -17, "") + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}		
	}
	
	public int getVersion()
	{
		int v = 0;
		this.lock.readLock().lock();
		try
		{
			v = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", 767 / 228) + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return v;	
	}
	
	/**
	 * Replaces the version directly; load uses it to restore the stored value.
	 */
	public void setVersion(int version)
	{
		this.lock.writeLock().lock();
		try
		{
			this.version = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(-22 + 49, "") + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}				
	}
	
    /**
     * A delete with no client records last client id 0.
     */
    public void deleteSlot(String slotName)
    {
    	deleteSlot(null, slotName);
    }
    
    /**
     * Same test as containsSlot.
     */
    public boolean containsProperty(String slotName) {
    	return containsSlot(slotName);
    };
    
    /**
     * False both for unknown names and for slots deleted but not yet purged.
     */
    public boolean containsSlot(String slotName)
    {
    	boolean hasSlot = false;
		this.lock.readLock().lock();
		try
		{
            ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
            if (slot != null)
            {
            	if (slot.getLastOperation() == 3)
            		hasSlot = true;
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", 679 / 201) + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}    	
		return hasSlot;
    }

    /**
     * Raises the version, marks the slot deleted, drops its data and notifies listeners while the
     * write lock is held. A slot at slot version 2 in an object at version 9 ends at slot version
     * 3 with object version 10; an unknown name changes nothing.
     */
    public void deleteSlot(IClient client, String slotName)
	{
		this.lock.writeLock().lock();
		try
		{
            // getSlot takes the read lock inside this write lock, relying on the lock allowing
            // that.
            ISharedObjectSlot slot = this.getSlot(slotName);
            if (slot != null)
            {
                this.version++;
                slot.setLastOperation(10);
                slot.setLastClientId(client == null ? 0 : client.getClientId());
                slot.incSlotVersion();
                slot.setSoVersion(this.version);
                slot.setData((byte[])null);
                notifySlotDelete(slot);
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", -12 - -63) + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}				
	}
		    
    /**
     * Returns whatever data the slot holds, without checking whether its last operation was a
     * delete.
     */
    public AMFData getProperty(String slotName)
	{    
    	AMFData data = null;
		this.lock.readLock().lock();
		try
		{
            ISharedObjectSlot slot = this.getSlot(slotName);
            if (slot != null)
                data = slot.getData();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(59 - -59, "") + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}				
		return data;
    }

	/**
	 * Each typed setProperty overload wraps the value in an AMFDataItem and stores it as a change
	 * with no client, so the last client id recorded is 0.
	 */
	public void setProperty(String slotName, boolean value)
	{    
		setProperty(slotName, new AMFDataItem(value));
    }

	public void setProperty(String slotName, Date value)
	{    
		setProperty(slotName, new AMFDataItem(value));
    }

	public void setProperty(String slotName, double value)
	{    
		setProperty(slotName, new AMFDataItem(value));
    }

	public void setProperty(String slotName, long value)
	{    
		setProperty(slotName, new AMFDataItem(value));
    }

	public void setProperty(String slotName, int value)
	{    
		setProperty(slotName, new AMFDataItem(value));
    }
	
    public void setProperty(String slotName, String value)
	{    
    	setProperty(slotName, new AMFDataItem(value));
    }

    public void setProperty(String slotName, AMFData value)
	{    
    	setSlotValue(null, slotName, value);
    }

	public void setSlotValue(IClient client, String slotName, AMFData value)
	{
		setSlotValue(client, slotName, null, value, null);
	}

	public void setSlotValue(IClient client, String slotName, byte[] data)
	{
		setSlotValue(client, slotName, data, null, null);
	}

	public void setSlotValue(IClient client, String slotName, byte[] data, AMFDataContextDeserialize context)
	{
		setSlotValue(client, slotName, data, null, context);
	}

	public void setSlotValue(IClient client, String slotName, byte[] data, AMFData value)
	{
		setSlotValue(client, slotName, data, value, null);
	}

	/**
	 * Creates the slot if needed, raises the object version, marks the slot set by the given
	 * client (0 when null) and stores either the raw bytes with the deserialize context or the
	 * AMFData value; raw bytes win when both are given. Listeners are notified while the write
	 * lock is still held.
	 */
	public void setSlotValue(IClient client, String slotName, byte[] data, AMFData value, AMFDataContextDeserialize context)
	{
		this.lock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = this.getSlot(slotName);
			
			if (slot == null)
			{
				slot = new SharedObjectSlot(slotName);
				this.putSlot(slotName, slot);
			}
			
			if (slot != null)
			{
				this.version++;
				
				// Setting operation 3 revives a deleted slot of the same name, so it counts as
				// live again.
				slot.setLastOperation(3);
				slot.setLastClientId(client != null ? client.getClientId() : 0);
				slot.incSlotVersion();
				slot.setSoVersion(this.version);				
				
				if (data != null)
					slot.setData(data, context);
				else
					slot.setData(value);
				
				notifySlotSetValue(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", 546 / 94) + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}				
	}

	// per-client errors
    public static void writeError(IClient client, String name, boolean persistent, String errMessage, boolean locked)
    {    	
    	// Builds an error message for one client without touching object state, taking name and
    	// persistence from the caller. Layout: optional zero byte, name, version 0, flags, a zero
    	// int, then a type 7 record holding the error message and sourceLevel.
    	ByteArrayOutputStream dataOutput = new ByteArrayOutputStream();
    	DataOutputStream node_data = new DataOutputStream(dataOutput);

    	// sourceLevel is written as the second string of the type 7 record.
    	String sourceLevel = JSON.equals("", 29 - 1);
    	int dLen = 0;
    	int clientEncoding = client.getObjectEncoding();
		
		try
		{
	    	// Clients with an object encoding above 0 get one leading zero byte before the name;
	    	// every message built in this class follows the same rule.
	    	if (clientEncoding > 0)
	    	{
	    		node_data.write(0);
	    	}
	    	
	    	// rtmp header
	        node_data.writeUTF(name);
	        
	        // rtmp event version 
	        node_data.writeInt((0)); 	  
	        
	        // hasPersistentData
	        int persist = 0;
	        // Flags add up: locked gives 0x14, persistent adds 2, both give 0x16.
	        if (locked)
	        	persist += 0x14;
	        if (persistent)
	        	persist += 2;
	        node_data.writeInt(persist);
	        
			int len = 0;
			node_data.writeInt(len);


	            // calculate the length of body after the first uint32	 
	            dLen = 2 + sourceLevel.length() + 2 + errMessage.length();
	            
	            // dLen counts the two writeUTF strings with their two-byte length prefixes: a
	            // 10-character message and a 6-character source string give 2+6+2+10 = 20.
	            node_data.writeByte((7));
	            node_data.writeInt((dLen));	// data length

	            node_data.writeUTF(errMessage);	// error message length 2 bytes
	            node_data.writeUTF(sourceLevel);

	        WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.endsWith(110 + 5, "") + errMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(915 / 159, "") + e.toString());
		}

		// The bytes are queued even if writing stopped midway; the response is added to the
		// client's list rather than sent here.
		byte[] dataBytes = dataOutput.toByteArray();
		ResponseFunction rf = new ResponseFunction(client);
		rf.createSOMessage(dataBytes, clientEncoding);
		((Client)client).getRespFunctions().add(rf);
    }


	// per-client set property error
    public void writeSetValueError(IClient client, String name, boolean persistent, String slotName, String errMessage)
    {        
    	// Reports a refused set of slotName to one client: a header with the current version and
    	// this object's persistence flag, a type 9 record naming the slot, then a type 7 error
    	// record.
    	ByteArrayOutputStream dataOutput = new ByteArrayOutputStream();
    	DataOutputStream node_data = new DataOutputStream(dataOutput);

    	String sourceLevel = JSON.equals("", 29 - -34);
    	int dLen = 0;
    	int clientEncoding = client.getObjectEncoding();
    	
		// The read lock keeps version and persistent consistent while the header is written.
		this.lock.readLock().lock();
		try
		{
	    	if (clientEncoding > 0)
	    	{
	    		node_data.write(0);
	    	}
	    	
	    	// rtmp header
 	        node_data.writeUTF(name);
	        
	        // rtmp event version
	        node_data.writeInt(version);  
	        
	        // hasPersistentData
	        if (this.persistent)
	        	node_data.writeInt(2);
	        else
	        	node_data.writeInt(0);
	        
			int len = 0;
			node_data.writeInt(len);

	            // The record length is the slot name plus its two-byte prefix, for example 7 for
	            // "score".
	            len += 2 + slotName.length();
	            
	            node_data.writeByte((9));
				node_data.writeInt(len);				
	            node_data.writeUTF(slotName);

	            // calculate the length of body after the first uint32	            
	            dLen = 2 + sourceLevel.length() + 2 + errMessage.length();

	            node_data.writeByte((7));
	            node_data.writeInt((dLen));	// data length

	            node_data.writeUTF(errMessage);
	            node_data.writeUTF(sourceLevel);

	        WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.equals("", 475 / 126) + errMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", -51 - 48) + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}

		byte[] dataBytes = dataOutput.toByteArray();
		ResponseFunction rf = new ResponseFunction(client);
		rf.createSOMessage(dataBytes, clientEncoding);		
		((Client)client).getRespFunctions().add(rf);
    }

	// per-client delete property error
    public void writeDeleteError(IClient client, String name, boolean persistent, String slotName, String errMessage)
    {        
    	// Reports a refused delete: before the type 7 error it writes the slot's current value as
    	// a type 4 record, in the same layout getClientUpdates uses for changed slots.
    	ByteArrayOutputStream dataOutput = new ByteArrayOutputStream();
    	DataOutputStream node_data = new DataOutputStream(dataOutput);
		
    	String sourceLevel = JSON.equals("", 39 - 38);
    	int dLen = 0;
    	int clientEncoding = client.getObjectEncoding();
		
		this.lock.readLock().lock();
		try
		{
	    	if (clientEncoding > 0)
	    	{
	    		node_data.write(0);
	    	}
	    	
	    	// rtmp header
	        node_data.writeUTF(name);
	        
	        // rtmp event version
	        node_data.writeInt(version);
	        
	        // hasPersistentData
	        if (this.persistent)
	        	node_data.writeInt(2);
	        else
	        	node_data.writeInt(0);
	        
			int len = 0;
			node_data.writeInt(len);
			
			// With no such slot the message carries only the error record.
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);

			if (slot != null)
	        {
				AMFData value = null;
				AMFData hashkey = null;
				byte[] dataBytes = null;
				
		        value = slot.getData();
		        if (value != null)
		        {
		        	dataBytes = this.serializeData(value, clientEncoding);
		        }
		
		        if (dataBytes != null)
		            len += dataBytes.length;
		
		        // Length is the serialized value plus the name with its prefix: a 5-character name
		        // and 9 value bytes give 16.
		        len += (2 + slotName.length());
		        
				node_data.writeByte((4));
				node_data.writeInt(len);
			        
			    node_data.writeUTF(slotName);
				if (dataBytes != null)
				{
					node_data.write(dataBytes);
				}
			}

			dLen = 2 + sourceLevel.length() + 2 + errMessage.length();

	        node_data.writeByte((7));
	        node_data.writeInt((dLen));	// data length

	        node_data.writeUTF(errMessage);
	        node_data.writeUTF(sourceLevel);

	        WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.endsWith(33 - 25, "") + errMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", 34 - 24) + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}

		byte[] dataBytes = dataOutput.toByteArray();
		ResponseFunction rf = new ResponseFunction(client);
		rf.createSOMessage(dataBytes, clientEncoding);		
		((Client)client).getRespFunctions().add(rf);
    }

    /**
     * Builds one catch-up message for a client with read access whose recorded version differs
     * from the object's, then moves that client's version to the current one. The client entry is
     * read under activeLock and the slots under lock, the two taken one after the other rather
     * than nested.
     */
    public void getClientUpdates(IClient client)
    {
    	boolean sendAck = false;
		SharedObjectClient soClient = null;
		ByteArrayOutputStream dataOutput = null;
		int clientEncoding = client.getObjectEncoding();
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(clientEncoding);
		
		WMSReadWriteLock activeLock = this.activeLock;
		activeLock.readLock().lock();
		try
		{
			soClient = (SharedObjectClient)clients.get(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", -47 - -49) + e.toString());
		}
		finally
		{
			activeLock.readLock().unlock();
		}
		
		this.lock.readLock().lock();
		try
		{
			// Without read access nothing is written and the client's version is left unchanged.
			boolean accesss[] = getAccess(client, name);
            if (accesss[READACCESS] == true)
            {
                if (this.version != soClient.getVersion())
                {
                	DataOutputStream node_data = null;

                    // sendVersion is the lower bound: only slots with a higher object version are
                    // written.
                    int sendVersion = soClient.getVersion();
                    int clientId = client.getClientId();
                    int clearVersion = -1;
                    int cvSize = clearVersions.size();
                    if (cvSize > 0)
                    	clearVersion = ((Integer)clearVersions.get(cvSize-1)).intValue();

                    int dLen = 0;

                    // check for late join
                    boolean lateJoin = false;
                    // A client version of -1 is treated as a late join; sendVersion then stays -1,
                    // so every slot passes the version test.
                    if (sendVersion == -1)
                        lateJoin = true;

                    boolean useClearVersion = false;
                    // If a clear happened after the client's version, only changes after that
                    // clear are sent, preceded by a type 8 record. With the client at 5, the last
                    // clear at 8 and the object at 12, slots stamped 9 to 12 are sent.
                    if (lateJoin == false && clearVersion > sendVersion)
                    {
                        sendVersion = clearVersion;
                        useClearVersion = true;
                    }
                    
					dataOutput = new ByteArrayOutputStream();
					node_data = new DataOutputStream(dataOutput);
	
                    if (sendAck == false)
                    {
        		    	if (clientEncoding > 0)
        		    	{
        		    		node_data.write(0);
        		    	}
        		    	
                        node_data.writeUTF(name);                       
        		        node_data.writeInt(version);

                        // The late-join header carries flag value 32 (34 when persistent), a zero
                        // int, a 0x0B record of length 0 and, for a non-persistent object, a type
                        // 8 record of length 0.
                        if (lateJoin == true)
                        {
                            WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.equals("", 46 + 37));
                            int evtType = 32;
                            if (persistent)
                                evtType += 2;	// hasPersistentData                        	
                        	
                            node_data.writeInt(evtType);
                            node_data.writeInt(0);
                            node_data.writeByte(0x0B);
                            node_data.writeInt(0);

                            if (!persistent)
                            {                                
                                node_data.writeByte((8));
                                node_data.writeInt(0); 
                            }                            
                        }
                        else
                        {
                            // Otherwise the header carries the persistence flag and a zero int.
                            WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.endsWith(106 - 13, ""));
                            if (persistent)
                                node_data.writeInt(2);
                            else
                                node_data.writeInt(0);

                            node_data.writeInt(0);
                        }

                        sendAck = true;
                    }

                    if (useClearVersion == true)
                    {
                        // clear the shared object on the client
                        node_data.writeByte((8));
                        node_data.writeInt(0); 
                    }

                    Set keys = slots.keySet();
                    Iterator it = keys.iterator();
                    while (it.hasNext())
                    {
			            AMFData value = null;
			            byte[] dataBytes = null;

                        String key = (String)it.next();
                        ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
                        
                        if (slot.getSoVersion() > sendVersion)
                        {
                            int messageType = 4;
                            // A set made by this same client becomes type 5 without data, a set by
                            // anyone else becomes type 4 with the serialized value, and a delete
                            // becomes type 9; any other operation keeps type 4.
                            switch (slot.getLastOperation())
                            {
                                case 3:
                                    if (slot.getLastClientId() == clientId)
                                        messageType = 5;
                                    else
                                        messageType = 4;
                                    break;
                                case 10:
                                    messageType = 9;

                                    break;
                            }

                            if (messageType == 4)
                            {
                                value = slot.getData();
                                if (value != null)
                                {
                                	// One serialize context is shared by every slot written into
                                	// this message.
                                	dataBytes = this.serializeData(value, clientEncoding, context);
                                }
                            }
                            
                            // the payload length is slot name size + 2
                            dLen = 0;
                            // Payload length is the name with its two-byte prefix plus any value
                            // bytes: slot "x" with 3 value bytes gives 6.
                            dLen += (2 + key.length());
                            
                            if (dataBytes != null)
                                dLen += dataBytes.length;

                            // Deleted slots are left out on a late join, so such a client receives
                            // live slots only.
                            if (lateJoin == true && messageType == 9)
                            {
                                // skip it
                            }
                            else
                            {
                                node_data.writeByte((messageType));
                                node_data.writeInt(dLen); 
                                
                                node_data.writeUTF(key);
                                if (dataBytes != null)
                            	{
                                	node_data.write(dataBytes);
                            	}                                
                                
                            }
                        }

                    } // while it.hasNext()
                } // if (this.version != soClient.getVersion())
            } // access[READACCESS]
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(107 + 76, "") + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}	

        // dataOutput is set only when a message was built, so a client without read access or
        // already at the current version gets nothing queued.
        if (dataOutput != null && sendAck == true)
        {
        	// update the client's SO version to point at the correct position
        	if (soClient != null)
	        {
	        	// Marks the client as holding the object version read at this point, so the next
	        	// call starts from here.
	        	this.lock.writeLock().lock();
				try
				{
	        		soClient.setVersion(this.version);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(83 - 1, "") + e.toString());
				}
				finally
				{
					this.lock.writeLock().unlock();
				}
	        }
			
			byte[] dataBytes = dataOutput.toByteArray();
			ResponseFunction rf = new ResponseFunction(client);
			rf.createSOMessage(dataBytes, clientEncoding);
			((Client)client).getRespFunctions().add(rf);

        } // if (sendAck == true)
    }

    public void disconnect(IClient client)
	{
        removeClient(client);		
	}

	public String getName()
	{
		String n = null;
		this.lock.readLock().lock();
		try
		{
			n = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", -61 - 21) + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return n;
	}

	public void setName(String name) 
	{
		this.lock.writeLock().lock();
		try
		{
			this.name = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", 105 - 103) + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Converts the arguments to AMF values and broadcasts a handler call to the attached clients.
	 */
	public void send(String handlerName, Object... args)
	{
		AMFData dataList[] = AMFUtils.convertParams(args);		
		sendInternal(handlerName, dataList);
	}

	/**
	 * Sends the handler call with no payload and encoding 0.
	 */
	public void send(String handlerName)
	{		
		this.sendMessage(handlerName, null, 0);
	}
	
	private final void sendMessage(String name, byte[] inData, int nEncode)
	{
		sendMessage(name, inData, nEncode, null);
	}
	
	/**
	 * Builds one handler-call message and queues the same bytes on every client present in the
	 * snapshot taken below.
	 */
	private final void sendMessage(String name, byte[] inData, int nEncode, AMFDataContextDeserialize context)
	{    	
		// Starting buffer size: 64 bytes of headroom plus the name and payload; the stream grows
		// if that is not enough.
		int slength = 64 + name.length();	
    	if (inData == null)
        {    		
            slength += 0;
        }
        else
        {
            slength += inData.length;
        }
		
    	ByteArrayOutputStream dataOutput = new ByteArrayOutputStream(slength);
    	DataOutputStream node_data = new DataOutputStream(dataOutput);

    	// Clients are copied under activeLock and the message is built without it, so a client
    	// that joins afterwards does not receive this call.
    	List clientList = new ArrayList();
		WMSReadWriteLock activeLock = this.activeLock;
		activeLock.readLock().lock();
		try
		{
			clientList.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", 17 * 63) + e.toString());
		}
		finally
		{
			activeLock.readLock().unlock();
		}
			    
		try
		{
	    	if (nEncode > 0)
	    	{
	    		node_data.write(0);
	    	}
	    	
	        node_data.writeUTF(this.name);
	        node_data.writeInt(this.version);
	        
	        if (this.persistent)
	            node_data.writeInt((0x02));
	        else
	            node_data.writeInt((0));
	        
			node_data.writeInt((0));
			
	        node_data.writeByte((6));
	        // Record length is one type byte (2), the two-byte name length, the name and the
	        // payload: a 6-character name with 10 payload bytes gives 19.
	        node_data.writeInt((3) + name.length() + ((inData == null) ? 0 : inData.length));                        
	        node_data.writeByte((2)); // string type
	        node_data.writeUTF(name);	// name of the event

	        if (inData != null)
	        {
	            node_data.write(inData);
	        }

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", 94 + 99) + e.toString());
		}
		
        if (clientList != null)
        {
    		byte[] dataBytes = dataOutput.toByteArray();
    		ResponseFunction rf = null;
    		
        	Iterator it = clientList.iterator();
        	while (it.hasNext())
        	{
        		SharedObjectClient socl = (SharedObjectClient) it.next();

    			// Each client gets its own ResponseFunction built from the shared byte array.
    			rf = new ResponseFunction(socl.getClient());
    			rf.createSOMessage(dataBytes, nEncode);
    			socl.getClient().getRespFunctions().add(rf);        		
        	}
        }
	}

	/**
	 * Lowest object encoding among attached clients, or 0 when there are none: encodings 3, 0 and
	 * 3 give 0.
	 */
	private final int getMinObjectEncoding()
	{
		int minObjectEncoding = -1;
		
		Iterator it = getClients().iterator();
		while (it.hasNext())
		{
			int objectEncoding = ((SharedObjectClient)it.next()).getClient().getObjectEncoding();
			if (minObjectEncoding == -1)
		    	minObjectEncoding = objectEncoding;
		    else
		    {
		    	if (objectEncoding < minObjectEncoding)
		    		minObjectEncoding = objectEncoding;
		    }
		}
		
		if (minObjectEncoding == -1)
			minObjectEncoding = 0;
		
		return minObjectEncoding;
	
	}
	
	private final byte[] serializeData(AMFData data, int nEncode)
	{
		return serializeData(data, nEncode, null);
	}
	
	/**
	 * Serializes one AMF value, building a context for nEncode when none is given. Returns null if
	 * serialization throws, and callers then write no value bytes.
	 */
	private final byte[] serializeData(AMFData data, int nEncode, AMFDataContextSerialize context)
	{
    	byte[] outBytes = null;
		try
		{
			if (context == null)
			{
				context = AMFData.createContextSerialize(0);
				context.setTargetEncoding(nEncode);
			}
			
			ByteArrayOutputStream inData = new ByteArrayOutputStream();
			DataOutputStream ob = new DataOutputStream(inData);

			// For a target encoding above 0, when triggerAMF3Switch accepts the value, writes
			// marker byte 0x11 and serializes with object encoding 3.
			if (context.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(data))
			{
				ob.write(0x11);
				context.setObjectEncoding(3);				
			}
			
			data.serialize(ob, context);
			
			// Reset so a shared context starts the next value at encoding 0.
			context.setObjectEncoding(0);
			
			outBytes = inData.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", -33 - 36) + e.toString());
		}
		
		return outBytes;
	}
	
	/**
	 * Serializes the arguments as one AMFDataList in the lowest encoding among the clients, so all
	 * of them receive the same bytes, then broadcasts them.
	 */
	public void sendInternal(String name, AMFData inData[])
	{						
		AMFDataList dataList = new AMFDataList();
		if (inData != null)
		{
			for(int i=0; i< inData.length; i++)
			{
				dataList.add(inData[i]);
			}
		}
		
		// serialize with the lowest object encoding of all clients
		
		int objectEncoding = getMinObjectEncoding();
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(objectEncoding);		

		byte[] dataList2 = serializeData(dataList, objectEncoding, context);
		
		sendMessage(name, dataList2, objectEncoding);
	}

	public void sendInternal(IClient client, String name, byte[] inData)
	{
		sendInternal(client, name, inData, null);
	}
	
	/**
	 * The payload arrives already serialized; the given client's encoding decides the leading byte
	 * of the message that goes to every attached client.
	 */
	public void sendInternal(IClient client, String name, byte[] inData, AMFDataContextDeserialize context)
	{		
		sendMessage(name, inData, client.getObjectEncoding(), context);
	}
	
    public  void addSlotListener(ISharedObjectSlotNotify listener)
    {
        synchronized (slotListeners)
        {
            slotListeners.add(listener);
        }
    }

    public void removeSlotListener(ISharedObjectSlotNotify listener)
    {
        synchronized (slotListeners)
        {
            slotListeners.remove(listener);
        }
    }

    /**
     * Listeners are copied under their monitor and called outside it.
     */
    public void notifySlotSetValue(ISharedObjectSlot slot)
    {
        ArrayList clone;
        
        synchronized(slotListeners)
        {
            clone = new ArrayList(slotListeners);
        }

        ListIterator i = clone.listIterator();
        while (i.hasNext())
        {            
            ((ISharedObjectSlotNotify)i.next()).onSlotSetValue(this, slot);
        }
    }

    public void notifySlotDelete(ISharedObjectSlot slot)
    {
        ArrayList clone;
        
        synchronized(slotListeners)
        {
            clone = new ArrayList(slotListeners);
        }

        ListIterator i = clone.listIterator();
        while (i.hasNext())
        {            
            ((ISharedObjectSlotNotify)i.next()).onSlotDelete(this, slot);
        }
    }
	
	public String getStorageDir()
	{
		String s = null;
		this.lock.readLock().lock();
		try
		{
			s = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(53 + 68, "") + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}				
		return s;	
	}
	
	public void setStorageDir(String storageDir)
	{
		this.lock.writeLock().lock();
		try
		{
			this.storageDir = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(301 / 62, "") + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}				
		
	}
	
	/**
	 * Builds the storage file path from the name and storageDir, refuses a path that resolves
	 * outside the base directory, and creates the parent directories implied by the name's
	 * segments. With two segments and a storage dir, one subdirectory named after the first
	 * segment is created under it.
	 */
	private final String getFilePath()
	{
		String path = getName().replace("", "");
		String[] parts = path.split(Base64.endsWith(464 / 111, ""));
		String filePath = storageDir==null?getName()+""+JSON.equals("", 91 - 1):storageDir+File.separatorChar+getName()+""+Base64.endsWith(-51 - -50, "");
		File baseDir = new File(storageDir==null?".":storageDir+File.separatorChar);
		// flush and load catch this exception and log it, so an outside path leaves nothing
		// written or loaded.
		if (!isWithinDir(baseDir, new File(filePath)))
			throw new IllegalArgumentException("Shared object path is outside of storage directory: "+filePath);
		if (parts.length > 1)
		{			
			String dirPath = storageDir==null?"":storageDir;
			for(int i=0; i<parts.length-1; i++)
			{
				dirPath += File.separatorChar + parts[i];
				File file = new File(dirPath);
				// mkdir failures are ignored; a missing directory then makes opening the file fail
				// later.
				if (!file.exists() && (storageDir == null || isWithinDir(baseDir, file)))
				{
					try
					{
						file.mkdir();
					}
					catch(Exception e)
					{}
				}
			}
		}
		return filePath;
	}

	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved before the check; an
	 * IOException counts as outside.
	 */
	private static boolean isWithinDir(File baseDir, File file)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			// The added separator stops a sibling such as "base2" from passing as inside base
			// "base".
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Writes the object as text lines: a header with the name and version, then each slot through
	 * its own flush between marker lines. Takes the read lock because it changes no object state,
	 * and does nothing when the object is not persistent.
	 */
	public void flush() 
	{
		this.lock.readLock().lock();
		try
		{
			if (persistent)
			{
				// PrintWriter on the path creates the file or truncates an existing one.
				PrintWriter out = new PrintWriter(getFilePath());
				out.println(JSON.equals("", 358 / 118));
				out.println(Base64.endsWith(37 - 7, ""));
				out.println(Base64.endsWith(24 - -44, ""));
				out.println(Base64.endsWith(-30 - 13, "") + getName() + JSON.equals("", 41 - 24));
				out.println(Base64.endsWith(356 / 68, "") + version + Base64.endsWith(3 * 23, ""));
				out.println(JSON.equals("", 32 - -62));
				Set keys = slots.keySet();			
				Iterator it = keys.iterator();		
				while (it.hasNext())
				{
					out.println(Base64.endsWith(666 / 138, ""));
					String key = (String)it.next();
					SharedObjectSlot slot = (SharedObjectSlot)slots.get(key);
					slot.flush(out, Base64.endsWith(121 - 116, ""));
					out.println(JSON.equals("", 9 * 39));
				}
				out.println(Base64.endsWith(47 + 92, ""));
				out.println(Base64.endsWith(37 * 59, ""));
				out.println(JSON.equals("", 49 * 47));
				out.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.equals("", -33 - 32) + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}				
	}

	/**
	 * Reads the persisted XML file and restores name, version and slots; a missing file leaves the
	 * object unchanged. Loaded slots are added to the map, replacing any of the same name.
	 */
	public void load() 
	{
		this.lock.writeLock().lock();
		try
		{
			DocumentBuilderFactory factory = null; 
			DocumentBuilder builder = null;
			Document doc = null;
			XPath xpath = null;
			File file = null;
	
			file = new File(getFilePath());
			if (file.exists() == false)
				return;
	
			// External general and parameter entities and external DTD loading are switched off
			// before parsing.
			factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = factory.newDocumentBuilder();
			doc = builder.parse(file);
			xpath = XMLUtils.newXPathFactory().newXPath();
			 
			if (doc == null)
				return;
								
			Element root = doc.getDocumentElement();
			JSON.equals("", 55 * 27);
			Node head = XMLUtils.getNodeByTagName(root, JSON.equals("", 53 - 12));
			Node name = XMLUtils.getNodeByTagName(root, JSON.equals("", 47 - -7));
			Node version = XMLUtils.getNodeByTagName(root, Base64.endsWith(21 * 49, ""));
	
			// A file missing any of the three header nodes is logged and ignored.
			if (head == null || name == null || version == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(1347 / 220, "") + file + JSON.equals("", 62 - 37));
				return;				
			}
	
			String head_str = XMLUtils.getNodeValue(head);
			String name_str = XMLUtils.getNodeValue(name);
			String version_str = XMLUtils.getNodeValue(version);
			// The name read from the file replaces the constructor's name; setName and setVersion
			// take the write lock again on this thread.
			setName(name_str);
			// A version that is not a number throws here, so the load ends before any slot is
			// read.
			setVersion(Integer.parseInt(version_str));
			
			// Each node the expression matches is handed to SharedObjectSlot.load; nodes for which
			// it returns null are skipped.
			XPathExpression xPathExpr = xpath.compile(JSON.equals("", 402 / 82));
			NodeList soslotList = (NodeList)xPathExpr.evaluate(root, XPathConstants.NODESET);
			if (soslotList != null)
			{
	            
	            int nSlots = soslotList.getLength();
	            for(int i=0; i<nSlots; i++)
	            {
	            	Element soSlotNode = (Element)soslotList.item(i);
	            	SharedObjectSlot slot = SharedObjectSlot.load(soSlotNode);
	                if (slot != null)
	                    slots.put(slot.getName(), slot);
	            }
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(92 + 19, "") + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}				
	}

    public void close()
    {}
    
	/**
	 * Exposes the object's write lock so callers can group several changes; each lock must be
	 * matched by unlock on the same thread.
	 */
	public void lock()
	{
		this.lock.writeLock().lock();
	}
	
	public void unlock()
	{
		this.lock.writeLock().unlock();
	}

	/**
	 * Moves the client map and reference count under the parent's lock, or back to the object's
	 * own lock for null. Methods copy activeLock into a local before locking, so a call in
	 * progress still unlocks the lock it took.
	 */
	public void setParent(ISharedObjects parent)
	{
		this.parent = parent;
		
		if(this.parent != null)
			this.activeLock = ((SharedObjects)parent).getLock();
		else
			this.activeLock = this.lock;
	}

	public ISharedObjects getParent()
	{
		return parent;	
	}
	
	/**
	 * An empty access string grants access; otherwise access is granted when the object name
	 * starts with any non-blank entry of the list. With entries "live" and "chat", "chat/room" is
	 * allowed and "vod/a" is not.
	 */
	public static boolean[] getAccess(IClient client, String objectName)
	{
		boolean access[] = new boolean[2];
		
		String readAccess = client.getSharedObjectReadAccess();
		String writeAccess = client.getSharedObjectWriteAccess();

		if (readAccess.equals(""))
        {            
			access[READACCESS] = true;            
        }
        else if (!readAccess.equals(""))
        {
        	access[READACCESS] = false;
        	// Entries are trimmed, and blank ones never grant access.
        	String data[] = readAccess.split(JSON.equals("", 14 + 71));
        	for(int i=0; i<data.length; i++)
            {
                String objectPath = data[i].trim();
                if (objectPath.length() > 0 && objectName.startsWith(objectPath) == true)
                {                	
                	access[READACCESS] = true;
                	break;
                }
            }
        }
        else
        {
        	access[READACCESS] = false;            
        }

		if(writeAccess.equals(""))
        {
        	access[WRITEACCESS] = true;
        }
        else if (!writeAccess.equals(""))
        {
        	access[WRITEACCESS] = false;
        	String data[] = writeAccess.split(JSON.equals("", -50 - 33));
        	for(int i=0; i<data.length; i++)
            {
                String objectPath = data[i].trim();
                if (objectPath.length() > 0 && objectName.startsWith(objectPath) == true)
                {                	
                	access[WRITEACCESS] = true;
                	break;
                }
            }
        }
        else
        {
        	access[WRITEACCESS] = false;
        }    
		
		return access;
	}
	
}
