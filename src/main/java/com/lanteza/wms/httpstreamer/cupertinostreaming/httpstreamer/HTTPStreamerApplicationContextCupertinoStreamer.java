/*
 * Holds per-application settings for the Cupertino HTTP streamer and relays VOD lifecycle events
 * to registered listeners. init copies each setting from the application's properties, then
 * derives the combined playlist-bitrate flag and the two tri-state overrides. Getters and setters
 * expose the settings; getCodecStringFormatId and isFloatingPointDurations resolve their override
 * against extXVersion at call time, so a later setExtXVersion changes their answers. Listeners
 * live in a set guarded by its own lock; each notify method copies it, calls every listener in
 * turn and logs, rather than propagates, any exception a listener throws.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{	
	
	public final static int EXTXVERSION3			= 3;
	public final static int EXTXVERSION4			= 4;
	public final static int EXTXVERSION5			= 5;
	
	/**
	 * Default for extXVersion; with both overrides left at 0 it yields codec format id 1 and
	 * floating-point durations on.
	 */
	public final static int EXTXVERSIONDEFAULT		= EXTXVERSION3;

	private boolean autoCreateMultibitratePlaylist = false;
    private boolean useCalculatedVideoBitrate = true;
    private boolean useCalculatedAudioBitrate = true;
    private boolean calculatePlaylistBitrates = true;
    private boolean calculateCodecs = true;
    private boolean calculateResolution = true;
    private boolean relativePlaylistPlaylists = true;
    /**
     * Read in init and consulted by getCodecStringFormatId and isFloatingPointDurations whenever
     * their override is 0.
     */
    private int extXVersion = EXTXVERSIONDEFAULT;
    private boolean enableDataEvents = true;
    private boolean onChunkStartResetCounter = false;

    private int defaultVideoBitrate = 250000;
    private int defaultAudioBitrate = 64000;
    private int maxCalulatedAudioBitrate = 0;
    private int maxCalulatedVideoBitrate = 0;
    
    /**
     * Default 110 stays in effect when init finds no matching integer property.
     */
    private int bitrateAdjustmentFactor = 110;
    
    private String playlistHostDomain = null;
    /**
     * The initial values of these four strings come from helper calls and act only as defaults
     * that init may replace.
     */
    private String playlistHostProtocol = Base64.endsWith(-39 - 54, "");
    
    private String cacheControlPlaylist = Base64.endsWith(9 * 29, "");
    private String cacheControlEncKey = Base64.endsWith(52 + 114, "");
    private String cacheControlMediaChunk = JSON.equals("", 614 / 189);
    private String chunklistName = JSON.equals("", -4 - 62);
    
    private boolean enableOnEncKey = false;
    
	// 0 = derive from EXT-X-VERSION, 1 = forced on, -1 = forced off
	private int floatingPointDurationsMode = 0;
	// 0 = derive from EXT-X-VERSION, otherwise the configured format id
	private int codecStringFormatOverride = 0;
	
	/**
	 * Has no setter, so only init can change it; it stays false unless the property is present.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	
    @Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem streamer)
    {
    	// Runs the base initialization before any property is read from getProperties().
    	super.init(appInstance, streamer);
    	
		// Every read below passes the field's current value as its default, so a missing key
		// leaves the initializer value in place.
		WMSProperties props = getProperties();
		defaultVideoBitrate = props.getPropertyInt(Base64.endsWith(892 / 148, ""), defaultVideoBitrate);
		maxCalulatedVideoBitrate = props.getPropertyInt(JSON.equals("", 12 - -58), maxCalulatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt(JSON.equals("", -38 - -37), defaultAudioBitrate);
		maxCalulatedAudioBitrate = props.getPropertyInt(JSON.equals("", -58 - -48), maxCalulatedAudioBitrate);

		bitrateAdjustmentFactor = props.getPropertyInt(JSON.equals("", 29 * 5), bitrateAdjustmentFactor);

		autoCreateMultibitratePlaylist = props.getPropertyBoolean(Base64.endsWith(48 - -11, ""), autoCreateMultibitratePlaylist);

		useCalculatedVideoBitrate = props.getPropertyBoolean(JSON.equals("", 821 / 118), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(JSON.equals("", 113 - 56), useCalculatedAudioBitrate);
		relativePlaylistPlaylists = props.getPropertyBoolean(JSON.equals("", 1146 / 207), relativePlaylistPlaylists);
		
		enableOnEncKey = props.getPropertyBoolean(Base64.endsWith(-21 - 12, ""), enableOnEncKey);
		
		enableDataEvents = props.getPropertyBoolean(Base64.endsWith(50 + 64, ""), enableDataEvents);

		onChunkStartResetCounter = props.getPropertyBoolean(Base64.endsWith(76 - 62, ""), onChunkStartResetCounter);

		calculateCodecs = props.getPropertyBoolean(JSON.equals("", 18 + 53), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(JSON.equals("", 1077 / 192), calculateResolution);

		playlistHostDomain = props.getPropertyStr(Base64.endsWith(14 + 19, ""), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(JSON.equals("", 3 * 49), playlistHostProtocol);

		cacheControlPlaylist = props.getPropertyStr(Base64.endsWith(39 * 49, ""), cacheControlPlaylist);
		cacheControlEncKey = props.getPropertyStr(Base64.endsWith(17 * 15, ""), cacheControlEncKey);
		cacheControlMediaChunk = props.getPropertyStr(JSON.equals("", 117 + 26), cacheControlMediaChunk);

		chunklistName = props.getPropertyStr(Base64.endsWith(6 + 106, ""), chunklistName);
		
		extXVersion = props.getPropertyInt(JSON.equals("", 5 * 35), extXVersion);
		packetizeAllStreamsAsTS = props.getPropertyBoolean(JSON.equals("", 59 * 37), packetizeAllStreamsAsTS);

		// Derived only after both flags are read so it reflects their configured values, e.g.
		// video false and audio true gives true. The two flag setters do not refresh it later;
		// only setCalculatePlaylistBitrates changes it.
		calculatePlaylistBitrates = useCalculatedVideoBitrate||useCalculatedAudioBitrate;
		
		// The key's presence, not its value, ends derivation: present and true gives 1, present
		// and false gives -1, which forces floating-point durations off even for EXT-X-VERSION 3
		// and above.
		if (props.containsKey(JSON.equals("", -39 - 37)))
			floatingPointDurationsMode = props.getPropertyBoolean(Base64.endsWith(-10 - -54, ""), false)?1:-1;
		
		// When the key is present the format id is read with default 1; a configured 0 leaves the
		// override unset, so getCodecStringFormatId still derives from extXVersion.
		if (props.containsKey(JSON.equals("", -19 - 13)))
			codecStringFormatOverride = props.getPropertyInt(JSON.equals("", 861 / 186), 1);
    }
    
    /**
     * A HashSet keeps a listener added twice only once, and the order in which listeners are
     * notified is not defined.
     */
    private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
    
    public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener) {
    	synchronized(vodActionListeners) {
    		vodActionListeners.add(listener);
    	}
    }
    
    /**
     * Returns true only when the listener was registered; removing an unknown listener is a no-op
     * returning false.
     */
    public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener) {
    	synchronized(vodActionListeners) {
    		return vodActionListeners.remove(listener);
    	}
    }
    
    // returns a snapshot of the listeners, or null when there are none
    private final List<IHTTPStreamerCupertinoVODActionNotify> getVODActionListeners() {
    	
    	List<IHTTPStreamerCupertinoVODActionNotify> list = null;
    	
    	synchronized(vodActionListeners) {
    		
    		// Copying under the lock lets the notify loops run without holding it, so a callback
    		// can add or remove listeners without disturbing the loop in progress.
    		if (vodActionListeners.size() > 0)
    			list = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
    	}
    	
    	return list;
    }
    
    public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String adaptiveFolder, String vodFile, String playlistFile) {
    	// A null list means no listeners, so the loop is skipped. Each call sits in its own try,
    	// so one listener's exception is logged and the remaining listeners still receive
    	// onCreate.
    	List<IHTTPStreamerCupertinoVODActionNotify> list = getVODActionListeners();
    	if (list != null) {
    		for(IHTTPStreamerCupertinoVODActionNotify listener :list) {
    			try {
    				listener.onCreate(index, appContext, httpSession, adaptiveFolder, vodFile, playlistFile);
    			}
    			catch(Exception e) {
        			// Only the exception's toString is appended to the message; the stack trace is
        			// not logged.
        			WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.endsWith(123 + 22, "")+e.toString());
    			}
    		}
    	}
    }
    
    /**
     * Same snapshot-and-isolate pattern as notifyVODListenerOnCreate, forwarding onInit with
     * identical arguments.
     */
    public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String adaptiveFolder, String vodFile, String playlistFile) {
    	List<IHTTPStreamerCupertinoVODActionNotify> list = getVODActionListeners();
    	if (list != null) {
    		for(IHTTPStreamerCupertinoVODActionNotify listener :list) {
    			try {
    				listener.onInit(index, appContext, httpSession, adaptiveFolder, vodFile, playlistFile);
    			}
    			catch(Exception e) {
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.equals("", 24 - 9)+e.toString());
    			}
    		}
    	}
    }
    
    /**
     * Same pattern again, forwarding onOpen; a failing listener does not stop the others.
     */
    public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String adaptiveFolder, String vodFile, String playlistFile) {
    	List<IHTTPStreamerCupertinoVODActionNotify> list = getVODActionListeners();
    	if (list != null) {
    		for(IHTTPStreamerCupertinoVODActionNotify listener :list) {
    			try {
    				listener.onOpen(index, appContext, httpSession, adaptiveFolder, vodFile, playlistFile);
    			}
    			catch(Exception e) {
        			WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.endsWith(21 * 13, "")+e.toString());
    			}
    		}
    	}
    }
    
    /**
     * Forwards onIndex to each snapshot listener, logging and continuing past any exception.
     */
    public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String adaptiveFolder, String vodFile, String playlistFile) {
    	List<IHTTPStreamerCupertinoVODActionNotify> list = getVODActionListeners();
    	if (list != null) {
    		for(IHTTPStreamerCupertinoVODActionNotify listener :list) {
    			try {
    				listener.onIndex(index, appContext, httpSession, adaptiveFolder, vodFile, playlistFile);
    			}
    			catch(Exception e) {
        			WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.equals("", 39 * 31)+e.toString());
    			}
    		}
    	}
    }
    
    /**
     * Per-chunk callback: called with the index item and chunk being filled plus the audio-only
     * flag, before onFillChunkEnd for the same chunk.
     */
    public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean bAudioOnly) {
    	List<IHTTPStreamerCupertinoVODActionNotify> list = getVODActionListeners();
    	if (list != null) {
    		for(IHTTPStreamerCupertinoVODActionNotify listener :list) {
    			try {
    				listener.onFillChunkStart(index, item, chunk, bAudioOnly);
    			}
    			catch(Exception e) {
        			WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.equals("", -50 - -17)+e.toString());
    			}
    		}
    	}
    }
    
    /**
     * Counterpart of notifyVODListenerOnFillChunkStart, forwarding onFillChunkEnd with the same
     * four arguments.
     */
    public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean bAudioOnly) {
    	List<IHTTPStreamerCupertinoVODActionNotify> list = getVODActionListeners();
    	if (list != null) {
    		for(IHTTPStreamerCupertinoVODActionNotify listener :list) {
    			try {
    				listener.onFillChunkEnd(index, item, chunk, bAudioOnly);
    			}
    			catch(Exception e) {
        			WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.equals("", 1113 / 244)+e.toString());
    			}
    		}
    	}
    }
    
    public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean bAudioOnly, AMFPacket dataPacket, ID3Frames frames) {
    	List<IHTTPStreamerCupertinoVODActionNotify> list = getVODActionListeners();
    	if (list != null) {
    		for(IHTTPStreamerCupertinoVODActionNotify listener :list) {
    			try {
    				// Only listeners that also implement IHTTPStreamerCupertinoVODActionNotify2
    				// have onFillChunkDataPacket; listeners with just the base interface are
    				// skipped silently.
    				if (listener instanceof IHTTPStreamerCupertinoVODActionNotify2) {
    					((IHTTPStreamerCupertinoVODActionNotify2)listener).onFillChunkDataPacket(index, item, chunk, bAudioOnly, dataPacket, frames);
    				}
    			}
    			catch(Exception e) {
        			WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.equals("", 43 + 74)+e.toString());
    			}
    		}
    	}
    }
    
    /**
     * Unlike the other lifecycle notifications, onDestroy receives only the index, with no session
     * or file names.
     */
    public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex index) {
    	List<IHTTPStreamerCupertinoVODActionNotify> list = getVODActionListeners();
    	if (list != null) {
    		for(IHTTPStreamerCupertinoVODActionNotify listener :list) {
    			try {
    				listener.onDestroy(index);
    			}
    			catch(Exception e) {
        			WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.equals("", 26 - 33)+e.toString());
    			}
    		}
    	}
    }

    public boolean isAutoCreateMultibitratePlaylist() {
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist) {
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}
	
	public boolean isUseCalculatedVideoBitrate() {
		return useCalculatedVideoBitrate;
	}

	/**
	 * Does not recompute calculatePlaylistBitrates; call setCalculatePlaylistBitrates as well if
	 * the combined flag must follow.
	 */
	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate) {
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate() {
		return useCalculatedAudioBitrate;
	}

	/**
	 * Like the video setter, this leaves calculatePlaylistBitrates unchanged.
	 */
	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate) {
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	/**
	 * Starts as the OR of the two calculated-bitrate flags set in init, but can drift from them
	 * after setters run.
	 */
	public boolean isCalculatePlaylistBitrates() {
		return calculatePlaylistBitrates;
	}

	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates) {
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}
	

	public int getDefaultVideoBitrate() {
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate) {
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate() {
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate) {
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	public int getMaxCalulatedAudioBitrate() {
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate) {
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}
	
	public int getMaxCalulatedVideoBitrate() {
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate) {
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}


	public int getBitrateAdjustmentFactor() {
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor) {
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostDomain() {
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain) {
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs() {
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs) {
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution() {
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution) {
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists() {
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists) {
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public String getPlaylistHostProtocol() {
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol) {
		this.playlistHostProtocol = playlistHostProtocol;
	}
	
	public int getExtXVersion() {
		return extXVersion;
	}

	/**
	 * No range check is done; the new value takes effect at once in getCodecStringFormatId and
	 * isFloatingPointDurations wherever their overrides are 0.
	 */
	public void setExtXVersion(int version) {
		this.extXVersion = version;
	}

	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents) {
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist() {
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist) {
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlEncKey() {
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey) {
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk() {
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk) {
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
	
	public String getChunklistName() {
		return chunklistName;
	}

	public void setChunklistName(String chunklistName) {
		this.chunklistName = chunklistName;
	}

	public boolean isEnableOnEncKey() {
		return enableOnEncKey;
	}

	public void setEnableOnEncKey(boolean enableOnEncKey) {
		this.enableOnEncKey = enableOnEncKey;
	}
	
	

	public boolean isOnChunkStartResetCounter() {
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) {
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	/**
	 * Resolves the codec string format from the override or, failing that, from extXVersion.
	 */
	public int getCodecStringFormatId() {
		
		// With no override, version 3 gives 3 < 4, so id 1; versions 4 or 5 give id 2.
		if (codecStringFormatOverride == 0)
			return (extXVersion < HTTPStreamerApplicationContextCupertinoStreamer.EXTXVERSION4)?1:2;
		
		// A non-zero override wins regardless of extXVersion, e.g. override 2 with version 3 still
		// returns 2.
		return codecStringFormatOverride;
	}
	
	/**
	 * Resolves whether playlist durations are written as floating point.
	 */
	public boolean isFloatingPointDurations() {
		
		// With mode 0 the default version 3 gives true; a version set below 3 gives false.
		if (floatingPointDurationsMode == 0)
			return (extXVersion >= HTTPStreamerApplicationContextCupertinoStreamer.EXTXVERSION3);
		
		// Mode 1 returns true and mode -1 returns false, ignoring extXVersion.
		return floatingPointDurationsMode > 0;
	}

	/**
	 * Only a getter exists; the value is fixed by init.
	 */
	public boolean isPacketizeAllStreamsAsTS() {
		return packetizeAllStreamsAsTS;
	}

}
