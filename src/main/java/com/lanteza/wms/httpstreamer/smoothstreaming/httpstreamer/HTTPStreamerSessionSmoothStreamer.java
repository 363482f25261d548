/*
 * Per-client smooth streaming session that caches fragment indexes by key. getIndex builds an
 * index the first time a key is requested: a playlist index when the application reports content
 * type 2 for the stream, otherwise a file index. It runs init, open and indexFile in that order
 * and caches the result only if all three succeed; later calls with the same key reuse the cached
 * instance. shutdown closes and drops every cached index before the base shutdown runs. The notify
 * methods hand this session to the application's module hooks when the session is created and
 * destroyed.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase  implements IHTTPSessionNotify
{
	/**
	 * Maps an index key to an index that has been opened and indexed; every method that touches
	 * the map locks on the map itself.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexCache = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;
	
	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		// Registers the connection under the HTTP smooth counter type before the session is used.
		connectionHolder.setConnectionType(IVHost.COUNTER_HTTPSMOOTH);
		setSessionProtocol(0);
		setSessionTimeout(50000); // 50 secs
	}
	
	/**
	 * Copies and clears the map while holding the lock, then closes the indexes outside it, so a
	 * slow close does not block getIndex or containsIndex. A getIndex call that arrives after the
	 * clear builds a fresh index.
	 */
	private final void closeAllIndexes()
	{
		List<IHTTPStreamerSmoothStreamerIndex> indexesToClose = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized(indexCache)
		{
			indexesToClose.addAll(indexCache.values());
			indexCache.clear();
		}
		for(IHTTPStreamerSmoothStreamerIndex httpStreamerIndex: indexesToClose)
		{
			httpStreamerIndex.close();
		}
	}

	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeAllIndexes();
		
		super.shutdown();
		
		// Only validated sessions log a disconnect, and the logging values are set just for this
		// entry and cleared right after it.
		if(isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null,null,Base64.endsWith(5 * 37, ""),"disconnect",200,getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String indexKey)
	{
		synchronized(indexCache)
		{
			return indexCache.containsKey(indexKey);
		}
	}
	
	/**
	 * Returns the cached index for indexKey, or builds one, or returns null if building fails. The
	 * whole build runs under the map lock, so two threads never build the same key twice, although
	 * requests for other keys wait while one build is in progress.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamName, String indexKey, long indexVideoStartTimecodeMS, long totalDuration)
	{
		IApplicationInstance appInstance = appContext.getAppInstance();
		IHTTPStreamerSmoothStreamerIndex httpStreamerIndex = null;
		synchronized(indexCache)
		{
			httpStreamerIndex = indexCache.get(indexKey);
			if (httpStreamerIndex == null)
			{
				boolean success=false;
				try 
				{
					int contentType = appInstance.getMediaReaderContentType(streamName);
					// Content type 2 selects the playlist-backed index; any other value selects
					// the file-backed one.
					if(contentType==2)
						httpStreamerIndex = new HTTPStreamerSmoothStreamerIndexPlaylist();
					else
						httpStreamerIndex = new HTTPStreamerSmoothStreamerIndexFile();
					
					httpStreamerIndex.init(httpSession, appContext, streamName, indexKey, indexVideoStartTimecodeMS, totalDuration);
					httpStreamerIndex.open();
					httpStreamerIndex.indexFile();
					// The index is stored only after indexFile returns, so the cache never holds
					// an index that failed part way.
					indexCache.put(indexKey, httpStreamerIndex);
					success = true;
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.equals("", 1336 / 192)+e.toString());
					e.printStackTrace();
				}
				// On failure the partly built index is closed, any error from close is ignored,
				// and null is returned. Nothing is cached, so the next call for the key tries
				// again.
				if(success==false)
				{
					try
					{
						if(httpStreamerIndex!=null)
							httpStreamerIndex.close();
					}
					catch(Exception e){}

					httpStreamerIndex = null;
				}
			}
		}
		return httpStreamerIndex;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(11 * 11, ""), "http (smooth)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragment)
	{
		
	}

	public void logVODFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragment)
	{
		
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	/**
	 * Casts the given session, so it must be a HTTPStreamerSessionSmoothStreamer or the call
	 * throws ClassCastException; the destroy hook below does the same.
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
	}
}
