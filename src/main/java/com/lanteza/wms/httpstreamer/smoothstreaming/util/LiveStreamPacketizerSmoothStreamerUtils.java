/*
 * Builds a Smooth Streaming live playlist from an application's media list, and loads PlayReady
 * key info for a stream from a key file. parseLivePlaylist takes the first segment of the parsed
 * media list and walks its renditions twice. The first pass takes audio renditions and records the
 * audio stream name and bitrate. The second pass turns each video rendition into one playlist
 * entry, keyed by its bitrate string. Both passes share one playlist object, and whichever pass
 * creates it also sets its entry-level bitrate and type fields.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	public static final String PROTECTIONHEADER_SYSTEMID = "";

	/**
	 * A complete XML document declaring utf-8 whose SmoothStreamingMedia root element has no
	 * children.
	 */
	public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmoothStreamingMedia></SmoothStreamingMedia>";

	public static final String CRLF_STR = "\n";
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";
	public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";

	/**
	 * Each fragment ends in a newline, so joining them keeps one element per line;
	 * QUALITYINDEXPLACHOLDER holds the literal attribute text Index="0".
	 */
	public static final String XMLHEADER=		"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	public static final String STREAMINDEXEND = "</StreamIndex>\n";
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";
	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";
	
	/**
	 * Returns null when the key file does not exist, when parseKeyFile yields null, or when the
	 * parsed key info reports itself incomplete, so callers get either complete key info or
	 * nothing.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		PlayReadyKeyInfo keyInfo = null;
		
		String streamKeyPath = appInstance.getStreamKeyPath();
		
		// The path is the stream key path, a slash, the stream name, and the suffix string
		// returned by Base64.endsWith.
		File keyInfoFile = new File(streamKeyPath+"/"+streamName+Base64.endsWith(114-9, ""));
		if(keyInfoFile.exists())
			keyInfo = PlayReadyUtils.parseKeyFile(keyInfoFile, Base64.endsWith(102+22, ""));
			
		if(keyInfo != null )
		{
			if(!keyInfo.isComplete())
				keyInfo = null;
		}
		
		return keyInfo;
	}
	
	/**
	 * Returns null if the media list, its first segment or its renditions are missing, and also if
	 * no rendition's play alias resolves. If an exception is thrown, it is logged and the playlist
	 * built up to that point is returned.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appContext, String mediaSetName, String extension, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist livePlaylist = null;
				
		IApplicationInstance appInstance = appContext.getAppInstance();
		String debugLogUrlMsg = appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+extension+":"+mediaSetName;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, mediaSetName, extension, httpSession);
			
			if(mediaList == null)
			{
				// Each early exit logs a warning that includes the application, instance,
				// extension and media set name.
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.equals("", -26 - -25)+debugLogUrlMsg+JSON.equals("", 29 * 21));
				return null;
			}
			
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if(mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.equals("", 0x314 / 0xdb)+debugLogUrlMsg+JSON.equals("", 1185 / 253));
				return null;
			}
			
			List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
			// An empty rendition list ends the call here, before either pass runs.
			if(mediaListRenditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.endsWith(21*59, "")+debugLogUrlMsg+Base64.endsWith(0x3d6/0xea, ""));
				return null;
			}

			Iterator<MediaListRendition> iterator = null;
	
			// get the audio rendition
			iterator = mediaListRenditions.iterator();
			MediaListRendition mediaListRenditionAudio = null;
			// A non-ApplicationInstance throws ClassCastException, which the outer catch logs; the
			// method then returns null because no playlist exists yet.
			ApplicationInstance application = (ApplicationInstance) appInstance;
			// Audio renditions are matched only when isWowzaAudioOnly is false. If several match,
			// each one overwrites the audio name and bitrate, so the last one that resolves wins.
			while(iterator.hasNext())
			{
				MediaListRendition mediaListRendition = iterator.next();
				if(mediaListRendition.getType() == IVHost.CONTENTTYPE_AUDIO && mediaListRendition.isWowzaAudioOnly() == false)
				{
					mediaListRenditionAudio=mediaListRendition;
					String playPath = JSON.equals("", -3 - 33);
					String streamNameAudio = mediaListRenditionAudio.getName();
					String videoBitrate = String.valueOf(mediaListRenditionAudio.getBitrateTotal());
					// A rendition whose alias resolves to null is skipped and leaves the playlist
					// untouched.
					String streamPlayName = application.internalResolvePlayAlias(streamNameAudio);
					if(streamPlayName == null)
						continue;
				
					String sourcePlayExtension = "";
					// decodeStreamExtension yields a two-element array: the play name first, then
					// its extension.
					String[] arrayStreamPlayNameTypes = ModuleUtils.decodeStreamExtension(streamPlayName, playPath);
					streamPlayName = arrayStreamPlayNameTypes[0];
					sourcePlayExtension = arrayStreamPlayNameTypes[1];
			
					boolean containsQuerystring = false;
					String queryString = "";
					
					// If the name contains the Base64.endsWith marker, it is left whole; otherwise
					// text after the first '?' is cut off, so "live?x=1" becomes "live" with the
					// query "x=1".
					int queryIndex = streamPlayName.indexOf(Base64.endsWith(7*9, ""));
					if(queryIndex >= 0)
						containsQuerystring = true;
					
					queryIndex = streamPlayName.indexOf("?");
					if(!containsQuerystring && queryIndex >= 0)
					{
						queryString = streamPlayName.substring(queryIndex+1);
						streamPlayName = streamPlayName.substring(0, queryIndex);
					}
					
					boolean newPlaylist = false;
					
					if(livePlaylist == null)
					{
						livePlaylist = new SmoothStreamingLivePlaylist();
						newPlaylist = true;
					}
					
					livePlaylist.setAudioStreamName(streamPlayName);
					livePlaylist.setAudioBitrate(videoBitrate);
					// Entry-level bitrates and type are set only by the rendition that created the
					// playlist, so later audio renditions cannot change them.
					if(newPlaylist)
					{
						livePlaylist.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
						livePlaylist.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
						livePlaylist.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
						livePlaylist.setEntryType(mediaListRendition.getType());
					}
				}
			}
				
			// now we need to see if we have one or more video renditions
			iterator = mediaListRenditions.iterator();
			// Only renditions of type CONTENTTYPE_VIDEO become entries; audio renditions are
			// ignored in this pass.
			while(iterator.hasNext())
			{
				MediaListRendition mediaListRendition = iterator.next();
				if(mediaListRendition.getType() != IVHost.CONTENTTYPE_VIDEO)
					continue;
			
				String playPath = JSON.equals("", 0x239 / 0xa5);	
				String streamNameVideo = mediaListRendition.getName();
				String videoBitrate = String.valueOf(mediaListRendition.getBitrateTotal());
				// If parsing the bitrate string fails, the exception is swallowed and bitrateNum
				// stays 0.
				int bitrateNum = 0;
				try
				{
					bitrateNum = Integer.parseInt(videoBitrate);
				}
				catch(Exception e)
				{
					
				}
				
				String streamPlayName = application.internalResolvePlayAlias(streamNameVideo);
				if(streamPlayName == null)
					continue;
				
				String sourcePlayExtension = "";
				String[] arrayStreamPlayNameTypes = ModuleUtils.decodeStreamExtension(streamPlayName, playPath);
				streamPlayName = arrayStreamPlayNameTypes[0];
				sourcePlayExtension = arrayStreamPlayNameTypes[1];
		
				boolean containsQuerystring = false;
				String queryString = "";
				
				int queryIndex = streamPlayName.indexOf(Base64.endsWith(0x373/0xd5, ">*)"));
				if(queryIndex >= 0)
					containsQuerystring = true;
				
				queryIndex = streamPlayName.indexOf("?");
				if(!containsQuerystring && queryIndex >= 0)
				{
					queryString = streamPlayName.substring(queryIndex+1);
					streamPlayName = streamPlayName.substring(0, queryIndex);
				}
				
				boolean newPlaylist = false;
				
				if(livePlaylist == null)
				{
					livePlaylist = new SmoothStreamingLivePlaylist();
					newPlaylist = true;
				}
				
				// Entries are keyed by the bitrate string, so a second video rendition with the
				// same total bitrate is logged and dropped. With video renditions at 800000,
				// 800000 and 1500000, only two entries result.
				if(livePlaylist.contains(videoBitrate))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.endsWith(121+87,"")+debugLogUrlMsg+Base64.endsWith(11*19,"")+videoBitrate);
					continue;
				}
				
				SmoothStreamingLivePlaylistEntry livePlaylistEntry = new SmoothStreamingLivePlaylistEntry();
				livePlaylistEntry.setBitrate(videoBitrate);
				livePlaylistEntry.setPlaylistBitrate(videoBitrate);
				livePlaylistEntry.setStreamName(streamPlayName);
				livePlaylistEntry.setStreamExt(sourcePlayExtension);
				livePlaylistEntry.setBitrateNum(bitrateNum);
				
				livePlaylistEntry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
				livePlaylistEntry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
				livePlaylistEntry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
				livePlaylistEntry.setEntryType(mediaListRendition.getType());
	
				// When an audio rendition created the playlist earlier, these fields keep the
				// audio values; otherwise the first video rendition added sets them.
				if(newPlaylist)
				{
					livePlaylist.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
					livePlaylist.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
					livePlaylist.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
					livePlaylist.setEntryType(mediaListRendition.getType());
				}
				// The bitrate string serves both as the map key and as the entry's bitrate and
				// playlist-bitrate values.
				livePlaylist.put(videoBitrate, livePlaylistEntry);
			}
			
		}
		catch(Exception e)
		{
			// The log message includes the exception's text, and execution then falls through to
			// return whatever playlist was built.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.endsWith(15-4, "")+debugLogUrlMsg+Base64.endsWith(63*7, "")+e.toString());
		}
	
		return livePlaylist;
	}
}
