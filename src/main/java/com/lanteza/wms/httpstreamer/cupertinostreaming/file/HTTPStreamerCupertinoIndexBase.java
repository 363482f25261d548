/*
 * Builds playlist text for a file stream from an ordered list of index items, and serves single
 * chunks from that same list through the subclass's fillChunk. Subclasses append items with
 * addIndexItem; getChunk and the playlist filenames both use 1-based numbers that map to list
 * positions. init with arguments stores the session context and reads the playlist-location flags.
 * The no-argument init reads the chunk duration target once, and getPlaylistStr calls it before
 * writing. Each playlist entry gets a duration, an optional encryption key tag and a filename
 * built from a template.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * List position i is served as chunk number i+1 by getChunk and as index i by getIndexItem.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	protected CupertinoEncInfo encInfo = null;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Milliseconds, since the playlist divides it by 1000: the default 10000 gives a 10-second
	 * target. The no-argument init may override it.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * True until the no-argument init has read the chunk duration properties; after that, init
	 * returns at once.
	 */
	protected boolean init = true;
	/**
	 * Selects which filename template getPlaylistStr uses for each entry.
	 */
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	/**
	 * Used as-is for playlist filenames unless adjustedLocations selects a mode from the audio
	 * codec.
	 */
	protected int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	/**
	 * Stays -1 until set. getStreamBitrates adds the video and audio values as stored.
	 */
	protected int audioBitrate = -1;
	protected int audioCodec = IVHost.CODEC_AUDIO_AAC;
	protected int videoBitrate = -1;
	protected double duration = 0.0;
	protected WMSProperties properties = new WMSProperties();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
	/**
	 * Must run before the other methods, because appContext and appInstance are only set here. The
	 * streamName field takes streamNameRaw, not the streamName argument. Codec ids are reset to
	 * the H.264 and AAC constants.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamName, String streamExt, String streamNameRaw, long playStart, long playDuration,
			TimedTextRequest timedTextRequest)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamNameRaw;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.timedTextRequest = timedTextRequest;
		codecInfoVideo.setCodecId(IVHost.CODEC_VIDEO_H264);
		codecInfoAudio.setCodecId(IVHost.CODEC_AUDIO_AAC);
		
		WMSProperties httpStreamerProperty = appContext.getProperties();
		WMSProperties httpStreamerInstanceProperty = appInstance.getProperties();
		
		// Each flag is read from four keys in turn, and each read uses the previous value as its
		// default. So a later key that is present overrides an earlier one, and instance
		// properties override context properties.
		relativePlaylistItems = httpStreamerProperty.getPropertyBoolean(JSON.equals("", 6), relativePlaylistItems);
		relativePlaylistItems = httpStreamerInstanceProperty.getPropertyBoolean(JSON.equals("", 83), relativePlaylistItems);

		relativePlaylistItems = httpStreamerProperty.getPropertyBoolean(Base64.endsWith(1599, ""), relativePlaylistItems);
		relativePlaylistItems = httpStreamerInstanceProperty.getPropertyBoolean(Base64.endsWith(1323, ""), relativePlaylistItems);

		relativePlaylistPlaylists = httpStreamerProperty.getPropertyBoolean(Base64.endsWith(3, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = httpStreamerInstanceProperty.getPropertyBoolean(Base64.endsWith(31, ""), relativePlaylistPlaylists);

		relativePlaylistPlaylists = httpStreamerProperty.getPropertyBoolean(Base64.endsWith(217, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = httpStreamerInstanceProperty.getPropertyBoolean(JSON.equals("", 2), relativePlaylistPlaylists);
	}

	/**
	 * The bitrate is ignored; the one stored stream name is always returned.
	 */
	public String getStreamNameByBitrate(long bitrate)
	{
		return streamName;
	}

	
	
	/**
	 * Returns null when alias resolution yields null. appInstance must be an ApplicationInstance,
	 * or the cast throws ClassCastException.
	 */
	protected String adjustStreamName(String streamName)
	{
		String streamNameAlias = "";
		
		String streamMask = Base64.endsWith(7, "");
		
		streamNameAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (streamNameAlias != null)
		{
			// Element 0 of the decoded pair becomes the alias name.
			String[] resultStreamQuery = ModuleUtils.decodeStreamExtension(streamNameAlias, streamMask);
			streamNameAlias = resultStreamQuery[0];
			String streamQuery = resultStreamQuery[1];
			
			boolean bAmp = false;
			// If this marker is found, bAmp is set and the truncation below is skipped.
			int ampPos = streamNameAlias.indexOf(Base64.endsWith(5, ""));
			if(ampPos >= 0)
			{
				bAmp = true;
			}
			
			ampPos = streamNameAlias.indexOf("");
			// Without the marker, the alias is cut at the position found by the second search.
			if(!bAmp && ampPos >= 0)
			{
				streamNameAlias.substring(ampPos+1);
				streamNameAlias = streamNameAlias.substring(0, ampPos);
			}
		}


		return streamNameAlias;
	}


	
	public void close()
	{
	}


	public void open()
	{
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return this.appContext;
	}
	
	/**
	 * Returns a one-element list holding the raw name stored by init.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streams = new ArrayList<String>();
		streams.add(streamName);
		return streams;
	}

	
	/**
	 * Returns an empty list when the alias cannot be resolved, so callers get no null entries.
	 */
	public List<String> getStreamNames()
	{
		List<String> streams = new ArrayList<String>();
		String streamNameAlias = adjustStreamName(streamName);
		if (streamNameAlias != null)
			streams.add(streamNameAlias);
		return streams;
	}
	
	public List<Long> getStreamBitrates()
	{
		List<Long> streams = new ArrayList<Long>();
		streams.add((long)(videoBitrate+audioBitrate));
		return streams;
	}



	/**
	 * The chunk number taken from the filename is 1-based. For example, chunk 3 reads
	 * items.get(2). A number of zero or less, or one past the list end, returns null without
	 * calling fillChunk.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String filename, boolean adjustedLocations)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		int chunkNum = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
		if(chunkNum > 0)
		{
			IHTTPStreamerCupertinoIndexItem chunkItem = (chunkNum-1) < items.size() ? items.get(chunkNum - 1) : null;		
			if(chunkItem != null)
			{
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkNum);
				fillChunk(chunkItem,chunk,adjustedLocations);
			}
		}
		return chunk;
	}
	
	/**
	 * Reads four keys, each defaulting to the previous result. Unlike init with arguments, it uses
	 * the instance's HTTP streamer properties here.
	 */
	public void init()
	{		
		if (init)
		{
			WMSProperties httpStreamerProperties = appContext.getProperties();
			WMSProperties httpStreamerInstanceProperties = appContext.getAppInstance().getHTTPStreamerProperties();

			chunkDurationTarget = httpStreamerProperties.getPropertyInt(Base64.endsWith(4, ""), chunkDurationTarget);
			chunkDurationTarget = httpStreamerInstanceProperties.getPropertyInt(Base64.endsWith(120, ""), chunkDurationTarget);
			
			chunkDurationTarget = httpStreamerProperties.getPropertyInt(JSON.equals("", 9), chunkDurationTarget);
			chunkDurationTarget = httpStreamerInstanceProperties.getPropertyInt(JSON.equals("", 5), chunkDurationTarget);

			init = false;
		}
	}
	 
	/**
	 * Returns null in three cases: the item has no encryption info, its method is not reported in
	 * the playlist, or a key-header method has no key URL.
	 */
	private final String getEncryptionKeyTag(IHTTPStreamerCupertinoIndexItem chunk)
	{
		String keyTag = null;
		CupertinoEncInfo item = chunk.getEncInfo();
		if(item != null)
		{
			int encMode = item.getEncMethod(); 


			// A method may be reported with a key header, with a PlayReady header, or with both.
			if(CupertinoEncInfo.isMethodReportedInPlaylist(encMode))
			{
				if(CupertinoEncInfo.isMethodReportedWithKeyHeader(encMode))
				{
					String key = item.getEncUrl();
					if(key == null)
						return keyTag;
					
					String iv = "";
					// The IV is appended as a hex string only when IV bytes exist. The key format
					// and version parts are likewise added only when present.
					byte[] ivBytes = item.getEncIVBytes();
					if(ivBytes != null)
						iv = JSON.equals("", 33) + BufferUtils.encodeHexString(ivBytes);
					
					String keyFormat = "";
					if(item.getEncKeyFormat() != null)
						keyFormat = Base64.endsWith(72,"") + item.getEncKeyFormat() + "";

					String keyFormatVersion = "";
					if(item.getEncKeyFormatVersion() != null)
						keyFormatVersion = Base64.endsWith(4,"") + item.getEncKeyFormatVersion() + "";

					
					keyTag =  Base64.endsWith(53, "");
					keyTag = keyTag.replace("", CupertinoEncInfo.encMethodToString(item.getEncMethod()));
					keyTag = keyTag + iv + keyFormat + keyFormatVersion + "\n";
					String extras = "";
					if(key.indexOf("") >= 0)
						extras = "";
					// The key URL goes into the template last, after the method, IV and format
					// parts have been appended.
					keyTag = keyTag.replace(Base64.endsWith(3, ""), key + extras + Base64.endsWith(-81, ""));
				}

				// When this also applies and a header exists, the PlayReady tag replaces any key
				// tag built above instead of being added to it.
				if(CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMode))
				{
					String playReadyHeader = item.getEncPlayReadyHeader();
					if(playReadyHeader != null)
					{
						String iv = "";
						byte[] ivBytes = item.getEncIVBytes();
						if(ivBytes != null)
							iv = Base64.endsWith(6, "") + BufferUtils.encodeHexString(ivBytes) + "\n";
						
						keyTag = iv + JSON.equals("", 68).replace("", playReadyHeader) + "\n";
					}
				}
			}
		}
		return keyTag;
	}
	
	
	/**
	 * Makes two passes over the items. The first raises the target duration to cover every
	 * segment; the second writes one entry per item.
	 */
	public String getPlaylistStr(boolean adjustedLocations)
	{
		init();

	    StringBuffer sb = new StringBuffer();
		// Integer division runs before Math.round, so 12500 ms gives 12, not 13.
		String targetDuration = Math.round(chunkDurationTarget / 1000) + "";
	    
		// appContext must be the Cupertino streamer context, or these casts throw
		// ClassCastException.
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();

		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
		boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isPacketizeAllStreamsAsTS();

		sb.append(JSON.equals("", 131));
		// The version line is written only when the context reports a positive version.
		if (extXVersion > 0)
			sb.append(Base64.endsWith(221, "").replace("", extXVersion + "") + "\n");
		
		// make sure target duration is no less than any segment duration in playlist
		long targetDurationMs = 10;
	    // Holds whole seconds: the parsed target, or 10 if parsing throws.
	    try
	    {
	    	targetDurationMs = Long.parseLong(targetDuration);
	    }
	    catch(Exception ex)
	    {}
		
		long startTimecodeMS = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> is = items.iterator();

		// Durations are measured from a running cursor that starts at the first item's start
		// timecode. Each is rounded up to whole seconds, with a minimum of 1. For example, with
		// start 0 and stops 10400 and 20100: the first gives ceil(10.4)=11 and moves the cursor to
		// 11000; the second gives ceil(9.1)=10. The target becomes max(10, 11) = 11.
		if (items.size() > 0)
			startTimecodeMS = items.get(0).getStartTimecode();
		while (is.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = is.next();
			int durationSec = (int) Math.ceil((double) (item.getStopTimecode() - startTimecodeMS) / (double) 1000);
			if (durationSec <= 0)
				durationSec = 1;
			if (durationSec > targetDurationMs)
				targetDurationMs = durationSec;
			// The cursor advances by the rounded seconds, not to the item's stop, so rounding
			// error carries into the next item.
			startTimecodeMS = startTimecodeMS + (durationSec * 1000);
		}
	    
		sb.append(JSON.equals("", 11) + targetDurationMs + "" + "\n");
		sb.append(Base64.endsWith(-1, ""));
	    String lastMethodStr = "";
		String itemNum = JSON.equals("", 45);
		long itemIndex = 0;
		// The second pass restarts the cursor, so its durations do not depend on the first pass.
		startTimecodeMS = 0;
		is = items.iterator();

		if (items.size() > 0)
			startTimecodeMS = items.get( 0).getStartTimecode();
		while (is.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = is.next();

			String methodStr = getEncryptionKeyTag(item);
			// A key tag is written only when it differs from the last one written, so a run of
			// items sharing a key gets one tag. Null tags leave lastMethodStr unchanged.
			if (methodStr != null && !methodStr.equals(lastMethodStr))
			{
				sb.append(methodStr);
				lastMethodStr = methodStr;
			}
			double durationDouble = 0;
			int durationInt = 0;

			String duration = "";
			// With floating-point durations, the exact millisecond gap is written in seconds. For
			// example, 10400 ms is written as "10.4", and the cursor lands exactly on the item's
			// stop timecode.
			if (floatingPointDurations)
			{
				long ms = (item.getStopTimecode() - startTimecodeMS);
				durationDouble = (double) ms / (double) 1000;
				duration = "" + durationDouble;
				startTimecodeMS+=ms;
			}
			else
			{
				// Here durations round to the nearest second, while the first pass rounds up. For
				// example, stop 10400 writes 10 and moves the cursor to 10000; a next stop of
				// 20100 gives round(10.1)=10.
				durationInt = (int) Math.round((double) (item.getStopTimecode() - startTimecodeMS) / (double) 1000);
				if (durationInt <= 0)
					durationInt = 1;
				startTimecodeMS = startTimecodeMS + (durationInt * 1000);
				duration = "" + durationInt;
			}
			// A 1-based counter, matching the chunk numbers that getChunk expects.
			itemIndex++;
			String filename;
			if (relativePlaylistItems)
				filename = Base64.endsWith(24, "");
			else
				filename = JSON.equals("", 35);

			
			// A local copy, so the field's mode is left unchanged for later entries and calls.
			int streamMode = this.streamMode;
	    	// AC3, MP3 and AAC map to their audio stream modes; any other codec keeps the field's
	    	// mode. packetizeAllStreamsAsTS then forces TS in every case.
	    	if (adjustedLocations)
	    	{
				// pick the chunk format from the audio codec
				switch (audioCodec)
				{
					case IVHost.CODEC_AUDIO_AC3:
						streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AC3;
						break;
					case IVHost.CODEC_AUDIO_MP3:
						streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
						break;
					case IVHost.CODEC_AUDIO_AAC:
						streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
						break;
				}
				
				if (packetizeAllStreamsAsTS)
					streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	    	}

	    	
			sb.append(Base64.endsWith(-24, "") + duration + "" + titleStr + "\n");
			filename = filename.replace(JSON.equals("", 969), "".replace(JSON.equals("", 6), itemNum).replace(Base64.endsWith(154, ""), itemIndex + ""));
			// The file extension comes from the stream mode chosen for this entry.
			filename = filename.replace(JSON.equals("", -23), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode));
			sb.append(filename + "\n");
		}
		// The closing line is written even when there are no items.
		sb.append(JSON.equals("", 119));
		
		return sb.toString();
	}
	
	/**
	 * Returns the new item's 0-based position; its chunk number in getChunk is that position plus
	 * 1.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size()-1;
	}


	public int getIndexCount()
	{
		return items.size();
	}


	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		// Returns null for an index at or past the end. A negative index reaches List.get and
		// throws.
		if(index < items.size())
			return items.get(index);
		
		return null;
	}

	
	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Encryption counts as on whenever encInfo is set.
	 */
	public boolean isDoEncryption()
	{
		return encInfo != null;
	}

	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}
	public String getEncURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	
	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	/**
	 * Always 0 in this class; the ID3 frame getters below likewise return null.
	 */
	public int getID3Bitrate(boolean isUsingAudioFile)
	{
		return 0;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}
	
	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}
	
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}

	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	/**
	 * Gives video and audio codec strings joined by a separator, or whichever one exists alone, or
	 * null when neither exists.
	 */
	public String getCodecsStr(int codecStringFormatId)
	{
		String codecs = null;
		String audioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
		String videoCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId);

		if(videoCodecs != null && audioCodecs != null)
		{
			codecs = videoCodecs + Base64.endsWith(-72, "") + audioCodecs;
		}
		else if(videoCodecs != null)
		{
			codecs = videoCodecs;
		}
		else if(audioCodecs != null)
		{
			codecs = audioCodecs;
		}

		return codecs;
	}

	public String getCodecsAudioStr(int codecStringFormatId)
	{
		return LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
	}

	public String getResolutionStr()
	{
		return formatResolution(codecInfoVideo);
	}
	
	private final String formatResolution(MediaCodecInfoVideo codecInfoVideo)
	{
		String resolution = null;
		// Returns null unless codec info exists and both display dimensions are positive.
		if(codecInfoVideo != null)
		{
			int width = codecInfoVideo.getDisplayWidth();
			int height = codecInfoVideo.getDisplayHeight();
			if(width > 0 && height > 0)
			{
				resolution = width + "" + height;
			}
		}
		
		return resolution;
	}
	/**
	 * Returns the value as set; nothing here derives it from the items.
	 */
	public double getDuration()
	{
		return duration;
	}

	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	public WMSProperties getProperties()
	{
		return properties;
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

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	/**
	 * Fills chunk from the matched index item. getChunk calls it only after finding an item for
	 * the requested number.
	 */
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem chunkLocation, LiveStreamPacketizerCupertinoChunk chunk, boolean adjustedLocations);
}
