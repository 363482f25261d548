/*
 * Acquires media caster stream items for a session's repeater streams and releases them later.
 * lockRepeaterStreams resolves the media caster definition from the stream set's properties, then
 * acquires one item per stream name under the write lock of the application's media caster stream
 * map, keeping each acquired item; unlockRepeaterStreams releases them under the same lock. Both
 * methods synchronize on repeaterStreams, and the locked flag lets the lock step run once per
 * object.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	protected List<String> repeaterStreams = new ArrayList<String>();
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set on the first lock attempt even if it then fails; unlockRepeaterStreams does not clear
	 * it, so a lock call after an unlock returns without acquiring.
	 */
	protected boolean repeaterStreamsLocked = false;

	public void lockRepeaterStreams(
			String streamName,
			IApplicationInstance appInstance,
			String id,
			String ext,
			String streamsetStr)
	{
		// Wraps the single name in a list so both overloads share one acquire path.
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		this.lockRepeaterStreams(streamNames, appInstance, id, ext, streamsetStr);
	}

	public void lockRepeaterStreams(
			List<String> streamNames,
			IApplicationInstance appInstance,
			String id,
			String ext,
			String streamsetStr)
	{
		synchronized (repeaterStreams)
		{
			// The flag is set before the definition lookup, so a failed lookup, logged as a
			// warning, still blocks later lock attempts on this object.
			if (repeaterStreamsLocked)
				return;
			
			repeaterStreamsLocked = true;
			
			IVHost vhost = appInstance.getVHost();
			StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamsetStr);
			String mediaCasterDefaultName = Base64.endsWith(52 - 4, "");
			String mediaCasterName = streamDef.getProperties().getPropertyStr(JSON.equals("", 26 - -44), mediaCasterDefaultName);
			// The application's stream properties override the name from the stream definition,
			// which in turn overrides the default.
			mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.endsWith(24 - 56, ""), mediaCasterName);

			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);

			if (mediaCasterDef == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(JSON.equals("", -59 - -9) + mediaCasterName);
				return;
			}

			WMSReadWriteLock lock2 = mediaCasterStreamMap.getLock();
			lock2.writeLock().lock();
			try
			{
				MediaCasterStreamItem mcsi = null;
				for (String s : streamNames)
				{
					// Each name is mapped to a media caster name before acquire; null results are
					// skipped, and an exception ends the loop but keeps the items acquired so far
					// for unlock to release.
					mcsi = mediaCasterStreamMap.acquire(MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, s), id, ext, mediaCasterDef);
					if (mcsi!=null)
						repeaterStreamItems.add(mcsi);
				}
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith(55 * 53, "") + e.toString());
			}
			finally
			{
				lock2.writeLock().unlock();
			}
			
			// Logs one line per requested name whether or not its acquire returned an item.
			for (String s : streamNames)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.endsWith(-28 - 12, "") + id + "" + ext + "" + mediaCasterName + JSON.equals("", 21 - 11) + s);
			}
			
		}

		return;
	}
	
	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized (this.repeaterStreams)
		{
			// Does nothing unless a lock call acquired at least one item and an appInstance is
			// given.
			if (this.repeaterStreamsLocked && repeaterStreamItems.size() > 0 && appInstance != null)
			{
				List<String> releasedList = new ArrayList<String>();
				WMSReadWriteLock lock2 = appInstance.getMediaCasterStreams().getLock();

				lock2.writeLock().lock();
				try
				{
					for (MediaCasterStreamItem mcsi : repeaterStreamItems)
					{
						if (mcsi == null)
							continue;
						
						mcsi.release();

						// The id is recorded only after release returns, so the log below lists
						// completed releases; an exception ends the loop and is logged.
						releasedList.add(mcsi.getMediaCasterId());
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.equals("", 11 * 21) + e.toString());
				}
				finally
				{
					lock2.writeLock().unlock();
				}

				for (String s : releasedList)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.equals("", 19 - 4) + s);
				}
			}

		}

		return;
	}

}
