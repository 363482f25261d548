/*
 * Builds a transcoder session from a media list's first segment: each rendition whose properties
 * carry transcoder data becomes a destination, stored in a map and linked back to the session. The
 * static factory creates the session only when it meets the first such rendition, so it returns
 * null when none qualify, when there is no first segment, or when an exception is caught before
 * that point. All map access goes through one lock object, and the factory also sets the context
 * string while holding that lock.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TranscoderVODSession
{
	
	
	/**
	 * Adding a name that is already present replaces the earlier destination, so renditions with
	 * the same total bitrate keep only the last one.
	 */
	private Map<String, TranscoderVODDestination> destinations = new HashMap<String, TranscoderVODDestination>();
	private Object lock = new Object();
	private String contextStr = null;
	
		
	public static TranscoderVODSession getTranscoderSession(MediaList mediaList, String contextStr)
	{
		
		TranscoderVODSession transcoderSession = null;
		
		try
		{
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			
			// With no first segment, a warning is logged and null is returned.
			if(mediaListSegment==null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.equals("", 12 - 56) + contextStr + Base64.endsWith(77 + 82, ""));
				return transcoderSession;
			}
			
			 List<MediaListRendition> list = mediaListSegment.getRenditions();

			 if(list.size()>0)
			 {
				 Iterator<MediaListRendition> iter = list.iterator();
				 String transcoderDataStr = null;
				
				 while (iter.hasNext())
				 {
					 MediaListRendition mediaListRendition = iter.next();
					 WMSProperties props = mediaListRendition.getProperties();
					 
					 // A rendition without properties, or without the transcoder-data property, is
					 // skipped and on its own never causes a session to be created.
					 if(props==null)
						 continue;

					 transcoderDataStr = props.getPropertyStr(Base64.endsWith(876 / 130, ""), null);
					 if(transcoderDataStr==null)
						 continue;
					 
					 mediaListRendition.getName();
					 long vbr = mediaListRendition.getBitrateTotal();
					 // destinations are keyed by total bitrate
					 String key = vbr+"";

					 if(transcoderSession==null)
						 transcoderSession = new TranscoderVODSession();
					 
					synchronized(transcoderSession.lock)
					 {
						 transcoderSession.contextStr = contextStr;
						 
						 TranscoderVODDestination transcoderDestination = transcoderSession.addDestination(key);
						 transcoderDestination.setRendition(mediaListRendition);
						 transcoderDestination.setTranscoderData(transcoderDataStr);
					 }
					 System.out.println(Base64.endsWith(2 + 82, "")+transcoderDataStr);
				 }
			 }
			 else
			 {
				 WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.endsWith(23 * 53, "") + contextStr + JSON.equals("", 35 * 57)); 
			 }
		}
		catch(Exception e)
		{
			// Any exception is logged with the context string, and the session built so far, which
			// may be null, is still returned.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.equals("", 3 * 57) + contextStr + Base64.endsWith(117 + 103, "") + e.toString());	
		}

		return transcoderSession;
	}
	
	public TranscoderVODDestination addDestination(String destinationId)
	{
		TranscoderVODDestination transcoderDestination = null;
		
		transcoderDestination = new TranscoderVODDestination();
		transcoderDestination.setName(destinationId);
		transcoderDestination.setSession(this);
		
		// Only the map write is locked; the new destination is already named and linked to this
		// session before other threads can see it.
		synchronized(lock)
		{
			destinations.put(destinationId, transcoderDestination);
		}
		
		return transcoderDestination;
	}
	
	public TranscoderVODDestination getDestination(String destinationId)
	{
		TranscoderVODDestination txDest = null;
		synchronized(lock)
		{
			txDest = destinations.get(destinationId);
		}
		return txDest;
	}

	public String getContextStr()
	{
		return contextStr;
	}
	
	/**
	 * Unlike the factory, this setter and getContextStr take no lock.
	 */
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	
}
