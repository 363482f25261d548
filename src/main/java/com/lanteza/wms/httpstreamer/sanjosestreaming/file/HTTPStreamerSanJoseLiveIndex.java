/*
 * Index for live streams. init creates a disconnected stream object named after the request and
 * attaches the session. When the extension's content type is 2, it parses the media list and
 * builds one live item per video rendition, keyed by bitrate. Name and bitrate queries iterate a
 * snapshot of the insertion order. The file, chunk, playlist and ABST methods do nothing or return
 * null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the bitrate as a decimal string; for example, 800000 becomes "800000". A duplicate
	 * bitrate replaces the map entry while order keeps both items.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	 
	/**
	 * Insertion order of renditions. It is guarded by the items map's monitor, not its own.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String uri, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest captionRequest)
	{
		super.init(appContext, httpSession, uri, streamExt, streamName, playStart, playDuration, captionRequest);

		MediaStreamMap streams = appInstance.getStreams();
		// The stream is initialised with id 0 and empty properties.
		this.stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName,null,streamExt,null,0.0,-1.0,1);
		stream.setHTTPStreamerSession(httpSession);
		
		// Only content type 2 builds the rendition list; any other type leaves the index empty.
		if (appInstance.getMediaReaderContentType(streamExt) == 2)		
			indexPlaylist();
	}
	
	public void indexPlaylist()
	{
		// fullName is only used in log messages.
		String fullName = appInstance.getApplication().getName()+""+appInstance.getName()+""+this.streamExt+""+streamName;

		try
		{
			MediaList live = MediaListUtils.parseMediaList(appInstance ,streamName, streamExt, httpStreamerSession);
			// A missing media list, a missing first segment or an empty rendition list is each
			// logged as a warning and leaves the index empty.
			if (live == null)
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(JSON.equals("", -38 - -62)+fullName+Base64.endsWith(5*31, ""));
			else
			{
				MediaListSegment firstSegment = live.getFirstSegment();
				if (firstSegment == null)
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(JSON.equals("", 43*49)+fullName+JSON.equals("", 49*45));
				else
				{
			    	List<MediaListRendition> indexList = firstSegment.getRenditions();
					if (indexList.size() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.endsWith(-60-59, "")+fullName+Base64.endsWith(-8-21, ""));
					else
					{
						for (MediaListRendition indexItem : indexList)
						{
					    	// Only video renditions not flagged audio-only become items.
					    	if (indexItem.getType()==IVHost.CONTENTTYPE_VIDEO && !indexItem.isWowzaAudioOnly())
					    	{
			    		    	String tmpStreamName = indexItem.getName();
			    		    	long bitrate = indexItem.getBitrateTotal();
			    		    	
			    		    	HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
			    		    	item.setStreamName(tmpStreamName);
			    		    	item.setBitrate(bitrate);
			    		    	
			    		    	// Both collections are updated under one lock so that copyOrder
			    		    	// and bitrateStrToStreamName see matching contents.
			    		    	synchronized(items)
			    		    	{
			    		    		items.put(bitrate+"",item);
			    		    		order.add(item);
			    		    	}
					    	}
						}
					}	
				}
			}
		}
		catch(Exception e)
		{			
			// Exceptions are logged; items added before the failure remain.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.equals("", 15+46)+fullName+Base64.endsWith(-22 - -34, "")+e.toString());
		}
	}
	
	public void indexFile(IHTTPStreamerSession httpSession)
	{
	}

	public void close()
	{
	}

	public void open()
	{
	}

	/**
	 * Always null for live streams.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrateIdx, long chunkIdx)
	{
		return null;
	}
	
	/**
	 * Names exactly as stored in the media list, unlike getStreamNames.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for(HTTPStreamerSanJoseLiveIndexItem item : copyOrder())
		{
			streamNames.add(item.getStreamName());
		}
		return streamNames;
	}
	
	/**
	 * Each name passes through adjustStreamName, and names that resolve to null are dropped, so
	 * the result can be shorter than getBitrates().
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for(HTTPStreamerSanJoseLiveIndexItem item : copyOrder())
		{
			String streamName = this.adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}
	
	/**
	 * Copies under the lock so that callers iterate without holding it and without seeing
	 * concurrent additions.
	 */
	private final List<HTTPStreamerSanJoseLiveIndexItem> copyOrder()
	{
		List<HTTPStreamerSanJoseLiveIndexItem> orderCopy = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		synchronized(items)
		{
			orderCopy.addAll(order);
		}
    	return orderCopy;
	}

	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for(HTTPStreamerSanJoseLiveIndexItem item : copyOrder())
		{
			bitrates.add(new Long(item.getBitrate()));
		}
		return bitrates;
	}

	/**
	 * Lookup by exact string. For example, "800000" finds the item stored for bitrate 800000, but
	 * "800k" does not. Returns null when there is no match or the alias resolves to null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		
		HTTPStreamerSanJoseLiveIndexItem item = null;
		synchronized(items)
		{
			item = items.get(bitrateStr);
		}
		
		if (item != null)
		{
			streamName = item.getStreamName();
			streamName = this.adjustStreamName(streamName);
		}
		
		return streamName;
	}

	
	public String getPlaylistStr()
	{
		return null;
	}

	public byte[] getABSTData(String streamName)
	{
		return null;
	}
}
