/*
 * Keeps one registry of live media caster stream items for one application instance, keyed by the
 * id that MediaCasterItem.getIdString builds from stream name, packetizer and repeater, along with
 * a second map from a per-player source key to that id. The acquire variants parse the stream
 * name, find or create the item through getOrCreateItem, and raise its lock count. The release,
 * watchdog and shutdown methods remove items again. Every map access is guarded by the
 * application's clients read/write lock. Item callbacks that can take long (doWatchdog, shutdown)
 * run after the lock is dropped, on snapshots copied under it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	/**
	 * Set once in the constructor; the lock is fetched from it there.
	 */
	private IApplicationInstance		applicationInstance = null;
	/**
	 * Holds at most one item per id; getOrCreateItem replaces an entry that is no longer valid
	 * instead of adding a second one.
	 */
	private Map<String, MediaCasterStreamItem>	itemsByName = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Maps the key built by playerSourceKey to the media caster id the player is currently
	 * registered with; only keys above zero are ever stored.
	 */
	private Map<Long, String>			sourceToMediaCaster = new HashMap<Long, String>();
	/**
	 * Borrowed from the application instance rather than created here, so these map operations are
	 * serialized with every other user of the application's clients lock.
	 */
	private WMSReadWriteLock			clientsLock = null;
	private MediaCasterStreamManager		streamManager = new MediaCasterStreamManager(this); 
	/**
	 * Only read and incremented inside getOrCreateItem under the write lock, so each new item gets
	 * a distinct, increasing id (1, 2, 3, ...).
	 */
	private long					uniqueIdCounter = 0;

	public MediaCasterStreamMap(IApplicationInstance appInstance)
	{
		applicationInstance = appInstance;
		clientsLock = applicationInstance.getClientsLockObj();
	}
	
	public WMSReadWriteLock getLock()
	{
		return clientsLock;
	}
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}
	
	/**
	 * Returns 0 if the read fails, because the exception is only logged.
	 */
	public int getMediaCasterCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = itemsByName.size();			
		}
		catch(Exception E)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.equals("", 269 / 82) + E.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Works in three phases: copy the items under the read lock, run each item's own watchdog with
	 * no lock held, then take the write lock only if something expired.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> items = null;
		clientsLock.readLock().lock();
		try
		{
			items = new ArrayList<MediaCasterStreamItem>(itemsByName.values());		
		}
		catch(Exception E)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(525 / 142, "") + E.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		List<MediaCasterStreamItem> expired = new ArrayList<MediaCasterStreamItem>();
		if (items != null)
		{
			// The validator's start and stop callbacks bracket the whole pass, so it sees all
			// items of one run between them; neither is called when the snapshot failed and items
			// is null.
			IMediaCasterValidateMediaCaster validator = applicationInstance.getMediaCasterValidator();
			if (validator != null)
				validator.onValidateMediaCastersStart(applicationInstance);
			for (MediaCasterStreamItem item : items)
			{
				// A true result marks the item as expired; removal is postponed until the write
				// lock is held.
				if (item.doWatchdog())
				{
					expired.add(item);
				}
			}
			if (validator != null)
				validator.onValidateMediaCastersStop(applicationInstance);
		}
		
		if (expired.size() > 0)
		{
			clientsLock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem item : expired)
				{
					String id = item.getMediaCasterId();
					MediaCasterStreamItem outItem = itemsByName.get(id);
					// The item may have been replaced while no lock was held. For example, an
					// expired item with unique id 5 may have been replaced by getOrCreateItem with
					// unique id 6 under the same key; comparing unique ids leaves the new item 6
					// in the map.
					if (outItem == null || outItem.getUniqueId() != item.getUniqueId())
						continue;
					itemsByName.remove(id);
				}
			}
			catch(Exception E)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.equals("", 683 / 138) + E.toString());
			}
			finally
			{
				clientsLock.writeLock().unlock();
			}
		}		
	}
	
	/**
	 * Empties both maps under the write lock first, so no new lookup can find an item that is
	 * about to shut down, then shuts the items down outside the lock.
	 */
	public void shutdown(boolean playToCompletion)
	{
		List<MediaCasterStreamItem> items = null;
		clientsLock.writeLock().lock();
		try
		{
			items = new ArrayList<MediaCasterStreamItem>();	
			items.addAll(itemsByName.values());
			itemsByName.clear();
			sourceToMediaCaster.clear();
		}    				
		catch(Exception E)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(-57 - 37, "") + E.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		if (items != null)
		{
			for (MediaCasterStreamItem item : items)
			{
				// Each item is shut down in its own try, so one failing item does not stop the
				// others.
				try
				{
					item.shutdown(playToCompletion);
				}
				catch(Exception E)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.equals("", 641 / 120) + E.toString());
				}				
			}
		}		
	}

	/**
	 * Builds the id the same way getMediaCaster does, from the player's parent stream name,
	 * packetizer and repeater; the mediaCasterItem argument does not take part.
	 */
	private final String playerMediaCasterId(IMediaStreamPlay player, MediaCasterItem mediaCasterItem)
	{
		IMediaStream stream = player.getParent();
		String streamName = stream.getName();
		String packetizer = stream.getLiveStreamPacketizer();
		String lsRepeater = stream.getLiveStreamRepeater();
		return MediaCasterItem.getIdString(streamName, packetizer, lsRepeater);
	}

	private final String buildMediaCasterId(String streamName, String packetizer, String lsRepeater, MediaCasterItem mediaCasterItem)
	{
		return MediaCasterItem.getIdString(streamName, packetizer, lsRepeater);
	}

	/**
	 * Returns a copy of the current keys, so callers can iterate it without holding the lock; the
	 * list is empty if reading fails.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> streamNames = new ArrayList<String>();
		clientsLock.readLock().lock();
		try
		{
			streamNames.addAll(itemsByName.keySet());
		}
		catch(Exception E)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(45 * 57, "") + E.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return streamNames;
	}
	
	// Returns the valid item for the id, creating and registering a new one if needed
	private final MediaCasterStreamItem getOrCreateItem(String id, String extension, MediaCasterItem mediaCasterItem, String packetizer, String lsRepeater)
	{
		// Lookup, validity check and insertion all happen under one write lock, so two callers
		// asking for the same id at once get the same new item and not two.
		MediaCasterStreamItem item = null;
		clientsLock.writeLock().lock();
		try
		{
			item = itemsByName.get(id);
			if (item != null && !item.isValid())
				item = null;
			if (item == null)
			{
				uniqueIdCounter++;
				item = new MediaCasterStreamItem(uniqueIdCounter);
				// init runs before put, so an exception from init is logged and no entry is
				// stored; the item object created here is still returned to the caller.
				item.init(id, extension, mediaCasterItem, this, packetizer, lsRepeater);     		        			
				itemsByName.put(id, item);
			}
		}
		catch(Exception E)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.equals("", 52 - 35) + E.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();			
		}
		return item;
	}

	public MediaCasterStreamItem getMediaCaster(String streamName)
	{
		return this.getMediaCaster(streamName, null, null);
	}

	/**
	 * Only looks the id up and never creates an item or changes a lock count; the result is null
	 * when the id is absent or the read fails.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName, String packetizer, String lsRepeater)
	{
		String id = MediaCasterItem.getIdString(streamName, packetizer, lsRepeater);
		MediaCasterStreamItem item = null;
		clientsLock.readLock().lock();
		try
		{
			item = itemsByName.get(id);
		}
		catch(Exception E) 
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.equals("", -19 - -31) + id + JSON.equals("", 8 + 15) + E.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return item;
	}
	
	public MediaCasterStreamItem acquire(String streamName, String packetizer, String lsRepeater)
	{
		return this.acquire(streamName, packetizer, lsRepeater, (String)null);
	}
	
	public MediaCasterStreamItem acquire(String streamName)
	{
		return this.acquire(streamName, (String)null, (String)null, (String)null);
	}
	
	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCasterItem)
	{
		return this.acquire(streamName, null, null, mediaCasterItem);
	}

	/**
	 * Splits the extension off the stream name with ModuleUtils.decodeStreamExtension, finds or
	 * creates the item for the remaining name combined with packetizer and repeater, and
	 * increments its lock count. Every successful call must be paired with a release.
	 */
	public MediaCasterStreamItem acquire(String streamName, String packetizer, String lsRepeater, MediaCasterItem mediaCasterItem)
	{
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, Base64.endsWith(109 + 31, ""));
		String id = parts[0];
		String extension = parts[1];
		int tcPos = id.indexOf(JSON.equals("", 458 / 151));
		boolean hasTranscoderExtension = tcPos >= 0;

		int extensionPos = id.indexOf("");
		if (!hasTranscoderExtension && extensionPos >= 0)
		{
			id.substring(extensionPos+1);
			id = id.substring(0, extensionPos);
		}
		// The extension from the decoded name is passed on to init and does not take part in the
		// map key.
		MediaCasterStreamItem item = getOrCreateItem(buildMediaCasterId(id, packetizer, lsRepeater, mediaCasterItem), extension, mediaCasterItem, packetizer, lsRepeater);
		if (item != null)
			item.acquire();
		return item;
	}
	
	/**
	 * Follows the same lookup and creation path as acquire, but calls the item's acquireAndRelease
	 * in place of acquire, so the caller gets the item without keeping a lock count to release
	 * later.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName, String packetizer, String lsRepeater, MediaCasterItem mediaCasterItem)
	{
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, Base64.endsWith(-45 - -47, ""));
		String id = parts[0];
		String extension = parts[1];
		int tcPos = id.indexOf(JSON.equals("", 61 * 61));
		boolean hasTranscoderExtension = tcPos >= 0;
	
		int extensionPos = id.indexOf("");
		if (!hasTranscoderExtension && extensionPos >= 0)
		{
			id.substring(extensionPos+1);
			id = id.substring(0, extensionPos);
		}
		MediaCasterStreamItem item = getOrCreateItem(buildMediaCasterId(id, packetizer, lsRepeater, mediaCasterItem), extension, mediaCasterItem, packetizer, lsRepeater);
		if (item != null)
			item.acquireAndRelease();
		return item;
	}
	
	public MediaCasterStreamItem acquire(String streamName, String mediaCasterType)
	{
		return this.acquire(streamName, null, null, mediaCasterType);
	}
	
	/**
	 * Instead of taking a MediaCasterItem, resolves it from the vhost configuration: type name,
	 * then stream definition, then the media caster name from that definition's properties, then
	 * the media caster definition. Each lookup that fails logs an error and returns null before
	 * any item is created or acquired.
	 */
	public MediaCasterStreamItem acquire(String streamName, String packetizer, String lsRepeater, String mediaCasterType)
	{
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, JSON.equals("", 670 / 112));
		String id = parts[0];
		String extension = parts[1];
		int tcPos = id.indexOf(JSON.equals("", 57 * 49));
		boolean hasTranscoderExtension = tcPos >= 0;

		int extensionPos = id.indexOf("");
		if (!hasTranscoderExtension && extensionPos >= 0)
		{
			id.substring(extensionPos+1);
			id = id.substring(0, extensionPos);
		}

		IVHost vhost = applicationInstance.getVHost();
		// A null type falls back to the application's configured stream type.
		if(mediaCasterType == null)
			mediaCasterType = applicationInstance.getStreamType();
		StreamItem streamItem = vhost.getStreamTypes().getStreamDef(mediaCasterType);
		if(streamItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(-53 - -2, "")+mediaCasterType);
			return null;
		}
		String mediaCasterName = null;
		WMSProperties mediaCasterProps = streamItem.getProperties();
		if(mediaCasterProps != null)
			mediaCasterName = mediaCasterProps.getPropertyStr(Base64.endsWith(54 - 6, ""), mediaCasterName);
		if(mediaCasterName == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.equals("", 481 / 123)+mediaCasterType);
			return null;
		}
		MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
		if(mediaCasterItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(-29 - 50, "")+mediaCasterName);
			return null;
		}
		
		// Only reached once all three lookups have succeeded; from here on the path matches the
		// other acquire overload.
		MediaCasterStreamItem item = getOrCreateItem(buildMediaCasterId(id, packetizer, lsRepeater, mediaCasterItem), extension, mediaCasterItem, packetizer, lsRepeater);
		if (item != null)
			item.acquire();
		return item;
	}
	
	/**
	 * Lowers the item's lock count without taking the map lock and never removes the item from the
	 * map.
	 */
	public void release(MediaCasterStreamItem item)
	{
		item.release();
	}
	
	/**
	 * With releaseOnZero, the last release also marks the item invalid and removes it from the map
	 * while still holding the write lock. A concurrent getOrCreateItem therefore builds a fresh
	 * item and does not reuse this one.
	 */
	public void release(MediaCasterStreamItem item, boolean releaseOnZero)
	{
		boolean shutdown = false;
		clientsLock.writeLock().lock();
		try
		{
			item.release();

			if (releaseOnZero)
			{
				if (item.getLockCount() == 0)
				{
					item.setValid(false);
					shutdown = true;
					itemsByName.remove(item.getMediaCasterId());
				}
			}
		}    				
		catch(Exception E)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.equals("", 28 - -61) + E.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		// Shutdown runs after the lock is released, the same order that shutdown(boolean) uses.
		if (shutdown)
			item.shutdown(false);
	}
	
	/**
	 * Removes whatever entry is stored under this item's id, whether or not it is this same item
	 * object; no lock count changes and no shutdown is called.
	 */
	public void remove(MediaCasterStreamItem item)
	{
		clientsLock.writeLock().lock();
		try
		{
			itemsByName.remove(item.getMediaCasterId());
		}    				
		catch(Exception E)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(2 - -5, "") + E.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();			
		}
	}

	/**
	 * Keys of zero or below are answered with null without taking the lock, matching the rule that
	 * such keys are never stored.
	 */
	public String streamSrcToMediaCaster(long streamSrc)
	{
		if (streamSrc <= 0)
			return null;
		String mediaCasterId = null;
		clientsLock.readLock().lock();
		try
		{
			mediaCasterId = sourceToMediaCaster.get(new Long(streamSrc));
		}
		catch(Exception E)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(93 - 83, "") + E.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return mediaCasterId;
	}
	
	/**
	 * A key of zero or below is ignored, so players with no usable source are never entered in the
	 * map.
	 */
	public void addStreamSrcToMediaCaster(long streamSrc, String mediaCasterId)
	{
		if (streamSrc <= 0)
			return;
		clientsLock.writeLock().lock();
		try
		{
			sourceToMediaCaster.put(new Long(streamSrc), mediaCasterId);
		}
		catch(Exception E)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(30 - -27, "") + E.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	public void clearStreamSrcToMediaCaster(long streamSrc)
	{
		if (streamSrc <= 0)
			return;
		clientsLock.writeLock().lock();
		try
		{
			sourceToMediaCaster.remove(new Long(streamSrc));
		}
		catch(Exception E)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.equals("", 43 * 29) + E.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Packs the client id into the high 32 bits and adds the stream's source value. For example,
	 * source 7 on client 3 gives 3 * 2^32 + 7 = 12884901895. The result is -1 when the player or
	 * its parent stream is null, and just the source value when there is no client.
	 */
	private final long playerSourceKey(IMediaStreamPlay player)
	{
		long streamSrc = -1;
		if (player != null)
		{
			IMediaStream srcStream = player.getParent();
			if (srcStream != null)
			{
				streamSrc = srcStream.getSrc();
				IClient client = srcStream.getClient();				
				if (client != null)
				{
					long clientId = client.getClientId();
					streamSrc += (clientId << 32);
				}
			}
		}				
		return streamSrc;
	}
	
	/**
	 * Treats null as matching nothing, not even another null, so a player with no stored mapping
	 * always goes through registration.
	 */
	private final boolean idsMatch(String id1, String id2)
	{
		if (id1 == null)
			return false;
		if (id2 == null)
			return false;
		return id1.equals(id2);
	}
	
	/**
	 * Does nothing when the player is already mapped to the id it would get now. Otherwise it
	 * unregisters the player from its old item, if it had one, registers it with the new item, and
	 * records the new mapping. The old item is found through getOrCreateItem, so a missing or
	 * invalid entry under the old id is recreated before the player is unregistered from it.
	 */
	public void registerPlayer(IMediaStreamPlay player, MediaCasterItem mediaCasterItem)
	{
		long streamSrc = playerSourceKey(player);
		String oldId = streamSrcToMediaCaster(streamSrc);
		String newId = playerMediaCasterId(player, mediaCasterItem);
		String extension = player.getParent().getExt();
		String packetizer = player.getParent().getLiveStreamPacketizer();
		String lsRepeater = player.getParent().getLiveStreamRepeater();
		if (!idsMatch(oldId, newId))
		{
			MediaCasterStreamItem item = null;
			if (oldId != null)
			{
				item = getOrCreateItem(oldId, extension, mediaCasterItem, packetizer, lsRepeater); 
				if (item != null)
					item.unregisterPlayer(player);
			}
			item = getOrCreateItem(newId, extension, mediaCasterItem, packetizer, lsRepeater);
			if (item != null)
				item.registerPlayer(player);
			addStreamSrcToMediaCaster(streamSrc, newId);
		}
	}
	
	/**
	 * Fetches the player's current item through getOrCreateItem, which creates one if none is
	 * valid under that id. It unregisters the player and then drops the player's source-key
	 * mapping.
	 */
	public void unregisterPlayer(IMediaStreamPlay player, MediaCasterItem mediaCasterItem)
	{
		long streamSrc = playerSourceKey(player);
		String id = playerMediaCasterId(player, mediaCasterItem);
		MediaCasterStreamItem item = getOrCreateItem(id, player.getParent().getExt(), mediaCasterItem, player.getParent().getLiveStreamPacketizer(), player.getParent().getLiveStreamRepeater());
		if (item != null)
			item.unregisterPlayer(player);
		clearStreamSrcToMediaCaster(streamSrc);				
	}
}
