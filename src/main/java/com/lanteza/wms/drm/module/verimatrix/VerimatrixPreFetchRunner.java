/*
 * Caches Verimatrix key responses by position id and fetches them either on demand or ahead of
 * time. getKey serves from resourceList or requests the key synchronously from the module's
 * server. preFetchKey queues resources for a single pooled worker, this runnable's run, which
 * fetches them one by one. The queue, cache, isRunning and active are all guarded by lock. trim
 * drops entries unused for longer than trimTimeout, and deactivate stops both new worker runs and
 * trimming.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable 
{
	/**
	 * True while a worker run is submitted or executing, so at most one run of this runnable is in
	 * the thread pool at once.
	 */
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	
	/**
	 * Fetched keys by position id; each entry carries the lastAccessTime that trim ages it by.
	 */
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();

	/**
	 * Milliseconds: 10 * 60 * 1000 = 600000, ten minutes without access before trim removes an
	 * entry.
	 */
	protected int trimTimeout = 10 * 60 * 1000;

	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	/**
	 * Checks the cache first. On a miss with the server available, it requests the key at once and
	 * caches it only for a good key. Returns null when neither source gives a key. A cache hit
	 * does not refresh lastAccessTime.
	 */
	public VerimatrixResource getKey(long contentId, long positionCount, String streamName)
	{
		VerimatrixResource resource = null;
		
		String positionId = VerimatrixResource.getPositionId(contentId, positionCount, streamName);
		if (resource == null)
		{
			synchronized(lock)
			{
				resource = resourceList.get(positionId);
			}
			if (resource != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.endsWith(569 / 114, "")+positionId);
			}
		}
		
		if (resource == null)
		{
			try
			{
				if (module.isServerAvailable())
				{
					VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, contentId, streamName, positionCount);
					if (response.isGoodKey())
					{
						resource = new VerimatrixResource(contentId, positionCount, streamName);
						resource.keyBytes = response.key;
						resource.keyUrl = response.location;
						resource.keyId = response.locationBase;
						
						resource.lastAccessTime = System.currentTimeMillis();
						
						synchronized(lock)
						{
							resourceList.put(positionId, resource);
						}
						
					}
				}
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.endsWith(805 / 162, "")+e.toString());
			}
			
			if (resource != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.equals("", 907 / 167)+positionId);
			}		
		}
		
		if (resource == null)
		{
			if (module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.equals("", 102 + 19)+positionId);
		}
		return resource;
	}
	
	public void preFetchKey(long contentId, long positionCount, String streamName)
	{
		preFetchKey(new VerimatrixResource(contentId, positionCount, streamName));
	}
	/**
	 * A cached entry only has its lastAccessTime refreshed, which keeps it from trim. Otherwise
	 * the resource is queued unless an equal one is already waiting. In both cases a worker is
	 * started if work waits and none is running.
	 */
	public void preFetchKey(VerimatrixResource resource)
	{
		String positionId = resource.getPositionId();
		long currentTime = System.currentTimeMillis();
		
		synchronized(lock)
		{
			VerimatrixResource existingResource = resourceList.get(positionId);
			if (existingResource != null)
			{
				existingResource.lastAccessTime = currentTime;
			}
			else if (fetchQueue.contains(resource) == false)
			{
				fetchQueue.add(resource);
			}
			
			runIfNeeded();
		}
	}
	
	public void clearCache()
	{
		synchronized(lock)
		{
			resourceList.clear();
		}

	}
	
	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}


	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}

	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (active && isRunning == false && isWorkWaiting())
			{
				// Set under the lock before submitting, so concurrent callers cannot submit a
				// second run.
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}
	
	public boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			return (fetchQueue.size() > 0) ? true : false;
		}
	}

	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}

	/**
	 * Copies the cache under the lock, then tests each entry under its own short lock so logging
	 * happens outside it. With the default 600000 ms, an entry last accessed 700000 ms earlier is
	 * removed and one at 500000 ms is kept.
	 */
	public void trim()
	{
		
		List<VerimatrixResource> resourceListCopy = new ArrayList<VerimatrixResource>();

		synchronized(lock)
		{
			if (!active)
				return;
			
			resourceListCopy.addAll(resourceList.values());
		}

		long currentTime = System.currentTimeMillis();
		
		// walk list and check for and remove items that have expired
		for(VerimatrixResource resource : resourceListCopy)
		{
			String positionId = resource.getPositionId();
			boolean removed = false;
			synchronized(lock)
			{
				if  (currentTime - resource.lastAccessTime > trimTimeout)
				{
					resourceList.remove(positionId);
					removed = true;
				}
				
				if (!active)
					break;
			}
			
			if (removed)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.endsWith(392 / 89, "")+positionId);
			}

		}
		
	}
	
	/**
	 * The first pass has no resource and only pulls from the queue. A failed or bad key is neither
	 * cached nor requeued.
	 */
	@Override
	public void run()
	{
		VerimatrixResource resource = null;
		
		while(true)
		{
			try
			{
				if (resource != null && module.isServerAvailable())
				{
					VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resource.contentId, resource.resourceName, resource.position);
					if (response.isGoodKey())
					{
						String positionId = resource.getPositionId();
						
						resource.keyBytes = response.key;
						resource.keyUrl = response.location;
						resource.keyId = response.locationBase;
						resource.lastAccessTime = System.currentTimeMillis();
						synchronized(lock)
						{
							resourceList.put(positionId, resource);						
						}
					}
				}
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(JSON.equals("", 45 * 3)+e.toString());
			}
			
			
			// isRunning is cleared under the same lock preFetchKey uses, so a resource queued
			// after this check starts a new run rather than waiting unfetched.
			synchronized(lock)
			{
				if (active && fetchQueue.size() > 0)
					resource = fetchQueue.remove(0);
				else
				{
					isRunning = false;
					break;
				}
			}
		}

	}

}
