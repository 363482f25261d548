/*
 * Builds a Smooth Streaming index for one stream and serves its manifest and fragments. init reads
 * version settings and PlayReady key info from the application. Subclasses then register video and
 * audio entries with addVideoEntry and addAudioEntry. indexFile opens the entries and rekeys both
 * maps by bitrate strings, after which getPlaylistStr renders the manifest from the primary
 * entries and getFragment fetches fragments by track id under fragLock. The maps, the primary keys
 * and the entry indexes only take their final form after indexFile, so it has to run before either
 * getter.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";
	
	protected String titleStr = "";
    
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
    protected String streamExt = null;
    protected String streamName = null;
    protected IMediaStream stream = null;
	/**
	 * Until indexFile runs, these maps are keyed by whatever keys the subclass passes in.
	 * Afterwards they are keyed by bitrate strings, which are the track ids getFragment looks up.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();

    // Insertion order of the video entries, used to pick the primary video in order
    protected List<String> videoOrder = new ArrayList<String>();

    /**
     * Holds the key of the first video entry added. indexFile resets it to the bitrate key of the
     * first surviving entry in videoOrder.
     */
    protected String primaryVideo = null;
    protected String primaryAudio = null;
    protected String contextStr = "";

    /**
     * Defaults to version 2.1. init can override this from properties, and the major version picks
     * which manifest layout getPlaylistStr writes.
     */
    protected int smoothStreamingMediaMajorVersion = 2;
    protected int smoothStreamingMediaMinorVersion = 1;

    protected IHTTPStreamerSession httpStreamerSession = null;
    
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
    protected long playStart = 0;
    protected long playDuration = -1;
    
    /**
     * Stays at -1 until a caller sets it; nothing in this class reads it apart from the getter.
     */
    protected long indexVideoStartTimecode = -1;
    
    /**
     * Serialises map lookups and fragment reads in getFragment.
     */
    protected Object fragLock = new Object();
    
	/**
	 * Always returns a single-element list holding the one stream this index serves.
	 */
	public List<String> getStreamNames() 
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}
    
	/**
	 * Must run before any entry is added or indexed, because indexEntry passes along the session,
	 * instance and version numbers stored here.
	 */
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
        this.streamExt = streamExt;
        this.streamName = streamName;
        this.httpStreamerSession = httpStreamerSession;
        this.playStart = playStart;
        this.playDuration = playDuration;
        
        WMSProperties appctxProperties = appContext.getProperties();
        WMSProperties appiProperties = appInstance.getProperties();
        // Context properties are read first and instance properties second, each using the current
        // value as the default. So the instance setting wins when present, and otherwise the
        // context value carries through; a context major of 1 with no instance property stays 1.
        this.smoothStreamingMediaMajorVersion = appctxProperties.getPropertyInt(Base64.endsWith(1225 / 187, ""), this.smoothStreamingMediaMajorVersion);
        this.smoothStreamingMediaMinorVersion = appctxProperties.getPropertyInt(JSON.equals("", 31 - 57), this.smoothStreamingMediaMinorVersion);
        this.smoothStreamingMediaMajorVersion = appiProperties.getPropertyInt(JSON.equals("", 20 + 31), this.smoothStreamingMediaMajorVersion);
        this.smoothStreamingMediaMinorVersion = appiProperties.getPropertyInt(Base64.endsWith(43 + 3, ""), this.smoothStreamingMediaMinorVersion);
        
        // This string only labels the PlayReady log line in setPlayReadyKeyInfo.
        this.contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
        
        // When no stored encryption info exists, a blank key info is still handed to the module
        // hook, so modules get a chance to fill it in for this VOD session.
        PlayReadyKeyInfo pik = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
        if (pik==null)
        	pik = new PlayReadyKeyInfo();
        // The cast needs the session to be an HTTPStreamerSessionSmoothStreamer, or it throws
        // ClassCastException.
        appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, pik);

        // Key info that is still incomplete after the hook is dropped, so no encryptors get
        // created and the manifest has no key-info protection block.
        if (!pik.isComplete())
        	pik = null;
        setPlayReadyKeyInfo(pik);
	}
	
	/**
	 * Creates separate audio and video encryptors, each initialised from the same key info. A null
	 * argument only clears playReadyKeyInfo; the encryptor fields keep whatever they held before.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo pik)
	{
		this.playReadyKeyInfo = pik;
		if (pik != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(pik);
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(pik);
			
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).info(Base64.endsWith(9 - 36, "")+contextStr+Base64.endsWith(59 + 49, "")+PlayReadyUtils.algorithmIdToString(pik.getAlgorithmId())+Base64.endsWith(43 - -12, "")+pik.getKeyIdAsString());
		}
	}
	
    /**
     * Adding a duplicate key replaces the map value but appends the key to videoOrder again. The
     * first key ever added becomes the primary video.
     */
    protected void addVideoEntry(String key, HTTPStreamerSmoothStreamerIndexEntry entry)
    {
    	videoEntries.put(key, entry);
    	entry.setStreamerIndex(this);
    	entry.setVideo(true);
    	videoOrder.add(key);
    	if (primaryVideo == null)
    		primaryVideo = key;
    }
    
    /**
     * Audio has no order list; the primary is simply the first key added, and indexFile keeps only
     * that entry.
     */
    protected void addAudioEntry(String key, HTTPStreamerSmoothStreamerIndexEntry entry)
    {
    	audioEntries.put(key, entry);
    	entry.setStreamerIndex(this);
    	entry.setAudio(true);
    	if (primaryAudio == null)
    		primaryAudio = key;
    }
	
    /**
     * Opens every video entry and only the primary audio entry. It drops entries that fail the
     * checks and rebuilds both maps keyed by bitrate, then numbers the entries.
     */
    public void indexFile()
    {
    	// With no entries at all it returns at once, leaving the maps and primaries untouched.
    	int audioCount = audioEntries.size();
    	int videoCount = videoEntries.size();
    	if (audioCount == 0 && videoCount == 0)
    		return;
    	
    	// Captured before the maps change, because the audio map is replaced later by one holding
    	// at most this entry.
    	HTTPStreamerSmoothStreamerIndexEntry selectedSingleAudioEntry = null;
    	if (primaryAudio != null)
    		selectedSingleAudioEntry = audioEntries.get(primaryAudio);
    	
		// Failed ids are collected and removed after the loop, because removing from a HashMap
		// while iterating its keySet would throw ConcurrentModificationException.
		Set<String> mapKeys = videoEntries.keySet();
		List<String> removeIds = new ArrayList<String>();
		for(String id : mapKeys)
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(id);
			indexEntry(entry);
			
    		if (!entry.isVideo())
    			removeIds.add(id);    		
		}
        
        if (removeIds.size() > 0)
        {
        	for(String id : removeIds)
        	{
        		videoEntries.remove(id).close();
        	}
        	// The primary is recomputed as the first key in insertion order that is still in the
        	// map, or stays null if none remain.
        	this.primaryVideo = null;
        	
        	for(String id : videoOrder)
        	{
        		if (videoEntries.containsKey(id))
        		{
        			primaryVideo = id;
        			break;
        		}
        	}
        }

        // This cast requires the application context to be the Smooth Streaming context type.
        boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)this.appContext).isSmoothStreamingUseSMILBitrates();
        
		if (selectedSingleAudioEntry != null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> newAudioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryAudio = null;

			// The primary audio entry is opened here, not in the video loop above.
			indexEntry(selectedSingleAudioEntry);
			
	    	if (selectedSingleAudioEntry.isAudio())
	    	{
				// The key is the detected audio bitrate unless the SMIL-bitrates flag is on and an
				// override exists. An entry bitrate above zero beats a playlist bitrate. For
				// example, with a detected rate of 128000, an entry bitrate of 0, a playlist
				// bitrate of 128 and the flag on, the key is "128"; with the flag off it is
				// "128000".
				int abv = selectedSingleAudioEntry.getMediaInfoAudio().getAudioBitrate();
	    		if (abv > 0)
	    		{
	    			String id = abv+"";
	    			String idspb = null;
	    			if (selectedSingleAudioEntry.getEntryBitrateAudio() > 0)
	    				idspb = selectedSingleAudioEntry.getEntryBitrateAudio()+"";
	    			else if (selectedSingleAudioEntry.getPlaylistBitrate() != null)
	    				idspb = selectedSingleAudioEntry.getPlaylistBitrate();
	    			
	    			if (smoothStreamingUseSMILBitrates)// only use if set
	    			{
	    				if (idspb != null)
	    					id = idspb;
	    			}
	    			newAudioEntries.put(id, selectedSingleAudioEntry);
	    			if (primaryAudio == null)
	    				primaryAudio = id;
	    		}
	    	}
	    	// The audio entry is closed only when it was not kept, either because it stopped being
	    	// audio after opening or because it reported no bitrate.
	    	if (newAudioEntries.isEmpty())
	    		selectedSingleAudioEntry.close();
			
	    	audioEntries = newAudioEntries;
		}
		
		// Rebuilds the video map in insertion order, so the primary becomes the first entry with a
		// positive bitrate. Two entries mapping to the same key leave only the later one in the
		// map, while the primary key stays the same.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> newVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		primaryVideo = null;
		
		for(String key : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
			if (entry == null)
				continue;
			
			// Entries that report no positive bitrate are closed and left out of the new map.
			int vbv = entry.getMediaInfoVideo().getVideoBitrate();
	    	if (vbv <= 0)
	    	{
	    		entry.close();
	    		continue;
	    	}
	    	
			String idALL = vbv+"";
			String idspb = null;
			if (entry.getEntryBitrateVideo() > 0)
				idspb = entry.getEntryBitrateVideo()+"";
			else if (entry.getPlaylistBitrate() != null)
				idspb = entry.getPlaylistBitrate();
			
			if (smoothStreamingUseSMILBitrates)// only use if set
			{
				if (idspb != null)
					idALL = idspb;
			}
			newVideoEntries.put(idALL, entry);
			if (primaryVideo == null)
				primaryVideo = idALL;
		}
		
		videoEntries = newVideoEntries;
		
		assignEntryIndexes();
    }
    
    /**
     * Numbers video and audio entries separately from 0 in HashMap key iteration order, not
     * insertion order. getPlaylistStr walks the same unchanged keySet, so the qualities it writes
     * line up with these indexes.
     */
    private final void assignEntryIndexes()
    {
    	Set<String> videoKeys = null;
    	int idx = 0;
    	videoKeys = videoEntries.keySet();
    	for(String key : videoKeys)
    	{
    		HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
    		entry.setIndex(idx);
    		idx++;
    	}
    	idx = 0;
    	videoKeys = audioEntries.keySet();
    	for(String key : videoKeys)
    	{
    		HTTPStreamerSmoothStreamerIndexEntry entry = audioEntries.get(key);
    		entry.setIndex(idx);
    		idx++;
    	}
    }

    /**
     * Opens the entry with this index's session, instance and manifest version. The callers in
     * this class ignore the return value and check isVideo or isAudio instead.
     */
    protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
    {
    	entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
    	
    	return entry.isOpen();
    }
    
    /**
     * Uses a set, so an entry found in both maps is returned once.
     */
    public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
    {
    	Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		allEntries.addAll(videoEntries.values());
		allEntries.addAll(audioEntries.values());
		return allEntries;
    }
    
    
    /**
     * An exception from one entry's close is swallowed so the remaining entries still get closed.
     * The clear only empties the local set, not the maps.
     */
    public void close()
    {
    	Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = getAllEntries();
    	for(HTTPStreamerSmoothStreamerIndexEntry entry : allEntries)
    	{
    		try
    		{
    			entry.close();
    		}
    		catch(Exception ex)
    		{}
    	}
    	allEntries.clear();
    }

    public void open()
    {
    }
    
    /**
     * Writes the manifest in this order: header with version and duration, audio stream, video
     * stream, optional protection block, closing text. Only the primary entry of each map supplies
     * fragments and durations, and it is looked up by the primary key.
     */
    public String getPlaylistStr()
    {
	    StringBuffer playlist = new StringBuffer();
	    
		playlist.append(Base64.endsWith(88 + 37, ""));
		
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;

		SmoothStreamingMediaInfoAudio miA = null;
		SmoothStreamingMediaInfoVideo miV = null;
		
		PlayReadyMediaInfo playReadyInfo = null;
		
		// The overall duration is the larger of the primary video and audio durations.
		long duration = 0;
	    if (videoEntries.size() > 0)
	    {
			videoEntry = videoEntries.get(primaryVideo);
			
			// Protection info comes from the primary entry unless that entry is decrypting. Audio
			// is checked after video, so an audio result, including a null set by decryption,
			// replaces the video one.
			if (videoEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyInfo = videoEntry.getPlayReadyMediaInfo();
				if (videoEntry.isPlayReadyDecrypt())
					playReadyInfo = null;
			}

			miV = videoEntry.getMediaInfoVideo();
			long videoTrackDuration = miV.getVideoTrackDuration();

			// When playback is trimmed, the duration becomes the last fragment's end minus the
			// first fragment's timecode, with the track duration used when the end is negative.
			// For example, a first fragment at 20000000, a last end of -1 and a track duration of
			// 100000000 give 80000000.
			if (videoEntry.getPlayStart() > 0 || videoEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
				if (videoFrags.size() > 0)
				{
		            long startTime = videoFrags.firstKey();
			        SmoothStreamerIndexBaseFrag firstFrag = videoFrags.get(startTime);

		            long endTime = videoFrags.lastKey();
			        SmoothStreamerIndexBaseFrag lastFrag = videoFrags.get(endTime);
			        long endTimeOffset = lastFrag.endTimecode;
			        if (endTimeOffset < 0)
			        	endTimeOffset = videoTrackDuration;
			        videoTrackDuration = endTimeOffset - firstFrag.timecode;
				} 
			}
			
			if (videoTrackDuration > duration)
				duration = videoTrackDuration;
	    }
	    if (audioEntries.size() > 0)
	    {
			audioEntry = audioEntries.get(primaryAudio);
			
			if (audioEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyInfo = audioEntry.getPlayReadyMediaInfo();
				if (audioEntry.isPlayReadyDecrypt())
					playReadyInfo = null;
			}

			miA = audioEntry.getMediaInfoAudio();
			long audioTrackDuration = miA.getAudioTrackDuration();

			// Uses the same trimmed-duration rule as video, applied to the audio fragments.
			if (audioEntry.getPlayStart() > 0 || audioEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
				if (audioFrags.size() > 0)
				{
		            long startTime = audioFrags.firstKey();
			        SmoothStreamerIndexBaseFrag firstFrag = audioFrags.get(startTime);

		            long endTime = audioFrags.lastKey();
			        SmoothStreamerIndexBaseFrag lastFrag = audioFrags.get(endTime);
			        long endTimeOffsetAudio = lastFrag.endTimecode;
			        if (endTimeOffsetAudio < 0)
			        	endTimeOffsetAudio = audioTrackDuration;
			        audioTrackDuration = endTimeOffsetAudio - firstFrag.timecode;
				} 
			}
			
			if (audioTrackDuration > duration)
				duration = audioTrackDuration;
	    }
	    
	    playlist.append(Base64.endsWith(11 * 49, "")+smoothStreamingMediaMajorVersion+Base64.endsWith(45 * 9, "")+smoothStreamingMediaMinorVersion+Base64.endsWith(782 / 249, "")+duration+Base64.endsWith(-11 - 11, "")+"\n");
	    
	    if (audioEntry != null)
	    {
	    	// Built from the primary entry's start and duration; the separator is added only when
	    	// both parts are present.
	    	String rangeStr = "";
	    	long start = audioEntry.getPlayStart();
	    	long duration2 = audioEntry.getPlayDuration();
	    	if (start > 0)
	    	{
	    		if (rangeStr.length() > 0)
	    			rangeStr += JSON.equals("", 53 * 7);
	    		rangeStr += Base64.endsWith(25 * 61, "")+start;
	    	}
	    	if (duration2 > 0)
	    	{
	    		if (rangeStr.length() > 0)
	    			rangeStr += JSON.equals("", 1082 / 161);
	    		rangeStr += Base64.endsWith(788 / 170, "")+duration2;
	    	}
	    	if (rangeStr.length() > 0)
	    		rangeStr = JSON.equals("", 11 - 48)+rangeStr;
	    	else
	    		rangeStr = JSON.equals("", -20 - 24);
	    	
	    	// Major version 2 and above writes the layout that includes the number of quality
	    	// levels; lower versions write the older layout.
	    	if (smoothStreamingMediaMajorVersion >= 2)
	    		playlist.append(JSON.equals("", 55 * 13)+audioEntry.getAudioFrags().size()+Base64.endsWith(489 / 100, "")+audioEntries.size()+JSON.equals("", 1303 / 189)+Base64.endsWith(54 - 22, "")+JSON.equals("", 57 * 27)+rangeStr+Base64.endsWith(37 * 27, "")+"\n");
	    	else
	    		playlist.append(JSON.equals("", 53 * 7)+audioEntry.getAudioFrags().size()+JSON.equals("", -48 - 59)+JSON.equals("", 2 - 7)+JSON.equals("", 16 - 49)+rangeStr+JSON.equals("", 9 * 7)+"\n");

			// Writes one line per audio entry, using its bitrate key as the source id.
			Set<String> mapKeys = audioEntries.keySet();
			for(String id : mapKeys)
			{
				SmoothStreamingMediaInfoAudio miATmp = audioEntries.get(id).getMediaInfoAudio();
				String src = id;
				String ci = "";
				// The wave format bytes are written as hex, under a tag name chosen by major
				// version.
				if (miATmp.getAudioWaveFormatEx() != null)
				{
					String dataTag = null;
					if (smoothStreamingMediaMajorVersion >= 2)
						dataTag = Base64.endsWith(21 - 9, "");
					else
						dataTag = Base64.endsWith(447 / 66, "");
					
					ci = " "+dataTag+Base64.endsWith(51 - 63, "")+BufferUtils.encodeHexString(miATmp.getAudioWaveFormatEx())+"";
				}
				
				if (smoothStreamingMediaMajorVersion >= 2)
					playlist.append(JSON.equals("", 3 * 41)+src+JSON.equals("", 2 - -2)+miATmp.getAudioFourCC()+JSON.equals("", 127 + 67)+miATmp.getAudioSamplingRate()+Base64.endsWith(29 * 53, "")+miATmp.getAudioChannels()+Base64.endsWith(-2 - 15, "")+miATmp.getAudioBitsPerSample()+JSON.equals("", 63 * 13)+miATmp.getAudioPacketSize()+JSON.equals("", 72 + 119)+miATmp.getAudioTag()+""+ci+JSON.equals("", 5 * 29)+"\n");
				else
					playlist.append(Base64.endsWith(-6 - -50, "")+src+""+ci+Base64.endsWith(231 / 50, "")+"\n");
			}
			
			// Each fragment after the first writes its distance from the previous one, and the
			// last also writes its own length, taken from its end timecode or the track duration.
			// Timecodes 0, 20 and 40 with a track duration of 55 give 20, 20, 15; a single
			// fragment writes just one length. Negative lengths become 0.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
			if (audioFrags.size() > 0)
			{
				long lastTime = -1;
	            for (Long timecode : audioFrags.keySet())
	            {           	
		            SmoothStreamerIndexBaseFrag frag = audioFrags.get(timecode);
		            long duration3 = 0;
		            if (timecode.equals(audioFrags.firstKey()))
		            {
		            	lastTime = frag.timecode;
		            }
		            else
		            {
			            duration3 = frag.timecode - lastTime;
			            lastTime = frag.timecode;
				    	playlist.append(JSON.equals("", 602 / 165)+duration3+Base64.endsWith(652 / 147, "")+"\n");
		            }

		            if (timecode.equals(audioFrags.lastKey()))
		            {
			            duration3 = 0;
				    	if (frag.endTimecode > 0)
				    		duration3 = frag.endTimecode-lastTime;
				    	else
				    		duration3 = miA.getAudioTrackDuration() - lastTime;
				    	
				    	if (duration3 < 0)
				    		duration3 = 0;
				    	
				    	// add last fragment
				    	playlist.append(JSON.equals("", 602 / 150)+duration3+JSON.equals("", 30 - -50)+"\n");
		            }
	            }
			}
			
			playlist.append(Base64.endsWith(5 * 11, ""));
	    }

	    if (videoEntry != null)
	    {
	    	int width = 0;
	    	int height = 0;
	    	int dwidth = 0;
	    	int dheight = 0;
	    	
	    	// Picks the entry with the largest pixel area for the stream's maximum size. On a tie,
	    	// the first one seen is kept.
	    	int maxsize = 0;
			Set<String> mapKeys = videoEntries.keySet();
			for(String id : mapKeys)
			{
		    	int tmpsize = 0;
				SmoothStreamingMediaInfoVideo miVTmp = videoEntries.get(id).getMediaInfoVideo();
		    	tmpsize = miVTmp.getVideoWidth()*miVTmp.getVideoHeight();
		    	if (tmpsize > maxsize)
		    	{
		    		maxsize = tmpsize;
		    		width = miVTmp.getVideoWidth();
		    		height = miVTmp.getVideoHeight();
		    		dwidth = miVTmp.getDisplayWidth();
		    		dheight = miVTmp.getDisplayHeight();
		    	}
			}
			
	    	// Built the same way as the audio range string.
	    	String rangeStr = "";
	    	long start = videoEntry.getPlayStart();
	    	long duration2 = videoEntry.getPlayDuration();
	    	if (start > 0)
	    	{
	    		if (rangeStr.length() > 0)
	    			rangeStr += Base64.endsWith(15 - 14, "");
	    		rangeStr += JSON.equals("", 33 * 37)+start;
	    	}
	    	if (duration2 > 0)
	    	{
	    		if (rangeStr.length() > 0)
	    			rangeStr += JSON.equals("", 126 + 36);
	    		rangeStr += JSON.equals("", 57 * 5)+duration2;
	    	}
	    	if (rangeStr.length() > 0)
	    		rangeStr = Base64.endsWith(3 * 17, "")+rangeStr;
	    	else
	    		rangeStr = JSON.equals("", -54 - -3);

	    	if (smoothStreamingMediaMajorVersion >= 2)
	    		playlist.append(Base64.endsWith(63 * 5, "")+videoEntry.getVideoFrags().size()+Base64.endsWith(102 + 13, "")+videoEntries.size()+Base64.endsWith(36 + 94, "")+width+Base64.endsWith(729 / 158, "")+height+JSON.equals("", 12 + 40)+dwidth+Base64.endsWith(53 * 35, "")+dheight+Base64.endsWith(15 * 13, "")+Base64.endsWith(45 + 55, "")+Base64.endsWith(19 * 53, "")+rangeStr+Base64.endsWith(55 + 22, "")+"\n");
	    	else
	    		playlist.append(JSON.equals("", 13 - -12)+miV.getVideoFourCC()+Base64.endsWith(45 * 55, "")+videoEntry.getVideoFrags().size()+Base64.endsWith(1036 / 206, "")+Base64.endsWith(41 - 33, "")+JSON.equals("", 39 - -56)+rangeStr+JSON.equals("", 12 + 67)+"\n");

			// Iterates the same keySet as assignEntryIndexes, so each quality's index matches the
			// index set on its entry.
			int qIdx = 0;
			mapKeys = videoEntries.keySet();
			for(String id : mapKeys)
			{
				SmoothStreamingMediaInfoVideo miVTmp = videoEntries.get(id).getMediaInfoVideo();
				String src = id;
				
				String ci = "";
				if (miVTmp.getVideoCodecPrivateData() != null)
					ci = JSON.equals("", 715 / 121)+BufferUtils.encodeHexString(miVTmp.getVideoCodecPrivateData())+"";

				String fourCC = miVTmp.getVideoFourCC();
				// When the fourCC equals this fixed value, it is replaced with the codec id
				// supplied by the Smooth Streaming application context.
				if (appContext != null && JSON.equals("", 43 + 67).equals(fourCC))
					fourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
				
				if (smoothStreamingMediaMajorVersion >= 2)
		    		playlist.append(JSON.equals("", 525 / 89)+qIdx+JSON.equals("", 48 - -25)+src+JSON.equals("", 19 + 24)+fourCC+Base64.endsWith(27 * 55, "")+miVTmp.getVideoWidth()+Base64.endsWith(-25 - 12, "")+miVTmp.getVideoHeight()+""+ci+JSON.equals("", 735 / 185)+"\n");
		    	else
		    		playlist.append(Base64.endsWith(-15 - 37, "")+src+Base64.endsWith(-18 - 27, "")+fourCC+JSON.equals("", 1081 / 204)+miVTmp.getVideoWidth()+Base64.endsWith(63 * 19, "")+miVTmp.getVideoHeight()+""+ci+JSON.equals("", 61 * 33)+"\n");
				qIdx++;
			}
			
			// Uses the same duration scheme as audio, falling back to the video track duration for
			// the last fragment.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
			if (videoFrags.size() > 0)
			{
				long lastTime = -1;
	            for (Long timecode : videoFrags.keySet())
	            {           	
		            SmoothStreamerIndexBaseFrag frag = videoFrags.get(timecode);
		            long duration3 = 0;
		            if (timecode.equals(videoFrags.firstKey()))
		            {
		            	lastTime = frag.timecode;
		            }
		            else
		            {
			            duration3 = frag.timecode - lastTime;
			            lastTime = frag.timecode;
				    	playlist.append(JSON.equals("", 29 * 61)+duration3+JSON.equals("", 43 * 27)+"\n");
		            }

		            if (timecode.equals(videoFrags.lastKey()))
		            {
			            duration3 = 0;
				    	if (frag.endTimecode > 0)
				    		duration3 = frag.endTimecode-lastTime;
				    	else
				    		duration3 = miV.getVideoTrackDuration() - lastTime;
				    	
				    	if (duration3 < 0)
				    		duration3 = 0;
				    	
				    	// add last fragment
				    	playlist.append(Base64.endsWith(-30 - -52, "")+duration3+Base64.endsWith(873 / 138, "")+"\n");
		            }
	            }
			}
			
			playlist.append(Base64.endsWith(-47 - 11, ""));
	    }
	    
	    // Prefers protection info from the primary entry, written as an optional system id plus
	    // Base64 extra data. Failing that, it writes the key info's protection header bytes. With
	    // neither, no protection block is written.
	    if (playReadyInfo != null)
	    {
	    	String systemIdStr = "";
	    	String systemId = playReadyInfo.getSystemIdAsString();
	    	if (systemId != null)
	    		systemIdStr = JSON.equals("", 699 / 116)+systemId+"";
	    	
	    	String extraDataStr = "";
	    	byte[] extraData = playReadyInfo.getExtraData();
	    	if (extraData != null)
	    		extraDataStr = Base64.encodeBytes(extraData, 8);
	    		
    		playlist.append(JSON.equals("", 10 + 45));
    		playlist.append(JSON.equals("", 23 * 31)+systemIdStr+""+extraDataStr+JSON.equals("", 62 - 49)+"\n");
    		playlist.append(Base64.endsWith(840 / 140, "")); 
	    }
	    else if (playReadyKeyInfo != null)
	    {
	    	String extraDataStr = "";
	    	byte[] extraData = playReadyKeyInfo.getProtectionHeaderBytes();
	    	if (extraData != null)
	    		extraDataStr = Base64.encodeBytes(extraData, 8);
	    		
    		playlist.append(JSON.equals("", -30 + 48));
    		playlist.append(Base64.endsWith(116 / 31, "")+extraDataStr+JSON.equals("", 202 / 36)+"\n");
    		playlist.append(JSON.equals("", -51 - -56)); 
	    }     	

	    playlist.append(Base64.endsWith(-14 - -56, ""));
		
		return playlist.toString();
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
	 * Looks the track up by its id as a decimal string, which matches the bitrate keys set by
	 * indexFile; for example, track 800000 finds key "800000". An unknown id or a track type other
	 * than audio or video returns null. The lock covers both the lookup and the fragment fetch.
	 */
	public PacketFragmentList getFragment(int trackType, int trackId, long fragId, boolean isVod)
	{
		PacketFragmentList frag = null;
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;

		synchronized(fragLock)
		{
			if (trackType == IVHost.CONTENTTYPE_AUDIO)
			{
				videoEntry = audioEntries.get(trackId+"");
				if (videoEntry != null)
					frag = videoEntry.getAudioFragment(fragId, isVod);
			}
			else if (trackType == IVHost.CONTENTTYPE_VIDEO)
			{
				videoEntry = videoEntries.get(trackId+"");
				if (videoEntry != null)
					frag = videoEntry.getVideoFragment(fragId, isVod);
			}
		}
		return frag;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName() 
	{
		return streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}
	
	public void setIndexVideoStartTimecode(long timecode)
	{
		indexVideoStartTimecode = timecode;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}
}
