/*
 * Holds one HTTP streaming session's opened media indexes in a map keyed by index key, and tracks
 * how far playback has reached for logging. getIndex builds an index the first time a key is
 * requested and caches it only if every build step succeeds; it notifies VOD listeners at each
 * step. closeAllIndexes runs from shutdown before the base shutdown, empties the map and closes
 * each index. logLiveChunk and logVODChunk move the stream position forward under the base class
 * lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	// variable storing indexes opened for the session
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	
	/**
	 * Chunk index of the previous VOD chunk logged. -1 means none yet, so the first chunk is never
	 * treated as a seek.
	 */
	private long lastChunkIndex = -1;
	
	public HTTPStreamerSessionCupertino()
	{
		super();
		
		// Counts this session under the cupertino HTTP connection type.
		super.connectionHolder.setConnectionType(IVHost.COUNTER_HTTPCUPERTINO);

		this.setSessionProtocol(1);
		
		// set session timeout
		this.setSessionTimeout(20000);
	}
	
	private final void closeAllIndexes()
	{
		// The indexes are copied and the map cleared while holding the lock, then closed outside
		// it, so slow closes do not block containsIndex or getIndex on other threads.
		List<IHTTPStreamerCupertinoIndex> l = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(indexes)
		{
			l.addAll(indexes.values());
			indexes.clear();
		}

		IHTTPStreamerApplicationContext appCtx = appInstance.getHTTPStreamerApplicationContext(getHTTPStreamerAdapter().getAdapterName(), true);
		
		for (IHTTPStreamerCupertinoIndex index : l)
		{
			index.close();
			// When the context comes back null, the indexes are still closed but no listener is
			// told.
			if (appCtx != null)
				((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).notifyVODListenerOnDestroy(index);
		}
	}
	
	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeAllIndexes();
		
		super.shutdown();

		// Only validated sessions write the disconnect entry; the logging values are set just
		// before it and cleared right after.
		if (isValidated())
		{
			updateLoggingValues();
			
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null,null, Base64.endsWith(1173 / 246, ""), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String key)
	{
		boolean containsKey = false;
		synchronized(indexes)
		{
			containsKey = indexes.containsKey(key);
		}
		
		return containsKey;
	}
	
	/**
	 * Builds a throwaway index for the path with clip start 0, length -1 and no timed text, then
	 * opens and closes it. Returns true only if none of that throws. Unlike getIndex, it does not
	 * call indexFile, notify listeners or cache anything.
	 */
	public static boolean doesFileExist(IHTTPStreamerApplicationContext appCtx, String adapterName, String requestFilePath, String indexKey, IHTTPStreamerSession httpSession)
	{
		IHTTPStreamerCupertinoIndex index = null;
		
		boolean isValidIndex = false;

		IApplicationInstance appInstance = appCtx.getAppInstance();

		try
		{
			// Content type 2 selects a playlist index; any other value selects a file index.
			if(appInstance.getMediaReaderContentType(requestFilePath) == 2)
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();

			index.init(appCtx, httpSession, adapterName, requestFilePath, indexKey, 0L, -1L, null);
			index.open();
			index.close();
			// Clearing the reference marks success, so the cleanup below skips a second close.
			index = null;
			
			isValidIndex = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(JSON.equals("", -54 - -55)+e.toString());
		}
		
		// The index is still set here only when a step threw; errors from this close are ignored.
		if (index != null)
		{
			try
			{
				index.close();
				index = null;
			}
			catch (Exception e)
			{
			}
		}
		
		return isValidIndex;
	}
	
	/**
	 * Returns the cached index for indexKey, or builds one and returns null if building fails.
	 * Lookup and build both run inside the map lock, so two requests for one key never build two
	 * indexes, but requests for other keys wait during a build. Clip and timed text arguments
	 * apply only when a new index is made.
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String adapterName, String requestFilePath, String indexKey, long clipBegin, long clipLength, TimedTextRequest timedTextReq)
	{
		IHTTPStreamerCupertinoIndex index = null;
		
		IApplicationInstance appInstance = appCtx.getAppInstance();

		synchronized(indexes)
		{
			index = indexes.get(indexKey);
			if (index == null)
			{
				boolean isValidIndex = false;

				try
				{
					if(appInstance.getMediaReaderContentType(requestFilePath) == 2)
						index = new HTTPStreamerCupertinoIndexPlaylist();
					else
						index = new HTTPStreamerCupertinoIndexFile();

					((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).notifyVODListenerOnCreate(index, appCtx, httpSession, adapterName, requestFilePath, indexKey);
					
					index.init(appCtx, httpSession, adapterName, requestFilePath, indexKey, clipBegin, clipLength, timedTextReq);
					
					((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).notifyVODListenerOnInit(index, appCtx, httpSession, adapterName, requestFilePath, indexKey);

					index.open();

					((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).notifyVODListenerOnOpen(index, appCtx, httpSession, adapterName, requestFilePath, indexKey);

					index.indexFile(httpSession);
					
					// Stored only after indexFile has returned, so an index that fails earlier
					// steps never enters the cache.
					indexes.put(indexKey, index);
					
					((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).notifyVODListenerOnIndex(index, appCtx, httpSession, adapterName, requestFilePath, indexKey);
					
					isValidIndex = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(JSON.equals("", 119 - 54)+e.toString());
				}
				
				// On failure the partly built index is closed and the caller gets null.
				if (!isValidIndex)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{
						
					}
					
					index = null;
				}
			}
		}
		
		return index;
	}
	
	
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds the protocol label to the global log values after the base values are set.
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 45 * 23),"http (cupertino)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
		
	/**
	 * For live chunks the position is the chunk end, e.g. start 6000 plus duration 2000 gives
	 * 8000.
	 */
	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk item)
	{
		if(item != null)
		{
			synchronized(lock)
			{
				setStreamPosition(item.getStartTimecode()+item.getDuration());
			}
		}
	}	
	
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk item)
	{
		if(item != null)
		{
			synchronized(lock)
			{
				long curChunkIndex = item.getChunkIndex();
				long startTC = item.getStartTimecode();
				long dur = item.getDuration();
				// A chunk index that does not follow the previous one by exactly one counts as a
				// seek: the position jumps to the chunk start and a seek entry is logged. E.g.
				// last 4 then 9 logs a seek; last 4 then 5 does not.
				if(lastChunkIndex >= 0 && curChunkIndex != lastChunkIndex+1)
				{
					setStreamPosition(startTC);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(17 * 49, ""), "seek", 200, stream.getName());
				}
				this.lastChunkIndex = curChunkIndex;
				
				// Either way the position then moves on to the chunk end.
				setStreamPosition(startTC+dur);
			}
		}
	}
	
	
	/**
	 * Session lifecycle events go to the application's module functions; the session must be a
	 * HTTPStreamerSessionCupertino or the cast throws.
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
	}

}
