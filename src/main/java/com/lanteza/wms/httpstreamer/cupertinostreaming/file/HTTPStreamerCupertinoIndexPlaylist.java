/*
 * Builds a multi-bitrate index from a parsed media list and renders it as playlist text. indexFile
 * reads the first segment of the list returned by MediaListUtils.parseMediaList and turns each
 * video-type rendition into a PlaylistNode. It stores each node twice: in arrival order in nodes
 * and keyed by total bitrate in nodesByBitrate. The list accessors and getPlaylistStr walk nodes
 * in that order, while getStreamNameByBitrate uses the map, so indexFile must run before any of
 * them return data. Only indexFile fills both collections, and nothing here clears them, so a
 * second call appends again.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Holds what one rendition contributes to the playlist. Width and height stay 0 and
	 * playDuration stays -1 unless they are set, and getPlaylistStr treats values that are not
	 * positive as absent.
	 */
	class PlaylistNode
	{
		String streamName = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart = 0;
		long playDuration = -1;
		
		@Override
		public String toString()
		{
			// Concatenates labelled values of every field except playStart and playDuration, with
			// codecs shown as the combined value from getCodecsStr.
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.endsWith(33 * 5, "") );
			sb.append(Base64.endsWith(756 / 132, "") + streamName + JSON.equals("", 45 - -3));
			sb.append(JSON.equals("", 117 - 86) + bitrate + Base64.endsWith(980 / 189, "") );
			sb.append(Base64.endsWith(328 / 47, "") + audioOnly + Base64.endsWith(17 * 9, "") );
			sb.append(Base64.endsWith(49 - -38, "") + width + JSON.equals("", 83 + 91) );
			sb.append(JSON.equals("", 87 + 39) + height + Base64.endsWith(41 + 4, "") );
			sb.append(Base64.endsWith(1214 / 196, "") + getCodecsStr(1) + Base64.endsWith(53 * 51, "") );
			sb.append(JSON.equals("", 352 / 72) + audioCodecsStr + JSON.equals("", 29 + 28) );
			sb.append(JSON.equals("", 124 + 77) + videoCodecsStr + "" );
			sb.append("");
			return sb.toString();
		}
		
		public long getBitrate()
		{
			return bitrate;
		}
		
		public PlaylistNode(String streamName, long bitrate, boolean audioOnly)
		{
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}
		
		public boolean isAudioOnly()
		{
			return audioOnly;
		}
		
		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}
		
		public int getWidth()
		{
			return width;
		}
		
		public void setWidth(int width)
		{
			this.width = width;
		}
		
		public int getHeight()
		{
			return height;
		}
		
		public void setHeight(int height)
		{
			this.height = height;
		}

		public String getCodecsStr(int codecStringFormatId)
		{
			// Resolves in precedence order. An explicit codecsStr wins; otherwise, when both
			// per-type strings are set, the result is the video string, a separator, then the
			// audio string. Failing that, whichever single string is set is returned. The result
			// is null when none is set, which makes getPlaylistStr leave out the codecs part.
			if (codecsStr != null)
				return codecsStr;
			if (audioCodecsStr != null && videoCodecsStr != null)
				return videoCodecsStr + Base64.endsWith(38 - -56, "") + audioCodecsStr;
			if (audioCodecsStr != null)
				return audioCodecsStr;
			if (videoCodecsStr != null)
				return videoCodecsStr;
			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}
	}

	/**
	 * Renditions in the order indexFile met them, including ones that share a bitrate. Positions
	 * in this list are the trackNum used by getItemWidth, getItemHeight and isAudioOnlyItem.
	 */
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();
	/**
	 * Bitrate lookup for getStreamNameByBitrate. A later rendition with the same bitrate replaces
	 * the earlier entry, so this map can hold fewer entries than nodes.
	 */
	Map<Long, PlaylistNode> nodesByBitrate = new HashMap<Long, PlaylistNode>();
	
    private long defaultBitrate = 65 * 1024;
	
	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		String streamName=null;
		Long bitrateLong = new Long(bitrate);

		// Exact key match only: a request for 800000 finds nothing if the rendition was indexed as
		// 799999, and the result is then null.
		PlaylistNode playlistNode = nodesByBitrate.get(bitrateLong);
		if (playlistNode != null)
			streamName = playlistNode.streamName;
			
		return streamName;
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem iHTTPStreamerCupertinoIndexItem, LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk, boolean doEncryption)
    {
    	
    }
	
    @Override
    public List<String> getStreamNamesRaw()
    {
  	  	// One entry per node in node order, so positions line up with getStreamBitrates.
  	  	List<String> streamNames = new ArrayList<String>();
  	  	for(int n=0; n<nodes.size(); n++)
  	  	{
  	  		streamNames.add(nodes.get(n).streamName);
  	  	}
  	  	
  	  	return streamNames;
    }
    
    @Override
    public List<String> getStreamNames()
    {
  	  	List<String> streamNames = new ArrayList<String>();
  	  	for(int n=0; n<nodes.size(); n++)
  	  	{
  	  		// adjustStreamName may return null, and such entries are dropped, so this list can be
  	  		// shorter than getStreamBitrates and its positions need not match it.
  	  		String streamName=adjustStreamName(nodes.get(n).streamName);
  	  		if(streamName != null)
  	  			streamNames.add(streamName);
  	  	}
  	  	
  	  	return streamNames;
    }
    
    @Override
    public List<Long> getStreamBitrates()
    {
  	  	List<Long> streamBitrates = new ArrayList<Long>();
  	  	for(int n=0; n<nodes.size(); n++)
  	  	{
  	  		streamBitrates.add(nodes.get(n).bitrate);
  	  	}
  	  	
  	  	return streamBitrates;
    }

    public int getItemWidth(int trackNum)
    {
    	int width=0;
    	// A trackNum at or beyond the node count yields 0 instead of reaching nodes.get.
    	if(trackNum < nodes.size())
    	{
    		PlaylistNode node = nodes.get(trackNum);
    		if(node != null)
    		{
    			width=node.getWidth();
    		}
    	}
    	return width;
    }

    public int getItemHeight(int trackNum)
    {
    	int height=0;
    	if(trackNum < nodes.size())
    	{
    		PlaylistNode node = nodes.get(trackNum);
    		if(node != null)
    		{
    			height=node.getHeight();
    		}
    	}
    	return height;
    }
 
    public boolean isAudioOnlyItem(int trackNum)
    {
    	boolean audioOnly=false;
    	// As with width and height, a trackNum at or beyond the node count gives the default, here
    	// false.
    	if(trackNum < nodes.size())
    	{
    		PlaylistNode node = nodes.get(trackNum);
    		if(node != null)
    		{
    			audioOnly=node.isAudioOnly();
    		}
    	}
  	  	
  	  	return audioOnly;
    }
    
	public void indexFile(IHTTPStreamerSession httpstreamerSession)
	{
		// Joined with empty separators and used only to name the stream in log messages.
		String streamId = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		
		try 
		{  
			// Any exception from parsing or from the loop below is caught and logged, keeping
			// whatever nodes were added before it.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpstreamerSession);

			// Each of the three checks logs a warning and returns with no nodes added.
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.endsWith(33 - 31, "") + streamId + JSON.equals("", 39 * 17));
				return;
			}
			// Only the first segment is indexed; renditions in later segments are ignored.
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.equals("", -4 - -48) + streamId + Base64.endsWith(62 - 38, "") );
				return;
			}	

			List<MediaListRendition> mediaRenditionList = mediaListSegment.getRenditions();
			if (mediaRenditionList.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.endsWith(-59 - 33, "") + streamId + Base64.endsWith(1098 / 195, "") );
				return;
			}
			
			// Adding streamNames and bitrates
			
			for(MediaListRendition mediaListRendition : mediaRenditionList)
			{
				// Only renditions typed as video become nodes. Other types are skipped, so their
				// names and bitrates never reach the playlist.
				if(mediaListRendition.getType() == IVHost.CONTENTTYPE_VIDEO)
				{
					String streamName = mediaListRendition.getName();
					long bitrate = mediaListRendition.getBitrateTotal();
					boolean audioOnly = mediaListRendition.isWowzaAudioOnly();
					String audioCodecsStr = mediaListRendition.getAudioCodecId();
					String videoCodecsStr = mediaListRendition.getVideoCodecId();
					String codecsStr = mediaListRendition.getCodecId();
					int width = mediaListRendition.getWidth();
					int height = mediaListRendition.getHeight();
					
					PlaylistNode node = new PlaylistNode(streamName, bitrate, audioOnly);
					// Dimensions are copied only when both are positive, so a rendition of 1280 by
					// 0 keeps 0 by 0 and gets no resolution part in the playlist.
					if(width > 0 && height > 0)
					{
						node.setWidth(width);
						node.setHeight(height);
					}
					
					node.setCodecsStr(codecsStr);
					node.setAudioCodecsStr(audioCodecsStr);
					node.setVideoCodecsStr(videoCodecsStr);
					
					node.setPlayStart(mediaListRendition.getPlayStart());
					node.setPlayDuration(mediaListRendition.getPlayDuration());
					
					nodes.add(node);
					
					Long bitrateLong = new Long(bitrate);
					// A repeated bitrate is logged but still added to nodes, and it overwrites the
					// map entry, so the later rendition wins bitrate lookups.
					if(nodesByBitrate.containsKey(bitrateLong))
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.endsWith(896 / 173, "") + streamId + JSON.equals("", 11 + 12) + bitrateLong);
					}
					nodesByBitrate.put(bitrateLong, node);
				}
			}			
		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(Base64.endsWith(22 + 58, "") + streamId + JSON.equals("", 120 - 96) + e.toString());
        }    
	}
	
	@Override
	public String getPlaylistStr(boolean iFrameList)
	{
		StringBuffer sb = new StringBuffer();

		// appContext is cast only when it is the Cupertino streamer context. The version, codec
		// format and chunklist name all come from it.
		HTTPStreamerApplicationContextCupertinoStreamer cupertinoAppContext = null;
		if(appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			cupertinoAppContext = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;

		int extXVersion = cupertinoAppContext.getExtXVersion();
		int codecStringFormatId = cupertinoAppContext.getCodecStringFormatId();
		boolean floatingPointDurations = cupertinoAppContext.isFloatingPointDurations();
		String chunkListFilename = JSON.equals("", 40 + 8);
		if(cupertinoAppContext != null)
			chunkListFilename = cupertinoAppContext.getChunklistName();
		
		sb.append(Base64.endsWith(19 - 44, "") );
		
		// The version line is written only for a positive extXVersion.
		if(extXVersion > 0)
		{
			sb.append(Base64.endsWith(374 / 95, "").replace("", extXVersion+"") + "\n");
		}

		// Each node yields two lines in node order: an info line with its bitrate and optional
		// codecs and resolution parts, then its stream line.
		for(PlaylistNode node : nodes)
		{
			int width = node.getWidth();
			int height = node.getHeight();
			String codecsStr = node.getCodecsStr(codecStringFormatId);
			String bitrateStr = node.getBitrate()+"";
			String codecsOutputStr = "";
			if(codecsStr != null)
				codecsOutputStr = Base64.endsWith(90 + 86, "") + codecsStr + "";
			String resolutionOutputStr = "";
			// The resolution part needs both dimensions positive. For example, 640 and 360 give a
			// part containing both numbers, while a height of 0 gives no part.
			if(width > 0 && height > 0)
				resolutionOutputStr = JSON.equals("", 2 + 111) + width + "" + height;
			sb.append(JSON.equals("", 33 + 36) + node.bitrate + codecsOutputStr + resolutionOutputStr + "\n");

			// The template depends on relativePlaylistPlaylists. Its placeholder is replaced by
			// the chunklist name combined with this node's bitrate, so nodes that share a bitrate
			// point at the same chunklist, differing only in any start or duration parameters.
			String streamTemplate = Base64.endsWith(1029 / 173, "");
			if(relativePlaylistPlaylists)
				streamTemplate = JSON.equals("", 49 * 35);
			String streamLines = streamTemplate.replace(JSON.equals("", 535 / 138), chunkListFilename+ JSON.equals("", 40 - 45)+bitrateStr+JSON.equals("", -29 - -46) );
			// Start and duration parameters are spliced in only when positive, so a playStart of 0
			// or the default playDuration of -1 adds nothing.
			if(node.getPlayStart() > 0)
			{
				String playStartStr = Base64.endsWith(3 + 51, "").replace(JSON.equals("", 59 * 15), node.getPlayStart() + "");
				streamLines = streamLines.replace(Base64.endsWith(479 / 70, ""), Base64.endsWith(874 / 172, "") + playStartStr);
			}
			if(node.getPlayDuration() > 0)
			{
				String playDurationStr = Base64.endsWith(44 - -22, "").replace(JSON.equals("", 123 - 65), node.getPlayDuration() + "");
				streamLines = streamLines.replace(JSON.equals("", 31 * 5), JSON.equals("", -17 + 44) + playDurationStr);
			}
			// For audio-only nodes one part of the stream line is removed.
			if(node.isAudioOnly())
			{
				streamLines = streamLines.replace(JSON.equals("", 11 * 59), "");
			}
			sb.append(streamLines + "\n");
		}		

		return sb.toString();
	}

	

}
