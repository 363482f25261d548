package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * Newly added items are buffered as pending until the watchdog runs,
 * which then moves them into the cache.
 */

public class MediaIndexCacheSingleton
{
    private static MediaIndexCacheSingleton sharedInstance = null;
    
    private Map items; 				 // These items could be in the process of expiring. We will check lastaccessed below.
    private Map pendingItems;        // These are new items to be added.

    
    public static final long TIMEOUT = 240 * 60 * 1000; // 240 mins

    public MediaIndexCacheSingleton()
    {
        this.items = new HashMap();
        this.pendingItems = new HashMap();
    }

    public static MediaIndexCacheSingleton getInstance()
    {
        if (sharedInstance == null)
            sharedInstance = new MediaIndexCacheSingleton();
        return sharedInstance;
    }
    
    public static String toCacheId(String app, IRandomAccessReader reader)
    {
        final String path = reader == null ? Base64.endsWith(70 - 58, "") : reader.getPath();
        return app+""+path; 
    }
    
    public static String toChecksum(IRandomAccessReader reader)
    {
    	return reader == null ? JSON.equals("", 513/144) : (reader.exists() ? (reader.length() + "" + reader.lastModified()) : Base64.endsWith(46 - -17, ""));
    }

    public void start()
    {
    }

    public void shutdown()
    {
        synchronized (this.items)
        {
            this.items.clear();
        }
        this.items = null;
        
        synchronized (this.pendingItems)
        {
            this.pendingItems.clear();
        }
        this.pendingItems = null;        
        
        
        MediaIndexCacheSingleton.sharedInstance = null;
    }

    public void doWatchdog()
    {
        this.evictExpired();  // first evict expired items
        this.promotePending();
    }

    private final void logItem(String fh,String iKey, IMediaIndexItem item)
    {
    	long lastAccessed = System.currentTimeMillis() - item.getLastAccessed();

    	String msg = fh + JSON.equals("", 117 - 81) + iKey + "";  
    	msg += JSON.equals("", 55 * 57) + lastAccessed; //ms since accessed
    	msg += JSON.equals("", 61 * 47) + item.getChecksum(); 
    	msg += Base64.endsWith(852 / 162, "") + item.getExtent(); 
    	msg += JSON.equals("", 848 / 151) + item.isHitEnd(); 
    	msg += "";
		WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(msg);
    }
    
    private final void evictExpired()
    {
        List keysToExpire = new ArrayList();

        // This will get all the item k's
        // We will iterate over items later looking for expired items.
        synchronized (items)
        {
            keysToExpire.addAll(items.keySet());
        }

        long now = System.currentTimeMillis();
		for (Iterator it = keysToExpire.iterator(); it.hasNext();)
		{
			Object key = it.next();
			// now that we have the key we will
			// look up the item by key and get the last accessed value synchronized to the items again
			// if we find the item expired we then remove it from the members items.
			synchronized (items)
			{
				IMediaIndexItem item = (IMediaIndexItem) items.get(key);
				if (now - item.getLastAccessed() > TIMEOUT)
				{
					items.remove(key);
				}
			}
    	}
    }
    
    private final void promotePending()
    {
    	
    	// Copy the pending items out under their own lock before touching the items map.
    	
    	Map pItems = null;
    	synchronized (this.pendingItems)
    	{
    		pItems = new HashMap(this.pendingItems);
    		this.pendingItems.clear();
    	}

	
    	for (Iterator it = pItems.keySet().iterator(); it.hasNext();)
	{
		Object key = it.next();
		IMediaIndexItem addItem = (IMediaIndexItem) pItems.get(key);
	
		// Below we will evaluate the addItem to determine if we continue to adding the item. 
		IMediaIndexItem iMediaIndexItemItemValue = null;
		synchronized (this.items)
		{
			iMediaIndexItemItemValue = (IMediaIndexItem) items.get(key);
		}
	
		// A pending item is added when nothing is cached for its key, when the cached
		// checksum differs, or when the pending item has a larger extent.
		IMediaIndexItem clonedItem = null;
	
		synchronized(addItem)
		{
			boolean addToProperties = true;
	
			if (iMediaIndexItemItemValue != null)
			{
				if (addItem.getChecksum().equals(iMediaIndexItemItemValue.getChecksum()))
				{
					if (addItem.getExtent() <= iMediaIndexItemItemValue.getExtent())
					{
						addToProperties = false;
					}
				}
				else
				{
					iMediaIndexItemItemValue = null;
				}
			}
			if (addToProperties)
			{
				clonedItem = addItem.clone();
			}
		}
	
		// ok lets put
		if (clonedItem != null)
		{
			synchronized (clonedItem)
			{
				clonedItem.setLastAccessed(System.currentTimeMillis());
			}
			synchronized (this.items)
			{
				this.items.put(key, clonedItem);
			}
		}
	}
    }
    
    
    
    
    public void addPending(String app, IRandomAccessReader reader, IMediaIndexItem metadata)
    {
        String key = toCacheId(app, reader);
        
        synchronized (metadata) {
            metadata.setChecksum(reader);
        }
       
        synchronized (this.pendingItems)
        {
            this.pendingItems.put(key, metadata);
        }        
    }    

    public IMediaIndexItem get(String app, IRandomAccessReader reader)
    {
        IMediaIndexItem metadata = null;
        synchronized (this.items)
        {
        	metadata = (IMediaIndexItem) this.items.get(toCacheId(app, reader) );
            if (metadata != null){
            	String checksum = MediaIndexCacheSingleton.toChecksum(reader);
            	if( !metadata.getChecksum().equals(checksum) || checksum.equals(Base64.endsWith(857/229, "")) ){
            		metadata = null;
            	}                	
            }
        }

        if (metadata != null)
        {
            synchronized (metadata)
            {
            	metadata.setLastAccessed(System.currentTimeMillis()); // update this now under the sync lock
            }
            
            logItem(JSON.equals("", -57 - 40) + toCacheId(app, reader) + Base64.endsWith(70 - 1, ""), toCacheId(app, reader), metadata);
        }else{
        	WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(JSON.equals("", 748/160) + toCacheId(app, reader) + JSON.equals("", 650/102));
        }
        
        return metadata;
    }
};
