/*
 * Defines the contract for an index of one HTTP stream. It covers setup through init, building the
 * index through indexFile, and access to index items and chunks. It also exposes per-rendition
 * stream names and bitrates; codec, ID3, encryption and timing information; and rendering of the
 * playlist text. HTTPStreamerCupertinoIndexPlaylist is one implementation, which fills its
 * renditions from a media list.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamName, String streamExt, String queryStr, long startOffset,long endOffset,TimedTextRequest captionRequest);

	/**
	 * In HTTPStreamerCupertinoIndexPlaylist this call fills the rendition data read by
	 * getStreamNames, getStreamBitrates, getStreamNameByBitrate and getPlaylistStr, so it has to
	 * run before them.
	 */
	public void indexFile(IHTTPStreamerSession httpSession);
	
	public void close();
	
	public void open();
	
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem iHTTPStreamerCupertinoIndexItem);
	
	public int getIndexCount();
	
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int n);
	
	public String getTitleStr();
	
	public void setTitleStr(String titleStr);
	
	public boolean isDoEncryption();
	
	public String getEncURL();
	
	public CupertinoEncInfo getEncInfo();
	
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkName,boolean iframeOnly);
	
	public void fillChunk(IHTTPStreamerCupertinoIndexItem iHTTPStreamerCupertinoIndexItem, LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk, boolean iframeOnly);
	
	public IHTTPStreamerApplicationContext getApplicationContext();
	
	public IHTTPStreamerSession getHttpStreamerSession();
	
	public String getStreamName();
	
    /**
     * In HTTPStreamerCupertinoIndexPlaylist, getStreamNames passes each name through
     * adjustStreamName and drops null results. getStreamNamesRaw returns names unchanged and
     * index-aligned with getStreamBitrates.
     */
    public List<String> getStreamNames();
	
	public List<Long> getStreamBitrates();
	
  	public List<String> getStreamNamesRaw();

	/**
	 * HTTPStreamerCupertinoIndexPlaylist returns null when no rendition has exactly this bitrate.
	 * When several share it, the last one indexed is returned.
	 */
	public String getStreamNameByBitrate(long bitrate);
  	
  	public int getStreamMode();
  	
  	public void setStreamMode(int streamMode);
  	
  	public int getAudioBitrate();
  	
  	public void setAudioBitrate(int audioBitrate);
  	
  	public int getVideoBitrate();
  	
  	public void setVideoBitrate(int videoBitrate);
  	
  	public int getAudioCodec();
  	
  	public void setAudioCodec(int audioCodec);

  	public int getID3Bitrate(boolean audioOnly);

	public ID3Frames getID3FramesHeader();

	public ID3Frames getID3FramesFooter();

	public ID3Frames getID3FramesHeaderAudio();

	public ID3Frames getID3FramesFooterAudio();

	public MediaCodecInfoVideo getCodecInfoVideo();
  	
  	public MediaCodecInfoAudio getCodecInfoAudio();
  	
  	public String getCodecsStr(int codecStringFormatId);
  	
  	public String getCodecsAudioStr(int codecStringFormatId);

	public String getResolutionStr();

	public double getDuration();
	
	public void setDuration(double duration);
	
	public WMSProperties getProperties();
	
	public long getPlayStart();
	
	public void setPlayStart(long playStart);
	
	public long getPlayDuration();
	
	public void setPlayDuration(long playDuration);
	
	public TimedTextRequest getCaptionRequest();
	
	public void setCaptionRequest(TimedTextRequest captionRequest);
	
	/**
	 * HTTPStreamerCupertinoIndexPlaylist renders a header, an optional version line, then one info
	 * line and one stream line per rendition in index order.
	 */
	public String getPlaylistStr(boolean iFrameList);
}
