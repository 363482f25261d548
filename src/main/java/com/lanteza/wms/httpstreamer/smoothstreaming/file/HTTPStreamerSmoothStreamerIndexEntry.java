/*
 * Describes one stream file entry of a Smooth Streaming index and owns the media reader that
 * serves its audio and video fragments. Callers fill the descriptive fields through setters and
 * then call open. open builds a disconnected stream, obtains a reader by file extension and, if
 * that reader is a Smooth Streaming reader, configures and publishes it. Fragment requests then go
 * through that reader until close releases it. The reader references are read and replaced only
 * while holding mediaReaderLock, and open clears the video and audio flags when no suitable reader
 * is available.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	/**
	 * These flags choose which tracks the reader serves; open passes both to the reader and resets
	 * them to false when no reader is available.
	 */
	protected boolean isVideo=false;
	protected boolean isAudio=false;
	protected String streamName=null;
	protected String streamExt=null;
	protected String bitrate=null;
	protected String playlistBitrate=null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	protected int entryType = IVHost.CONTENTTYPE_VIDEO;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * These fragment tables are kept in ascending key order by the SortedMap; they stay null until
	 * a setter supplies them.
	 */
	protected SortedMap<Long,SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long,SmoothStreamerIndexBaseFrag> audioFrags = null;
	protected IMediaStream stream = null;
	/**
	 * Once open succeeds, baseReader and mediaReader refer to the same object; both are set and
	 * cleared together under mediaReaderLock.
	 */
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	protected Object mediaReaderLock = new Object();
	protected int index = 0;
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected boolean isPlayReadyDecrypt = false;


	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	protected long playStart = 0;
	protected long playDuration = -1;

	
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName,String streamExt,String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}
	
	/**
	 * Two entries match only when this entry has a non-null name and extension and both equal the
	 * other entry's. streamEntry must not be null, because its fields are read directly. Example:
	 * the same name with different extensions returns false.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry streamEntry)
	{
		if(streamName==null)
			return false;
		if(streamExt==null)
			return false;

		if(!streamName.equals(streamEntry.streamName))
			return false;
		if(!streamExt.equals(streamEntry.streamExt))
			return false;
		return true;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public String getStreamExt()
	{
		return streamExt;
	}
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	public String getBitrate()
	{
		return bitrate;
	}
	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}
	public boolean isVideo()
	{
		return isVideo;
	}
	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}
	public boolean isAudio()
	{
		return isAudio;
	}
	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}
	public SortedMap<Long,SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}
	public void setVideoFrags(SortedMap<Long,SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}
	public SortedMap<Long,SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}
	public void setAudioFrags(SortedMap<Long,SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}
	/**
	 * Closes the base reader under the lock, ignoring any error it throws, then drops both
	 * references so that isOpen returns false. A second call does nothing because the null check
	 * skips the close.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if(baseReader!=null)
				{
					try{baseReader.close();}catch(Exception e){}
				}
				baseReader = null;
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(JSON.equals("", 82 - 50)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reports open when the Smooth Streaming reader reference is set; reading it under the lock
	 * sees the value last published by open or close.
	 */
	public boolean isOpen()
	{
		boolean mediaReaderIsOpen = false;
		synchronized(mediaReaderLock)
		{
			mediaReaderIsOpen = mediaReader != null;
		}
		return mediaReaderIsOpen;
	}
	
	/**
	 * Open the media reader for a file.
	 */
	public void open(IHTTPStreamerSession httpStreamerSession,IApplicationInstance appInstance,int smoothStreamingMediaMajorVersion,int smoothStreamingMediaMinorVersion)
	{
		try
		{
		    // Now open the stream
		    String streamName = getStreamName();
		    String streamExt = getStreamExt();
		    MediaStreamMap inStreamMap = appInstance.getStreams();
		    // A new disconnected stream is created on each open and carries the name, extension
		    // and HTTP session that the reader is initialised with.
		    stream = new MediaStreamDisconnected();
		    stream.init(inStreamMap, 0, new WMSProperties()); 
		    stream.setName(streamName, null, streamExt, null, 0.0,-1.0,1);
		    stream.setHTTPStreamerSession(httpStreamerSession);
			// The reader is picked from the vhost's media reader list by this entry's extension
			// with a fixed suffix appended.
			String readerExt=this.streamExt+Base64.endsWith(342 / 49, "");
			IMediaReader baseReaderTmp = null;
			IMediaReaderSmoothStreamer mediaReaderTmp = null;
			baseReaderTmp = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), readerExt);
			// Only a reader that implements the Smooth Streaming interface is used; any other
			// result, including null, leaves the entry without a reader.
			if(baseReaderTmp!=null && baseReaderTmp instanceof IMediaReaderSmoothStreamer)
			{
				String storagePath = appInstance.getStreamStoragePath();
				mediaReaderTmp = (IMediaReaderSmoothStreamer)baseReaderTmp;
				// The track flags and manifest version numbers are set before init and open, and
				// the entry registers itself with the reader last.
				mediaReaderTmp.setSmoothVideo(isVideo);
				mediaReaderTmp.setSmoothAudio(isAudio);
				mediaReaderTmp.setSmoothStreamingMediaMajorVersion(smoothStreamingMediaMajorVersion);
				mediaReaderTmp.setSmoothStreamingMediaMinorVersion(smoothStreamingMediaMinorVersion);
				mediaReaderTmp.setHttpStreamerSession(httpStreamerSession);
				mediaReaderTmp.init(appInstance,stream,readerExt,storagePath, streamName);
				mediaReaderTmp.open(storagePath, streamName);
				mediaReaderTmp.indexEntry(this);
				// The reader is published only after it is fully set up, so the fragment getters
				// on other threads never reach a half-initialised reader.
				synchronized(mediaReaderLock)
				{
					baseReader = baseReaderTmp;
					mediaReader = mediaReaderTmp;
				}
			}
			// If no reader is published, both track flags are cleared so that callers see neither
			// audio nor video for this entry.
			boolean mediaReaderIsNull = false;
			synchronized(mediaReaderLock)
			{
				mediaReaderIsNull = mediaReader==null;
			}
			if(mediaReaderIsNull)
			{
				setVideo(false);
				setAudio(false);
			}
		}   
		catch (Exception e)
		{
			// Any failure is logged and swallowed, so callers must check isOpen to learn whether a
			// reader is available.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.endsWith(106 + 33, "")+e.toString());
			e.printStackTrace();
		}		
	}
    /**
     * Builds a new list from the first fragment only. When that fragment is longer than 8 bytes,
     * the new fragment starts at the same offset and takes as its length the int read from its
     * first four bytes; otherwise, or for an empty list, the result is empty. Example: a 100-byte
     * first fragment whose first four bytes read 60 yields one 60-byte fragment, and any later
     * fragments are dropped.
     */
    private final PacketFragmentList stripFragmentHeader(PacketFragmentList fragList)
    {
        PacketFragmentList fragList2 = new PacketFragmentList();
        List<IPacketFragment> fragments =  fragList.getFragments();
        if(fragments.size() > 0)
        {
	        IPacketFragment fragment = fragments.get(0);
	        if(fragment.getLen()>8)
	        {
	        	PacketFragment newfrag = new PacketFragment(fragment.getBuffer(),fragment.getOffset(),BufferUtils.byteArrayToInt(fragment.getBuffer(),fragment.getOffset()));
		        fragList2.addPacketFragment(newfrag);
	        }
	
        }
        return fragList2;    	
    }	
	
    /**
     * Asks the reader for the fragment for the given duration while holding the lock, and returns
     * null when the entry is not open. Header stripping then runs on the returned list after the
     * lock is released.
     */
    public PacketFragmentList getAudioFragment(long duration, boolean stripheader)
    {
    	PacketFragmentList fragList = null;
    	
		synchronized(mediaReaderLock)
		{
			if(mediaReader!=null)
			{
				fragList = mediaReader.getAudioFragment(this,duration);
			}
		}
		if(fragList!=null && stripheader)
		{
			fragList = stripFragmentHeader(fragList);
		}
		
    	return fragList;
    }
    
    /**
     * Follows the same flow as getAudioFragment, but for the video track.
     */
    public PacketFragmentList getVideoFragment(long duration, boolean stripheader)
    {
    	PacketFragmentList fragList = null;
		synchronized(mediaReaderLock)
		{
			if(mediaReader!=null)
			{
				fragList = mediaReader.getVideoFragment(this,duration);
			}
		}
		if(fragList!=null && stripheader)
		{
			fragList = stripFragmentHeader(fragList);
		}
    	return fragList;
    }

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo() {
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo) {
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio() {
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio) {
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate() {
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so callers only need to test for null.
	 */
	public void setPlaylistBitrate(String playlistBitrate) {
		if(playlistBitrate!=null && playlistBitrate.length()==0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo() {
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo) {
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex() {
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex) {
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio() {
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio) {
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo() {
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo) {
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal() {
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal) {
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType() {
		return entryType;
	}

	public void setEntryType(int entryType) {
		this.entryType = entryType;
	}

	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

	public boolean isPlayReadyDecrypt() {
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt) {
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}
	
}
