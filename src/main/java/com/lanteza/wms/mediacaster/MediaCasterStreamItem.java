/*
 * Tracks one cast stream: its media caster, created only when first needed, the attached players,
 * a lock count and the time of last activity. registerPlayer, acquire and acquireAndRelease create
 * the caster if it is missing, while unregisterPlayer, doWatchdog, reset and shutdown act only
 * when one already exists. doWatchdog shuts the item down once it has no players and no locks and
 * has been idle longer than the caster definition's keep-alive time. The players, lock count,
 * validity flag, activity time and caster reference are guarded by a private lock object, which
 * getLock hands out to callers.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private String mediaCasterId = "";
	private String streamExt = Base64.endsWith(51 * 27, "'.5");
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;
	private IMediaCaster mediaCaster = null;
	private boolean shutdownOnRelease = false;
	private boolean valid = true;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	/**
	 * Raised by acquire and lowered by release; a nonzero count keeps the watchdog from shutting
	 * the item down.
	 */
	private int lockCount = 0;
	/**
	 * Zero means no activity has been recorded yet, which also blocks watchdog shutdown;
	 * unregisterPlayer, release and acquireAndRelease set it.
	 */
	private long lastActivityTime = 0;
	private Object lock = new Object();
	private long uniqueId = -1;
	
	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public long getUniqueId()
	{
		return uniqueId;
	}
	
	public boolean isValid()
	{
		boolean rc = false;
		
		synchronized(lock)
		{
			rc = valid;
		}
		
		return rc;
	}

	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
			this.valid = valid;
		}
	}

	/**
	 * Must run before any caster is created, since getOrCreateMediaCaster reads mediaCasterItem
	 * and streamMap; these fields are assigned without the lock.
	 */
	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public IMediaCaster getMediaCaster()
	{
		IMediaCaster rc = null;
		
		synchronized(lock)
		{
			rc = mediaCaster;
		}
		
		return rc;
	}

	private final IMediaCaster getOrCreateMediaCaster(boolean create)
	{
		IMediaCaster rc = null;
		
		synchronized(lock)
		{
			// Creation and the create notification happen inside the lock, so concurrent callers
			// share one caster and the application is notified once for it.
			if (mediaCaster == null && create)
			{
				mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), mediaCasterId, streamExt);
				((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterCreate(mediaCaster);
			}
			rc = mediaCaster;
		}
		
		return rc;
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		IMediaCaster theMediaCaster = getOrCreateMediaCaster(true);
		
		// If the factory returned null, the player is not recorded.
		if(theMediaCaster == null)
			return;
		
		// Be sure there is one instance per player
		synchronized(lock)
		{
			if (!players.contains(player))
			{
				players.add(player);
			}
		}
		
		// Called outside the lock and even when the player was already listed, so the caster and
		// the application are told on every call.
		theMediaCaster.registerPlayer(player);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(theMediaCaster, player);
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		// Passing false means unregistering never creates a caster; with none, the player list is
		// left as is.
		IMediaCaster theMediaCaster = getOrCreateMediaCaster(false);
		
		if(theMediaCaster == null)
			return;
		
		synchronized(lock)
		{
			if (players.contains(player))
			{
				players.remove(player);
			}
			
			// Starts the idle clock that doWatchdog compares against the keep-alive time.
			lastActivityTime = System.currentTimeMillis();
		}
		
		theMediaCaster.unregisterPlayer(player);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(theMediaCaster, player);
	}

	public boolean doWatchdog()
	{
		IMediaCaster theMediaCaster = getOrCreateMediaCaster(false);
		
		if(theMediaCaster == null)
			return false;

		boolean rc = false;
		
		long now = System.currentTimeMillis();
		int keepAliveTime = mediaCasterItem.getKeepAliveTime();
		
		synchronized(lock)
		{
			// Example: keep-alive 30000 ms, no players, no locks, last activity at 1000 and now
			// 32000; 31000 > 30000, so the item is marked invalid and shut down. A keep-alive of 0
			// or less turns this off.
			if (lockCount == 0 && keepAliveTime > 0 && players.size() == 0 && lastActivityTime > 0)
			{
				if (now - lastActivityTime > keepAliveTime)
				{
					rc = true;
					valid = false;
				}
			}
		}
		
		// Shutdown runs outside the lock; when the item is not idle, the caster's own watchdog
		// result is returned instead.
		if(rc)
		{
			shutdown(false);
		}
		else
		{
			rc = theMediaCaster.doWatchdog();
		}
		
		return rc;
	}
	
	public void reset()
	{
		IMediaCaster theMediaCaster = getOrCreateMediaCaster(false);
		
		if(theMediaCaster == null)
			return;

		theMediaCaster.forceReset();
	}

	/**
	 * Marks the item invalid and clears players before shutting the caster down; failures in the
	 * shutdown or the destroy notification are swallowed, so both are attempted.
	 */
	public void shutdown(boolean test)
	{
		IMediaCaster theMediaCaster = getOrCreateMediaCaster(false);
		
		if(theMediaCaster == null)
			return;

		synchronized(lock)
		{
			valid = false;
			players.clear();
		}
		
		try
		{
			theMediaCaster.shutdown(test);
		}
		catch(Exception e) {}
		try
		{
			((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterDestroy(theMediaCaster);
		}
		catch(Exception e) {}
	}
	
	public int getPlayerCount()
	{
		int rc = 0;
		
		synchronized(lock)
		{
			rc = players.size();
		}
		
		return rc;
	}
	
	public int getLockCount()
	{
		int rc = 0;
		
		synchronized(lock)
		{
			rc = lockCount;
		}
		
		return rc;
	}

	/**
	 * Records activity without touching the lock count, then makes sure the caster exists.
	 */
	public void acquireAndRelease()
	{
		synchronized(lock)
		{
			lastActivityTime = System.currentTimeMillis();
		}
		
		getOrCreateMediaCaster(true);
	}

	/**
	 * Each acquire should be paired with one release, which also stamps the activity time.
	 */
	public void acquire()
	{
		synchronized(lock)
		{
			lockCount++;
		}
		
		getOrCreateMediaCaster(true);
	}

	public void release()
	{
		synchronized(lock)
		{
			lockCount--;
			lastActivityTime = System.currentTimeMillis();
		}
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}

	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
}
