/*
 * Tracks one client's HTTP streaming session. It keeps a map from session id to open live or
 * on-demand indexes, the last on-demand chunk index (used to detect seeks), and the ids that have
 * already had their first ABST request. getIndex and getIndexLive create indexes lazily under the
 * map lock, and shutdown closes them together. The log methods move the session's stream position
 * as chunks are served, and the notify methods forward create and destroy events to the
 * application's module functions.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by session id and guarded by its own monitor, separate from the session lock used for
	 * position updates.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * Shared across all indexes of this session; -1 until the first on-demand chunk is logged.
	 */
	private long lastChunkIndex = -1;
	private Set<String> firstAbstRequestIds = new HashSet<String>();
	
	public HTTPStreamerSessionSanJose()
	{
		super();
		
		connectionHolder.setConnectionType(IVHost.COUNTER_HTTPSANJOSE);
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}

	private final void closeIndexes()
	{
		// Copying and then clearing under the lock means each index is closed once and later
		// lookups cannot return an index that is closing.
		List<IHTTPStreamerSanJoseIndex> indexesCopy = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized(indexes)
		{
			indexesCopy.addAll(indexes.values());
			indexes.clear();
		}
		
		// close outside of the indexes lock
		for(IHTTPStreamerSanJoseIndex index : indexesCopy)
		{
			index.close();
		}
	}
	
	@Override
	public void shutdown()
	{
		// Indexes are released before the base shutdown. The disconnect entry is written only for
		// validated sessions, with logging values set just for that call.
		closeIndexes();
		
		super.shutdown();

		if (isValidated())
		{	
			updateLoggingValues();
	        WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.equals("", 36 - 37), "disconnect", 200,getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String sessionId)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(sessionId);
		}
	}
	
	/**
	 * Runs init, open and indexFile in that order; live indexes start at 0 with play duration -1
	 * and no caption request. Any failure logs a warning, closes the partial index while ignoring
	 * close errors, and returns null.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext httpAppContext, IHTTPStreamerSession httpSession, String requestUrl, String streamName, String sessionId)
	{
		boolean success = false;
		IHTTPStreamerSanJoseIndex index = null;
		
		try
		{	
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(httpAppContext, httpSession, requestUrl, streamName, sessionId, 0, -1, null);
			index.open();
			index.indexFile(httpSession);
			success = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.equals("", 886/247)+e.toString());
		}
		
		if (!success)
		{
			try
			{
				if (index != null)
				{
					index.close();
				}
			}
			catch (Exception e)
			{
			}
			
			index = null;
		}
		
		return index;
	}
	
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext httpAppContext, IHTTPStreamerSession httpSession, String requestUrl, String streamName, String sessionId)
	{
		IHTTPStreamerSanJoseIndex index = null;

		// Lookup and creation share the lock, so concurrent calls with the same id build one
		// index. A failed creation is not stored, so the next call tries again.
		synchronized(indexes)
		{
			index = indexes.get(sessionId);
			if (index == null)
			{
				index = createIndexLive(httpAppContext, httpSession, requestUrl, streamName, sessionId);
				if (index != null)
				{
					indexes.put(sessionId, index);
				}
			}
		}
		return index;
	}
	
		
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext httpAppContext,IHTTPStreamerSession httpSession, String requestUrl,String streamName,String sessionId,long playStart, long playDuration,TimedTextRequest captionRequest)
	{
		@SuppressWarnings("unused")
		IApplicationInstance appInstance = httpAppContext.getAppInstance();
		IHTTPStreamerSanJoseIndex index = null;

		synchronized(indexes)
		{
			index = indexes.get(sessionId);
			if (index == null)
			{
				boolean success = false;
				try
				{	
					index = new HTTPStreamerSanJoseIndex();
					index.init(httpAppContext, httpSession,requestUrl,streamName,sessionId,playStart,playDuration,captionRequest);
					index.open();
					index.indexFile(httpSession);
					// Stored only after indexFile completes, so a half-built index never enters
					// the map.
					indexes.put(sessionId,index);
					success = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.equals("", -53 - -32)+e.toString());
				}
				
				if (!success)
				{
					try
					{
						if (index != null)
						{
							index.close();
						}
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
        WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 21 - -36),"http (sanjose)");
	}
	
	@Override
	public void clearLoggingValues() 
	{
		super.clearLoggingValues();
	}
	
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				// The live position is the chunk's end time.
				setStreamPosition(chunk.getStartTimecode()+chunk.getDuration());
			}
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTimecode = chunk.getStartTimecode();
				long duration = chunk.getDuration();
				// Example: after chunk 4, chunk 5 counts as sequential, while chunk 9 or 3 is a
				// seek that first sets the position to the chunk start and logs a seek event. In
				// every case the position ends at start plus duration.
				if (lastChunkIndex < 0) // 1st chunk requested
				{
					lastChunkIndex = chunkIndex;
				}
				else if (chunkIndex != lastChunkIndex + 1) // seek
				{
					lastChunkIndex = chunkIndex;
					setStreamPosition(startTimecode);
					
			        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(90 + 41,""), "seek", 200,stream.getName());
				}
				else
				{
					lastChunkIndex = chunkIndex;
				}
				setStreamPosition(startTimecode+duration);
			}
		}
	}
	
	/**
	 * True until addFirstABSTRequest has recorded this id.
	 */
	public boolean isFirstABSTRequest(String sessionId)
	{
		synchronized(firstAbstRequestIds)
		{
			return !firstAbstRequestIds.contains(sessionId);
		}
	}
	
	public void addFirstABSTRequest(String sessionId)
	{
		synchronized(firstAbstRequestIds)
		{
			firstAbstRequestIds.add(sessionId);
		}
	}

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast requires the session passed in to be this class.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}

}
