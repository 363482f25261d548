/*
 * Turns a live stream's packets into a rolling set of timed chunks, keeps the most recent chunks
 * in memory, and rebuilds playlist text from them after every chunk ends. Packets enter through
 * internalHandlePacket and go to a CupertinoPacketHandler, which is given chunkWriter (this object
 * by default); startChunk, addToChunk and endChunk are this class's writer entry points.
 * addToChunk turns packet groups into bytes, sortTS interleaves audio and video by timecode, and
 * encryptTS holds back one block so chunk encryption can mark the final block. addToChunkTS then
 * appends the bytes to the current chunk and logs a repeater item. endChunkTS stores the chunk,
 * trims old chunks and repeater items, and rebuilds the playlist. Three monitors share the state:
 * chunkLock for chunk maps, repeater list and bitrate windows, playlistLock for the published
 * strings, and encLock for key data and encryptors.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Extends the base live packetizer and serves as its own default chunk writer. The video chunk set
 * carries the interleaved audio and video output; a second, audio-only chunk set with its own
 * playlist is built only when audioOnlyRendition is on.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Container formats for a chunk. TS mode gets a TS header from a packetizer at chunk start,
	 * while the MP3, AAC and AC3 modes get an ID3 audio header instead. streamModeToString and the
	 * audio codec switches in startChunk map onto these values.
	 */
	public static final int STREAMMODE_TS						= 1;
	public static final int STREAMMODE_MP3					= 2;
	public static final int STREAMMODE_AAC					= 3;
	public static final int STREAMMODE_AC3					= 4;
	public final static String STREAMMODE_TS_FILEEXTENSION		= "";
	public final static String STREAMMODE_MP3_FILEEXTENSION		= "";
	public final static String STREAMMODE_AAC_FILEEXTENSION		= "";
	public final static String STREAMMODE_AC3_FILEEXTENSION		= "";
	/**
	 * Defaults for the per-instance settings below; durations are in milliseconds, so a 10000 ms
	 * target with a 500 ms tolerance aims at 10 second chunks. REPEATERCHUNKCOUNT equals the
	 * playlist count, so the repeater log keeps about as many chunks as a playlist lists.
	 */
	public static final int MAXCHUNKCOUNT					= 10;
	public static final int MAXCHUNKLOGCOUNT				= 10;
	public static final int PLAYLISTCHUNKCOUNT				= 3;
	public static final int REPEATERCHUNKCOUNT				= PLAYLISTCHUNKCOUNT;
	public static final int CHUNKDURATIONTARGET				= 10000;
	public static final int CHUNKDURATIONTOLERANCE			= 500;
	public static final int PLAYSTARTTOLERANCE				= 500;
	public static final int AUDIOGROUPCOUNT					= 3;
	public static final int WAITFORCODECTIME				= 8000;

	/**
	 * Each setting starts from its constant and can be replaced in init by one or more property
	 * lookups; later lookups win when the property is present.
	 */
	private int maxChunkCount							= MAXCHUNKCOUNT;
	private int maxChunkLogCount						= MAXCHUNKLOGCOUNT;
	private int playlistChunkCount						= PLAYLISTCHUNKCOUNT;
	/**
	 * Only consulted by isEmptyPlaylist: above 1, the video playlist counts as empty until at
	 * least this many video chunks are stored.
	 */
	private int minChunksBeforePlaylist					= 1;
	private int repeaterChunkCount						= REPEATERCHUNKCOUNT;
	private int chunkDurationTarget						= CHUNKDURATIONTARGET;
	private int chunkDurationTolerance					= CHUNKDURATIONTOLERANCE;
	private int audioGroupCount							= AUDIOGROUPCOUNT;
	private int waitForCodecTime						= WAITFORCODECTIME;
	private boolean forceH264BaselineProfile			= false;
	private boolean audioOnlyRendition					= false;
	/**
	 * -1 means no AAC profile is forced; init logs the forced profile only when the value is 0 or
	 * more.
	 */
	private int forceAACProfile							= -1;
	private boolean debugAACTimecodes					= false;
	private boolean debugMP3Timecodes					= false;
	private int maxSaveHolderSize						= 500;
	private int maxChunkKeyCount						= 50;
	private boolean chunkBreakOnPTS						= true;
	private int packetSortTime							= 0;
	private String encKeyUriBase						= null;
	private boolean encKeyFromModule					= false;
	private String repeaterKeyStr						= null;
	private boolean useChunkUriLines					= true;
	private boolean debugChunkSize						= false;
	private String titleStr								= "";
	private boolean cacheable							= false;
	private boolean enableDataEvents					= true;
	private boolean assumeStreamHasVideo				= false;
	private boolean packetizeAllStreamsAsTS				= false;
	private boolean onChunkStartResetCounter			= false;
	private boolean chunkIndexFromTimecode				= false;
	/**
	 * Index of the last stored chunk, or -1 when there is none; used only with
	 * chunkIndexFromTimecode to spot index jumps, and reset to -1 by resetStream and by the jump
	 * handling.
	 */
	private int lastVideoChunkIndex						= -1;
	private int lastAudioChunkIndex						= -1;

	/**
	 * Guards videoChunks, audioChunks, repeaterItems and the bitrate calculators. Code that takes
	 * playlistLock while holding it does so in this order (chunkLock first), as the playlist
	 * builders are run inside chunkLock.
	 */
	private Object chunkLock							= new Object();
	/**
	 * Chunks keyed by chunk index, so firstKey is the oldest. The playlist builders look chunks up
	 * at consecutive indexes counted from the first key.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();

	/**
	 * Incremented once per startChunk, so the first chunk gets index 1. It becomes the chunk's
	 * index unless chunkIndexFromTimecode replaces the index when the chunk ends.
	 */
	private int chunkSequence							= 0;
	private int videoChunkLogCounter					= 0;
	private int audioChunkLogCounter					= 0;
	private int endedChunkCount							= 0;
	
	/**
	 * Published video playlist; only buildVideoPlaylist writes it, under playlistLock, and readers
	 * go through getPlaylistStr.
	 */
	String playlistStr									= JSON.equals("", 615/95);
	String codecsStr									= null;
	String resolutionStr								= null;
	
	String audioPlaylistStr								= Base64.endsWith(74-12, "");
	String codecsAudioStr								= null;
	
	/**
	 * Separate from chunkLock so playlist readers wait only for the short publish step at the end
	 * of each build, not for chunk storage or trimming.
	 */
	private Object playlistLock							= new Object();

	/**
	 * One packetizer per rendition, so the main and audio-only outputs each keep their own
	 * packetizer state and their own sample encryptor.
	 */
	private CupertinoTSPacketizer videoPacketizer		= new CupertinoTSPacketizer();
	private CupertinoTSPacketizer audioPacketizer		= new CupertinoTSPacketizer();
	/**
	 * Replaced by internalResetStream, which discards whatever the old handler had buffered.
	 */
	private CupertinoPacketHandler packetHandler		= new CupertinoPacketHandler();

	/**
	 * Sequence number for the next repeater item; each item takes the current value and the
	 * counter then advances by one. getRepeaterItems uses this to find a list position by
	 * subtraction.
	 */
	private long repeaterSequence						= 0;
	/**
	 * Ordered log of chunk starts, TS blocks, chunk ends, codec changes and resets, read by
	 * getRepeaterItems and trimmed from the front by trimVideoChunks.
	 */
	private List<CupertinoRepeaterHolder> repeaterItems	= new ArrayList<CupertinoRepeaterHolder>();

	private int videoStreamMode							= -1;
	private int audioStreamMode							= -1;
	/**
	 * Unknown until the first startChunk. While either id is unknown, sortTS sends holders
	 * straight through without interleaving.
	 */
	private int videoCodecId							= IVHost.CODEC_VIDEO_UNKNOWN;
	private int audioCodecId							= IVHost.CODEC_AUDIO_UNKNOWN;
	/**
	 * Null before the first chunk and after each end; addToChunkTS and addToChunkAudioTS drop
	 * holders while the matching chunk is null.
	 */
	private LiveStreamPacketizerCupertinoChunk currentVideoChunk = null;
	private LiveStreamPacketizerCupertinoChunk currentAudioChunk = null;

	/**
	 * Codec info of the previously ended chunk, compared at each chunk end to flag a chunk whose
	 * codec info differs from the one before it.
	 */
	private MediaCodecInfoVideo	lastVideoCodecInfo				= null;
	private MediaCodecInfoAudio	lastVideoChunkAudioCodecInfo	= null;
	private MediaCodecInfoAudio	lastAudioChunkCodecInfo			= null;

	/**
	 * Guards encInfo and both encryptors; Java monitors are reentrant, so applyRepeaterKey can
	 * take it again from inside refreshEncryptionKey.
	 */
	private Object encLock								= new Object();
	private CupertinoEncInfo encInfo					= null;
	private ICupertinoEncryptor videoEncryptor			= null;
	private ICupertinoEncryptor audioEncryptor			= null;

	/**
	 * Each holds the last block handed to encryptTS or encryptAudioTS; a block is only written
	 * once its successor (or a flush) arrives, so the chunk encryptor can be told which block is
	 * last.
	 */
	private CupertinoTSHolder pendingVideoHolder		= null;
	private CupertinoTSHolder pendingAudioHolder		= null;
	/**
	 * Interleave queues for sortTS: audio and video holders wait here until they can be emitted in
	 * timecode order.
	 */
	private List<CupertinoTSHolder> pendingAudioHolders	= new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> pendingVideoHolders	= new ArrayList<CupertinoTSHolder>();

	/**
	 * Rolling bitrate windows, fed with each stored chunk's size and duration.
	 */
	private BitrateCalculator videoBitrateCalculator	= new BitrateCalculator();
	private BitrateCalculator audioBitrateCalculator	= new BitrateCalculator();

	/**
	 * ID3 frames written at the start and end of every chunk when data events are on and the
	 * frames are non-empty. Their sizes are also added into the computed bitrates.
	 */
	private ID3Frames videoHeaderFrames					= new ID3Frames();
	private ID3Frames videoFooterFrames					= new ID3Frames();
	private ID3Frames audioHeaderFrames					= new ID3Frames();
	private ID3Frames audioFooterFrames					= new ID3Frames();

	/**
	 * Handed to the packet handler only in configurePacketHandler, so a new writer takes effect
	 * after the next init or internalResetStream.
	 */
	private ICupertinoChunkWriter chunkWriter			= this;
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	
	/**
	 * Largest chunk duration seen, used for the playlist's target duration; -1 until the first
	 * build, and reset to chunkDurationTarget when it exceeds five times the target.
	 */
	private long videoMaxDuration						= -1;
	private long audioMaxDuration						= -1;
	
	/**
	 * Set in init and cast to HTTPStreamerApplicationContextCupertinoStreamer by the playlist
	 * builders, which read the playlist version, codec string format and duration style from it.
	 */
	private IHTTPStreamerApplicationContext appContext	= null;

	/**
	 * Replaced in init when the chunk name prefix option is on; substituted into each chunk URI
	 * line in the playlists.
	 */
	private String chunkNamePrefix						= JSON.equals("", 107-50);
	
	class FlushResults
	{
	}

	/**
	 * Bitrate over the last three chunks: total bytes times 8000 divided by total milliseconds
	 * gives bits per second. Three chunks of 125000 bytes and 10000 ms each give 375000 * 8000 /
	 * 30000 = 100000.
	 */
	class BitrateCalculator
	{
		/**
		 * -1 until the first chunk has been added.
		 */
		long lastBitrate	= -1;

		int writeIndex		= 0;
		long windowSize		= 0;
		long windowDuration	= 0;
		int sizeWindow[]	= new int[3];
		long durationWindow[] = new long[3];
		
		/**
		 * Slot writeIndex % 3 holds the oldest entry once three chunks are in, so its values leave
		 * the running totals before the new ones take the slot.
		 */
		public void addChunk(int size, long duration)
		{
			// Before three chunks have been added the slots are still unused, so nothing is
			// subtracted.
			if(writeIndex >= sizeWindow.length)
			{
				windowSize -= sizeWindow[writeIndex % sizeWindow.length];
				windowDuration -= durationWindow[writeIndex % durationWindow.length];
			}
			windowSize += size;
			windowDuration += duration;
			sizeWindow[writeIndex % sizeWindow.length] = size;
			durationWindow[writeIndex % durationWindow.length] = duration;
			
			// A window with zero total duration reports 1 rather than dividing by zero.
			if(windowDuration > 0)
				lastBitrate = (windowSize * 8L * 1000L) / windowDuration;
			else
				lastBitrate = 1;
			
			writeIndex++;
		}
		
		public long getBitrate()
		{
			return lastBitrate;
		}
	}
	
	/**
	 * Resolves the chunk duration target for a stream without a packetizer instance. Four lookups
	 * run in order, stream-level, app-level, stream-level, app-level, each taking the previous
	 * result as its default, so the last lookup whose property is present wins; with no property
	 * anywhere the result is CHUNKDURATIONTARGET.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties wmsProperties = appInstance.getLiveStreamPacketizerProperties();

		
		WMSProperties streamNameProperties = null;
		
		// No packetizer definition for this stream name leaves streamNameProperties null, so only
		// the application-level lookups apply.
		LiveStreamPacketizerItem lspDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if(lspDef != null)
			streamNameProperties = lspDef.getProperties();
		
		int cd = CHUNKDURATIONTARGET;
		
		if(streamNameProperties != null)
			cd = streamNameProperties.getPropertyInt(Base64.endsWith(23+89,""), cd);
		
		cd = wmsProperties.getPropertyInt(Base64.endsWith(24-51,""), cd);
		
		if(streamNameProperties != null)
			cd = streamNameProperties.getPropertyInt(JSON.equals("", 790/194), cd);

		cd = wmsProperties.getPropertyInt(Base64.endsWith(59-33,""), cd);
		
		return cd;
	}
	
	/**
	 * Reads settings, configures the packet handler and both packetizers, logs the key values,
	 * then resolves encryption from one of three sources. super.init runs first, before
	 * getProperties and the other reads. When a setting is read twice, the second read wins if its
	 * property is present.
	 */
	@Override
	public void init(String streamName, String ipAddress, IApplicationInstance appInstance, LiveStreamPacketizerItem streamItem)
	{
		super.init(streamName, ipAddress, appInstance, streamItem);
		
		// The second argument asks for the context to be created if needed; the playlist builders
		// cast the result.
		appContext = appInstance.getHTTPStreamerApplicationContext(JSON.equals("", 123+76), true);
		
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties appHByteProps = appInstance.getHTTPStreamerProperties();
		
		titleStr = props.getPropertyStr(JSON.equals("", 27*45), titleStr);
		
		// Packetizer-level reads come first, then application-level reads, so an application
		// property overrides the packetizer one.
		useChunkUriLines = props.getPropertyBoolean(Base64.endsWith(11*47,""), useChunkUriLines);
		useChunkUriLines = props.getPropertyBoolean(JSON.equals("", -23 - -16), useChunkUriLines);
		
		useChunkUriLines = appProps.getPropertyBoolean(Base64.endsWith(2 - -35,""), useChunkUriLines);
		useChunkUriLines = appProps.getPropertyBoolean(JSON.equals("", -23+79), useChunkUriLines);
		
		maxChunkCount = props.getPropertyInt(Base64.endsWith(59*23,""), maxChunkCount);
		maxChunkCount = props.getPropertyInt(JSON.equals("", 76+31), maxChunkCount);

		maxChunkLogCount = props.getPropertyInt(Base64.endsWith(49*37,""), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(Base64.endsWith(207/33,""), maxChunkLogCount);

		playlistChunkCount = props.getPropertyInt(JSON.equals("", 11+79), playlistChunkCount);
		playlistChunkCount = props.getPropertyInt(JSON.equals("", 849/140), playlistChunkCount);
		
		// Read once; a value of 1 or less leaves isEmptyPlaylist relying on the playlist text
		// alone.
		minChunksBeforePlaylist = props.getPropertyInt(Base64.endsWith(69-65, ""), minChunksBeforePlaylist);
		
		repeaterChunkCount = props.getPropertyInt(Base64.endsWith(96+55,""), repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt(Base64.endsWith(55*29,""), repeaterChunkCount);

		chunkDurationTarget = props.getPropertyInt(Base64.endsWith(-22+77,""), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(Base64.endsWith(59*63,""), chunkDurationTarget);

		chunkDurationTolerance = props.getPropertyInt(Base64.endsWith(49+31,""), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(JSON.equals("", 64+14), chunkDurationTolerance);

		waitForCodecTime = props.getPropertyInt(Base64.endsWith(-24-21,""), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(Base64.endsWith(19*61,""), waitForCodecTime);

		maxSaveHolderSize = props.getPropertyInt(Base64.endsWith(5*39,""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(JSON.equals("", 1502/246), maxSaveHolderSize);
		
		maxChunkKeyCount = props.getPropertyInt(JSON.equals("", 31*19), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(JSON.equals("", 117+98), maxChunkKeyCount);

		chunkBreakOnPTS = props.getPropertyBoolean(Base64.endsWith(55*35,""), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(JSON.equals("", 13*59), chunkBreakOnPTS);

		assumeStreamHasVideo = props.getPropertyBoolean(JSON.equals("", 68+66), assumeStreamHasVideo);
		
		packetizeAllStreamsAsTS = props.getPropertyBoolean(Base64.endsWith(3*41,""), packetizeAllStreamsAsTS);

		packetSortTime = props.getPropertyInt(JSON.equals("", 434/124), packetSortTime);
		packetSortTime = props.getPropertyInt(JSON.equals("", 6+85), packetSortTime);
		
		forceH264BaselineProfile = props.getPropertyBoolean(JSON.equals("", 5*63), forceH264BaselineProfile);
		forceH264BaselineProfile = props.getPropertyBoolean(Base64.endsWith(999/225,""), forceH264BaselineProfile);
		
		// HTTP streamer properties are read last here, so they override the packetizer properties
		// for the baseline profile flag.
		forceH264BaselineProfile = appHByteProps.getPropertyBoolean(JSON.equals("", 72+96), forceH264BaselineProfile);
		forceH264BaselineProfile = appHByteProps.getPropertyBoolean(JSON.equals("", 17-2), forceH264BaselineProfile);

		audioOnlyRendition = props.getPropertyBoolean(JSON.equals("", 196/51), audioOnlyRendition);
		// The HTTP streamer property, when present, overrides the packetizer property for
		// audioOnlyRendition.
		audioOnlyRendition = appHByteProps.getPropertyBoolean(Base64.endsWith(31-45,""), audioOnlyRendition);
		
		forceAACProfile = props.getPropertyInt(Base64.endsWith(20-26,""), forceAACProfile);
		forceAACProfile = props.getPropertyInt(Base64.endsWith(22+121,""), forceAACProfile);
		
		debugAACTimecodes = props.getPropertyBoolean(JSON.equals("", 908/187), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(JSON.equals("", 41 - -59), debugAACTimecodes);

		debugMP3Timecodes = props.getPropertyBoolean(JSON.equals("", 93+67), debugMP3Timecodes);
		debugMP3Timecodes = props.getPropertyBoolean(Base64.endsWith(318/54,""), debugMP3Timecodes);
		
		debugChunkSize = props.getPropertyBoolean(JSON.equals("", 1030/191), debugChunkSize);
		
		cacheable = props.getPropertyBoolean(JSON.equals("", 1174/185), cacheable);
		cacheable = props.getPropertyBoolean(JSON.equals("", -6 - -45), cacheable);
		
		audioGroupCount = props.getPropertyInt(JSON.equals("", 722/105), audioGroupCount);
		audioGroupCount = props.getPropertyInt(JSON.equals("", 540/162), audioGroupCount);
		
		// The key URI base, the module flag and the repeater key text choose and shape the
		// encryption setup further down in init.
		encKeyUriBase = props.getPropertyStr(JSON.equals("", 1429/242), encKeyUriBase);
		encKeyUriBase = appProps.getPropertyStr(Base64.endsWith(-17-29,""), encKeyUriBase);
		
		encKeyFromModule = props.getPropertyBoolean(Base64.endsWith(29*23,""), encKeyFromModule);
		encKeyFromModule = appProps.getPropertyBoolean(JSON.equals("", 9*33), encKeyFromModule);
		
		repeaterKeyStr = props.getPropertyStr(Base64.endsWith(150/43,""), repeaterKeyStr);
		repeaterKeyStr = appProps.getPropertyStr(Base64.endsWith(473/90,""), repeaterKeyStr);

		enableDataEvents = props.getPropertyBoolean(Base64.endsWith(68+118,""), enableDataEvents);
		enableDataEvents = appProps.getPropertyBoolean(JSON.equals("", 853/246), enableDataEvents);

		onChunkStartResetCounter = props.getPropertyBoolean(Base64.endsWith(22 - -42,""), onChunkStartResetCounter);
		onChunkStartResetCounter = appProps.getPropertyBoolean(JSON.equals("", 20+18), onChunkStartResetCounter);

		chunkIndexFromTimecode = props.getPropertyBoolean(Base64.endsWith(-22-21,""), chunkIndexFromTimecode);
		chunkIndexFromTimecode = appProps.getPropertyBoolean(JSON.equals("", 51*41), chunkIndexFromTimecode);
		
		// Four lookups in order; the last present one decides. When true, chunkNamePrefix becomes
		// a looked-up text followed by getRandomString(8), so chunk names differ between
		// packetizer instances.
		boolean prefixSru = false;
		prefixSru = props.getPropertyBoolean(Base64.endsWith(74-16,""), prefixSru);
		prefixSru = appProps.getPropertyBoolean(Base64.endsWith(563/97,""), prefixSru);

		prefixSru = props.getPropertyBoolean(JSON.equals("", 18+40), prefixSru);
		prefixSru = appProps.getPropertyBoolean(JSON.equals("", 9+118), prefixSru);
		
		if(prefixSru)
			chunkNamePrefix = Base64.endsWith(38+108, "")+HTTPStreamerUtils.getRandomString(8);
			
		// Runs after all settings are read because it copies them into the packet handler.
		configurePacketHandler();

		// Both packetizers get the same profile and data-event settings; the audio one is used
		// only for the audio-only rendition.
		videoPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		videoPacketizer.setForceAACProfile(forceAACProfile);
		videoPacketizer.setEnableDataEvents(enableDataEvents);
		
		audioPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		audioPacketizer.setForceAACProfile(forceAACProfile);
		audioPacketizer.setEnableDataEvents(enableDataEvents);
		
		String str = getContextStr();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.equals("", -41 - -64) + str + Base64.endsWith(29-48, "")+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.equals("", -66 - -49) + str + JSON.equals("", 8+28)+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(23 - -4,"") + str + Base64.endsWith(-24 - -55,"")+audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.equals("", -48-35) + str + JSON.equals("", -24 - -49)+playlistChunkCount);

		if(forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.equals("", 17 - -33) + str + JSON.equals("", 7 - -12));
		if(forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.equals("", 103+2) + str + JSON.equals("", 25*45) + AACUtils.profileObjectTypeToString(forceAACProfile));
		
		if(prefixSru)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.equals("", -32 - -30) + str + JSON.equals("", 119+87)+chunkNamePrefix);
		
		// Encryption source by priority: a module that fills in key info, else a key from the
		// vhost's HTTP streamer context when encKeyUriBase is set, else the utility lookup. The
		// module is called with timecode -1 and mode 1 here; refreshEncryptionKey later uses mode
		// 3.
		if(encKeyFromModule)
		{			
			CupertinoEncInfo localEncInfo = new CupertinoEncInfo();
	        // The module fills a local object outside encLock; it is adopted under the lock only
	        // if valid, with an encryption method set if none was given.
	        appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, localEncInfo, -1, 1);
	        synchronized(encLock)
	        {
		        if(localEncInfo.isValid())
		        {
		        	localEncInfo.setEncMethodIfNotSet();
		        	encInfo = localEncInfo; 
		        }
	        }
		}
		else if(encKeyUriBase != null)
		{
			// A null key leaves encInfo unset, so chunks are written without encryption.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			
			if(encKey != null)
			{
		        appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);

		        // The key URL is built from the configured base plus the application name,
		        // instance name and URL-encoded stream name.
		        String keyUrl = encKeyUriBase;
		        if(!keyUrl.endsWith(""))
		        	keyUrl += "";

		        keyUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + Base64.endsWith(-13-36,""); 
				synchronized(encLock)
				{
					// Stores the key as hex text and raw bytes with its URL, and marks the info as
					// internal.
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, keyUrl);
					encInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo localEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if(localEncInfo != null)
			{
				synchronized(encLock)
				{
					encInfo = localEncInfo; 
				}
			}
		}

		// Snapshot under the lock; when any source produced key info, a repeater key is derived
		// and the key details are logged.
		CupertinoEncInfo localEncInfo = null;
        synchronized(encLock)
        {
	        localEncInfo = encInfo;
        }
        
        if(localEncInfo != null)
        {
        	applyRepeaterKey();
        	
        	if(encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
        	{
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.equals("", 71+92) + str + JSON.equals("", 1-23) + encInfo.getEncKey().substring(28)+JSON.equals("", 8 - -32) + encInfo.getEncUrl());
        	}
        	else if(encInfo.getEncMethod() == CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY || encInfo.getEncMethod() == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY)
       			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.equals("", 29*9) + str + JSON.equals("", 43*11) + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
        }
    }
	
	/**
	 * When repeaterKeyStr is configured, derives a repeater key from the encryption key bytes and
	 * stores it on encInfo. Callers reach this only with encInfo non-null: init after its null
	 * check, and refreshEncryptionKey after assigning a valid info.
	 */
	private final void applyRepeaterKey()
	{
    	synchronized(encLock)
    	{
        	byte[] repeaterKey = null;
        	if(repeaterKeyStr != null)
        		repeaterKey = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyStr);
        	
        	if(repeaterKey != null)
        		encInfo.setEncRepeaterBytes(repeaterKey);
    	}
	}
	
	/**
	 * Closes and clears both encryptors; endChunk calls it after the chunk is finished so every
	 * chunk gets fresh encryptors from setupEncryptors.
	 */
	private final void closeEncryptors()
	{
    	synchronized(encLock)
    	{
			if(videoEncryptor != null)
				videoEncryptor.close();
			videoEncryptor = null;
			
			if(audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
    	}
	}
	
	/**
	 * Builds new encryptors for a chunk from the current encInfo, seeded with the chunk sequence
	 * and stream mode. A sample encryptor is attached to its packetizer and works on samples as
	 * they are packetized; a chunk encryptor stays detached and is applied to whole blocks in
	 * encryptTS or encryptAudioTS. With no valid info nothing is created.
	 */
	private final void setupEncryptors(long chunkSequence)
	{
    	synchronized(encLock)
    	{
			if(encInfo != null && encInfo.isValid())
			{
				encInfo.setEncMethodIfNotSet();
				
				videoEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
				// The int cast keeps the low 32 bits of the sequence, which is itself an int when
				// passed from startChunk.
				videoEncryptor.init(encInfo, (int)chunkSequence, videoStreamMode);
				if(videoEncryptor.isSampleEncryptor())
					videoPacketizer.setEncryptor(videoEncryptor);
				else
					videoPacketizer.setEncryptor(null);

				// The audio encryptor exists only for the audio-only rendition, initialised with
				// that rendition's stream mode.
				if(audioOnlyRendition)
				{
					audioEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
					audioEncryptor.init(encInfo, (int)chunkSequence, audioStreamMode);
					if(audioEncryptor.isSampleEncryptor())
						audioPacketizer.setEncryptor(audioEncryptor);
					else
						audioPacketizer.setEncryptor(null);
				}
			}
    	}
	}
	
	/**
	 * Only for module-supplied keys: gives the module a copy of the current info (or a fresh one)
	 * plus the argument, which startChunk passes as the chunk sequence, with mode 3. The module
	 * edits the copy outside encLock, so the shared info is never seen half-changed.
	 */
	private final void refreshEncryptionKey(long timecode)
	{
		if(encKeyFromModule)
		{			
			CupertinoEncInfo localEncInfo = null;
	    	synchronized(encLock)
	    	{
		    	if(encInfo == null)
		    		localEncInfo = new CupertinoEncInfo();
		    	else
		    		localEncInfo = encInfo.clone();
	    	}
	        appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, localEncInfo, timecode, 3);
	        // The copy replaces encInfo only if valid and different from the current info; the
	        // repeater key is then derived again for the new key.
	        synchronized(encLock)
	        {
		        if(localEncInfo.isValid())
		        {
		        	localEncInfo.setEncMethodIfNotSet();
		        	if(!localEncInfo.equals(encInfo))
		        	{
			        	encInfo = localEncInfo;
			        	applyRepeaterKey();
		        	}
		        }
	        }
		}
	}
	
	/**
	 * Copies settings into the current packet handler; it must run again whenever packetHandler is
	 * replaced, as internalResetStream does.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);
	}
	
	/**
	 * Returns the shared info object itself, so callers also see later in-place changes such as
	 * the key recovery in startChunkTS.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		CupertinoEncInfo localEncInfo = null;
        synchronized(encLock)
        {
	        localEncInfo = encInfo;
        }
        
        return localEncInfo;
	}

	/**
	 * Passes stream start straight to the packet handler.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * Throws away the old handler with any packets it buffered, configures a new one, then clears
	 * all chunk state through resetStream.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.equals("", 3*63) + stream.getContextStr()+"");

		packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();
		
		resetStream();
	}
	
	/**
	 * Drops the current chunks and pending holders without writing them, forgets codec history and
	 * log counters, closes encryptors, and empties both chunk maps. Rebuilding the playlists with
	 * empty maps publishes the playlists' initial text.
	 */
	public void resetStream()
	{
		this.currentVideoChunk = null;
		this.currentAudioChunk = null;
		
		this.pendingVideoHolder = null;
		this.pendingAudioHolder = null;
		this.pendingAudioHolders.clear();
		this.pendingVideoHolders.clear();

		this.lastVideoCodecInfo = null;
		this.lastVideoChunkAudioCodecInfo = null;
		this.lastAudioChunkCodecInfo = null;

		this.videoChunkLogCounter = 0;
		this.audioChunkLogCounter = 0;

		this.closeEncryptors();
		
		// Chunk maps and the repeater log are changed under chunkLock, the same lock the playlist
		// builders and repeater readers use.
		synchronized(chunkLock)
		{
			lastVideoChunkIndex = -1;
			lastAudioChunkIndex = -1;
			videoChunks.clear();
			audioChunks.clear();
			buildVideoPlaylist();
			buildAudioPlaylist();
		}

		synchronized(chunkLock)
		{

			// Appends a repeater item built from the sequence alone, unless the latest item
			// already has the reset type, so back-to-back resets leave one marker.
			boolean addProperty = true;
			
			int count = repeaterItems.size();
			if(count > 0)
			{
				CupertinoRepeaterHolder item = repeaterItems.get(count-1);
				if(item.getRepeaterType() == CupertinoRepeaterHolder.REPEATER_RESET)
					addProperty = false;
			}

			if(addProperty)
			{
				CupertinoRepeaterHolder item = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				repeaterItems.add(item);
			}
		}
	}
	
	/**
	 * touch records activity time before the packet goes to the handler.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}
	
	/**
	 * Label for log lines only; modes outside the four constants keep the default label.
	 */
	private final String streamModeToString(int streamMode)
	{
		String streamModeStr = JSON.equals("", 11+18);
		
		switch(streamMode)
		{
			case STREAMMODE_TS:
			{
				streamModeStr = Base64.endsWith(689/138,"");
				break;
			}
			case STREAMMODE_MP3:
			{
				streamModeStr = JSON.equals("", 817/137);
				break;
			}
			case STREAMMODE_AAC:
			{
				streamModeStr = JSON.equals("", 119-21);
				break;
			}
			case STREAMMODE_AC3:
			{
				streamModeStr = JSON.equals("", 27*29);
				break;
			}
		}
		return streamModeStr;
	}

	/**
	 * Opens the next chunk for the main rendition and, when enabled, the audio-only rendition,
	 * then writes each chunk's headers. Order matters: the key is refreshed and snapshotted, the
	 * chunks are opened with that snapshot, encryptors are built, and only then are header bytes
	 * made, so the header knows whether samples are encrypted.
	 */
	public void startChunk(int videoStreamMode, int videoCodecId, MediaCodecInfoVideo videoCodecInfo,
							int audioCodecId, MediaCodecInfoAudio audioCodecInfo, long timecode, long timecode90)
	{
		chunkSequence++;

		int tsStreamType = IVHost.CODEC_VIDEO_H264;
		// With packetizeAllStreamsAsTS, every chunk is TS; when the handler asked for a non-TS
		// mode, the TS header's stream type becomes the given videoCodecId instead of H.264.
		if(packetizeAllStreamsAsTS)
		{
			if(videoStreamMode != STREAMMODE_TS)
				tsStreamType = videoCodecId;
			videoStreamMode = STREAMMODE_TS;
		}
		
		this.videoStreamMode = videoStreamMode;
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;

		// Audio codecs other than MP3, AAC and AC3 fall back to AAC mode; TS mode still wins when
		// packetizeAllStreamsAsTS is set.
		if(audioOnlyRendition)
		{
			audioStreamMode = STREAMMODE_AAC;
			switch(audioCodecId)
			{
				case IVHost.CODEC_AUDIO_MP3:
				{
					audioStreamMode = STREAMMODE_MP3;
					break;
				}
				case IVHost.CODEC_AUDIO_AAC:
				{
					audioStreamMode = STREAMMODE_AAC;
					break;
				}
				case IVHost.CODEC_AUDIO_AC3:
				{
					audioStreamMode = STREAMMODE_AC3;
					break;
				}
			}
			if(packetizeAllStreamsAsTS)
				audioStreamMode = STREAMMODE_TS;
		}

		// Refreshing before the snapshot lets a module-supplied key change take effect from this
		// chunk on.
		refreshEncryptionKey(chunkSequence);

	    String encUrl = "";
	    int encMethod = CupertinoEncInfo.METHOD_NONE;
	    byte[] encRepeaterKey = null;
	    byte[] ivBytes2 = null;
	    String encKeyFormat = null;
	    String encKeyFormatVer = null;
	    String encPlayReadyHeader = null;
	    
		// The key fields are copied under encLock so both chunk starts get one consistent set,
		// even if the key changes meanwhile.
		synchronized(encLock)
		{
		    if(encInfo != null)
		    {
			    encUrl = encInfo.getEncUrl();
			    encRepeaterKey = encInfo.getEncRepeaterBytes();
			    encMethod = encInfo.getEncMethod();
			    ivBytes2 = encInfo.getEncIVBytes();
			    encKeyFormat = encInfo.getEncKeyFormat();
			    encKeyFormatVer = encInfo.getEncKeyFormatVersion();
			    encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
		    }
		}

		// encKeyChanged is false, so startChunkTS does not try to recover a key from the repeater
		// key here.
		startChunkTS(chunkSequence, false, videoStreamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterKey, ivBytes2, encKeyFormat, encKeyFormatVer, encPlayReadyHeader);
		
		// This mapping gives the same mode as audioStreamMode above, since this.audioCodecId was
		// just set from the same argument.
		if(audioOnlyRendition)
		{
			int astreamMode = STREAMMODE_AAC;
			switch(this.audioCodecId)
			{
				case IVHost.CODEC_AUDIO_MP3:
				{
					astreamMode = STREAMMODE_MP3;
					break;
				}
				case IVHost.CODEC_AUDIO_AAC:
				{
					astreamMode = STREAMMODE_AAC;
					break;
				}
				case IVHost.CODEC_AUDIO_AC3:
				{
					astreamMode = STREAMMODE_AC3;
					break;
				}
			}
			
			if(packetizeAllStreamsAsTS)
				astreamMode = STREAMMODE_TS;

			startChunkAudioTS(chunkSequence, false, astreamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterKey, ivBytes2, encKeyFormat, encKeyFormatVer, encPlayReadyHeader);
		}
		
		// Encryptors are built after the chunks are opened and before any bytes are queued, so the
		// header and every block of this chunk go through them.
		setupEncryptors(chunkSequence);

		// Set only when the video encryptor encrypts samples; the flag is passed into both
		// renditions' header builders.
		boolean audioEncrypted = false;
		if(videoEncryptor != null && videoEncryptor.isSampleEncryptor())
			audioEncrypted = true;

		// TS chunks start with the packetizer's TS header, optionally after resetting its
		// counters. The holder has type DATA, codec -1, and the timecode in ms and in 90 kHz units
		// (2000 ms gives 180000). DATA holders skip the interleave queues, which endChunk left
		// empty, so the header is written first.
		if(videoStreamMode == STREAMMODE_TS)
		{
			if(onChunkStartResetCounter)
				videoPacketizer.resetCounters();
			
			byte[] bytes = videoPacketizer.getTSHeader(tsStreamType, videoCodecInfo, this.audioCodecId, audioCodecInfo, audioEncrypted);
			
			sortTS(new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, bytes, 0, bytes.length, timecode, timecode*90), false);
		}
		else if(videoStreamMode == STREAMMODE_AAC || videoStreamMode == STREAMMODE_MP3 || videoStreamMode == STREAMMODE_AC3)
		{
			byte[] bytes = CupertinoTSPacketizer.getAudioID3TagHeader(timecode90, audioCodecId, audioCodecInfo, audioEncrypted);
			sortTS(new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, bytes, 0, bytes.length, timecode, timecode*90), false);
		}

		// Header ID3 frames follow the container header when data events are on.
		if(enableDataEvents && !videoHeaderFrames.isEmpty())
		{
			byte[] bytes = videoHeaderFrames.serialize(true, true, 0);
			sortTS(new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, bytes, 0, bytes.length, timecode, timecode*90), false);
		}
		
		// The audio-only chunk gets its own TS header or ID3 audio header, then the audio header
		// frames, all through sortAudioTS.
		if(audioOnlyRendition)
		{
			if(audioStreamMode == STREAMMODE_TS)
			{
				if(onChunkStartResetCounter)
					audioPacketizer.resetCounters();
				
				byte[] bytes = audioPacketizer.getTSHeader(IVHost.CODEC_VIDEO_UNKNOWN, null, this.audioCodecId, audioCodecInfo, audioEncrypted);
				
				sortAudioTS(new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, bytes, 0, bytes.length, timecode, timecode*90), false);
			}
			else
			{
				byte[] bytes = CupertinoTSPacketizer.getAudioID3TagHeader(timecode*90, this.audioCodecId, audioCodecInfo, audioEncrypted);
				sortAudioTS(new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, bytes, 0, bytes.length, timecode, timecode*90), false);
			}

			if(enableDataEvents && !audioHeaderFrames.isEmpty())
			{
				byte[] bytes = audioHeaderFrames.serialize(true, true, 0);
				sortAudioTS(new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, bytes, 0, bytes.length, timecode, timecode*90), false);
			}
		}
	}
	
	/**
	 * Closes the current chunks. Footer ID3 frames are queued, the queues and the held-back block
	 * of both paths are flushed, and only then are the chunks ended, so the last blocks land in
	 * the chunks before they are stored. Encryptors close last.
	 */
	public void endChunk(long timecode)
	{
		// this handles footer id3 tags
		if(enableDataEvents && !videoFooterFrames.isEmpty())
		{
			byte[] bytes = videoFooterFrames.serialize(true, true, 0);
			sortTS(new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, bytes, 0, bytes.length, timecode, timecode*90), false);
		}
		if(enableDataEvents && audioOnlyRendition)
		{
			if(!audioFooterFrames.isEmpty())
			{
				byte[] bytes = audioFooterFrames.serialize(true, true, 0);
				sortAudioTS(new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, bytes, 0, bytes.length, timecode, timecode*90), false);
			}
		}
		
		// Flush mode drains both interleave queues and releases the held block with the final flag
		// set for a chunk encryptor.
		sortTS(null, true);
		
		sortAudioTS(null, true);
		
		endChunkTS(timecode);
		
		if(audioOnlyRendition)
			endChunkAudioTS(timecode);
		
		closeEncryptors();
	}

	/**
	 * The audio-only path has one track, so there is nothing to interleave: holders go straight to
	 * encryptAudioTS, and a flush releases the held-back block.
	 */
	public void sortAudioTS(CupertinoTSHolder tsh, boolean flush)
	{
		if(tsh != null)
			encryptAudioTS(tsh);
		
		if(flush)
			encryptAudioTS(null);
	}
	
	/**
	 * Emits holders in timecode order. When either codec id is unknown, holders pass straight
	 * through. Otherwise audio and video are queued and other types pass at once. Without flush,
	 * the oldest head is emitted while both queues hold something; ties go to audio. Audio [100,
	 * 123] and video [110] emit 100, then 110, and 123 waits for more video. A flush drains both
	 * queues.
	 */
	public void sortTS(CupertinoTSHolder tsh, boolean flush)
	{
		// With only one known track the queue holding the other track would never fill, so holders
		// pass straight to encryptTS, and a flush only releases the held block.
		if(videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN || audioCodecId == IVHost.CODEC_AUDIO_UNKNOWN)
		{
			if(tsh != null)
				encryptTS(tsh);
		}
		else
		{
			if(tsh != null)
			{
				switch(tsh.getType())
				{
					case IVHost.CONTENTTYPE_AUDIO:
					{
						pendingAudioHolders.add(tsh);
						break;
					}
					case IVHost.CONTENTTYPE_VIDEO:
					{
						pendingVideoHolders.add(tsh);
						break;
					}
					default:
					{
						encryptTS(tsh);
						break;
					}
				}
			}
			
			// Without a flush, sorting starts only once both tracks have a holder, since an
			// emitted block can't be followed by an older one from the other track.
			boolean doSort = false;
			
			if(flush)
			{
				if(pendingAudioHolders.size() > 0 || pendingVideoHolders.size() > 0)
					doSort = true;
			}
			else
			{
				if(pendingAudioHolders.size() > 0 && pendingVideoHolders.size() > 0)
					doSort = true;
			}
			
			// interleave audio and video by timecode
			while(doSort)
			{
				// Long.MAX_VALUE stands in for an empty queue, so during a flush the other queue's
				// head is chosen.
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = Long.MAX_VALUE;
				
				if(pendingAudioHolders.size() > 0)
					audioTimecode = pendingAudioHolders.get(0).getTimecode();
				
				if(pendingVideoHolders.size() > 0)
					videoTimecode = pendingVideoHolders.get(0).getTimecode();
				
				if(videoTimecode < audioTimecode)
				{
					tsh = pendingVideoHolders.remove(0);
					
					encryptTS(tsh);
				}
				else
				{
					tsh = pendingAudioHolders.remove(0);
					
					encryptTS(tsh);
				}

				if(flush)
				{
					if(pendingAudioHolders.size() <= 0 && pendingVideoHolders.size() <= 0)
						doSort = false;
				}
				else
				{
					if(pendingAudioHolders.size() <= 0 || pendingVideoHolders.size() <= 0)
						doSort = false;
				}
			}
		}
		
		// Releases the held-back block with no successor, which tells a chunk encryptor it is the
		// chunk's last block.
		if(flush)
			encryptTS(null);
	}
	
	/**
	 * Writes the previous block and holds the new one back. The previous block goes through a
	 * chunk encryptor first, if one is set, with the final flag true only when tsh is null (the
	 * flush from sortTS). Passing null therefore writes the held block and leaves nothing pending.
	 */
	public void encryptTS(CupertinoTSHolder tsh)
	{
		if(pendingVideoHolder != null)
		{
			synchronized(encLock)
			{
				if(videoEncryptor != null && videoEncryptor.isChunkEncryptor())
				{
					byte[] block = pendingVideoHolder.getBlock();
					int offset = pendingVideoHolder.getOffset();
					int len = pendingVideoHolder.getLen();
					
					// A null result from encryptChunk leaves the holder's bytes as they were;
					// otherwise the holder points at the whole new array.
					byte[] newBlock = videoEncryptor.encryptChunk(block, offset, len, (tsh == null));
					if(newBlock != null)
					{
						pendingVideoHolder.setBlock(newBlock);
						pendingVideoHolder.setOffset(0);
						pendingVideoHolder.setLen(newBlock.length);
					}
				}
			}

			addToChunkTS(pendingVideoHolder);
			
			pendingVideoHolder = null;
		}

		// The new block waits here until the next call or a flush.
		pendingVideoHolder = tsh;
	}

	/**
	 * Same hold-back scheme as encryptTS, for the audio-only chunk and the audio encryptor.
	 */
	public void encryptAudioTS(CupertinoTSHolder tsh)
	{
		if(pendingAudioHolder != null)
		{
			synchronized(encLock)
			{
				if(audioEncryptor != null && audioEncryptor.isChunkEncryptor())
				{
					byte[] block = pendingAudioHolder.getBlock();
					int offset = pendingAudioHolder.getOffset();
					int len = pendingAudioHolder.getLen();
					
					byte[] newBlock = audioEncryptor.encryptChunk(block, offset, len, (tsh == null));
					if(newBlock != null)
					{
						pendingAudioHolder.setBlock(newBlock);
						pendingAudioHolder.setOffset(0);
						pendingAudioHolder.setLen(newBlock.length);
					}
				}
			}

			addToChunkAudioTS(pendingAudioHolder);
			
			pendingAudioHolder = null;
		}

		pendingAudioHolder = tsh;
	}
	
	/**
	 * Converts one packet group into bytes for each rendition. Audio goes through the main
	 * packetizer in the main stream mode and, with audio-only on, also through the audio
	 * packetizer in that rendition's mode. Video codec config only updates the video packetizer
	 * and yields no bytes. Data packets give bytes only if data events are on and the data handler
	 * fills at least one ID3 frame. Each holder carries ms and 90 kHz timecodes plus the payload
	 * length used for size statistics.
	 */
	public void addToChunk(CupertinoPacketHolder cph)
	{
		CupertinoTSHolder tsHolder = null;
		CupertinoTSHolder tsHolderA = null;

		if(cph.getType() == IVHost.CONTENTTYPE_AUDIO)
		{
			byte[] bytes = null;
			
			if(videoStreamMode == STREAMMODE_MP3)
				bytes = videoPacketizer.audioPacketsToMP3(cph.getHolders());
			else if(videoStreamMode == STREAMMODE_AAC)
				bytes = videoPacketizer.audioPacketsToAAC(cph.getHolders());
			else if(videoStreamMode == STREAMMODE_AC3)
				bytes = videoPacketizer.audioPacketsToAC3(cph.getHolders());
			else // TS
				bytes = videoPacketizer.audioPacketsToTS(cph.getHolders());
			
			if(bytes != null)
			{
				tsHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_AUDIO, cph.getCodec(), bytes, 0, bytes.length, cph.getTimecode(), cph.getTimecode90());
				tsHolder.setDataLen(cph.getDataLen());
			}

			// The same audio holders are packetized a second time in the audio-only rendition's
			// own format.
			if(audioOnlyRendition)
			{
				bytes = null;
				
				if(audioStreamMode == STREAMMODE_MP3)
					bytes = audioPacketizer.audioPacketsToMP3(cph.getHolders());
				else if(audioStreamMode == STREAMMODE_AAC)
					bytes = audioPacketizer.audioPacketsToAAC(cph.getHolders());
				else if(audioStreamMode == STREAMMODE_AC3)
					bytes = audioPacketizer.audioPacketsToAC3(cph.getHolders());
				else // TS
					bytes = audioPacketizer.audioPacketsToTS(cph.getHolders());
				
				if(bytes != null)
				{
					tsHolderA = new CupertinoTSHolder(IVHost.CONTENTTYPE_AUDIO, cph.getCodec(), bytes, 0, bytes.length, cph.getTimecode(), cph.getTimecode90());
					tsHolderA.setDataLen(cph.getDataLen());
				}
			}
		}
		else if(cph.getType() == IVHost.CONTENTTYPE_VIDEO)
		{
			// Codec config feeds the packetizer's state for later video packets and adds nothing
			// to the chunk.
			if(cph.isCodecConfig())
			{
				videoPacketizer.videoCodecConfigIngest(cph.getPacket());
			}
			else
			{
				byte[] bytes = videoPacketizer.videoPacketToTS(cph);
				if(bytes != null)
				{
					tsHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_VIDEO, cph.getCodec(), bytes, 0, bytes.length, cph.getTimecode(), cph.getTimecode90());
					tsHolder.setDataLen(cph.getDataLen());
					tsHolder.setKey(cph.isKey());
				}
			}
		}
		else if((cph.getType() == IVHost.CONTENTTYPE_DATA0 || cph.getType() == IVHost.CONTENTTYPE_DATA3) && enableDataEvents)
		{
			ID3Frames frames = null;
			// Reading dataHandler once keeps the null check and the call on the same handler if
			// setDataHandler runs meanwhile.
			IHTTPStreamerCupertinoLivePacketizerDataHandler handler = dataHandler;
			
			if(handler != null)
			{
				frames = new ID3Frames();
				handler.onFillChunkDataPacket(cph, cph.getPacket(), frames);
				if(frames.getSize() <= 0)
					frames = null;
			}
			
			if(frames != null)
			{
				byte[] bytes = null;
				
				if(videoStreamMode == STREAMMODE_MP3)
					bytes = videoPacketizer.dataPacketsToMP3(frames);
				else if(videoStreamMode == STREAMMODE_AAC)
					bytes = videoPacketizer.dataPacketsToAAC(frames);
				else if(videoStreamMode == STREAMMODE_AC3)
					bytes = videoPacketizer.dataPacketsToAC3(frames);
				else // TS
					bytes = videoPacketizer.dataPacketsToTS(frames, cph.getTimecode90());
				
				if(bytes != null)
				{
					tsHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, cph.getCodec(), bytes, 0, bytes.length, cph.getTimecode(), cph.getTimecode90());
					tsHolder.setDataLen(cph.getDataLen());
				}

				if(audioOnlyRendition)
				{
					bytes = null;

					if(audioStreamMode == STREAMMODE_MP3)
						bytes = audioPacketizer.dataPacketsToMP3(frames);
					else if(audioStreamMode == STREAMMODE_AAC)
						bytes = audioPacketizer.dataPacketsToAAC(frames);
					else if(audioStreamMode == STREAMMODE_AC3)
						bytes = audioPacketizer.dataPacketsToAC3(frames);
					else // TS
						bytes = audioPacketizer.dataPacketsToTS(frames, cph.getTimecode90());
					
					if(bytes != null)
					{
						tsHolderA = new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, cph.getCodec(), bytes, 0, bytes.length, cph.getTimecode(), cph.getTimecode90());
						tsHolderA.setDataLen(cph.getDataLen());
					}
				}
			}
		}
		
		// Each holder goes to its own rendition's sort path; a null holder means the packetizer
		// gave no bytes.
		if(tsHolder != null)
			sortTS(tsHolder, false);
		if(tsHolderA != null)
			sortAudioTS(tsHolderA, false);
	}
	
	/**
	 * Updates both current chunks so the codec info compared at chunk end is the latest, and logs
	 * a codec-info repeater item.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo)
	{
		touch(System.currentTimeMillis());
		
		if(currentAudioChunk != null)
	    	currentAudioChunk.setCodecInfoAudio(codecInfo);
	    if(currentVideoChunk != null)
	    	currentVideoChunk.setCodecInfoAudio(codecInfo);
	    
		CupertinoRepeaterHolder item = new CupertinoRepeaterHolder(repeaterSequence);
		item.setRepeaterType(CupertinoRepeaterHolder.REPEATER_CODECINFOAUDIO);
		item.setCodecInfoAudio(codecInfo);
		
		repeaterSequence++;
		synchronized(chunkLock)
		{
			repeaterItems.add(item);
		}
	}

	/**
	 * Video counterpart of setCodecInfoAudio: updates both current chunks and logs a codec-info
	 * repeater item.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo)
	{
		touch(System.currentTimeMillis());
		
		if(currentAudioChunk != null)
	    	currentAudioChunk.setCodecInfoVideo(codecInfo);
	    if(currentVideoChunk != null)
	    	currentVideoChunk.setCodecInfoVideo(codecInfo);
		
		CupertinoRepeaterHolder item = new CupertinoRepeaterHolder(repeaterSequence);
		item.setRepeaterType(CupertinoRepeaterHolder.REPEATER_CODECINFOVIDEO);
		item.setCodecInfoVideo(codecInfo);
		
		repeaterSequence++;
		synchronized(chunkLock)
		{
			repeaterItems.add(item);
		}
	}
	
	// @param timecode milliseconds
	public void startChunkAudioTS(int chunkIndex, boolean encKeyChanged, int streamMode, int videoCodecId, int audioCodecId, 
									long timecode, int encMethod, String encUrl, byte[] encRepeaterKey, byte[] ivBytes, 
									String encKeyFormat, String encKeyFormatVer, String encPlayReadyHeader)
	{
		// Opens a new audio-only chunk with the given encryption metadata and logs a
		// start-chunk-audio repeater item carrying every argument. With encKeyChanged true, a
		// repeater key, repeaterKeyStr and an existing encInfo, the encryption key is recovered
		// from the repeater key and written into the shared encInfo in place; startChunk passes
		// false.
		touch(System.currentTimeMillis());

		if(encKeyChanged)
		{
			synchronized(encLock)
			{
				// recover the encryption key from the repeater key
				if(encRepeaterKey != null && repeaterKeyStr != null && encInfo != null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterKey, repeaterKeyStr);
					if(encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterKey);
					}
				}
			}
		}

		// The chunk keeps the key data from its start, so its playlist key tags show that key even
		// if the key changes later.
		currentAudioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		
		currentAudioChunk.setStartTimecode(timecode);
		
		currentAudioChunk.setCacheable(cacheable);
		
		currentAudioChunk.setEncMethod(encMethod);
		currentAudioChunk.setEncIVBytes(ivBytes);
		currentAudioChunk.setEncKeyFormat(encKeyFormat);
		currentAudioChunk.setEncKeyFormatVersion(encKeyFormatVer);
		currentAudioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		currentAudioChunk.setEncUrl(encUrl);
		currentAudioChunk.setEncRepeaterBytes(encRepeaterKey);

		currentAudioChunk.setStreamMode(streamMode);

		// The item holds all start arguments; its type marks it as an audio-rendition start.
		CupertinoRepeaterHolder item = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterKey, ivBytes, encKeyFormat, encKeyFormatVer, encPlayReadyHeader);
		item.setRepeaterType(CupertinoRepeaterHolder.REPEATER_STARTCHUNKAUDIO);

		repeaterSequence++;
		synchronized(chunkLock)
		{
			repeaterItems.add(item);
		}
	}

	// @param timecode milliseconds
	public void startChunkTS(int chunkIndex, boolean encKeyChanged, int streamMode, int videoCodecId, int audioCodecId, 
								long timecode, int encMethod, String encUrl, byte[] encRepeaterKey, byte[] ivBytes, 
								String encKeyFormat, String encKeyFormatVer, String encPlayReadyHeader)
	{
		// Main-rendition counterpart of startChunkAudioTS: optional key recovery from the repeater
		// key, a new current video chunk with the start key data, and a repeater item that keeps
		// the type given by its constructor.
		touch(System.currentTimeMillis());

		if(encKeyChanged)
		{
			synchronized(encLock)
			{
				// recover the encryption key from the repeater key
				if(encRepeaterKey != null && repeaterKeyStr != null && encInfo != null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterKey, repeaterKeyStr);
					if(encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterKey);
					}
				}
			}
		}

		currentVideoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		
		currentVideoChunk.setStartTimecode(timecode);
		
		currentVideoChunk.setCacheable(cacheable);
		
		currentVideoChunk.setEncMethod(encMethod);
		currentVideoChunk.setEncIVBytes(ivBytes);
		currentVideoChunk.setEncKeyFormat(encKeyFormat);
		currentVideoChunk.setEncKeyFormatVersion(encKeyFormatVer);
		currentVideoChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		currentVideoChunk.setEncUrl(encUrl);
		currentVideoChunk.setEncRepeaterBytes(encRepeaterKey);

		currentVideoChunk.setStreamMode(streamMode);

		CupertinoRepeaterHolder item = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterKey, ivBytes, encKeyFormat, encKeyFormatVer, encPlayReadyHeader);

		repeaterSequence++;
		synchronized(chunkLock)
		{
			repeaterItems.add(item);
		}
	}

	// @param timecode milliseconds
	public void endChunkAudioTS(long timecode)
	{
		// Finishes the audio-only chunk in three try blocks, so a failure in the repeater item or
		// statistics step still lets the chunk be stored and the playlist rebuilt.
		// currentAudioChunk is cleared at the end in every case.
		touch(System.currentTimeMillis());
		
		try
		{
			if(currentAudioChunk != null)
			{
				CupertinoRepeaterHolder item = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), timecode);
				item.setRepeaterType(CupertinoRepeaterHolder.REPEATER_ENDCHUNKAUDIO);

				repeaterSequence++;
				synchronized(chunkLock)
				{
					repeaterItems.add(item);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.equals("", 14+63) + getContextStr()+Base64.endsWith(19*23,"")+ e.toString());
		}

		long chunkDuration = 0;
		
		try
		{
			if(currentAudioChunk != null)
			{
				// Replaces the sequential index with the first media timecode divided by the
				// target, kept non-negative. A first video timecode of 125000 ms with a 10000 ms
				// target gives index 12; audio timecode, then 0, are fallbacks when no video
				// timecode was recorded.
				if(this.chunkIndexFromTimecode)
				{
					long indexTimecode = currentAudioChunk.getFirstVideoTimecode();
					
					if(indexTimecode < 0)
						indexTimecode = currentAudioChunk.getFirstAudioTimecode();
					if(indexTimecode < 0)
						indexTimecode = 0;
					
					int localChunkIndex = (int) ((indexTimecode / chunkDurationTarget) & 0x7FFFFFFF);

					currentAudioChunk.setChunkIndex(localChunkIndex);
					// An index more than 5 past the last one or below it empties the stored audio
					// chunks, so the playlist restarts rather than leave a gap or go backwards.
					// After 12, index 19 clears and 15 does not.
					if(lastAudioChunkIndex >= 0 && (localChunkIndex > (lastAudioChunkIndex+5) || localChunkIndex < lastAudioChunkIndex))
					{
						synchronized(chunkLock)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.equals("", 24 - -22)+ getContextStr()+Base64.endsWith(674/187,"")+lastAudioChunkIndex+Base64.endsWith(243/37,"")+localChunkIndex);
							lastAudioChunkIndex = -1;
							audioChunks.clear();
						}
					}
					lastAudioChunkIndex = localChunkIndex;
				}

				
				// Duration is the end timecode minus the chunk's start timecode, both in ms.
				chunkDuration = timecode - currentAudioChunk.getStartTimecode();
				
				boolean codecInfoChanged = false;

				// A change is flagged only when both the previous and current codec info exist and
				// differ, so the first chunk is never flagged.
				if(lastAudioChunkCodecInfo != null && currentAudioChunk.getCodecInfoAudio() != null)
				{
					if(!lastAudioChunkCodecInfo.equals(currentAudioChunk.getCodecInfoAudio()))
						codecInfoChanged = true;
				}
				lastAudioChunkCodecInfo = currentAudioChunk.getCodecInfoAudio();
				
				currentAudioChunk.setNewCodecInfo(codecInfoChanged);
				
				currentAudioChunk.setDuration(chunkDuration);

			    // A negative maxChunkLogCount turns logging off and 0 means no limit; otherwise
			    // the counter starts at 0, so a limit of 10 logs 11 chunks. resetStream sets the
			    // counter back to 0.
			    if(maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || audioChunkLogCounter <= maxChunkLogCount))
			    {
			    	String streamModeStr = streamModeToString(videoStreamMode);

			    	if(videoStreamMode == STREAMMODE_TS)
			    		streamModeStr += ("" + (audioCodecId == -1 ? JSON.equals("", -44 - -56) : FLVUtils.audioCodecToString(audioCodecId)) + "");
			    	
			    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(1+102,"") + getContextStr() + JSON.equals("", 35*5) + Base64.endsWith(534/107,"")+currentAudioChunk.getChunkIndex()+Base64.endsWith(-26-23,"")
			    				+streamModeStr+Base64.endsWith(80+87,"")+currentAudioChunk.getAudioCount()+Base64.endsWith(2 - -50,"")+chunkDuration);
			    }
			    audioChunkLogCounter++;

			    // Overhead is the share of container bytes over payload, in percent to two
			    // decimals: 1100000 block bytes for 1000000 payload bytes gives 100000 * 10000 /
			    // 1000000 = 1000, logged as 10.0.
			    if(debugChunkSize)
			    {
			    	long size = 0;
			    	long dataSize = currentAudioChunk.getDataSize();
					List<LiveStreamingCupertinoBlock> blockList = currentAudioChunk.getBlockList();
			    	for(LiveStreamingCupertinoBlock block : blockList)
			    	{
			    		size += block.getLen();
			    	}
			    	double overhead = ((size-dataSize) * 10000L / dataSize) / 100.0;
			    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(-62 - -9,"") + getContextStr() + Base64.endsWith(28+68,"") + currentAudioChunk.getChunkIndex() + Base64.endsWith(17*21,"") + size + "" + dataSize + Base64.endsWith(45*21,"") + overhead + "");
			    }
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(124+57,"") + getContextStr() + Base64.endsWith(503/107,"") + e.toString());
		}
		
		try
		{
			// Falls back to chunkSequence when no chunk is open; trimAudioChunks ignores this
			// value.
			int localChunkSequence = chunkSequence;
			
			synchronized(chunkLock)
			{
				if(currentAudioChunk != null)
				{
					// The bitrate window counts the chunk's whole size, container bytes included.
					audioBitrateCalculator.addChunk(currentAudioChunk.getSize(), chunkDuration);
					
					audioChunks.put(currentAudioChunk.getChunkIndex(), currentAudioChunk);
					localChunkSequence = currentAudioChunk.getChunkIndex();
				}

				// Oldest chunks go first until at most maxChunkCount remain; the playlist is then
				// rebuilt from what is left.
				trimAudioChunks(localChunkSequence);
				
				buildAudioPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(632/119,"")+getContextStr() + JSON.equals("", 53*61) +e.toString());
		}
		
		currentAudioChunk = null;
	}

	// @param timecode milliseconds
	public void endChunkTS(long timecode)
	{
		// Main-rendition counterpart of endChunkAudioTS, with the same three guarded steps. It
		// also compares video codec info, counts ended chunks, and trims the repeater log through
		// trimVideoChunks.
		touch(System.currentTimeMillis());
		
		try
		{
			if(currentVideoChunk != null)
			{
				CupertinoRepeaterHolder item = new CupertinoRepeaterHolder(repeaterSequence, currentVideoChunk.getChunkIndex(), timecode);

				repeaterSequence++;
				synchronized(chunkLock)
				{
					repeaterItems.add(item);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(877/171, "") + getContextStr()+ JSON.equals("", -53-18) + e.toString());
		}
		
		long chunkDuration = 0;
		
		try
		{
			if(currentVideoChunk != null)
			{
				if(this.chunkIndexFromTimecode)
				{
					long indexTimecode = currentVideoChunk.getFirstVideoTimecode();

					if(indexTimecode < 0)
						indexTimecode = currentVideoChunk.getFirstAudioTimecode();
					if(indexTimecode < 0)
						indexTimecode = 0;
					
					int localChunkIndex = (int) ((indexTimecode / chunkDurationTarget) & 0x7FFFFFFF);

					currentVideoChunk.setChunkIndex(localChunkIndex);
					if(lastVideoChunkIndex >= 0 && (localChunkIndex > (lastVideoChunkIndex+5) || localChunkIndex < lastVideoChunkIndex))
					{
						synchronized(chunkLock)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.endsWith(56-54,"")+ getContextStr()+Base64.endsWith(57*31,"")+lastVideoChunkIndex+JSON.equals("", 36+11)+localChunkIndex);
							lastVideoChunkIndex = -1;
							videoChunks.clear();
						}
					}
					lastVideoChunkIndex = localChunkIndex;
				}
				
				chunkDuration = timecode - currentVideoChunk.getStartTimecode();
				
				boolean codecInfoChanged = false;

				// A change in either the audio or video codec info flags the chunk; the playlist
				// then writes a marker line before its entry.
				if(lastVideoChunkAudioCodecInfo != null && currentVideoChunk.getCodecInfoAudio() != null)
				{
					if(!lastVideoChunkAudioCodecInfo.equals(currentVideoChunk.getCodecInfoAudio()))
						codecInfoChanged = true;
				}

				if(lastVideoCodecInfo != null && currentVideoChunk.getCodecInfoVideo() != null)
				{
					if(!lastVideoCodecInfo.equals(currentVideoChunk.getCodecInfoVideo()))
						codecInfoChanged = true;
				}

				lastVideoChunkAudioCodecInfo = currentVideoChunk.getCodecInfoAudio();
				lastVideoCodecInfo = currentVideoChunk.getCodecInfoVideo();
				
				currentVideoChunk.setNewCodecInfo(codecInfoChanged);
				currentVideoChunk.setDuration(chunkDuration);

				// Log limit as in endChunkAudioTS; TS mode adds the video and audio codec names,
				// with a fixed text for an id of -1.
				if(maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || videoChunkLogCounter <= maxChunkLogCount))
				{
					String streamModeStr = streamModeToString(videoStreamMode);
					if(videoStreamMode == STREAMMODE_TS)
						streamModeStr += ("" + (videoCodecId == -1 ? Base64.endsWith(199/38,"") : FLVUtils.videoCodecToString(videoCodecId))+ "" + (audioCodecId == -1 ? JSON.equals("", 337/76) : FLVUtils.audioCodecToString(audioCodecId))+ "");

					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.equals("", 1466/244) + getContextStr() + Base64.endsWith(33*61,"") + Base64.endsWith(-1-36,"")+currentVideoChunk.getChunkIndex()
								+JSON.equals("", 53-17)+streamModeStr+JSON.equals("", 97-29)+currentVideoChunk.getAudioCount()+""+currentVideoChunk.getVideoCount()+""+currentVideoChunk.getVideoKeyCount()+JSON.equals("", 63-7)+chunkDuration);
				}
				
			    videoChunkLogCounter++;

			    if(debugChunkSize)
			    {
			    	long size = 0;
			    	long dataSize = currentVideoChunk.getDataSize();
					List<LiveStreamingCupertinoBlock> blockList = currentVideoChunk.getBlockList();
			    	for(LiveStreamingCupertinoBlock block : blockList)
			    	{
			    		size += block.getLen();
			    	}
			    	double overhead = ((size-dataSize) * 10000L / dataSize) / 100.0;
			    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.equals("", 33*23) + getContextStr() + JSON.equals("", 15*47) + currentVideoChunk.getChunkIndex() + JSON.equals("", -23 - -52) + size + "" + dataSize + JSON.equals("", 774/136) + overhead + "");
			    }
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(124-67,"") + getContextStr() + Base64.endsWith(19*47,"") + e.toString());
		}
		
		try
		{
			int localChunkSequence = chunkSequence;
			
			synchronized(chunkLock)
			{
				if(currentVideoChunk != null)
				{
					// Stores the chunk under its final index; with chunkIndexFromTimecode an
					// existing entry with the same index is replaced.
					videoBitrateCalculator.addChunk(currentVideoChunk.getSize(), chunkDuration);
					
					videoChunks.put(currentVideoChunk.getChunkIndex(), currentVideoChunk);
					localChunkSequence = currentVideoChunk.getChunkIndex();
				}

				// Also trims repeater items older than the kept chunks, using the stored chunk's
				// index.
				trimVideoChunks(localChunkSequence);
				
				buildVideoPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.equals("", 6-19)+getContextStr() + JSON.equals("", 35*27) +e.toString());
		}
		
		// Counts only main-rendition chunk ends.
		endedChunkCount++;
		
		currentVideoChunk = null;
	}

	/**
	 * Logs a TS-holder-audio repeater item and appends the holder's bytes to the audio-only chunk,
	 * counting audio and video holders and adding the payload length. With no open chunk the
	 * holder is dropped and nothing is logged.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsh)
	{
		touch(System.currentTimeMillis());
		
		if(currentAudioChunk != null)
		{
			CupertinoRepeaterHolder item = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), tsh);
			item.setRepeaterType(CupertinoRepeaterHolder.REPEATER_TSHOLDERAUDIO);
	    	
			repeaterSequence++;
			synchronized(chunkLock)
			{
				repeaterItems.add(item);
			}
	    	
			byte[] block = tsh.getBlock();
			
			// DATA holders add bytes but no counts.
			switch (tsh.getType())
			{
				case IVHost.CONTENTTYPE_VIDEO:
					currentAudioChunk.incVideoCount();
					if(tsh.isKey())
						currentAudioChunk.incVideoKeyCount();
					break;
				case IVHost.CONTENTTYPE_AUDIO:
					currentAudioChunk.incAudioCount();
					break;
			}
			currentAudioChunk.addBlock(block, tsh.getOffset(), tsh.getLen());
			currentAudioChunk.incDataSize(tsh.getDataLen());
		}
	}

	/**
	 * Logs a repeater item and appends bytes to the current video chunk, counting holders and
	 * recording media timecodes for timecode-based indexing. A holder arriving with no open chunk
	 * is dropped.
	 */
	public void addToChunkTS(CupertinoTSHolder tsh)
	{
		touch(System.currentTimeMillis());
		
		if(currentVideoChunk != null)
		{
			CupertinoRepeaterHolder item = new CupertinoRepeaterHolder(repeaterSequence, currentVideoChunk.getChunkIndex(), tsh);
	    	
			repeaterSequence++;
			synchronized(chunkLock)
			{
				repeaterItems.add(item);
			}
	    	
			byte[] block = tsh.getBlock();
			
			switch (tsh.getType())
			{
				case IVHost.CONTENTTYPE_VIDEO:
					currentVideoChunk.incVideoCount();
					if(tsh.isKey())
						currentVideoChunk.incVideoKeyCount();
					currentVideoChunk.newVideoTimecode(tsh.getTimecode());
					break;
				case IVHost.CONTENTTYPE_AUDIO:
					currentVideoChunk.incAudioCount();
					currentVideoChunk.newAudioTimecode(tsh.getTimecode());
					break;
			}
			currentVideoChunk.addBlock(block, tsh.getOffset(), tsh.getLen());
			currentVideoChunk.incDataSize(tsh.getDataLen());
		}
		
		// Timecodes are also passed to the audio-only chunk, which gets no video holders of its
		// own, so both renditions get their index from the same media timecodes.
		if(currentAudioChunk != null)
		{
			switch (tsh.getType())
			{
				case IVHost.CONTENTTYPE_VIDEO:
					currentAudioChunk.newVideoTimecode(tsh.getTimecode());
					break;
				case IVHost.CONTENTTYPE_AUDIO:
					currentAudioChunk.newAudioTimecode(tsh.getTimecode());
					break;
			}
		}
	}
	
	/**
	 * Sequence of the newest repeater item, or -1 when the log is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long seqid = -1;
		synchronized(chunkLock)
		{
			int count = repeaterItems.size();
			if(count > 0)
				seqid = repeaterItems.get(count-1).getSequence();
		}
		return seqid;
	}
	
	/**
	 * A negative pseqid copies the whole log. Otherwise copying starts at the item whose sequence
	 * is pseqid, found by subtracting the first item's sequence: first 40 and pseqid 45 start at
	 * position 5. A pseqid already trimmed gives a negative start and copies nothing; one past the
	 * end also copies nothing.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> list, long pseqid)
	{
		synchronized(chunkLock)
		{
			if(pseqid < 0)
				list.addAll(repeaterItems);
			else
			{
				int count = repeaterItems.size();
				if(count > 0)
				{
					long seqid = repeaterItems.get(0).getSequence();

					int sidx = (int) (pseqid - seqid);
					
					if(sidx >= 0)
						for(int i=sidx; i<count; i++)
							list.add(repeaterItems.get(i));
				}
			}
		}
	}

	/**
	 * Drops the oldest audio chunks until at most maxChunkCount remain; it runs under chunkLock,
	 * taken by its caller.
	 */
	private final void trimAudioChunks(int chunkSequence)
	{
		while(audioChunks.size() > maxChunkCount)
			audioChunks.remove(audioChunks.firstKey());
	}
	
	/**
	 * Drops the oldest video chunks past maxChunkCount, then removes repeater items from the front
	 * whose chunk id is below chunkSequence minus repeaterChunkCount. With chunk 20 and a count of
	 * 3, items for chunks below 17 go. Removal stops at the first item that is kept.
	 */
	private final void trimVideoChunks(int chunkSequence)
	{
		while(videoChunks.size() > maxChunkCount)
			videoChunks.remove(videoChunks.firstKey());

		int count = repeaterItems.size();
		while(count > 0)
		{
			CupertinoRepeaterHolder item = repeaterItems.get(0);
			if(item.getChunkId() < (chunkSequence-repeaterChunkCount))
			{
				repeaterItems.remove(0);
				count--;
			}
			else
				break;
		}
	}
	
	/**
	 * Turns a file name into a chunk index and looks it up among stored video chunks. A negative
	 * index, a trimmed chunk or a parse exception gives null; exceptions are logged.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		try
		{
			int chunkSequence = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if(chunkSequence >= 0)
			{
				synchronized(chunkLock)
				{
					chunk = videoChunks.get(new Integer(chunkSequence));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(27*31, "")+e.toString());
		}
		
		return chunk;
	}

	/**
	 * Audio-only counterpart of getChunkByFilename, looking in audioChunks.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		try
		{
			int chunkSequence = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if(chunkSequence >= 0)
			{
				synchronized(chunkLock)
				{
					chunk = audioChunks.get(new Integer(chunkSequence));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(12+107, "")+e.toString());
		}
		
		return chunk;
	}
	
	/**
	 * Exposes the monitor so a caller can read several playlist strings as one consistent set.
	 */
	public Object getPlaylistLock()
	{
		return playlistLock;
	}
	
	public String getPlaylistStr()
	{
		synchronized(playlistLock)
		{
			return playlistStr;
		}
	}
	
	public String getCodecsStr(int qid)
	{
		synchronized(playlistLock)
		{
			return codecsStr;
		}
	}
	
	public String getResolutionStr()
	{
		synchronized(playlistLock)
		{
			return resolutionStr;
		}
	}
	
	public String getPlaylistAudioStr()
	{
		synchronized(playlistLock)
		{
			return audioPlaylistStr;
		}
	}
	
	public String getCodecsAudioStr(int qid)
	{
		synchronized(playlistLock)
		{
			return codecsAudioStr;
		}
	}

	/**
	 * The playlist counts as empty when its text equals a fixed text, or when
	 * minChunksBeforePlaylist is above 1 and fewer video chunks are stored; with a minimum of 3
	 * and 2 chunks it reports empty.
	 */
	public boolean isEmptyPlaylist()
	{
		int audioCount = 0;
		int videoCount = 0;
		
		synchronized(playlistLock)
		{
			boolean isNull = this.playlistStr.equals(Base64.endsWith(37*25, ""));
			
			if(!isNull && minChunksBeforePlaylist > 1)
			{
				if(videoChunks.size() < minChunksBeforePlaylist)
					isNull = true;
			}
			
			return isNull;
		}
	}

	public boolean isEmptyAudioPlaylist()
	{
		synchronized(playlistLock)
		{
			return audioPlaylistStr.equals(Base64.endsWith(65+40, ""));
		}
	}

	/**
	 * Returns the key lines for a chunk, or null when its method is not listed in playlists.
	 * Key-header methods give one line built from a template: method name, then optional IV as
	 * hex, key format and format version, with a placeholder swapped for the key URL. A chunk
	 * without a URL returns null at once. Header methods give an optional IV line plus a header
	 * line; when both kinds apply, the header result replaces the key line.
	 */
	private final String buildChunkKeyTags(LiveStreamPacketizerCupertinoChunk videoChunk)
	{
		String keyTags = null;

		int encMethod = videoChunk.getEncMethod();

		if(CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if(CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encUrl = videoChunk.getEncUrl();
			    
				if(encUrl == null)
					return keyTags;
				
				String ivstr = "";
				byte[] ivBytes = videoChunk.getEncIVBytes();
				if(ivBytes != null)
					ivstr += (JSON.equals("", 172/38) + BufferUtils.encodeHexString(ivBytes));
					
				if(videoChunk.getEncKeyFormat() != null)
					ivstr += (Base64.endsWith(-52 - -53,"") + videoChunk.getEncKeyFormat() + "");

				if(videoChunk.getEncKeyFormatVersion() != null)
					ivstr += (Base64.endsWith(37-28,"") + videoChunk.getEncKeyFormatVersion() + "");

				String kstr = CupertinoEncInfo.encMethodToString(videoChunk.getEncMethod());
				
				String str = JSON.equals("", -28 - -58).replace("", kstr) + ivstr + "\n";

				String keyUrlPQ = "";
				if(encUrl.indexOf("") >= 0)
					keyUrlPQ = "";
				str = str.replace(Base64.endsWith(63*13,""), encUrl + keyUrlPQ + Base64.endsWith(61*31,""));
				keyTags = str;
			}
			
			// Needs a stored header; without one, any key line built above is returned unchanged.
			if(CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String encPlayReadyHeader = videoChunk.getEncPlayReadyHeader();
				if(encPlayReadyHeader != null)
				{
					String ivstr = "";
					byte[] ivBytes = videoChunk.getEncIVBytes();
					if(ivBytes != null)
						ivstr += (Base64.endsWith(61+87,"") + BufferUtils.encodeHexString(ivBytes) + "\n");
						
					keyTags = ivstr + (Base64.endsWith(77+66,"").replace("", encPlayReadyHeader) + "\n");
				}
			}
		}
		
		return keyTags;
	}

	/**
	 * Rebuilds the audio-only playlist from the newest playlistChunkCount chunks; callers hold
	 * chunkLock. With 10 chunks and a count of 3, positions 7 to 9 are listed, at keys minId+7 to
	 * minId+9. An exception is logged and whatever text was built so far is still published, along
	 * with the codecs string.
	 */
	private final void buildAudioPlaylist()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.equals("", -13-23));
		
		String codecsAudioStr = null;

		int sIdx = 0;
		
		try
		{
			int n = audioChunks.size();
			if(n > 0)
			{
				sIdx = n - playlistChunkCount;
				if(sIdx < 0)
					sIdx = 0;
				
				int localExtXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
				((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getCodecStringFormatId();
				boolean localFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();
				
				// With at least one chunk, the initial text is dropped and the full playlist is
				// written instead.
				sb.setLength(0);
				
				// The media sequence line uses the index of the first listed chunk, found from the
				// first stored key plus the window start.
				int minId = (audioChunks.get(audioChunks.firstKey())).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk audioChunk = audioChunks.get(new Integer(sIdx+minId));
				
				sb.append(JSON.equals("", 9*3));
				
				if(localExtXVersion > 0)
					sb.append(JSON.equals("", 4+45).replace("", localExtXVersion+"")+"\n");
				
				
		        // The maximum carries over between builds and only grows, except that a value
		        // above five times the target (or unset) restarts at the target. With a 10000 ms
		        // target, a 10400 ms chunk raises it to 10400, and the target-duration line rounds
		        // that up to whole seconds.
		        if(audioMaxDuration < 0 || audioMaxDuration > (5*chunkDurationTarget))
		        	audioMaxDuration = chunkDurationTarget;

		        for(int i=sIdx; i<n; i++)
		        {
		        	LiveStreamPacketizerCupertinoChunk audioChunk2 = audioChunks.get(new Integer(minId+i));
		        	if(audioChunk2.getDuration() > audioMaxDuration)
		        		audioMaxDuration = audioChunk2.getDuration();
		        }
			    sb.append(Base64.endsWith(949/149,"")+(cacheable ? JSON.equals("", 691/144) : Base64.endsWith(72-69,"")) + "\n");

			    sb.append(Base64.endsWith(39*41,"") + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(audioMaxDuration) + "\n");

				sb.append(Base64.endsWith(-5 - -3,"") + audioChunk.getChunkIndex() + "\n");
				
				String lastKeyStr = "";
				
				for(int i=sIdx; i<n; i++)
				{
					LiveStreamPacketizerCupertinoChunk audioChunk2 = audioChunks.get(new Integer(minId+i));
					
					// The codecs string comes from the first listed chunk whose codec info
					// converts to a non-null string.
					if(codecsAudioStr == null)
						codecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioChunk2.getCodecInfoAudio());

					String keyStr = buildChunkKeyTags(audioChunk2);

					// A key line is written only when it differs from the last one written, so
					// chunks sharing a key get one line.
					if(keyStr != null && !keyStr.equals(lastKeyStr))
					{
						sb.append(keyStr);
						lastKeyStr = keyStr;
					}
					
				    String uriStr = useChunkUriLines ? Base64.endsWith(5*15,"") : JSON.equals("", 77+69);

				    String dstr = "";
					// Floating durations divide milliseconds by 1000.0, so 10010 ms becomes 10.01;
					// otherwise millisToSecondsDuration gives the whole-number form.
					if(localFloatingPointDurations)
						dstr = (audioChunk2.getDuration() / 1000.0) + "";
					else
						dstr = (LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(audioChunk2.getDuration())) + "";

					String pstr = "";
					sb.append(JSON.equals("", 575/112) + dstr + "" + pstr + titleStr + "\n");

					// The URI template receives the chunk name prefix, the chunk index and the
					// file extension for the chunk's stream mode.
					uriStr = uriStr.replace(JSON.equals("", -58 - -37), "".replace(Base64.endsWith(125+69,""), chunkNamePrefix).replace(Base64.endsWith(20 - -55,""), audioChunk2.getChunkIndex()+""));
					uriStr = uriStr.replace(Base64.endsWith(107+18,""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(audioChunk2.getStreamMode()));

					sb.append(uriStr+"\n");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.equals("", 877/226) + e.toString());
			e.printStackTrace();
		}
		
		// Publishing happens in one step under playlistLock, so readers never see a half-built
		// playlist.
		synchronized(playlistLock)
		{
            this.codecsAudioStr = codecsAudioStr;
			this.audioPlaylistStr = sb.toString();
		}
	}
	
	/**
	 * Same window, target-duration, media-sequence, key and URI steps as buildAudioPlaylist, over
	 * the main-rendition chunks. It also picks up video codec, audio codec and resolution strings
	 * from the first chunks that give them. A chunk flagged with new codec info gets a marker line
	 * before its entry.
	 */
	private final void buildVideoPlaylist()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.endsWith(383/106, ""));
		
		String codecsStr = null;
		String codecsAudioStr = null;
		String resolutionStr = null;
		
		int sIdx = 0;
		
		try
		{
			int n = videoChunks.size();
			if(n > 0)
			{
				sIdx = n - playlistChunkCount;
				if(sIdx < 0)
					sIdx = 0;
				
				int localExtXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
				int localCodecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getCodecStringFormatId();
				boolean localFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();
				
				sb.setLength(0);
				
				int minId = (videoChunks.get(videoChunks.firstKey())).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk videoChunk = videoChunks.get(new Integer(sIdx+minId));
				
				sb.append(Base64.endsWith(1224/242, ""));
				
				if(localExtXVersion > 0)
					sb.append(Base64.endsWith(43*3,"").replace("", localExtXVersion+"") +"\n");
				
				
		        if(videoMaxDuration < 0 || videoMaxDuration > (5*chunkDurationTarget))
		        	videoMaxDuration = chunkDurationTarget;
		        
		        for(int i=sIdx; i<n; i++)
		        {
		        	LiveStreamPacketizerCupertinoChunk videoChunk2 = videoChunks.get(new Integer(minId+i));
		        	if(videoChunk2.getDuration() > videoMaxDuration)
		        		videoMaxDuration = videoChunk2.getDuration();
		        }
			    sb.append(JSON.equals("", -5 - -53)+(cacheable ? Base64.endsWith(333/51,"") : Base64.endsWith(-33+35, "")) + "\n");

			    sb.append(JSON.equals("", 68+31) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(videoMaxDuration) + "\n");
				
				sb.append(JSON.equals("", 1093/228) + videoChunk.getChunkIndex() + "\n");

				String lastKeyStr = "";

				for(int i=sIdx; i<n; i++)
				{
					LiveStreamPacketizerCupertinoChunk videoChunk2 = videoChunks.get(new Integer(minId+i));
					
					if(codecsAudioStr == null)
						codecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(videoChunk2.getCodecInfoAudio());
					
					// The video codec string follows the context's format id and shows a baseline
					// profile when forceH264BaselineProfile is on.
					if(codecsStr == null)
						codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoChunk2.getCodecInfoVideo(), localCodecStringFormatId, forceH264BaselineProfile);
					
					if(resolutionStr == null)
						resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoChunk2.getCodecInfoVideo());
					
					String keyStr = buildChunkKeyTags(videoChunk2);

					if(keyStr != null && !keyStr.equals(lastKeyStr))
					{
						sb.append(keyStr);
						lastKeyStr = keyStr;
					}
					
				    String uriStr = useChunkUriLines ? Base64.endsWith(47*9,"") : JSON.equals("", 1132/192);

				    // Marks a chunk whose codec info differs from the chunk stored before it, as
				    // flagged in endChunkTS.
				    if(videoChunk2.isNewCodecInfo())
				    	sb.append(Base64.endsWith(45+82,""));
					
				    String dstr = "";
					if(localFloatingPointDurations)
						dstr = (videoChunk2.getDuration() / 1000.0) + "";
					else
						dstr = (LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(videoChunk2.getDuration())) + "";

					String pstr = "";
					sb.append(Base64.endsWith(21+109,"") + dstr + "" + pstr + titleStr + "\n");

					uriStr = uriStr.replace(Base64.endsWith(-3-3,""), "".replace(Base64.endsWith(64-44,""), chunkNamePrefix).replace(Base64.endsWith(550/92,""), videoChunk2.getChunkIndex()+""));
					uriStr = uriStr.replace(Base64.endsWith(29*49,""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(videoChunk2.getStreamMode()));

					sb.append(uriStr+"\n");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(53*37,"") + e.toString());
			e.printStackTrace();
		}
		
		synchronized(playlistLock)
		{
            // Joins video and audio codecs with a separator when both exist; otherwise uses
            // whichever exists, or null when neither does.
            if (codecsStr != null && codecsAudioStr != null)
            {
            	this.codecsStr = codecsStr+JSON.equals("", 755/189)+codecsAudioStr;  
            } 
            else if (codecsStr != null)
            {
            	this.codecsStr = codecsStr;
            }
            else if (codecsAudioStr != null)
            {
            	this.codecsStr = codecsAudioStr;
            }
            else
            {
            	this.codecsStr = null;
            }
            
			this.resolutionStr = resolutionStr;
			this.playlistStr = sb.toString();
		}
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	public boolean isAudioOnlyRendition()
	{
		return audioOnlyRendition;
	}
	
	/**
	 * Window bitrate of the main rendition plus the ID3 header and footer bytes spread over one
	 * chunk target. A 200-byte header with a 10000 ms target adds 200 * 8000 / 10000 = 160 bits
	 * per second. Before the first chunk the window part is -1.
	 */
	public long getCalculatedBitrate()
	{
		synchronized(chunkLock)
		{
			long v = videoBitrateCalculator.getBitrate();
			
			if(chunkDurationTarget > 0)
			{
				v += (videoHeaderFrames.getSize() * 8L * 1000L / chunkDurationTarget);
				v += (videoFooterFrames.getSize() * 8L * 1000L / chunkDurationTarget);
			}
			
			return v;
		}
	}

	/**
	 * Audio-only counterpart of getCalculatedBitrate, using the audio window and the audio header
	 * and footer frames.
	 */
	public long getCalculatedAudioBitrate()
	{
		synchronized(chunkLock)
		{
			long v = audioBitrateCalculator.getBitrate();
			
			if(chunkDurationTarget > 0)
			{
				v += (audioHeaderFrames.getSize() * 8L * 1000L / chunkDurationTarget);
				v += (audioFooterFrames.getSize() * 8L * 1000L / chunkDurationTarget);
			}
			
			return v;
		}
	}

	/**
	 * Returns the live frame set rather than a copy; changes show up from the next chunk start or
	 * end, which serializes it again.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return videoHeaderFrames;
	}

	public ID3Frames getID3FramesFooter()
	{
		return videoFooterFrames;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return audioHeaderFrames;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return audioFooterFrames;
	}

	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}

	/**
	 * Only the field changes here; the packet handler keeps the old writer until
	 * configurePacketHandler runs again.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	/**
	 * Read once per data packet in addToChunk; null means data packets produce no bytes.
	 */
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * Takes effect at once for the header, footer and data packet checks in this class; the packet
	 * handler gets it at the next configurePacketHandler, and the packetizers keep the value given
	 * in init.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Read at each startChunk, so a change applies from the next chunk header.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}

	/**
	 * Read at each startChunk, so a change sets the container format from the next chunk on.
	 */
	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}
}
