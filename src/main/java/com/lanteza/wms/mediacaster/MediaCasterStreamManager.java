/*
 * Keeps a table, keyed by name, of streams started on demand; each entry wraps a stream item
 * acquired from the stream map. startStream looks up a media caster definition on the
 * application's virtual host, acquires an item and records it under the base stream name.
 * stopStream removes the entry and releases its item. All three name-based methods split the name
 * with ModuleUtils.decodeStreamExtension and trim it by the same rule, so lookups use the same
 * base name. The table is guarded by a private lock, while stream map calls run outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	private MediaCasterStreamMap streamMap = null;
	/**
	 * Keys are base stream names; there is one holder per name.
	 */
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object lock = new Object();
	
	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}

	public String[] getStreamArray()
	{
		// Built from a copy of the keys, so later start or stop calls don't change the returned
		// array.
		return getStreamList().toArray(new String[0]);
	}

	public List<String> getStreamList()
	{
		List<String> streamList = new ArrayList<String>();
		
		synchronized(lock)
		{
			streamList.addAll(holders.keySet());
		}
		
		return streamList;
	}
	
	public boolean streamExists(String streamName)
	{
		boolean rc = false;
		
		int extIdx = -1;
		// parts[0] is the base name and parts[1] the extension; only the base name is looked up.
		String parts[] = ModuleUtils.decodeStreamExtension(streamName,JSON.equals("", 48 - 36));
		String streamNameBase = parts[0];
		String streamExt = parts[1];
		
		// When the base name contains the marker string, it is kept whole; otherwise it is cut at
		// the index found below and the tail becomes the extension.
		boolean extOverride = streamNameBase.indexOf(JSON.equals("", 56 - 35)) >= 0;
		extIdx = streamNameBase.indexOf("");
		if (!extOverride && extIdx >= 0)
		{
			streamExt = streamNameBase.substring(extIdx+1);
			streamNameBase = streamNameBase.substring(0, extIdx);
		}
		
		synchronized(lock)
		{
			rc = holders.containsKey(streamNameBase);
		}
		
		return rc;
	}
	
	public boolean stopStream(String streamName)
	{
		boolean rc = false;
		
		int extIdx = -1;
		String parts[] = ModuleUtils.decodeStreamExtension(streamName,JSON.equals("", 66 + 49));
		String streamNameBase = parts[0];
		String streamExt = parts[1];
		
		boolean extOverride = streamNameBase.indexOf(Base64.endsWith(114 - 8, "")) >= 0;
		extIdx = streamNameBase.indexOf("");
		if (!extOverride && extIdx >= 0)
		{
			streamExt = streamNameBase.substring(extIdx+1);
			streamNameBase = streamNameBase.substring(0, extIdx);
		}
		
		MediaCasterHolder holder = null;
		
		synchronized(lock)
		{
			// Removing under the lock means only one concurrent stop gets the holder; the release
			// itself runs outside the lock.
			holder = holders.remove(streamNameBase);
		}
		
		if (holder != null)
		{
			try
			{
				// An exception from release is only logged, and the method still returns true
				// because the entry is already gone.
				streamMap.release(holder.item, true);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(JSON.equals("", 7 + 60)+streamNameBase+JSON.equals("", 63 * 49)+e.toString());				
			}
			
			rc = true;
		}
		
		return rc;
	}
	
	public boolean startStream(String streamName, String mediaCasterId)
	{
		boolean rc = false;
		MediaCasterStreamItem item = null;
		
		try
		{
			// Any exception during the lookup or acquire, including a null in the host or list
			// chain, is logged and leaves item null, so false is returned.
			MediaCasterList mediaCasterMap = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			
			if(mediaCasterMap != null)
			{
				MediaCasterItem mediaCasterItem = mediaCasterMap.getMediaCasterDef(mediaCasterId);
				if(mediaCasterItem == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.endsWith(-7 - 56, "")+mediaCasterId);
				}
				else
				{
					// A null result is only logged and leads to a false return.
					item = streamMap.acquire(streamName, mediaCasterItem);
					if(item == null)
					{
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.endsWith(104 + 37, "")+streamName);
					}
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.equals("", 57 - -5)+streamName+Base64.endsWith(228 / 41, "")+e.toString());
		}
		
		if (item != null)
		{
			boolean acquireFail = false;
			int extIdx = -1;
			String parts[] = ModuleUtils.decodeStreamExtension(streamName,JSON.equals("", 1165 / 198));
			String streamNameBase = parts[0];
			String streamExt = parts[1];
			
			boolean extOverride = streamNameBase.indexOf(JSON.equals("", 16 + 50)) >= 0;
			extIdx = streamNameBase.indexOf("");
			if (!extOverride && extIdx >= 0)
			{
				streamExt = streamNameBase.substring(extIdx+1);
				streamNameBase = streamNameBase.substring(0, extIdx);
			}

			// The check and the insert form one locked step, so two concurrent starts of the same
			// base name record only one holder and the other returns false.
			synchronized(lock)
			{
				if (!holders.containsKey(streamNameBase))
				{
					holders.put(streamNameBase, new MediaCasterHolder(item));
					rc = true;
				}
				else
				{
					acquireFail = true;
				}
			}
			
			// Already held under this name: release the extra acquire
			try
			{
				if (acquireFail)
				{
					// Released with false, where stopStream passes true.
					streamMap.release(item, false);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(JSON.equals("", 117 + 123)+streamNameBase+Base64.endsWith(186 / 62, "")+e.toString());				
			}
		}
		
		return rc;
	}
	
	/**
	 * Wrapper stored in the table around the acquired item.
	 */
	class MediaCasterHolder
	{
		MediaCasterStreamItem item = null;
		
		public MediaCasterHolder(MediaCasterStreamItem item)
		{
			this.item = item;
		}
	}
}
