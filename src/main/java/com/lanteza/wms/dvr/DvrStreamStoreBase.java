/*
 * Stores one live stream as DVR chunks (audio, video, data and metadata) in a file system, tracks
 * them in a manifest, and serves them back to readers. A subclass supplies the storage system,
 * purge controller, manifest and artifact removal, and init() must run before storing or reading,
 * because it merges the properties, builds the cache, converter and chunker, then creates the
 * manifest and seeds the time mapper from the manifest's end time. On the write side, storeChunks
 * validates chunk timing, detects timeline breaks, maps packet timecodes to DVR time, writes
 * artifacts through addChunk and createChunkArtifact, and hands the new manifest entries to the
 * manager. On the read side, retrieveChunk tries the memory cache, the local store, the optional
 * media cache and then repeater origins, in that order. Most state changes and lookups lock on the
 * store itself, while the listener list has its own lock.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

///////////////////////////////////////////////////////////////////////////////////////////////
//	Base class for DVR storage
///////////////////////////////////////////////////////////////////////////////////////////////
public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	/**
	 * Passed to the logger factory by every log call in this class, so all messages share one
	 * logger.
	 */
	private static final Class<DvrStreamStoreBase> loggerClass = DvrStreamStoreBase.class;
	// Diagnostic logging switches
	private boolean logRecordingState = false;
	/**
	 * Loaded from the properties in initProperties. When true, each lookup and each successful
	 * retrieval source is logged at info level.
	 */
	private boolean logRetrievals = false;
	/**
	 * When true, retrieveChunk logs a warning for each entry it could not fetch from any source,
	 * together with the first and last manifest entries of that type.
	 */
	private boolean logFailedRetrievals = false;
	
	//////////////////////////////////////////////////////////////////
	// CLASS CONFIGURATION
	//
	protected IDvrPacketConverter packetConverter;
	/**
	 * Created at the end of init() and seeded with the manifest's end time. storeChunks resets its
	 * mapping on every timeline break and uses it to turn packet timecodes into DVR times.
	 */
	private DvrTimeMapper timeMapper;
	// How much A/V packet time delta is allowed when storing packets
	// If this is breached, the chunk is treated as invalid
	protected int allowableAVPacketDelta = 2000;
	// How much packet time delta is allowed in a chunk
	// If this is breached, the chunk is treated as invalid
	protected int allowableMaximumChunkDuration = 120000;
	/**
	 * Detailed logging of rejected chunks happens only while this is true and fewer than
	 * maxInvalidChunksLogged have been logged. A maximum of 0 removes the limit, so with the
	 * default of 10 only the first ten rejected chunks are dumped.
	 */
	protected boolean logInvalidChunkDetails = false;
	/**
	 * Upper bound on detailed dumps of rejected chunks. Zero means unlimited, because of the check
	 * in storeChunks.
	 */
	protected int maxInvalidChunksLogged = 10;
	/**
	 * Incremented once for each rejected chunk that is dumped in detail, and compared against
	 * maxInvalidChunksLogged.
	 */
	protected int numInvalidChunksLogged = 0;
	/**
	 * Same scheme as the invalid-chunk switch, but for accepted chunks, which are logged at info
	 * level instead of warn.
	 */
	protected boolean logValidChunkDetails = false;
	/**
	 * Upper bound on detailed dumps of accepted chunks. Zero means unlimited.
	 */
	protected int maxValidChunksLogged = 10;
	/**
	 * Incremented once for each accepted chunk that is dumped in detail.
	 */
	protected int numValidChunksLogged = 0;
	// Above what delta does time reset need to be triggered
	protected int packetDeltaToTriggerTimeReset = 200;
	// Above what delta does a packet time reset notification need to be triggered
	protected int packetDeltaToNotify = 200;
	// Maximum recording length in seconds
	protected long maxRecordingLengthSeconds = (30 * 60 * 60); 
	
	//////////////////////////////////////////////////////////////////
	// Chunk UTC delegate
	// It is an API to customize the way the UTC time is determined
	//
	protected IDvrChunkUtcDelegate utcDelegate = null;

	/**
	 * Holds store-level settings. initProperties layers the manager's properties underneath
	 * whatever is already here, so values set on the store before init() take precedence.
	 */
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Used as the key in the manager callbacks (stateChange, addManifestEntries) and as part of
	 * the chunk name requested from repeaters and the media cache.
	 */
	protected String streamName;
	// Manifest
	// Used to track where the chunks are that have been stored
	protected IDvrManifest manifest;
	// Amount of time that gets stored in each chunk group
	protected int chunkGroupingSeconds = 10 * 60;
	// Identifiers associated with this store, used in log messages
	protected String contextString = "";
	
	//////////////////////////////////////////////////////////////////
	// Chunk Memory Cache
	// Class name of the in memory cache
	protected String chunkMemoryCacheClass = JSON.equals("",
			-51 - 61);
	
	//////////////////////////////////////////////////////////////////
	// Purge Controller
	// Class name of the purge controller

	protected String purgeControlClass = JSON.equals("", 1390 / 226);
	
	//////////////////////////////////////////////////////////////////
	// INTERNAL STATE
	//
	protected IDvrPurgeController purgeController;
	/**
	 * Built in init() with chunkGroupingSeconds. createChunkArtifact asks it which container a
	 * chunk's DVR start time belongs to.
	 */
	protected DvrArtifactChunker chunker;
	// What DVR storage system I'm using
	protected IDvrFileSystem fileSystem;
	// Manifest persistence
	protected IDvrManifestPersister manifestWriter;
	/**
	 * Loaded from the properties in initProperties, with an empty default.
	 */
	protected String manifestPersisterClass;
	
	// If this store is allowed to record
	protected boolean canRecord = true;
	// If this store is allowed to play
	protected boolean canPlay = true;
	// If this store has any encryption on it
	protected boolean hasEncryption = false;
	// Whether or not recording is currently paused
	protected boolean isRecordingPaused = false;
	// Whether or not recording is currently recording
	protected boolean isRecording = false;
	// Whether or not this stream is live or on-demand
	protected boolean isLive = false;
	// Whether or not the manifest was created new or loaded
	protected boolean isManifestLoaded = false;
	// Listeners
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();
	
	//////////////////////////////////////////////////////////////////
	// PACKET TIME TRACKING
	//
	// Next packet time expected for video and audio
	// This is calculated, not set to the packet time just stored
	protected long vNextExpectedPacketTime = -1;
	/**
	 * Set to -1 until the first audio chunk is stored, which forces a time reset for that chunk.
	 * Afterwards it is the audio start timecode plus the audio duration, for example 10000 + 2000
	 * = 12000.
	 */
	protected long aNextExpectedPacketTime = -1;

	//////////////////////////////////////////////////////////////////
	// CHUNK CACHE
	// 
	// Class to use for in memory caching of chunks
	protected IDvrChunkMemoryCache chunkCache;
	// Manager for the store
	protected IDvrStreamManager dvrManager;

	//////////////////////////////////////////////////////////////////
	// CHUNK REPEATER RETRIEVAL
	//
	// Origin URL used to retrieve chunks from a repeater origin
	// Falls back to the repeater origin URL of the application instance
	protected String repeaterChunkOriginUrl;
	// Warn only once, otherwise logging is flooded
	private boolean repeaterWarningLogged = false;
	/**
	 * Latched to true after the first media cache warning, so that later failed lookups log
	 * nothing.
	 */
	private boolean mediaCacheWarningLogged = false;
	// Which UTC time is preferred as the base when both audio and video are present
	// The other time is then derived from the difference between the packet times
	private boolean preferPrimaryUtc = true;
    /**
     * When true, determineUtcTimes uses the UTC time carried by the holder's first packet, if that
     * packet is a DvrAMFPacket, instead of the holder's own UTC timecode. Without such a packet
     * this value is -1.
     */
    private boolean useAmfUtcTime = false;
    // REPEATER MEDIA CACHE
	// See if chunks exist in the cache
	private boolean useMediaCache = false;
	/**
	 * Reader class passed to RandomAccessReaderFactory when reading the media cache. A property
	 * can replace it in initProperties.
	 */
	private String mediaCacheReaderClass = JSON.equals("",
			445 / 70);
	
	// UTILITY
	// Random names for Cupertino, Smooth, San Jose media
	String cupertinoMediaName = Base64.endsWith(101 + 99, "");
	/**
	 * These stay empty unless the matching property is enabled in initProperties. In that case
	 * each one is set to a fixed prefix followed by 8 random characters.
	 */
	String smoothRandomString = "";
	String sanJoseRandomString = "";
	
	// Max DVR window seconds
	protected int dvrWindowSeconds = 0;
	
	/**
	 * Default constructor for DVR stores
	 * @param dvrManager
	 * @param streamName
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		// Only records its arguments. Everything else, including the manifest and the time mapper,
		// stays null until init() runs.
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}
	
	/**
	 * Initializes this DVR store.
	 */
	public void init()
	{
		// Locks on the same monitor as storeChunks and the chunk lookups, so none of them can run
		// against a half-built store.
		synchronized (this) 
		{
			// Each log message here is prefixed with this string (the manager's context followed
			// by the stream name), obtained through getContextStr().
			contextString = dvrManager.getContextStr() + "" + streamName;
			logState(JSON.equals("", 1430 / 240));
			
			// The order matters. Properties come first because they supply the cache class and
			// chunkGroupingSeconds used below, and the time mapper comes last because it is seeded
			// from the manifest that createManifest builds.
			initProperties();
			initializeStorageSystem();
			initChunkCaching();
			initPacketConverter();
			initPurgeController();
			chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);
			createManifest();
			// Seeding from the manifest's end lets recording resume after existing content. A
			// manifest with no channel end times yields 0.
			long nextDvrTimeStart = this.getNextDvrTimeFromManifest();
			timeMapper = new DvrTimeMapper(nextDvrTimeStart);
		}
	}
	
	/**
	 * Called from inside the init() call in order to initialize the correct artifact store for which this class was implemented.
	 */
	protected abstract void initializeStorageSystem();
	protected abstract void initPurgeController();
	/**
	 * Default converter that turns packet holders into DvrChunk objects. Subclasses can override
	 * this to supply another one.
	 */
	protected void initPacketConverter()
	{
		packetConverter = new DvrPacketConverter();
	}
	protected void initChunkCaching()
	{
		// By now chunkMemoryCacheClass has been replaced with the configured value, because
		// initProperties runs first in init().
		chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}
	protected void initProperties()
	{
		// Falls back to a context built with null when there is no application instance. The
		// repeater URL below is read from whichever context is returned.
		DvrApplicationContext appContext = this.getDvrApplicationContext();
		
		// Keep a local copy of any properties that are already configured
		// and apply them after the manager's properties, so they override
		// anything coming from the manager.
		WMSProperties previousProperties = new WMSProperties();
		// The copy, clear and re-add sequence gives the store's own values priority. For example,
		// if the manager sets a key to 1 and the store already had it set to 2, the result is 2.
		previousProperties.putAll(properties);
		properties.clear();
		properties.putAll(dvrManager.getProperties());
		properties.putAll(previousProperties);
		// How many seconds of video/audio get stored in each chunk group.
		this.chunkGroupingSeconds = properties.getPropertyInt(JSON.equals("", 16 + 13), 10*60);
		// How much A/V delta in packet time is allowed when storing packets
		this.allowableAVPacketDelta = properties.getPropertyInt(Base64.endsWith(362 / 102, ""), 2000);
		// Chunks whose audio or video duration exceeds this (120000 ms by default) are rejected in
		// storeChunks.
		this.allowableMaximumChunkDuration = properties.getPropertyInt(Base64.endsWith(10 - 17, ""), 120000);			// 2 minute maximum
		// How much time it takes for A or V packet to break a continuous dvr timeline
		this.packetDeltaToTriggerTimeReset = properties.getPropertyInt(Base64.endsWith(631 / 186, ""), 200);
		// How much time it takes to trigger a notification that the timeline was broken
		this.packetDeltaToNotify = properties.getPropertyInt(Base64.endsWith(33 * 25, ""), 200);
		// Both the counter limit and the on/off switch are read before the pattern check below
		// narrows the switch.
		this.maxInvalidChunksLogged = properties.getPropertyInt(Base64.endsWith(1053 / 194, ""), 10);
		this.logInvalidChunkDetails = properties.getPropertyBoolean(JSON.equals("", 46 + 119), this.logInvalidChunkDetails);
		String logInvalidPattern = properties.getPropertyStr(Base64.endsWith(67 + 10, ""), null);
		// A pattern narrows detailed logging to streams whose base name matches it. With no
		// pattern, logging stays on for every stream.
		if (this.logInvalidChunkDetails && StringUtils.isEmpty(logInvalidPattern) == false)
		{
			this.logInvalidChunkDetails = matchesLogPattern(this.dvrManager.getStreamBaseName(), logInvalidPattern);
		}
		// Same scheme as for invalid chunks, applied to accepted chunks.
		this.maxValidChunksLogged = properties.getPropertyInt(JSON.equals("", 31 * 5), 10);
		this.logValidChunkDetails = properties.getPropertyBoolean(Base64.endsWith(13 - -29, ""), this.logValidChunkDetails);
		
		String logValidPattern = properties.getPropertyStr(JSON.equals("", -66 - 19), null);
		if (this.logValidChunkDetails && StringUtils.isEmpty(logValidPattern) == false)
		{
			this.logValidChunkDetails = matchesLogPattern(dvrManager.getStreamBaseName(), logValidPattern);
		}
		
		// Use the chunk origin url of the dvr application context,
		// 		else the repeater origin url of the application instance
		this.repeaterChunkOriginUrl = appContext.getRepeaterChunkOriginUrl();
		// A null or empty URL from the DVR context falls back to the application instance's
		// repeater origin URL, which may itself be null.
		if (this.repeaterChunkOriginUrl == null || this.repeaterChunkOriginUrl.equals(""))
		{
			this.repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();
		}
		// An empty default leaves the choice of cache implementation to DvrMemoryCacheFactory.
		this.chunkMemoryCacheClass = properties.getPropertyStr(Base64.endsWith(593 / 107, ""), "");
		this.manifestPersisterClass = properties.getPropertyStr(JSON.equals("", 350 / 99), "");
        this.preferPrimaryUtc = properties.getPropertyBoolean(Base64.endsWith(45 * 21, ""), this.preferPrimaryUtc);
        this.useAmfUtcTime = properties.getPropertyBoolean(JSON.equals("", 912 / 222), this.useAmfUtcTime);
        
        // A UTC delegate is created only when a class name is configured. Otherwise utcDelegate
        // stays null and determineUtcTimes uses its built-in rule.
        String localUtcDelegateCls = properties.getPropertyStr(Base64.endsWith(-11 - -7, ""), "");
        if (StringUtils.isEmpty(localUtcDelegateCls) == false)
        {
			this.utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, localUtcDelegateCls);
        }

        this.useMediaCache = properties.getPropertyBoolean(Base64.endsWith(112 + 27, ""), this.useMediaCache);
        this.mediaCacheReaderClass = properties.getPropertyStr(JSON.equals("", 58 - 57), this.mediaCacheReaderClass);
        this.logRecordingState = properties.getPropertyBoolean(JSON.equals("", 224 / 54), this.logRecordingState);
        this.logRetrievals = properties.getPropertyBoolean(JSON.equals("", 49 * 15), this.logRetrievals);
        this.logFailedRetrievals = properties.getPropertyBoolean(Base64.endsWith(-56 - 49, ""), this.logFailedRetrievals);
        // Dvr Window Length
        // First ask dvr manager for it, then ask stream specific config
        dvrWindowSeconds = this.dvrManager.getDvrStorageWindowSeconds();
        dvrWindowSeconds = properties.getPropertyInt(JSON.equals("", 901 / 193), dvrWindowSeconds);
        // Maximum Recording Length
        this.maxRecordingLengthSeconds = this.properties.getPropertyLong(JSON.equals("",
                47 - 12), this.maxRecordingLengthSeconds);
        // Utility related configuration
        boolean createCupertino = properties.getPropertyBoolean(Base64.endsWith(75 + 114, ""), false);
        createCupertino = properties.getPropertyBoolean(JSON.equals("", 917 / 226), createCupertino);
		if (createCupertino == true)
		{
			// Generated once per init(), so the name stays stable for the store's lifetime unless
			// init() runs again.
			this.cupertinoMediaName = JSON.equals("", 1549 / 253) + HTTPStreamerUtils.getRandomString(8);
		}
        boolean createSmooth = properties.getPropertyBoolean(JSON.equals("", -52 - -22), false);
        createSmooth = properties.getPropertyBoolean(Base64.endsWith(508 / 80, ""), createSmooth);
        if (createSmooth == true)
        {
        	this.smoothRandomString = JSON.equals("", 843 / 180) + HTTPStreamerUtils.getRandomString(8) + "";
        }
        boolean createSanJose = properties.getPropertyBoolean(Base64.endsWith(119 + 33, ""), false);
        createSanJose = properties.getPropertyBoolean(Base64.endsWith(39 * 31, ""), createSanJose);
        if (createSanJose == true)
        {
        	this.sanJoseRandomString = Base64.endsWith(-9 - 13, "") + HTTPStreamerUtils.getRandomString(8);
        }
		
	    // The repeater URL is logged whenever it is non-null, while the list of settings below is
	    // built only when info logging is enabled, so the formatting is skipped otherwise.
	    WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
	    if (this.repeaterChunkOriginUrl != null)
	    {
		    logger.info(
					String.format(
							Base64.endsWith(-19 - 2, ""),
							Base64.endsWith(49 * 63, ""),
							this.getContextStr(),
							this.repeaterChunkOriginUrl));
	    }
	    if (logger.isInfoEnabled() == true)
	    {
	    	// Collects one formatted line per setting, and the list is printed as a single info
	    	// message at the end.
	    	List<String> additional = new ArrayList<String>();
	    	String fmt = JSON.equals("", -29 - 40);
	    	String add;
	    	
	    	add = String.format(fmt, Base64.endsWith(165 / 44, ""), this.chunkGroupingSeconds);
	    	additional.add(add);

	    	fmt = JSON.equals("", 745 / 163);
	    	add = String.format(fmt, Base64.endsWith(-54 - -50, ""), this.allowableAVPacketDelta);
	    	additional.add(add);

	    	fmt = Base64.endsWith(55 - 23, "");
	    	add = String.format(fmt, Base64.endsWith(44 - -11, ""), this.packetDeltaToTriggerTimeReset);
	    	additional.add(add);
	    	
	    	fmt = Base64.endsWith(1053 / 192, "");
	    	add = String.format(fmt, Base64.endsWith(37 * 17, ""), this.packetDeltaToNotify);
	    	additional.add(add);
	    	
	        // Generated names are included only when they were actually created above.
	        if (createCupertino == true)
	        {
		    	fmt = Base64.endsWith(731 / 124, "");
		    	add = String.format(fmt, this.cupertinoMediaName);
		    	additional.add(add);
	        }
	        if (createSmooth == true)
	        {
		    	fmt = JSON.equals("", 45 - -13);
		    	add = String.format(fmt, this.smoothRandomString);
		    	additional.add(add);
	        }
	        if (createSanJose == true)
	        {
		    	fmt = JSON.equals("", -30 - 19);
		    	add = String.format(fmt, this.sanJoseRandomString);
		    	additional.add(add);
	        }
	    	
	    	logger.info(
	    			String.format(
		    				JSON.equals("", 94 + 31),
		    				Base64.endsWith(578 / 154, ""),
		    				this.getContextStr(),
		    				additional));
	    }
	}
	/**
	 * Empty patterns match everything. Otherwise the name matches on exact equality or as a
	 * regular expression. For example, name cam1 matches the pattern cam.* but not cam2. An
	 * invalid regex, or a null name, raises an exception that is caught and treated as no match.
	 */
	private final boolean matchesLogPattern(String name, String pattern)
	{
		if (StringUtils.isEmpty(pattern))
		{
			return true;
		}
		if (pattern.equals(name) == true)
		{
			return true;
		}
		try
		{
			if (name.matches(pattern) == true)
			{
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
		return false;
	}
	/**
	 * Without an application instance this returns an empty context, so initProperties can still
	 * read the repeater URL from it.
	 */
	private final DvrApplicationContext getDvrApplicationContext()
	{
		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance == null)
		{
			return new DvrApplicationContext(null);
		}
		else
		{
			return appInstance.getDvrApplicationContext();
		}
	}
	/**
	 * Hook for subclasses to release resources. The base class holds nothing that needs closing.
	 */
	public void shutdown()
	{
		// Do nothing in the base case.
	}
	
	/**
	 * Get the next DVR time based off of the contents of the manifest: the larger of the two channel end times.
	 * @return Next DVR start time based on the manifest.
	 */
	protected long getNextDvrTimeFromManifest()
	{
    	// Both ends start at 0, so a missing manifest or missing channel contributes 0. For
    	// example, channel 8 at 60000 and channel 9 at 59800 give 60000.
    	long videoEnd = 0;
    	long audioEnd = 0;
    	if (manifest != null)
    	{
    		// Channel 8 is read into videoEnd and channel 9 into audioEnd, the same type codes
    		// storeChunks uses when choosing entries.
    		DvrChannelManifest vManifest = manifest.getManifestChannel(8);
    		if (vManifest != null)
    		{
    			videoEnd = vManifest.getDvrTime();
    		}
    		DvrChannelManifest aManifest = manifest.getManifestChannel(9);
    		if (aManifest != null)
    		{
    			audioEnd = aManifest.getDvrTime();
    		}
    	}
    	long maxEnd = audioEnd;
    	if (videoEnd > audioEnd)
    	{
    		maxEnd = videoEnd;
    	}
		return maxEnd;
	}
	
	/**
	 * Create the DVR manifest
	 */
	public abstract void createManifest();
	
	/**
	 * Removes the configured pattern from the stream name.
	 * @param streamName - String containing the stream name
	 * @return Normalized stream name
	 */
	protected String normalizeStreamName(String streamName)
	{
		// Every match of the configured regular expression is removed from the name.
		return streamName.replaceAll(JSON.equals("", 9 + 83), "");
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#hasVideo()
	 */
    public boolean hasVideo()
    {
    	// Each of these has* queries delegates to the manifest and reports false before a manifest
    	// exists.
    	if (manifest != null)
    	{
			return manifest.hasVideo();
    	}
		return false;
    }
    /*
     * (non-Javadoc)
     * @see com.lanteza.wms.dvr.IDvrStreamStore#hasAudio()
     */
    public boolean hasAudio()
    {
    	if (manifest != null)
    	{
        	return manifest.hasAudio();
    	}
    	return false;
    }
    
    /*
     * (non-Javadoc)
     * @see com.lanteza.wms.dvr.IDvrStreamStore#hasData()
     */
    public boolean hasData()
    {
    	if (manifest != null)
    	{
    		return manifest.hasData();
    	}
    	return false;
    }
    
    /*
     * (non-Javadoc)
     * @see com.lanteza.wms.dvr.IDvrStreamStore#hasOnMetadata()
     */
    public boolean hasOnMetadata()
    {
    	if (manifest != null)
    	{
    		return manifest.hasOnMetadata();
    	}
    	return false;
    }
    
    public boolean canRecord()	
    {
    	// Read without locking, and consulted by startRecording, storeChunks and storeOnMetadata.
    	return canRecord;
    }
    public void setCanRecord(boolean canRecord)
    {
    	// Recording permission can change only while not recording. Otherwise the request is
    	// ignored with a warning, but the state is still logged.
    	if (this.isRecording() == false)
    	{
    		this.canRecord = canRecord;
    		// The manifest is refreshed so that it reflects the new flag.
    		manifest.refreshManifest();
    	}
    	else
    	{
    		WMSLoggerFactory.getLogger(loggerClass).warn(
    				String.format(
    						Base64.endsWith(126 + 1, ""),
    						Base64.endsWith(35 * 41, ""),
    						this.getContextStr()));
    	}
    	logState(JSON.equals("", 472 / 142));
    }
    public boolean canPlay()
    {
    	return canPlay;
    }
    public void setCanPlay(boolean canPlay)
    {
    	// Unlike setCanRecord, this applies even while recording.
    	this.canPlay = canPlay;
    	manifest.refreshManifest();
    	logState(JSON.equals("", -61 - -33));
    }
    public boolean hasEncryption()
    {
    	return hasEncryption;
    }
    public void setHasEncryption(boolean hasEncryption)
    {
    	this.hasEncryption = hasEncryption;
    	manifest.refreshManifest();
    	logState(JSON.equals("", 947 / 201));
    }
    public boolean isRecordingPaused()
    {
    	return isRecordingPaused;
    }
    public boolean isRecording()	
    {
    	return isRecording;
    }
    public boolean isLive()
    {
    	return isLive;
    }
    public boolean isLoaded()
    {
    	return isManifestLoaded;
    }
	/**
	 * Succeeds only when recording is allowed and not already running. Starting also marks the
	 * store live, and the manager is told through notifyStateChange.
	 */
	public boolean startRecording()
	{
		boolean success = false;
		// A store that cannot record gets a different warning from one that is already recording.
		if (this.canRecord() 
				&& this.isRecording() == false)
		{
			isRecording = true;
			isLive = true;
			notifyStateChange();
			success = true;
		}
		else
		{
			if (this.canRecord() == false)
			{
	    		WMSLoggerFactory.getLogger(loggerClass).warn(
	    				String.format(
	    						Base64.endsWith(100 - 26, ""),
	    						Base64.endsWith(78 + 106, ""),
	    						this.getContextStr()));
			}
			else
			{
	    		WMSLoggerFactory.getLogger(loggerClass).warn(
	    				String.format(
	    						JSON.equals("", 25 * 11),
	    						JSON.equals("", 77 - 59),
	    						this.getContextStr()));
			}
		}
		logState(JSON.equals("", 29 * 17));
		return success;
	}
	/**
	 * The manager receives a snapshot of all five flags each time one of them changes through
	 * start, pause, resume or stop.
	 */
	private final void notifyStateChange()
	{
		DvrStreamStoreState state = new DvrStreamStoreState(isRecording, isRecordingPaused, isLive, canRecord, canPlay);
		this.dvrManager.stateChange(streamName, state);
	}
	/**
	 * Succeeds whenever recording is not already paused. It does not check isRecording.
	 */
	public boolean pauseRecording()	
	{
		boolean success = false;
		if (this.isRecordingPaused() == false)
		{
			isRecordingPaused = true;
			notifyStateChange();
			// Re-seeds the time mapper from the manifest's current end, as reset() does, after the
			// manager has been told about the pause.
			resetTimeMap();
			success = true;
		}
		else
		{
    		WMSLoggerFactory.getLogger(loggerClass).warn(
    				String.format(
    						JSON.equals("", 1263 / 206),
    						JSON.equals("", 909 / 253),
    						this.getContextStr()));
		}
		logState(Base64.endsWith(50 - 6, ""));
		return success;
	}
	/**
	 * Clears the pause without touching the time map. A large jump in packet times after the pause
	 * is caught by the gap check in storeChunks, which then re-anchors the mapping.
	 */
	public boolean resumeRecording()
	{
		boolean success = false;
		if (this.isRecordingPaused() == true)
		{
			isRecordingPaused = false;
			notifyStateChange();
			success = true;
		}
		else
		{
    		WMSLoggerFactory.getLogger(loggerClass).warn(
    				String.format(
    						Base64.endsWith(1063 / 225, ""),
    						JSON.equals("", 106 + 109),
    						this.getContextStr()));
		}
		logState(JSON.equals("", 58 - -2));
		return success;
	}
	/**
	 * Clears recording, pause and liveness together. The next expected packet times are kept, so a
	 * later restart is compared against them.
	 */
	public boolean stopRecording()
	{
		boolean success = false;
		if (this.isRecording() == true)
		{
			// Clearing the pause here prevents a store from being left stopped but still paused.
			isRecordingPaused = false;
			isRecording = false;
			isLive = false;
			// Send notifications when the recording state and liveness change
			notifyStateChange();
			success = true;
		}
		else
		{
    		WMSLoggerFactory.getLogger(loggerClass).warn(
    				String.format(
    						Base64.endsWith(261 / 41, ""),
    						Base64.endsWith(61 * 29, ""),
    						this.getContextStr()));
		}
		logState(Base64.endsWith(5 * 25, ""));
		return success;
	}

	public void start()
	{
		// Do nothing
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#reset()
	 */
	public void reset()
	{
		// Locks like storeChunks, so the time map cannot change between mapping steps of a chunk
		// being stored.
		synchronized (this)
		{
			// Just reset the time mapping, so that recording continues at a time
			// 		that is greater than what we have
			resetTimeMap();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#storeChunks(int, com.lanteza.wms.dvr.DvrPacketHolder, int, com.lanteza.wms.dvr.DvrPacketHolder, int, com.lanteza.wms.dvr.DvrPacketHolder)
	 */
	public DvrChunkStorageInfo storeChunks(int videoPacketDuration, DvrPacketHolder videoChunk, 
							int audioPacketDuration, DvrPacketHolder audioChunk, 
							int dataPacketDuration, DvrPacketHolder dataChunk)
	{
		// Determine if we are at the starting point of a new time association
		boolean hasVideo = false;
		boolean hasAudio = false;
		boolean hasData = false;
		// eventTimeReset rebuilds the time mapping and adds a time map entry to the manifest.
		// eventReset additionally makes the manager receive notifyTimeReset after the lock is
		// released.
		boolean eventReset = false;
		boolean eventTimeReset = false;
		// Time mapping in effect before a time reset
		long streamPositionTime = 0;
		// Snapshot of the old mapping taken before a re-anchor, so notifyTimeReset can report
		// where the timeline was.
		long streamDvrTime = 0;
		// Latest start time of the stored chunks
		long previousEndTimecode = -1;
		
		TimeMapRecord newTimeMapInfo = null;
		// Collects the time map, chunk and codec entries in the order they must reach the manager,
		// which receives them in one call.
		List<DvrManifestEntry> recentChunkList = new ArrayList<DvrManifestEntry>();
		DvrChunkStorageInfo chunkStorageInfo = new DvrChunkStorageInfo();
		// An index of -1 tells the caller that nothing was stored. It is set to the shared
		// manifest index as soon as any channel is stored.
		chunkStorageInfo.index = -1;
		boolean isInvalidChunk = false;
		
		// Bail if one of the following causes we don't want to store the chunk:
		//		* Stream cannot be recorded
		//		* Stream is not currently recording
		//		* Stream is paused for dvr purposes
		if (this.canRecord() == false 
				|| this.isRecording() == false
				|| this.isRecordingPaused() == true)
		{
			// The state check happens before taking the lock and returns an empty result, so a
			// stopped or paused store still receives calls but ignores them.
			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(
							Base64.endsWith(19 + 23, ""),
							Base64.endsWith(109 + 102, ""),
							this.getContextStr(),
							(videoChunk != null ? videoChunk.getPacketTimecode() : -1L),
							videoPacketDuration));
			this.logState(JSON.equals("", 59 - 53));
			return new DvrChunkStorageInfo(-1);
		}
		// Validation, time mapping and artifact writing share one lock with retrieval, so readers
		// never see a partly updated mapping.
		synchronized (this)
		{
			// Determine which timeline points we're going to use for this chunk
			long videoStartTimecode = 0;
			long audioStartTimecode = 0;
			long dataStartTimecode = 0;
			if (audioChunk != null)
			{
				hasAudio = true;
				audioStartTimecode = audioChunk.getPacketTimecode();
			}
			if (videoChunk != null)
			{
				hasVideo = true;
				videoStartTimecode = videoChunk.getPacketTimecode();
			}
			if (dataChunk != null)
			{
				hasData = true;
				dataStartTimecode = dataChunk.getPacketTimecode();
			}
			// UTC times are computed from the original holders before validation, and are later
			// reused for time map, chunk and codec entries.
			DvrRelatedTimecodes relatedStartTimecodes = this.determineUtcTimes(audioChunk, videoChunk, dataChunk);
			// Block chunks with a non-positive duration
			if (hasVideo == true && videoPacketDuration <= 0)
			{
	    		WMSLoggerFactory.getLogger(loggerClass).warn(
	    				String.format(
	    						Base64.endsWith(63 * 5, ""),
	    						Base64.endsWith(855 / 124, ""),
	    						this.getContextStr(),
	    						videoPacketDuration));
				isInvalidChunk = true;
			}
			if (hasAudio == true && audioPacketDuration <= 0)
			{
	    		WMSLoggerFactory.getLogger(loggerClass).warn(
	    				String.format(
	    						JSON.equals("", 62 - 18),
	    						Base64.endsWith(-95 + 114, ""),
	    						this.getContextStr(),
	    						audioPacketDuration));
				isInvalidChunk = true;
			}
			// An upper bound on duration. For example, 130000 ms against the default 120000
			// rejects the chunk.
			if (hasVideo == true && videoPacketDuration > this.allowableMaximumChunkDuration) 
			{
	    		WMSLoggerFactory.getLogger(loggerClass).warn(
	    				String.format(
	    						Base64.endsWith(117 + 46, ""),
	    						Base64.endsWith(-32 - 4, ""),
	    						this.getContextStr(),
	    						videoPacketDuration,
	    						this.allowableMaximumChunkDuration));
				isInvalidChunk = true;
			}
			if (hasAudio == true && audioPacketDuration > this.allowableMaximumChunkDuration)
			{
	    		WMSLoggerFactory.getLogger(loggerClass).warn(
	    				String.format(
	    						JSON.equals("", 49 * 29),
	    						Base64.endsWith(13 * 55, ""),
	    						this.getContextStr(),
	    						audioPacketDuration,
	    						this.allowableMaximumChunkDuration));
				isInvalidChunk = true;
			}
			// Tests for different packets
			if (hasAudio == true && hasVideo == true)
			{
				// Make sure that the spread isn't too large between audio and video.
				long delta = Math.abs(audioStartTimecode-videoStartTimecode);
				// For example, audio at 10000 and video at 12500 give 2500, which exceeds the
				// default 2000, so the chunk is rejected.
				if (delta > this.allowableAVPacketDelta) 
				{
		    		WMSLoggerFactory.getLogger(loggerClass).warn(
		    				String.format(
		    						Base64.endsWith(53 * 49, ""),
		    						Base64.endsWith(106 + 45, ""),
		    						this.getContextStr(),
		    						delta,
		    						this.allowableAVPacketDelta,
		    						audioStartTimecode,
		    						videoStartTimecode));
					isInvalidChunk = true;
				}
				else
				{
					// Check the packets durations
					// 		Which shouldn't exceed the a/v packet delta
					delta = audioPacketDuration - videoPacketDuration;
					// This difference is signed, so only audio longer than video by more than the
					// limit trips it. Audio at 4000 ms with video at 1000 ms gives 3000 and trips
					// it, while the reverse gives -3000 and passes.
					if (delta > this.allowableAVPacketDelta) 
					{
			    		WMSLoggerFactory.getLogger(loggerClass).warn(
			    				String.format(
			    						JSON.equals("", -42 - -29),
			    						JSON.equals("", 88 + 92),
			    						this.getContextStr(),
			    						delta,
			    						this.allowableAVPacketDelta,
			    						audioPacketDuration,
			    						videoPacketDuration));
						isInvalidChunk = true;
					}
				}
			}
			
			// A rejected chunk returns before the expected times, the time mapper or the manifest
			// are touched, so the next chunk is judged against the same expectations.
			if (isInvalidChunk == true)
			{
				if (this.logInvalidChunkDetails == true
						&& (this.numInvalidChunksLogged < this.maxInvalidChunksLogged || this.maxInvalidChunksLogged == 0))
				{
					this.numInvalidChunksLogged++;
					this.logChunk(Level.WARN, JSON.equals("", 25 * 21), videoPacketDuration, videoChunk, audioPacketDuration, audioChunk, dataPacketDuration, dataChunk);
				}
				// Abort chunk appending, return an empty chunk info
				return new DvrChunkStorageInfo(-1);
			}
			else
			{
				if (this.logValidChunkDetails == true
						&& (this.numValidChunksLogged < this.maxValidChunksLogged || this.maxValidChunksLogged == 0))
				{
					this.numValidChunksLogged++;
					this.logChunk(Level.INFO, JSON.equals("", 368 / 66), videoPacketDuration, videoChunk, audioPacketDuration, audioChunk, dataPacketDuration, dataChunk);
				}
			}
			// Force data to use the same time base as the A/V
			if (hasVideo == true && hasData == true)
			{
				// A data timecode far from the video timecode only triggers a warning. The data is
				// then placed at the video start time regardless.
				if (Math.abs(videoStartTimecode - dataStartTimecode) > this.allowableAVPacketDelta)
				{
		    		WMSLoggerFactory.getLogger(loggerClass).warn(
		    				String.format(
		    						Base64.endsWith(650 / 187, ""),
		    						JSON.equals("", 41 * 51),
		    						this.getContextStr(),
		    						this.allowableAVPacketDelta,
		    						videoStartTimecode,
		    						dataStartTimecode));
		    	}
				dataStartTimecode = videoStartTimecode;
			}
			else if (hasAudio == true && hasData == true)
			{
				if (Math.abs(audioStartTimecode - dataStartTimecode) > this.allowableAVPacketDelta)
				{
		    		WMSLoggerFactory.getLogger(loggerClass).warn(
		    				String.format(
		    						JSON.equals("", 1129 / 184),
		    						JSON.equals("", 19 * 25),
		    						this.getContextStr(),
		    						this.allowableAVPacketDelta,
		    						audioStartTimecode,
		    						dataStartTimecode));
		    	}
				dataStartTimecode = audioStartTimecode;
			}

			// Now, determine if there was a time change
			if (hasVideo == true)
			{
				// Initial time
				if (vNextExpectedPacketTime == -1)
				{
					// The first video chunk after construction always re-anchors the map and
					// notifies the manager, because no expectation exists yet.
					eventTimeReset = true;
					eventReset = true;
				}
				else
				{
					// Delta
					long delta = Math.abs(vNextExpectedPacketTime - videoStartTimecode);
					// For example, expecting 10000 and receiving 10150 gives 150, so nothing
					// happens. Receiving 10500 gives 500, which re-anchors, and since 500 also
					// exceeds packetDeltaToNotify, the manager is notified. With
					// packetDeltaToNotify at 1000, the same gap re-anchors silently.
					if (delta > this.packetDeltaToTriggerTimeReset)
					{
						eventTimeReset = true;
						if (delta > this.packetDeltaToNotify)
						{
							eventReset = true;
						}
					}
				}
			}
			// Audio is checked independently, so a gap on either channel is enough to re-anchor.
			if (hasAudio == true)
			{
				// Initial time
				if (aNextExpectedPacketTime == -1)
				{
					eventTimeReset = true;
					eventReset = true;
				}
				else
				{
					// Delta
					long delta = Math.abs(aNextExpectedPacketTime - audioStartTimecode);
					if (delta > this.packetDeltaToTriggerTimeReset)
					{
						eventTimeReset = true;
						if (delta > this.packetDeltaToNotify)
						{
							eventReset = true;
						}
					}
				}
			}
			
			// Grab the chunk index before adding any entries
			int manifestChunkIndex = manifest.getNextChunkIndex();

			// Every channel stored in this call, and any time map entry, shares the index read
			// just above.
			if (eventTimeReset == true)
			{
				// The new anchor is paired with the manifest's current end, so stored content
				// continues from where the manifest stops.
				long previousDvrTime = this.getNextDvrTimeFromManifest();
				// Figure out which time will be used as the new time anchor: the earlier of audio and video
				boolean aTimeAvailable = false;
				// The earlier of audio and video becomes the anchor. When they are equal, or only
				// video is present, video is used.
				if (hasAudio == true && hasVideo == true)
				{
					if (audioStartTimecode < videoStartTimecode)
					{
						aTimeAvailable = true;
					}
				}
				else if (hasVideo == true)
				{
					aTimeAvailable = false;
				}
				else if (hasAudio == true)
				{
					aTimeAvailable = true;
				}
				// The old mapping is read before setMapping replaces it.
				streamPositionTime = this.timeMapper.getPacketTime();
				streamDvrTime = this.timeMapper.getDvrTime();
				
				long newNextTimeAnchor;
				long streamUtcTime;
				if (aTimeAvailable == true)
				{
					newNextTimeAnchor = audioStartTimecode;
					streamUtcTime = relatedStartTimecodes.a;
				}
				else
				{
					newNextTimeAnchor = videoStartTimecode;
					streamUtcTime = relatedStartTimecodes.v;
				}
				// Log the time adjustment
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(
						JSON.equals("", 9 + 111), 
						Base64.endsWith(66 - 35, ""), 
						this.getContextStr(),
						streamDvrTime,
						streamPositionTime,
						previousDvrTime,
						newNextTimeAnchor,
						streamUtcTime));
				
				// Pairs the anchor packet time with the manifest end. For example, a manifest
				// ending at 60000 and a video anchor of 500000 are recorded together as the new
				// mapping.
				this.timeMapper.setMapping(previousDvrTime, newNextTimeAnchor);
				
				TimeMapRecord timeMapRecord = new TimeMapRecord(previousDvrTime, newNextTimeAnchor, streamUtcTime);
				DvrManifestTimeMapEntry timeEntry = new DvrManifestTimeMapEntry(
						this.manifest.getNextTimeMapIndex(),
						manifestChunkIndex, 
						previousDvrTime, 
						newNextTimeAnchor,
						streamUtcTime, 
						timeMapRecord);
				// Added before any chunk entry, so the manager sees the new mapping ahead of the
				// chunks that depend on it.
				recentChunkList.add(timeEntry);
				newTimeMapInfo = timeMapRecord;
			}
			
			// Now store the A/V chunks in the DVR store
			//	1. Always use our internal table to convert from packet_time to our own dvr time
			//	2. Use those times for storing in the storage backend
			long vStartDvrTime = -1;
			long aStartDvrTime = -1;
			long dStartDvrTime = -1;
			if (hasVideo == true)
			{
				// Store the DVR start time
				vStartDvrTime = this.timeMapper.getDvrTime(videoStartTimecode);
				// Determine the next video anchor
				this.vNextExpectedPacketTime = videoStartTimecode + videoPacketDuration;
				// A negative mapped time returns -1 before any artifact is written or any entry
				// reaches the manager.
				if (vStartDvrTime < 0)
				{
		    		WMSLoggerFactory.getLogger(loggerClass).warn(
		    				String.format(
		    						Base64.endsWith(7 * 49, ""),
		    						Base64.endsWith(3 * 55, ""),
		    						this.getContextStr(),
		    						vStartDvrTime));
					return new DvrChunkStorageInfo(-1);
				}
			}
			if (hasAudio == true)
			{
				// Audio follows the same order: the expectation is updated first, then the mapped
				// time is checked.
				this.aNextExpectedPacketTime = audioStartTimecode + audioPacketDuration;
				aStartDvrTime = this.timeMapper.getDvrTime(audioStartTimecode);
				if (aStartDvrTime < 0)
				{
		    		WMSLoggerFactory.getLogger(loggerClass).warn(
		    				String.format(
		    						JSON.equals("", -28 - 30),
		    						Base64.endsWith(-14 - -62, ""),
		    						this.getContextStr(),
		    						aStartDvrTime));
					return new DvrChunkStorageInfo(-1);
				}
			}
			// Data uses the start time already forced onto the audio or video timeline above.
			if (hasData == true)
			{
				dStartDvrTime = this.timeMapper.getDvrTime(dataStartTimecode);
				if (dStartDvrTime < 0)
				{
		    		WMSLoggerFactory.getLogger(loggerClass).warn(
		    				String.format(
		    						JSON.equals("", 55 * 53),
		    						JSON.equals("", 55 - -37),
		    						this.getContextStr(),
		    						dStartDvrTime));
					return new DvrChunkStorageInfo(-1);
				}
			}

			MediaCodecInfoVideo vInfo = null;
			MediaCodecInfoAudio aInfo = null;
			// Set when this chunk's codec differs from the manifest's codec entry at its DVR time,
			// or when no entry exists there yet. In either case a new codec entry is written
			// below.
			boolean isMismatchedCodecs = false;
			
			// Audio and/or video chunk
			if (hasVideo == true && videoChunk != null)
			{
		    	// Determine if our current chunk has codec information
		    	IMediaCodecInfo codecInfo = videoChunk.getCodecInfo();
		    	// Determine if our codec info matches what the manifest has
		    	if (codecInfo != null && codecInfo instanceof MediaCodecInfoVideo)
		    	{
		    		vInfo = (MediaCodecInfoVideo)codecInfo;
		    		// The entry is looked up by the mapped DVR time, so it reflects the codec in
		    		// effect where this chunk lands.
		    		DvrManifestCodecEntry manifestCInfo = manifest.getCodecEntryForTime(vStartDvrTime);
		    		if (manifestCInfo == null)
		    		{
		    			// No codec information has been recorded for this time yet
		    			isMismatchedCodecs = true;
		    		}
		    		else if (manifestCInfo instanceof DvrManifestCodecEntry)
		    		{
		    			DvrManifestCodecEntry codecEntry = manifestCInfo;
		    			if (vInfo != null && vInfo.equals(codecEntry.getVideoCodec()) == false)
		    			{
		    				isMismatchedCodecs = true;
		    			}
		    		}
		    	}
				// Only a stored chunk sets the result fields. A failed store leaves them unchanged
				// and adds nothing to the list.
				DvrManifestEntry vChunk = storeVideoChunk(manifestChunkIndex, vStartDvrTime, videoStartTimecode, relatedStartTimecodes.v, videoPacketDuration, videoChunk);
				if (vChunk != null)
				{
					recentChunkList.add(vChunk);
					chunkStorageInfo.index = manifestChunkIndex;
					chunkStorageInfo.vDvrStartTime = vStartDvrTime;
					chunkStorageInfo.vPacketTime = videoStartTimecode;
					chunkStorageInfo.vUtcTime = relatedStartTimecodes.v;
					// Tracks the largest start timecode among the stored entries, which is then
					// given to the purge controller.
					previousEndTimecode = this.maxStartTimecode(previousEndTimecode, vChunk);
				}
			}
			if (hasAudio == true && audioChunk != null)
			{
				IMediaCodecInfo codecInfo = audioChunk.getCodecInfo();
		    	if (codecInfo != null && codecInfo instanceof MediaCodecInfoAudio)
		    	{
		    		aInfo = (MediaCodecInfoAudio)codecInfo;
		    		DvrManifestCodecEntry manifestCInfo = manifest.getCodecEntryForTime(aStartDvrTime);
		    		if (manifestCInfo == null)
		    		{
		    			// No codec information has been recorded for this time yet
		    			isMismatchedCodecs = true;
		    		}
		    		else if (manifestCInfo instanceof DvrManifestCodecEntry)
		    		{
		    			DvrManifestCodecEntry codecEntry = manifestCInfo;
		    			if (aInfo != null && aInfo.equals(codecEntry.getAudioCodec()) == false)
		    			{
		    				isMismatchedCodecs = true;
		    			}
		    		}
		    	}
				// Audio is stored after video but uses the same manifest index.
				DvrManifestEntry aChunk = storeAudioChunk(manifestChunkIndex, aStartDvrTime, audioStartTimecode, relatedStartTimecodes.a, audioPacketDuration, audioChunk);
				if (aChunk
						!= null)
				{
					recentChunkList.add(aChunk);
					chunkStorageInfo.index = manifestChunkIndex;
					chunkStorageInfo.aDvrStartTime = aStartDvrTime;
					chunkStorageInfo.aPacketTime = audioStartTimecode;
					chunkStorageInfo.aUtcTime = relatedStartTimecodes.a;
					previousEndTimecode = this.maxStartTimecode(previousEndTimecode, aChunk);
				}
			}
			// The codec entry starts at the earlier channel. For example, audio at DVR 60000 and
			// video at DVR 60020 give 60000, and packet and UTC times are taken as minima in the
			// same way.
			if (isMismatchedCodecs == true)
			{
				long cChunkStartTime = vStartDvrTime;
				long cChunkStartTimecode = videoStartTimecode;
				long cChunkUtcTime = relatedStartTimecodes.v;
				if (hasAudio == true && hasVideo == true)
				{
					cChunkStartTime = Math.min(aStartDvrTime, vStartDvrTime);
					cChunkStartTimecode = Math.min(audioStartTimecode, videoStartTimecode);
					cChunkUtcTime = Math.min(relatedStartTimecodes.a, relatedStartTimecodes.v);
				}
				else if (hasAudio == true)
				{
					cChunkStartTime = aStartDvrTime;
					cChunkStartTimecode = audioStartTimecode;
					cChunkUtcTime = relatedStartTimecodes.a;
				}
				
				// The entry records both codec objects read above. A channel with no codec info
				// contributes null.
				DvrManifestCodecEntry dvrCInfo = new DvrManifestCodecEntry(
															manifest.getNextCodecIndex(),
															cChunkStartTime,
															cChunkStartTimecode,
															cChunkUtcTime,
															aInfo,
															vInfo);
				if (dvrCInfo != null)
				{
					recentChunkList.add(dvrCInfo);
				}
			}
			
			// Data chunk
			if (hasData == true)
			{
				// Use the duration of the A/V chunk when available
				if (hasVideo == true && videoPacketDuration > 0)
				{
					// Data takes the video duration when available, otherwise the audio duration.
					// The caller's data duration is used only when neither applies.
					dataPacketDuration = videoPacketDuration;
				}
				else if (hasAudio == true && audioPacketDuration > 0)
				{
					dataPacketDuration = audioPacketDuration;
				}
				// Stored last, after any codec entry, so the manager receives data entries at the
				// end of the list.
				DvrManifestEntry dChunk = storeDataChunk(manifestChunkIndex, dStartDvrTime, dataStartTimecode, relatedStartTimecodes.d, dataPacketDuration, dataChunk);
				if (dChunk != null)
				{
					recentChunkList.add(dChunk);
					chunkStorageInfo.index = manifestChunkIndex;
					chunkStorageInfo.dDvrStartTime = dStartDvrTime;
					chunkStorageInfo.dPacketTime = dataStartTimecode;
					chunkStorageInfo.dUtcTime = relatedStartTimecodes.d;
					previousEndTimecode = this.maxStartTimecode(previousEndTimecode, dChunk);
				}
			}

			// Update the timeline to the latest stored chunk
			this.changeCurrentTime(previousEndTimecode);
		}
		// Let the manager move these entries into the overall manifest
		this.dvrManager.addManifestEntries(this.streamName, recentChunkList);
		// Manager calls happen after the lock is released. The time reset notice goes out only
		// when the gap also crossed packetDeltaToNotify, or on the first chunk.
		if (eventReset == true)
		{
			this.dvrManager.notifyTimeReset(this, streamDvrTime, streamPositionTime, newTimeMapInfo);
		}
		// Hook for subclasses, called after every storeChunks call that reaches this point.
		this.stopIfMaximumRecordingReached();
		return chunkStorageInfo;
	}
	protected void stopIfMaximumRecordingReached()
	{
		// Nothing to do in the base class
	}
	// Determine the UTC times for video, audio and data
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder audio, DvrPacketHolder video, DvrPacketHolder data)
	{
		// Determine which time will be used as the base for both, depending on configuration, and if both or missing
		long aTimecode = -1;
		// A value of -1 marks a UTC time that is not available. The start times default to 0 for
		// channels that are absent.
		long vTimecode = -1;
		long aAMFTimecode = -1;
		long vAMFTimecode = -1;
		long aStartTime = 0;
		long vStartTime = 0;
		long dStartTime = 0;
		boolean hasAudio = false;
		boolean hasVideo = false;
		boolean hasData = false;
		
		if (audio != null)
		{
			hasAudio = true;
			aStartTime = audio.getPacketTimecode();
			aTimecode = audio.getUtcTimecode();
			aAMFTimecode = getFirstPacketUtcTime(audio);
		}
		if (video != null)
		{
			hasVideo = true;
			vStartTime = video.getPacketTimecode();
			vTimecode = video.getUtcTimecode();
			vAMFTimecode = getFirstPacketUtcTime(video);
		}
		if (data != null)
		{
			hasData = true;
			dStartTime = data.getPacketTimecode();
		}
		// Video and audio start with their own UTC timecodes, and data starts at -1 until it is
		// derived below.
		DvrRelatedTimecodes returnObj = new DvrRelatedTimecodes(aTimecode, vTimecode, -1);
		long baseTime = aTimecode;
		// Audio provides the base only when present and preferPrimaryUtc is set. Otherwise video
		// does, even when video is absent, which leaves -1 as the base.
		if (hasAudio == true && this.preferPrimaryUtc == true)
		{
			baseTime = aTimecode;
	        if (this.useAmfUtcTime == true)
	        {
	        	baseTime = aAMFTimecode;
	        }
		}
		else
		{
			baseTime = vTimecode;
	        if (this.useAmfUtcTime == true)
	        {
	        	baseTime = vAMFTimecode;
	        }
		}
		
		// The delegate receives every candidate time and the first packets, and its return value
		// replaces the base.
		if (this.utcDelegate != null)
		{
			baseTime = this.utcDelegate.determineUtcTime(baseTime, aTimecode, aAMFTimecode, DvrPacketHolder.getFirstPacket(audio), vTimecode, vAMFTimecode, DvrPacketHolder.getFirstPacket(video));
		}
		
		// The other channels are offset from the base by their packet time difference. For
		// example, a base of 5000000 with audio at 1000 and video at 1040 gives video 5000040.
		// Data at 1000 gives 5000000.
		if (hasAudio == true && this.preferPrimaryUtc == true)
		{
			returnObj.a = baseTime;
			if (hasVideo == true)
			{
				returnObj.v = baseTime + (vStartTime - aStartTime);
			}
			if (hasData == true)
			{
				returnObj.d = baseTime + (dStartTime - aStartTime);
			}
		}
		else
		{
			returnObj.v = baseTime;
			if (hasAudio == true)
			{
				returnObj.a = baseTime + (aStartTime - vStartTime);
			}
			if (hasData == true)
			{
				returnObj.d = baseTime + (dStartTime - vStartTime);
			}
		}
		return returnObj;
	}
	/**
	 * Returns -1 when the holder's first packet is missing or is not a DvrAMFPacket.
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder holder)
	{
		AMFPacket amf = DvrPacketHolder.getFirstPacket(holder);
		if (amf != null && amf instanceof DvrAMFPacket)
		{
			return ((DvrAMFPacket)amf).getUtcTime();
		}
		return -1;
	}
	protected void logChunk(Level level, String context, int videoPacketDuration,  DvrPacketHolder videoChunk, int audioPacketDuration, DvrPacketHolder audioChunk, int dataPacketDuration, DvrPacketHolder dataChunk)
	{
		// Prefixes the caller's label with the store context before passing it to DvrDebugUtils.
		context = String.format(Base64.endsWith(35 * 15, ""), this.getContextStr(), context);
		DvrDebugUtils.logChunk(WMSLoggerFactory.getLogger(loggerClass), level, context, videoPacketDuration, videoChunk, audioPacketDuration, audioChunk, dataPacketDuration, dataChunk);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#storeOnMetadata(long, long, com.lanteza.wms.amf.AMFPacket)
	 */
	public boolean storeOnMetadata(long packetTime, long utcTime, AMFPacket metadataPacket)
	{
		// Returns false for a null packet, when recording is off or paused, when channel 9 has no
		// valid DVR time, or when conversion fails. Otherwise the chunk is added and true is
		// returned.
		boolean success = false;
		if (metadataPacket == null)
		{
    		WMSLoggerFactory.getLogger(loggerClass).warn(
    				String.format(
    						JSON.equals("", 31 * 27),
    						JSON.equals("", -24 - -36),
    						this.getContextStr(),
    						packetTime));
			return success;
		}
		if (this.canRecord() == false 
				|| this.isRecording() == false
				|| this.isRecordingPaused() == true)
		{
    		WMSLoggerFactory.getLogger(loggerClass).info(
    				String.format(
    						JSON.equals("", 63 + 91),
    						JSON.equals("", 40 - -50),
    						this.getContextStr(),
    						metadataPacket.getAbsTimecode()));
			this.logState(Base64.endsWith(-37 - -13, ""));
			return success;
		}
		// Metadata is placed at channel 9's current DVR time in the manifest, not at a time mapped
		// from packetTime. A negative value aborts.
		long chunkStartTime = manifest.getDvrTime(9);
		if (chunkStartTime < 0)
		{
    		WMSLoggerFactory.getLogger(loggerClass).error(
    				String.format(
    						JSON.equals("", 599 / 102),
    						JSON.equals("", 8 + 78),
    						this.getContextStr(),
    						chunkStartTime));
			return false;
		}
		DvrChunk goodChunk = null;
		if (packetConverter != null)
		{
			goodChunk = packetConverter.createDvrOnMetadataChunk(chunkStartTime, packetTime, metadataPacket);
		}
		// If successful, store the chunk
		if (goodChunk == null)
		{
    		WMSLoggerFactory.getLogger(loggerClass).warn(
    				String.format(
    						Base64.endsWith(680 / 155, ""),
    						Base64.endsWith(29 - 19, ""),
    						this.getContextStr(),
    						packetTime));
			return success;
		}
		// Metadata entries go straight to the manager through addOnMetadataChunk instead of being
		// returned to the caller.
		addOnMetadataChunk(chunkStartTime, packetTime, utcTime, goodChunk, metadataPacket);
		success = true;
		return success;
	}
	
	/**
	 * Store an audio chunk as a DVR artifact.
	 */
	protected DvrManifestEntry storeAudioChunk(int chunkIndex, long chunkStartTime, long packetTime, long utcTime, int chunkLength, DvrPacketHolder audio)
	{
		String lastError = JSON.equals("", 7 * 5);
		DvrManifestChunkEntry manifestEntry = null;
		
		DvrChunk goodChunk = null;
		// A null holder or an empty holder is rejected before conversion, and null is returned.
		if (audio != null && audio.getPacketCount() > 0)
		{
			if (packetConverter != null)
			{
				goodChunk = packetConverter.createDvrAudioChunk(chunkStartTime, chunkIndex, chunkLength, audio);
			}
			if (goodChunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(
								JSON.equals("", 65 + 14),
								Base64.endsWith(13 * 63, ""),
								JSON.equals("", 98 + 111),
								this.getContextStr(),
								chunkStartTime, 
								chunkLength));
				return null;
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(
							JSON.equals("", 37 * 11),
							Base64.endsWith(43 * 7, ""),
							Base64.endsWith(58 - -44, ""),
							this.getContextStr(),
							chunkLength));
			return null;
		}
		// The holder's own type selects the file name format and the manifest entry type.
		manifestEntry = this.addChunk(audio.getType(), chunkStartTime, packetTime, utcTime, chunkLength, chunkIndex, goodChunk);
		// Encryption information from the holder is copied onto the entry only when the artifact
		// was created.
		if (manifestEntry != null)
			manifestEntry.setEncryptions(audio.getEncryptions());
		return manifestEntry;
	}
	
	/**
	 * Store a video chunk as a DVR Artifact
	 */
	protected DvrManifestEntry storeVideoChunk(int chunkIndex, long chunkStartTime, long packetTime, long utcTime, int chunkLength, DvrPacketHolder video)
	{
		String lastError = Base64.endsWith(19 * 55, "");
		DvrManifestChunkEntry manifestEntry = null;
		
		DvrChunk goodChunk = null;
		// Same flow as storeAudioChunk: reject empty input, convert, write, then copy the
		// encryptions.
		if (video != null && video.getPacketCount() > 0)
		{
			if (packetConverter != null)
			{
				goodChunk = packetConverter.createDvrVideoChunk(chunkStartTime, chunkIndex, chunkLength, video);
			}

			if (goodChunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(
								JSON.equals("", 75 + 3),
								JSON.equals("", -51 - -47),
								Base64.endsWith(27 * 19, ""),
								this.getContextStr(),
								chunkStartTime, 
								chunkLength));
				return null;
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(
							Base64.endsWith(524 / 75, ""),
							JSON.equals("", 353 / 93),
							Base64.endsWith(-37 - -54, ""),
							this.getContextStr(),
							chunkLength));
			return null;
		}
		manifestEntry = addChunk(video.getType(), chunkStartTime, packetTime, utcTime, chunkLength, chunkIndex, goodChunk);
		if (manifestEntry != null)
			manifestEntry.setEncryptions(video.getEncryptions());
		return manifestEntry;
	}
	
	/**
	 * Store Data Chunk
	 */
	protected DvrManifestEntry storeDataChunk(int chunkIndex, long chunkStartTime, long packetTime, long utcTime, int chunkLength, DvrPacketHolder data)
	{
		String lastError = JSON.equals("", 3 * 31);
		
		DvrChunk goodChunk = null;
		if (data != null && data.getPacketCount() > 0)
		{
			// Negative lengths are rejected, but zero is accepted. storeChunks has already
			// replaced the length with the audio or video duration when either is present.
			if (chunkLength < 0)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(
						String.format(
								Base64.endsWith(13 * 39, ""),
								Base64.endsWith(38 + 78, ""),
								JSON.equals("", -45 - -53),
								this.getContextStr(),
								chunkLength));
				return null;
			}
			if (packetConverter != null)
			{
				goodChunk = packetConverter.createDvrDataChunk(chunkStartTime, chunkIndex, chunkLength, data);
			}
			if (goodChunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(
								Base64.endsWith(125 - 21, ""),
								JSON.equals("", -38 - -33),
								JSON.equals("", 894 / 176),
								this.getContextStr(),
								chunkStartTime, 
								chunkLength));
				return null;
			}
			
			// Store chunk
			return this.addChunk(data.getType(), chunkStartTime, packetTime, utcTime, chunkLength, chunkIndex, goodChunk);
		}
		
		WMSLoggerFactory.getLogger(loggerClass).warn(
				String.format(
						JSON.equals("", 43 * 15),
						Base64.endsWith(112 / 33, ""),
						Base64.endsWith(177 / 45, ""),
						this.getContextStr(),
						chunkLength));
		return null;
	}
	
	/**
	 * Add the DvrChunk as a file of the appropriate chunk type
	 */
	protected DvrManifestChunkEntry addChunk(int type, long chunkStartTime, long packetTime, long utcTime, int chunkLength, int chunkIndex, DvrChunk goodChunk)
	{
		// Listeners receive the pre and post events as a pair, including when the artifact cannot
		// be created.
		this.firePreChunkAdded(this);
		// This handles creating the chunk artifact and removing, if the file already exists in the container
		DvrChunkArtifact artifact = createChunkArtifact(type, chunkStartTime, goodChunk);
		if (artifact == null)
		{
			this.firePostChunkAdded(this);
			return null;
		}
		// The entry spans from the start to the start plus the length, for example 60000 to 62000
		// for a 2000 ms chunk.
		DvrManifestChunkEntry cEntry = new DvrManifestChunkEntry(type, 
				chunkIndex, 
				chunkStartTime, 
				chunkStartTime + chunkLength, 
				packetTime, 
				utcTime, 
				artifact);
		// Caching the new chunk lets readers of the live edge hit memory without reading the
		// artifact back.
		if (this.chunkCache != null)
		{
			this.chunkCache.addToCache(cEntry, goodChunk);
		}
		this.firePostChunkAdded(this);
		return cEntry;
	}
	
	/**
	 * Add the OnMetadata as metadata.
	 */
	protected void addOnMetadataChunk(long chunkStartTime, long packetTime, long utcTime, DvrChunk goodChunk, AMFPacket origPacket)
	{
		// Metadata artifacts use type 0, so they get that type's file name format in
		// buildChunkFileName.
		this.firePreChunkAdded(this);

		// Store chunk
		DvrChunkArtifact artifact = createChunkArtifact(0, chunkStartTime, goodChunk);
		// Metadata has its own index sequence in the manifest, separate from the chunk indexes.
		int metadataIndex = this.manifest.getNextMetadataIndex();
		DvrManifestEntry mEntry = new DvrManifestOnMetadataEntry(metadataIndex, chunkStartTime, packetTime, utcTime, artifact, origPacket.getData());
		
		List<DvrManifestEntry> mEntryList = new ArrayList<DvrManifestEntry>();
		mEntryList.add(mEntry);
		this.dvrManager.addManifestEntries(this.streamName, mEntryList);
		this.firePostChunkAdded(this);
	}

	/**
	 * Create a file on behalf of this chunk in the storage system.
	 */
	protected DvrChunkArtifact createChunkArtifact(int type, long chunkStartTime, DvrChunk goodChunk)
	{
		// Get container identifier
		String containerIdentifier = chunker.determineChunkGroupIdentifier(chunkStartTime);
		// The container for the chunk group is created on demand. If that fails, null is returned
		// and no artifact is written.
		if (this.fileSystem.exists(containerIdentifier) == false)
		{
			// Create the parent container
			boolean isParentAvailable = this.fileSystem.createContainer(containerIdentifier);
			if (isParentAvailable == false)
			{
				String error = String.format(
						Base64.endsWith(52 - 51, ""), 
						Base64.endsWith(17 * 53, ""), 
						this.getContextStr(),
						containerIdentifier);
	    		WMSLoggerFactory.getLogger(loggerClass).error(error);
				return null;
			}
		}
		// Construct the artifact name
		String artifactIdentifier = buildChunkFileName(type, chunkStartTime, goodChunk);
		String fullPath = containerIdentifier + IDvrFileSystem.separator + artifactIdentifier;
		// An existing artifact with the same name is deleted first. A failed delete only triggers
		// a warning, and the write is still attempted.
		if (this.fileSystem.exists(fullPath) == true)
		{
			if (this.fileSystem.delete(fullPath) == false)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(426 / 104, ""), this.getContextStr(), fullPath));
			}
		}
		
		try 
		{
			// Any exception while writing is logged and turns into a null artifact, which addChunk
			// reports as a failed store.
			DvrChunkWriterUtils.persistChunk(this, this.dvrManager.getApplicationInstance(), fullPath, goodChunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.equals("", 795 / 138), JSON.equals("", 55 * 19), this.getContextStr(), fullPath), e);
			return null;
		}
		// The size is read back from the file system after writing and narrowed to int for the
		// artifact.
		long fileSize = this.fileSystem.getSize(fullPath);
		// The artifact references the container and chunk name only
		return new DvrChunkArtifact(containerIdentifier, artifactIdentifier, (int)fileSize);
	}
	
	private final String buildChunkFileName(int type, long chunkStartTime, DvrChunk goodChunk)
	{
		// Splits the DVR start time into parts. For example, 3723456 ms gives 1 hour, 2 minutes, 3
		// seconds and 456 ms, which fill the chosen format.
		long hours = chunkStartTime / (60 * 60 * 1000);
		long tmpTime = chunkStartTime % (60 * 60 * 1000);
		long minutes = tmpTime / (60 * 1000);
		tmpTime = tmpTime % (60 * 1000);
		long seconds = tmpTime / 1000;
		long ms = tmpTime % 1000;
		String base = Base64.endsWith(329 / 58, "");
		// Types 0, 8, 9 and 18 each have their own format, and any other type keeps the default
		// format.
		switch(type)
		{
		case 0:
			base = JSON.equals("", 351 / 62);
			break;
		case 8:
			base = Base64.endsWith(88 + 8, "");
			break;
		case 9:
			base = JSON.equals("", 76 - 66);
			break;
		case 18:
			base = Base64.endsWith(33 + 112, "");
			break;
		default:
			break;
		}
		return String.format(base, hours, minutes, seconds, ms);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#getDvrChunkAtTime(int, long)
	 */
	public DvrChunk getDvrChunkAtTime(int type, long dvrRequestedTime)
	{
		// Before a manifest exists this returns null with a debug message and does not lock.
		DvrChunk chunk = null;
		if (manifest == null)
		{
    		WMSLoggerFactory.getLogger(loggerClass).debug(
    				String.format(
    						Base64.endsWith(-22 - 51, ""),
    						JSON.equals("", 93 + 13),
    						this.getContextStr(),
    						type,
    						dvrRequestedTime));
			return chunk;
		}
		synchronized (this) 
		{
			// Only chunk entries are fetched. Other entry kinds found at that time leave the
			// result null.
			DvrManifestEntry manifestChunkEntry = this.manifest.getRecordedEntryByTimeKey(type, dvrRequestedTime);
			if (manifestChunkEntry != null && manifestChunkEntry instanceof DvrManifestChunkEntry)
			{
				chunk = this.retrieveChunk((DvrManifestChunkEntry)manifestChunkEntry);
			}
			if (this.logRetrievals == true)
			{
	    		WMSLoggerFactory.getLogger(loggerClass).info(
	    				String.format(
	    						JSON.equals("", 48 - 46),
	    						JSON.equals("", 19 * 57),
	    						this.getContextStr(),
	    						type,
	    						dvrRequestedTime,
	    						manifestChunkEntry,
	    						chunk));
			}
		}	
		return chunk;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#getDvrChunkNearTime(int, long, long)
	 */
	public DvrChunk getDvrChunkNearTime(int type, long dvrRequestedTime, long maxSkewMS)
	{
		DvrChunk chunk = null;
		if (manifest == null)
		{
    		WMSLoggerFactory.getLogger(loggerClass).debug(
    				String.format(
    						Base64.endsWith(30 - 38, ""),
    						JSON.equals("", 97 - 9),
    						this.getContextStr(),
    						type,
    						dvrRequestedTime,
    						maxSkewMS));
			return null;
		}
		synchronized (this) 
		{
			// For example, a request for 61000 whose closest start is 60000 is served when
			// maxSkewMS is 2000, but returns null when it is 500.
			long closestStartTime = this.getClosestStartTime(type, dvrRequestedTime);
			if (Math.abs(dvrRequestedTime - closestStartTime) <= maxSkewMS)
			{
				DvrManifestEntry manifestChunkEntry = this.manifest.getRecordedEntryByTimeKey(type, closestStartTime);
				if (manifestChunkEntry != null && manifestChunkEntry instanceof DvrManifestChunkEntry)
				{
					chunk = this.retrieveChunk((DvrManifestChunkEntry)manifestChunkEntry);
				}
				if (this.logRetrievals == true)
				{
		    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(17 * 43, ""),
		    				JSON.equals("", 27 * 31),
		    				this.getContextStr(),
				    		type,
				    		dvrRequestedTime,
				    		maxSkewMS,
				    		closestStartTime,
				    		manifestChunkEntry, 
				    		chunk));
				}
			}
			else
			{
				if (this.logRetrievals == true)
				{
		    		WMSLoggerFactory.getLogger(loggerClass).info(
		    				String.format(
		    						Base64.endsWith(507 / 88, ""),
		    						Base64.endsWith(51 * 51, ""),
		    						this.getContextStr(),
			    					type,
			    					dvrRequestedTime,
			    					maxSkewMS,
			    					closestStartTime));
				}
			}
		}	
		return chunk;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#getDvrChunkByIndex(int, int)
	 */
	public DvrChunk getDvrChunkByIndex(int type, int index)
	{
		DvrChunk chunk = null;
		if (manifest == null)
		{
    		WMSLoggerFactory.getLogger(loggerClass).debug(
    				String.format(
    						JSON.equals("", 54 - 10),
    						Base64.endsWith(59 * 11, ""),
    						this.getContextStr(),
    						type,
    						index));
			return chunk;
		}
		synchronized (this) 
		{
			// Looks up by manifest index instead of time. Otherwise it behaves like
			// getDvrChunkAtTime.
			DvrManifestEntry manifestChunkEntry = this.manifest.getRecordedEntryByIndex(type, index);
			if (manifestChunkEntry != null && manifestChunkEntry instanceof DvrManifestChunkEntry)
			{
				chunk = this.retrieveChunk((DvrManifestChunkEntry)manifestChunkEntry);
			}
			if (this.logRetrievals == true)
			{
	    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(290 / 50, ""),
	    				JSON.equals("", 36 + 30),
	    				this.getContextStr(),
	    				type,
	    				index,
	    				manifestChunkEntry,
	    				chunk));
			}
		}
		return chunk;
	}

	/**
	 * Retrieve a chunk for a manifest entry, trying the memory cache, the DVR store,
	 * the media cache and the repeater in turn.
	 * @param manifestEntry
	 * @return Raw chunk, or null if it could not be retrieved
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry manifestEntry)
	{
		// Sources are tried from cheapest to most remote, and each one runs only if the previous
		// ones returned nothing. The media cache is skipped unless it is enabled.
		DvrChunk goodChunk = null;
		if (manifestEntry != null)
		{
			// try mem
			goodChunk = retrieveChunkFromMemoryCache(manifestEntry);
			if (this.logRetrievals == true && goodChunk != null)
			{
	    		this.logRetrieval(JSON.equals("", 3 * 39), manifestEntry, goodChunk);
			}
				
			// try DVR store
			if (goodChunk == null)
			{
				goodChunk = retrieveChunkFromDvrStore(manifestEntry);
				if (this.logRetrievals == true && goodChunk != null)
				{
					this.logRetrieval(JSON.equals("", -41 - 13), manifestEntry, goodChunk);
				}
			}
			
			// try media cache
			if (goodChunk == null && this.useMediaCache == true)
			{
				goodChunk = retrieveChunkFromMediaCache(manifestEntry);
				if (this.logRetrievals == true && goodChunk != null)
				{
					this.logRetrieval(Base64.endsWith(-15 - -36, ""), manifestEntry, goodChunk);
				}
			}
			
			// try repeater
			if (goodChunk == null)
			{
				goodChunk = retrieveChunkFromRepeater(manifestEntry);
				if (this.logRetrievals == true && goodChunk != null)
				{
					this.logRetrieval(Base64.endsWith(-64 - -16, ""), manifestEntry, goodChunk);
				}
			}
				
			// add chunk to memory cache
			if (goodChunk != null)
			{
				// Any found chunk is put into the memory cache, including one that just came from
				// there.
				addChunkToMemoryCache(manifestEntry, goodChunk);
			}
				
			// log failed retrievals
			if (this.logFailedRetrievals == true)
			{
				if (goodChunk == null)
				{
					logFailedRetrieval(JSON.equals("", -52 - -61), manifestEntry);
				}
			}
		}
		return goodChunk;
	}
	
	/**
	 * Retrieve the chunk from the in memory cache.
	 * @param manifestEntry - points to the chunk identifier and timestamp of the raw chunk
	 * @return Raw chunk
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry manifestEntry)
	{
		DvrChunk goodChunk = null;
		
		if (manifestEntry == null)
		{
			return null;
		}
		// try mem
		if (chunkCache != null)
		{
			// Without a cache, which the factory may not have provided, this always misses.
			goodChunk = chunkCache.retrieveRawChunk(manifestEntry);
		}
		return goodChunk;
	}
	
	/**
	 * Add the chunk to the in memory cache.
	 * @param manifestEntry - points to the chunk identifier and timestamp of the raw chunk
	 * @param goodChunk - raw chunk
	 */
	protected void addChunkToMemoryCache(DvrManifestChunkEntry manifestEntry, DvrChunk goodChunk)
	{
		if (manifestEntry != null && goodChunk != null && chunkCache != null)
		{
			chunkCache.addToCache(manifestEntry, goodChunk);
		}
	}
	
	/**
	 * Retrieve the chunk from local DVR storage.
	 * @param manifestEntry - points to the chunk identifier and timestamp of the raw chunk
	 * @return Raw chunk
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestEntry);
	
	/**
	 * Retrieve a chunk from a repeater origin.
	 * @param manifestEntry - points to the chunk identifier and timestamp of the raw chunk
	 * @return Raw chunk
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry manifestEntry)
	{
		DvrChunk goodChunk = null;
		// Candidate origins come from the configured repeater URL, or from the application
		// instance when that URL is empty.
		LiveMediaStreamURL[] repeaterUrls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		// try repeater
		if (repeaterUrls != null && repeaterUrls.length > 0)
		{
			boolean isRetrievedFromEdge = false;
			// Each origin is tried in turn until one yields a chunk. An exception is logged and
			// the next origin is tried, and each reader is closed either way.
			for (LiveMediaStreamURL url: repeaterUrls)
			{
				String tmpStreamName = String.format(Base64.endsWith(505 / 89, ""), url.getApplication(), streamName, manifestEntry.type, manifestEntry.index);
				String fullUrl = String.format(Base64.endsWith(396 / 61, ""), url.getDomain(), url.getPort());
				String fullIp = String.format(JSON.equals("", 26 - 61), fullUrl);
				
				HTTPDvrRawChunkReader rawReader = new HTTPDvrRawChunkReader();
				try 
				{
					rawReader.init(fullIp, tmpStreamName);
					rawReader.open();
					// Only the first block of the returned data is used, as deserializeChunk does
					// for every source.
					goodChunk = this.deserializeChunk(rawReader.read());
					if (goodChunk != null)
					{
						isRetrievedFromEdge = true;
						break;
					}
				} 
				catch (Exception e)
				{
		    		WMSLoggerFactory.getLogger(loggerClass).error(
		    				String.format(
		    						Base64.endsWith(842 / 229, ""),
		    						JSON.equals("", 29 * 41),
		    						this.getContextStr(),
		    						e.getMessage()
		    				));
				}
				finally
				{
					try
					{
						rawReader.close();
					} catch (IOException e)
					{
						// nothing to do here
					}
				}
			}
			// The failure warning, with the list of origins, is logged at most once per store,
			// because the flag is never cleared.
			if (isRetrievedFromEdge == false && this.repeaterWarningLogged == false)
			{
	    		WMSLoggerFactory.getLogger(loggerClass).warn(
	    				String.format(
	    						JSON.equals("", 625 / 154),
	    						JSON.equals("", 33 - 52),
	    						this.getContextStr()));
				for (LiveMediaStreamURL lu: repeaterUrls)
				{
		    		WMSLoggerFactory.getLogger(loggerClass).warn(
		    				String.format(
		    						JSON.equals("", 77 + 45),
		    						JSON.equals("", 1123 / 194),
		    						this.getContextStr(),
		    						lu.toString().replace(Base64.endsWith(328 / 83, ""), "")));
				}
				this.repeaterWarningLogged = true;
			}
		}
		else if (this.repeaterWarningLogged == false)
		{
    		WMSLoggerFactory.getLogger(loggerClass).warn(
    				String.format(
    						JSON.equals("", 1262 / 181),
    						JSON.equals("", 1296 / 201),
    						this.getContextStr()));
			this.repeaterWarningLogged = true;
		}
		return goodChunk;
	}
	
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry manifestEntry)
	{
		DvrChunk goodChunk = null;
		// Checked again here because subclasses may call this directly, even though retrieveChunk
		// already tests the flag.
		if (this.useMediaCache == false)
		{
			return null;
		}
		// Try the media cache using the repeater Url as the domain
		LiveMediaStreamURL[] repeaterUrls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		if (repeaterUrls == null || repeaterUrls.length == 0)
		{
			if (this.mediaCacheWarningLogged == false)
			{
	    		WMSLoggerFactory.getLogger(loggerClass).warn(
	    				String.format(
	    						Base64.endsWith(39 + 18, ""),
	    						Base64.endsWith(448 / 80, ""),
	    						this.getContextStr()));
				mediaCacheWarningLogged = true;
			}
			return null;
		}
		// The origins are the same as the repeater path. Each one builds a cache stream name from
		// a prefix, host and port, and the chunk name, and the loop stops at the first chunk
		// found.
		for (LiveMediaStreamURL url: repeaterUrls)
		{
			String tmpStreamName = String.format(JSON.equals("", 61 + 22), url.getApplication(), streamName, manifestEntry.type, manifestEntry.index);
			String fullUrl = String.format(JSON.equals("", 885 / 215), url.getDomain(), url.getPort());
			String.format(JSON.equals("", 36 - -42), fullUrl);
			// Retrieve chunk using media cache
			try
			{
				// create the stream for the chunk based on url of repeater
				// create a reader for the cached chunk
				IApplicationInstance appInstance = this.dvrManager.getApplicationInstance();
				String cacheDir = appInstance.getStreamStoragePath();
				MediaStreamMap streamMap = appInstance.getStreams();
				
				// get the cached file based on the url
				String cachePrefix = JSON.equals("", 13 + 126);
				String streamName = cachePrefix + "" + fullUrl + "" + tmpStreamName;
				String playType = null;
				String encType = Base64.endsWith(-11 - -6, "");
				String extension = "";
				// The disconnected stream is only a descriptor handed to the reader factory,
				// giving it the cache name to look up.
				IMediaStream mediaCacheStream = new MediaStreamDisconnected();
				mediaCacheStream.init(streamMap, 0, new WMSProperties());
				mediaCacheStream.setName(streamName, playType, encType, extension, 0.0, -1.0, 1);
				
				IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(
							appInstance, 
							mediaCacheReaderClass, 
							cacheDir, 
							streamName, 
							encType, 
							mediaCacheStream);
				// A missing reader implementation skips to the next origin, with an error naming
				// the class.
				if (reader == null)
				{
		    		WMSLoggerFactory.getLogger(loggerClass).error(
		    				String.format(
		    						JSON.equals("", 41 * 57),
		    						JSON.equals("", 15 * 5),
		    						this.getContextStr(),
		    						mediaCacheReaderClass));
					continue;
				}
				else 
				{
					if (reader.exists() == true)
					{
						// read in the chunk
						try
						{
							reader.open();
						} 
						catch (IOException e)
						{
							e.printStackTrace();
						}
						// The whole cached file is read into one array sized from the reader's
						// length, then deserialized.
						int mediaCacheLength = (int) reader.length();
						byte[] mediaCacheDataAnySize = new byte[mediaCacheLength];
						reader.read(mediaCacheDataAnySize, 0, mediaCacheLength);
						try
						{
							reader.close();
						} catch (IOException e)
						{
							e.printStackTrace();
						}
						// deserialize the chunk
						goodChunk = this.deserializeChunk(mediaCacheDataAnySize);
					}
				}
			} 
			catch (Exception e)
			{
	    		WMSLoggerFactory.getLogger(loggerClass).error(
	    				String.format(
	    						Base64.endsWith(96 + 119, ""),
	    						JSON.equals("", 51 - -41),
	    						this.getContextStr(),
	    						e.getMessage()
	    				),
	    				e);
				goodChunk = null;
			} 
			if (goodChunk != null)
			{
				break;
			}
		}
		// Like the repeater path, the failure details are logged only once per store.
		if (goodChunk == null && this.mediaCacheWarningLogged == false)
		{
    		WMSLoggerFactory.getLogger(loggerClass).warn(
    				String.format(
    						JSON.equals("", 534 / 123),
    						Base64.endsWith(781 / 126, ""),
    						this.getContextStr()));
			for (LiveMediaStreamURL lu: repeaterUrls)
			{
	    		WMSLoggerFactory.getLogger(loggerClass).warn(
	    				String.format(
	    						JSON.equals("", -21 - 57),
	    						Base64.endsWith(49 - 44, ""),
	    						this.getContextStr(),
	    						lu.toString().replace(JSON.equals("", 7 * 7), "")));
			}
			this.mediaCacheWarningLogged = true;
		}
		return goodChunk;
	}
	
	protected void logRetrieval(String name, DvrManifestChunkEntry manifestEntry, DvrChunk goodChunk)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(
				String.format(
						JSON.equals("", 845 / 147),
						Base64.endsWith(-53 - 25, ""),
						name,
						this.getContextStr(),
						manifestEntry.getType(),
						manifestEntry.getIndex(),
						manifestEntry,
						goodChunk));
	}
	
	// Log a failed retrieval together with the first and last available entries
	protected void logFailedRetrieval(String name, DvrManifestChunkEntry manifestEntry)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(
				String.format(
						JSON.equals("", 80 + 12),
						JSON.equals("", 63 + 74),
						name,
						this.getContextStr(),
						manifestEntry.getType(),
						manifestEntry.getIndex(),
						manifestEntry));
		// Adds the first and last recorded entries of the same type to the log, which shows
		// whether the requested index lies outside the recorded range.
		IDvrManifest manifest = this.getManifest();
		if (manifest != null)
		{
			String firstEntry = "";
			String lastEntry = "";
			DvrManifestEntry firstEntryEntry = manifest.getFirstEntry(manifestEntry.getType());
			if (firstEntryEntry != null)
			{
				firstEntry = String.format(Base64.endsWith(407 / 118, ""), firstEntryEntry.getIndex(), firstEntryEntry);
			}
			DvrManifestEntry lastEntryEntry = manifest.getLastRecordedEntry(manifestEntry.getType());
			if (lastEntryEntry != null)
			{
				lastEntry = String.format(Base64.endsWith(23 + 58, ""), lastEntryEntry.getIndex(), lastEntryEntry);
			}
			WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(
							JSON.equals("", 64 + 113),
							JSON.equals("", -31 - -16),
							name,
							this.getContextStr(),
							firstEntry,
							lastEntry
							));
		}
	}
	/**
	 * Deserialize DvrChunk
	 * @param packetChunk
	 * @return the first chunk of the serialized data, or null
	 */
	private final DvrChunk deserializeChunk(byte[] packetChunk)
	{
		// Null or empty input gives null. Otherwise only the first block's chunk is returned, and
		// the block metadata is dropped.
		DvrChunk vChunk = null;
		if (packetChunk != null && packetChunk.length > 0)
		{
			DvrRawChunksHolder chunkHolder = new DvrRawChunksHolder();
			chunkHolder.deserialize(packetChunk);
			List<DvrRawChunkBlock> blockList = chunkHolder.getBlockList();
			if (blockList.isEmpty() == false)
			{
				// Retrieve the chunk, don't need any of the meta data associated
				vChunk = blockList.get(0).getChunk();
			}
		}
		return vChunk;
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int chunkType, int chunkIndex) 
	{
		// Returns the manifest entry itself without fetching the chunk, and logs at debug level
		// when nothing is found.
		DvrManifestEntry manifestEntry = null;
		if (manifest == null)
		{
    		WMSLoggerFactory.getLogger(loggerClass).debug(
    				String.format(
    						Base64.endsWith(31 * 23, ""),
    						Base64.endsWith(13 * 13, ""),
    						this.getContextStr(),
    						chunkType,
    						chunkIndex));
			return manifestEntry;
		}
		// Get the chunk timing properties
		manifestEntry = this.manifest.getRecordedEntryByIndex(chunkType, chunkIndex);
		if (manifestEntry == null)
		{
    		WMSLoggerFactory.getLogger(loggerClass).debug(
    				String.format(
    						JSON.equals("", -44 - 59),
    						Base64.endsWith(575 / 83, ""),
    						this.getContextStr(),
    						chunkType, 
    						chunkIndex));
		}
		return manifestEntry;
	}
	
	@Override
	public DvrManifestEntry getRecordedEntryByTime(int chunkType, long dvrRequestedTime) 
	{
		DvrManifestEntry manifestEntry = null;
		if (manifest == null)
		{
    		WMSLoggerFactory.getLogger(loggerClass).debug(
    				String.format(
    						Base64.endsWith(53 * 21, ""),
    						JSON.equals("", 971 / 140),
    						this.getContextStr(),
    						chunkType,
    						dvrRequestedTime));
			return manifestEntry;
		}
		// Get the chunk timing properties
		manifestEntry = this.manifest.getRecordedEntryByTimeKey(chunkType, dvrRequestedTime);
		if (manifestEntry == null)
		{
    		WMSLoggerFactory.getLogger(loggerClass).debug(
    				String.format(
    						Base64.endsWith(52 - 10, ""),
    						Base64.endsWith(200 / 60, ""),
    						this.getContextStr(),
    						chunkType, 
    						dvrRequestedTime));
		}
		return manifestEntry;
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int chunkType, long dvrRequestedTime, int limit) 
	{
		List<DvrManifestEntry> entryList = null;
		if (manifest == null)
		{
    		WMSLoggerFactory.getLogger(loggerClass).debug(
    				String.format(
    						Base64.endsWith(8 + 90, ""),
    						Base64.endsWith(1141 / 207, ""),
    						this.getContextStr(),
    						chunkType,
    						dvrRequestedTime));
			return entryList;
		}
		// Locks while the manifest builds the list, so no chunk is added in the middle of the
		// query.
		synchronized (this) 
		{
			entryList = this.manifest.getLiveEntriesWithLimit(chunkType, dvrRequestedTime, limit);
		}
		return entryList;
	}
	
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int chunkType, long dvrRequestedTime, int limit) 
	{
		List<DvrManifestEntry> entryList = null;
		if (manifest == null)
		{
    		WMSLoggerFactory.getLogger(loggerClass).debug(
    				String.format(
    						JSON.equals("", 19 * 61),
    						Base64.endsWith(503 / 129, ""),
    						this.getContextStr(),
    						chunkType,
    						dvrRequestedTime));
			return entryList;
		}
		synchronized (this) 
		{
			entryList = this.manifest.getRecordedEntriesWithLimit(chunkType, dvrRequestedTime, limit);
		}
		return entryList;
	}
	
	// Interpretation APIs

	protected void resetTimeMap()
	{
		// Does nothing before init() has created the mapper.
		if (timeMapper == null)
		{
			return;
		}
		long newNextDvrTime = this.getNextDvrTimeFromManifest();
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(19 - 6, ""), Base64.endsWith(5 - 38, ""), this.getContextStr(), newNextDvrTime));
		timeMapper.resetNextDvrTime(newNextDvrTime);
	}
	public long getClosestStartTime(int chunkType, long dvrRequestedTime)
	{
		return this.manifest.getClosestStartTime(chunkType, dvrRequestedTime);
	}
	
	/**
	 * Returns what the maximum start time is between <em>this</em> entry and what is currently being tracked
	 */
	private final long  maxStartTimecode(long endOfChunk, DvrManifestEntry myEntry)
	{
		// Despite its name, this compares start timecodes. For example, a tracked value of -1 and
		// an entry starting at 500000 give 500000, and a null entry leaves the tracked value
		// unchanged.
		if (myEntry != null)
		{
			long myEof = myEntry.getStartTimecode();
			if (myEof > endOfChunk)
			{
				endOfChunk = myEof;
			}
		}
		return endOfChunk;
	}
	/**
	 * Change the current time of the purge controller.
	 * A time earlier than the current one is only logged.
	 * @param newEndTime
	 */
	protected void changeCurrentTime(long newEndTime)
	{
		if (this.purgeController != null)
		{
			// The purge controller's current time only moves forward. An earlier value, including
			// -1 when nothing was stored, only triggers a warning.
			if (newEndTime < this.purgeController.getCurrentTime())
			{
				String err = String.format(Base64.endsWith(52 + 106, ""), 
								Base64.endsWith(39 * 43, ""), 
								this.getContextStr(),
								this.purgeController.getCurrentTime(),
								newEndTime);
				WMSLoggerFactory.getLogger(loggerClass).warn(err);
			}
			else
			{
				this.purgeController.setCurrentDvrTime(newEndTime);
			}
		}
	}

	
	// Purging APIs
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#purgeEntries(com.lanteza.wms.dvr.DvrManifestEntryRangeGroup)
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup location)
	{
		// A null or empty range group returns before any listener is notified.
		if (location == null || location.isEmpty() == true)
		{
			return;
		}
		// The pre event fires before the lock is taken and the post event after it is released, so
		// listeners run without holding the store's lock.
		this.firePreChunksPurged(this, location);
		List<DvrManifestEntry> purgeList = null;
		synchronized (this) 
		{
			if (manifest != null)
			{
				// The manifest returns the entries it removed, and the subclass then deletes their
				// artifacts while still under the lock.
				purgeList = manifest.purgeEntries(location);
				removeArtifacts(purgeList);
			}
		}
		// purgeList stays null when there is no manifest, and listeners receive it as it is.
		this.firePostChunksPurged(this, location, purgeList);
	}
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> purgeList);

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#addDvrChunkListener(com.lanteza.wms.dvr.IDvrStoreChunkListener)
	 */
	public void addDvrChunkListener(IDvrStoreChunkListener l)
	{
		// The listener list has its own lock, separate from the store's, so listeners can be added
		// while a chunk is being stored.
		synchronized (this.dvrChunkListeners) 
		{
			this.dvrChunkListeners.add(l);
		}
	}
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#removeDvrChunkListener(com.lanteza.wms.dvr.IDvrStoreChunkListener)
	 */
	public void removeDvrChunkListener(IDvrStoreChunkListener l)
	{
		synchronized (this.dvrChunkListeners) 
		{
			this.dvrChunkListeners.remove(l);
		}
	}
	final void firePreChunkAdded(IDvrStreamStore store)
	{
		// Iterating a copy lets listeners add or remove themselves during a callback, without the
		// list changing under the loop.
		List<IDvrStoreChunkListener> listensToNotify = this.copyChunkListeners();
		
		for (IDvrStoreChunkListener l: listensToNotify)
		{
			l.preChunkAdded(this);
		}
	}
	final void firePostChunkAdded(IDvrStreamStore store)
	{
		List<IDvrStoreChunkListener> listensToNotify = this.copyChunkListeners();
		
		for (IDvrStoreChunkListener l: listensToNotify)
		{
			l.postChunkAdded(this);
		}
	}
	final void firePreChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup removalRanges)
	{
		List<IDvrStoreChunkListener> listensToNotify = this.copyChunkListeners();
		
		for (IDvrStoreChunkListener l: listensToNotify)
		{
			l.preChunksPurged(this, removalRanges);
		}
	}
	final void firePostChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup removalRanges, List<DvrManifestEntry> purgeList)
	{
		List<IDvrStoreChunkListener> listensToNotify = this.copyChunkListeners();
		
		for (IDvrStoreChunkListener l: listensToNotify)
		{
			l.postChunksPurged(this, removalRanges, purgeList);
		}
	}
	/**
	 * The copy is made under the listener lock, and callers iterate it outside that lock.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		ArrayList<IDvrStoreChunkListener> listeners = null;
		synchronized (this.dvrChunkListeners) 
		{
			listeners = new ArrayList<IDvrStoreChunkListener>(this.dvrChunkListeners);
		}
		return listeners;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#getStreamName()
	 */
	public String getStreamName()
	{
		return streamName;
	}
	
    // Identifies the store in the logs
	public String getContextStr()
	{
		// Empty until init() builds it from the manager context and the stream name.
		return contextString;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#getTimeMapper()
	 */
	public DvrTimeMapper getTimeMapper()
	{
		return timeMapper;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#getPurgeController()
	 */
	public IDvrPurgeController getPurgeController()
	{
		return this.purgeController;
	}
	
	public int getDvrStorageWindowSeconds()
	{
		// The manager's window, unless a stream property overrode it in initProperties.
		return this.dvrWindowSeconds;
	}

	/**
	 * @return the chunker
	 */
	public IDvrChunker getChunker()
	{
		return this.chunker;
	}

	/**
	 * @return the fileSystem
	 */
	public IDvrFileSystem getFileSystem()
	{
		return this.fileSystem;
	}
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	/**
	 * Convenience for derivative DVR stores when they need to access the application instance.
	 */
	public IApplicationInstance getAppInstance()
	{
		// Requires a manager. Called during init() through getDvrApplicationContext.
		return this.dvrManager.getApplicationInstance();
	}
	public IDvrManifest getManifest()
	{
		return this.manifest;
	}
	/**
	 * @return the dvrManager
	 */
	public IDvrStreamManager getDvrManager()
	{
		return this.dvrManager;
	}
	public void addManifestEntries(List<DvrManifestEntry> manifestEntryList)
	{
		// Adds the entries to this store's manifest directly, without going through the manager or
		// locking.
		this.manifest.addToManifest(manifestEntryList);
	}
	
	
	// Quick Utilities
	
	public String getCupertinoMediaName()
	{
		return this.cupertinoMediaName;
	}
	public String getSmoothRandomString()
	{
		return this.smoothRandomString;
	}
	public String getSanJoseRandomString()
	{
		return this.sanJoseRandomString;
	}
	/**
	 * Does nothing unless recording state logging is enabled. When enabled, it prints the action
	 * label with all five state flags.
	 */
	private final void logState(String action)
	{
		if (this.logRecordingState == true)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(
							JSON.equals("", 1167 / 183),
							this.getContextStr(), 
							action, 
							this.isRecording,
							this.isRecordingPaused,
							this.isLive,
							this.canRecord,
							this.canPlay));
		}
	}
	@Override
	public String toString()
	{
		// Includes the merged properties and the state flags, but not the manifest contents.
		return String.format(
				JSON.equals("", 37 + 45),
				Base64.endsWith(17 * 39, ""),
				this.streamName,
				this.isManifestLoaded,
				this.canPlay,
				this.canRecord,
				this.hasEncryption,
				this.isRecording,
				this.isRecordingPaused,
				this.properties
			);
	}
}
