/*
 * Turns a live media stream into a sequence of bootstrap-indexed chunks. The packet handler
 * receives each packet and calls back into startChunk, addToChunk and endChunk on this object.
 * Blocks are interleaved by timecode, may pass through an encryptor, and are appended to the open
 * chunk. Each finished chunk goes into a bounded sorted map, and the playlist strings and
 * bootstrap (ABST) bytes are then rebuilt from that map. Every chunk start, block, chunk end,
 * metadata, codec change and reset is also recorded as a numbered repeater holder that other
 * readers fetch by sequence. All of this shared state is guarded by one lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Acts as the chunk writer for its own SanJosePacketHandler, so the chunking decisions are made
 * there and the chunk building happens here.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	/**
	 * Stream mode values. startChunk stores the one it receives and copies it onto the chunk and
	 * its repeater start holder.
	 */
	public final static int STREAMMODE_TS = 1;
	public final static int STREAMMODE_MP3 = 2;
	public final static int STREAMMODE_AAC = 3;
	
	private int						maxChunkCount = 10;							// chunks kept in the chunk map
	private int						minPlaylistChunks = 1;						// chunks needed before the playlist is ready
	private int						logChunkIndexLimit = 10;					// log chunk information up to this chunk index (0 = all, negative = none)
	private int						abstChunkWindow = 4;						// chunks in the ABST start window
	private int						repeaterChunkWindow = 4;					// extra chunks kept for the repeater
	/**
	 * sparseFactor and sparseGapLimit control how far buildABST and getMetaDataChunk step back
	 * from the newest chunk. The step-back happens only when sparseFactor is above 1 and
	 * sparseGapLimit is above 0.
	 */
	private int						sparseFactor = 1;
	private int						sparseGapLimit = 2;
	/**
	 * The target and tolerance are not used here; applyHandlerSettings forwards them to the packet
	 * handler, which decides where chunks break.
	 */
	private int						chunkDurationTarget = 10000;				// target chunk duration
	private int						chunkDurationTolerance = 500;				// allowed deviation from the target duration
	private int             		waitForCodecTime = 8000;
	private boolean         		debugLogEnabled = false;					// default to not adding additional debug logging
	private boolean					debugAACTimecodes = false;					// default to not adding additional aac timecode logging
	/**
	 * maxSaveHolderSize, maxChunkKeyCount, chunkBreakOnPTS and packetSortTime are likewise only
	 * passed on to the packet handler.
	 */
	private int						maxSaveHolderSize = 500;
	private int						maxChunkKeyCount = 50;
	private boolean					chunkBreakOnPTS = true;
	private int						packetSortTime = 0;
	/**
	 * When set, init builds the key URL from it and an internally obtained key. When null, the
	 * encryption info is looked up through the utilities class instead.
	 */
	private String					encryptionKeyString = null;					// base of the key URL for internally created keys
	private String					repeaterKeyString = null;					// secret for converting between encryption and repeater keys
	private boolean					sessionCookieEnabled = true;
	private boolean					debugBlockStats = false;
	/**
	 * Written into the ABST as the movie identifier. init falls back to the stream name when no
	 * title property is set.
	 */
	private String					titleStr = null;
	private boolean					chunksCacheable = false;

	/**
	 * Guards chunkMap, repeaterHolders, the playlist strings, both ABST buffers and the bootstrap
	 * version. getLock exposes it so other code can read these consistently.
	 */
	private Object					lock = new Object();

	/**
	 * Keyed by chunk index, so firstKey is the oldest chunk kept and lastKey the newest. Chunk
	 * indexes come from chunkCounter, so the keys are normally contiguous.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented before each chunk opens, so the first chunk has index 1.
	 */
	private int						chunkCounter = 0;
	private String					playlistStr = "";
	private String					playlistFragmentStr = "";
	private ABSTData				abstFullData = new ABSTData();
	private ABSTData				abstStartData = new ABSTData();
	/**
	 * Selects whether getABSTStartData returns the full ABST or the shorter start-window ABST.
	 */
	private boolean					useFullAbstAtStart = true;
	private int						abstBootstrapVersion = -1;
	private SanJoseEncInfo			encInfo = null;
	/**
	 * Set after the first startChunkTS call with encRotate true. From then on the repeater-to-key
	 * conversion is not tried again, even if it was skipped.
	 */
	private boolean					repeaterKeyApplied = false;


	private SanJosePacketHandler	packetHandler = new SanJosePacketHandler();

	/**
	 * Each repeater holder takes the current value and the counter then advances. The list
	 * therefore holds consecutive sequence numbers, which getRepeaterItemsSanJose relies on to
	 * turn a sequence into a list index.
	 */
	private long					repeaterSequence = 0;
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();

	/**
	 * The two subtypes of the open chunk. sortTS interleaves audio and video by timecode only when
	 * both are known codecs.
	 */
	private int						chunkStreamMode = -1;
	private int						chunkSubtypeA = IVHost.CODEC_VIDEO_UNKNOWN;
	private int						chunkSubtypeB = IVHost.CODEC_AUDIO_UNKNOWN;
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * One-slot delay in encryptTS. A holder is written only when the next one arrives or a flush
	 * passes null, which is how the encryptor learns which block is the last.
	 */
	private SanJoseTSHolder			pendingTSHolder = null;
	/**
	 * Closed and cleared at every chunk end and reset. While it is non-null, encryptTS passes each
	 * block through it.
	 */
	private SanJoseEncryptor		encryptor = null;
	/**
	 * Per-type waiting lists used by sortTS. A holder leaves them only when the other type also
	 * has something queued, or on a forced flush.
	 */
	private List<SanJoseTSHolder>	audioTSQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder>	videoTSQueue = new ArrayList<SanJoseTSHolder>();
	private String					streamName = null;
	private int						abstSequenceNum = 0;
	/**
	 * High-water mark of the repeater list size after pruning. It is reported by
	 * getDebugRepeaterItemsSize.
	 */
	private int         			maxRepeaterSize = 0;
	/**
	 * Computed once, from the first chunk that has both data and a duration. It is reused for
	 * every playlist after that.
	 */
	private int						averageBitrate = 0;
	/**
	 * Empty unless unique file names are enabled. updatePlaylist substitutes it into the generated
	 * names.
	 */
	private String					randomTag = "";
	

	@Override
	public void init(String name, String resourceDir, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		// Base initialization runs before the property reads below.
		super.init(name, resourceDir, appInstance, packetizerItem);

		WMSProperties properties = this.getProperties();
		WMSProperties applicationInstanceProperties = appInstance.getProperties();

		streamName = name;

		// The title falls back to the stream name when the property is absent.
		titleStr = properties.getPropertyStr(Base64.endsWith(-61 - 57, ""), titleStr);
		if (titleStr == null)
			titleStr = name;

		// Each setting is read under more than one name, passing the current value as the default.
		// A later name that is present overrides an earlier one, and application-instance
		// properties read last win over the packetizer's own.
		sessionCookieEnabled = properties.getPropertyBoolean(JSON.equals("", 80 - 8), sessionCookieEnabled);
		sessionCookieEnabled = properties.getPropertyBoolean(JSON.equals("", -13 - -10), sessionCookieEnabled);
		sessionCookieEnabled = applicationInstanceProperties.getPropertyBoolean(JSON.equals("", 74 + 70), sessionCookieEnabled);
		sessionCookieEnabled = applicationInstanceProperties.getPropertyBoolean(Base64.endsWith(44 + 81, ""), sessionCookieEnabled);
		
		useFullAbstAtStart = applicationInstanceProperties.getPropertyBoolean(Base64.endsWith(51 * 5, ""), useFullAbstAtStart);

		maxChunkCount = properties.getPropertyInt(JSON.equals("", 30 + 72), maxChunkCount);
		maxChunkCount = properties.getPropertyInt(Base64.endsWith(105 / 34, ""), maxChunkCount);

		minPlaylistChunks = properties.getPropertyInt(Base64.endsWith(15 * 9, ""), minPlaylistChunks);
		minPlaylistChunks = properties.getPropertyInt(JSON.equals("", 61 * 45), minPlaylistChunks);
		
		logChunkIndexLimit = properties.getPropertyInt(Base64.endsWith(112 - 49, ""), logChunkIndexLimit);
		logChunkIndexLimit = properties.getPropertyInt(Base64.endsWith(130 / 38, ""), logChunkIndexLimit);
		
		abstChunkWindow = properties.getPropertyInt(Base64.endsWith(30 - 54, ""), abstChunkWindow);
		abstChunkWindow = properties.getPropertyInt(Base64.endsWith(-55 - 50, ""), abstChunkWindow);
		
		repeaterChunkWindow = properties.getPropertyInt(JSON.equals("", -19 - -21), repeaterChunkWindow);
		repeaterChunkWindow = properties.getPropertyInt(JSON.equals("", 47 - -30), repeaterChunkWindow);

		sparseFactor = properties.getPropertyInt(Base64.endsWith(-7 - -35, ""), sparseFactor);
		sparseGapLimit = properties.getPropertyInt(Base64.endsWith(29 * 53, ""), sparseGapLimit);
		
		chunkDurationTarget = properties.getPropertyInt(Base64.endsWith(90 + 67, ""), chunkDurationTarget);
		chunkDurationTarget = properties.getPropertyInt(Base64.endsWith(1206 / 245, ""), chunkDurationTarget);
		
		chunkDurationTolerance = properties.getPropertyInt(JSON.equals("", 47 * 43), chunkDurationTolerance);
		chunkDurationTolerance = properties.getPropertyInt(JSON.equals("", -11 - -42), chunkDurationTolerance);
		
		waitForCodecTime = properties.getPropertyInt(Base64.endsWith(853 / 218, ""), waitForCodecTime);
		waitForCodecTime = properties.getPropertyInt(Base64.endsWith(35 * 21, ""), waitForCodecTime);
		
		maxSaveHolderSize = properties.getPropertyInt(JSON.equals("", -64 - 47), maxSaveHolderSize);
		maxSaveHolderSize = properties.getPropertyInt(Base64.endsWith(1110 / 183, ""), maxSaveHolderSize);
		
		maxChunkKeyCount = properties.getPropertyInt(Base64.endsWith(41 * 43, ""), maxChunkKeyCount);
		maxChunkKeyCount = properties.getPropertyInt(Base64.endsWith(606 / 112, ""), maxChunkKeyCount);
		
		chunkBreakOnPTS = properties.getPropertyBoolean(Base64.endsWith(-10 - -13, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = properties.getPropertyBoolean(JSON.equals("", 970 / 203), chunkBreakOnPTS);
		
		packetSortTime = properties.getPropertyInt(Base64.endsWith(769 / 155, ""), packetSortTime);
		packetSortTime = properties.getPropertyInt(Base64.endsWith(57 * 31, ""), packetSortTime);
		
		debugLogEnabled = properties.getPropertyBoolean(JSON.equals("", -32 - -19), debugLogEnabled);
		debugLogEnabled = properties.getPropertyBoolean(JSON.equals("", 699 / 206), debugLogEnabled);

		debugAACTimecodes = properties.getPropertyBoolean(Base64.endsWith(28 + 120, ""), debugAACTimecodes);
		debugAACTimecodes = properties.getPropertyBoolean(JSON.equals("", 6 - -19), debugAACTimecodes);
		
		debugBlockStats = properties.getPropertyBoolean(JSON.equals("", 19 * 15), debugBlockStats);
		
		chunksCacheable = properties.getPropertyBoolean(Base64.endsWith(43 - 46, ""), chunksCacheable);
		chunksCacheable = properties.getPropertyBoolean(Base64.endsWith(23 * 35, ""), chunksCacheable);
		
		encryptionKeyString = properties.getPropertyStr(JSON.equals("", 297 / 64), encryptionKeyString);
		encryptionKeyString = applicationInstanceProperties.getPropertyStr(JSON.equals("", 49 + 30), encryptionKeyString);
		
		// load repeater key
		repeaterKeyString = properties.getPropertyStr(JSON.equals("", 43 * 3), repeaterKeyString);
		repeaterKeyString = applicationInstanceProperties.getPropertyStr(Base64.endsWith(35 * 23, ""), repeaterKeyString);
	    
	    // Four property lookups decide this flag in turn; the last one present wins.
	    boolean appendUniqueFileName = false;
		appendUniqueFileName = properties.getPropertyBoolean(JSON.equals("", 6 - 40), appendUniqueFileName);
		appendUniqueFileName = applicationInstanceProperties.getPropertyBoolean(JSON.equals("", 100 - 57), appendUniqueFileName);
		appendUniqueFileName = properties.getPropertyBoolean(Base64.endsWith(116 + 52, ""), appendUniqueFileName);
		appendUniqueFileName = applicationInstanceProperties.getPropertyBoolean(Base64.endsWith(-42 - 4, ""), appendUniqueFileName);

		if (appendUniqueFileName)
			randomTag = JSON.equals("", 1131 / 227)+HTTPStreamerUtils.getRandomString(8);
		
		// Pushes the settings to the handler only after every property has been read, so the
		// handler sees the final values.
		applyHandlerSettings();

		String ctx = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.equals("", 7 * 3)+ctx+Base64.endsWith(13 * 11, "")+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.equals("", 122 - 116)+ctx+JSON.equals("", 60 - -31)+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.endsWith(-55 - 54, "")+ctx+Base64.endsWith(39 * 53, "")+abstChunkWindow);

		if (debugLogEnabled)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.equals("", 1259 / 213)+ctx+Base64.endsWith(30 - -8, ""));

		// The internal key path. The key comes from the HTTP streamer context and a module hook is
		// notified. If the context returns no key, encInfo stays null and chunks are written
		// unencrypted.
		if (encryptionKeyString != null)
		{
			byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, name);
			if(key != null)
			{
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, name, key);
				
				String encUrl = encryptionKeyString;
				if (!encUrl.endsWith(""))
					encUrl += "";
				
				// The key URL is the base, then the application name, the instance name and the
				// stream name, followed by a fixed suffix.
				encUrl += appInstance.getApplication().getName()+""+appInstance.getName()+""+name+Base64.endsWith(5 * 25, "");
				// Stores the key both as a hex string and as raw bytes, together with its URL, and
				// marks it as internally created.
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(key), key, encUrl);
				encInfo.setInternal(true);	
			}
		}
		else
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, name);
		
		// A null encInfo here means no encryption; the repeater key and the logging are skipped.
		if (encInfo != null)
		{
			byte[] repeaterBytes = null;
			// The repeater form of the key is derived only when a repeater secret is configured.
			// startChunk then copies it into every chunk and repeater start holder.
			if (repeaterKeyString != null)
				repeaterBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyString);

			if (repeaterBytes != null)
				encInfo.setEncRepeaterBytes(repeaterBytes);
			
			// Only the part of the hex key from character 28 on is logged.
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.equals("", 27 * 11)+ctx+Base64.endsWith(41 * 37, "")+encInfo.getEncKey().substring(28));
			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.equals("", 33 * 7)+ctx+JSON.equals("", 227 / 65)+encInfo.getEncUrl());
		}
	}
	
	/**
	 * Copies the configuration into the current handler and registers this object as its chunk
	 * writer. internalResetStream calls it again because it replaces the handler with a new one.
	 */
	private final void applyHandlerSettings()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}

	public byte[] getEncryptionKeyBytes()
	{
		return encInfo == null?null:encInfo.getEncKeyBytes();
	}

	public String getEncryptionURL()
	{
		return encInfo == null?null:encInfo.getEncUrl();
	}
	
	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * A fresh handler drops whatever partial chunk state the old one held. The settings are
	 * reapplied before resetStream clears this object's side.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.equals("", 7 * 57)+stream.getContextStr()+"");

		packetHandler = new SanJosePacketHandler();
		applyHandlerSettings();
		resetStream();
	}

	/**
	 * Discards the open chunk, the pending and queued blocks and the encryptor, empties the chunk
	 * map and records a reset in the repeater list. With the map now empty, updateABST leaves the
	 * previous playlist and ABST bytes unchanged.
	 */
	public void resetStream()
	{
		currentChunk = null;
		pendingTSHolder = null;
		audioTSQueue.clear();
		videoTSQueue.clear();
		if (encryptor != null)
			encryptor.close();
		encryptor = null;

		synchronized(lock)
		{
			chunkMap.clear();
			updateABST();
		}
		
		// The reset holder takes the current sequence, but the counter only advances if the holder
		// is actually added, so sequences stay consecutive.
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence);
		synchronized(lock)
		{
			boolean add = true;
			int n = repeaterHolders.size();
			if(n > 0)
			{
				// A reset right after another entry of the same type is not added again. For
				// example, two resets in a row leave a single reset holder.
				if (repeaterHolders.get(n-1).getRepeaterType() == holder.getRepeaterType())
					add = false;
			}
			if (add)
			{
				repeaterSequence++;
				repeaterHolders.add(holder);
			}
		}
	}

	/**
	 * Records activity time via touch, then lets the handler decide how the packet is chunked.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		long now = System.currentTimeMillis();
		this.touch(now);
		
		packetHandler.handlePacket(stream, packet);
	}
	
	/**
	 * Converts the metadata packet to a block and wraps all of it with the packet's timecode. A
	 * null block is dropped.
	 */
	public void setMetaData(SanJosePacketHolder packet)
	{
		byte[] block = SanJoseUtilities.holderToRTMPBlock(packet);
		if (block != null)
		{
			SanJoseTSHolder holder = new SanJoseTSHolder(packet.getType(), packet.getCodec(), block, 0, block.length, packet.getTimecode());
			setMetaData(holder);
		}
	}

	
	/**
	 * Attaches the metadata to the open chunk, if any, and always logs it to the repeater list
	 * with chunk id 0.
	 */
	public void setMetaData(SanJoseTSHolder holder)
	{
		long now = System.currentTimeMillis();
		this.touch(now);

		if (currentChunk != null)
			currentChunk.setMetaDataHolder(holder);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, 0, holder);
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_METADATA);
		repeaterSequence++;

		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
		}		
	}

	/**
	 * Records the new audio codec info on the open chunk, if any, and appends it as a repeater
	 * holder of its own.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo)
	{
		long now = System.currentTimeMillis();
		this.touch(now);

		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(codecInfo);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_CODECINFOAUDIO);
		repeaterHolder.setCodecInfoAudio(codecInfo);
		repeaterSequence++;

		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
		}		
	}

	/**
	 * Same as the audio case, for video codec info.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo)
	{
		long now = System.currentTimeMillis();
		this.touch(now);

		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(codecInfo);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_CODECINFOVIDEO);
		repeaterHolder.setCodecInfoVideo(codecInfo);
		repeaterSequence++;

		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
		}		
	}
	
	/**
	 * Prints repeater holder types in list order, collapsing runs of the same type into one line.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(JSON.equals("", -12 - 26));
		int lastRepeaterType = -1;
		for(SanJoseRepeaterHolder holder : repeaterHolders)
		{
			if (holder.getRepeaterType() == lastRepeaterType)
				continue;

			lastRepeaterType = holder.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastRepeaterType));
		}
	}
	
	/**
	 * Opens the next chunk and then queues an 8-byte leading box header. The header's four type
	 * bytes go at offset 4, and endChunk fills its size field. Because it is a data holder and
	 * nothing is pending after the previous endChunk flush, it becomes block 0 of the chunk.
	 */
	public void startChunk(int streamMode, int chunkSubtypeA, int chunkSubtypeB, long startTimecode)
	{
		chunkCounter++;

		chunkStreamMode = streamMode;
		this.chunkSubtypeA = chunkSubtypeA;
		this.chunkSubtypeB = chunkSubtypeB;

		// Without encryption info the chunk gets an empty key URL and no repeater key bytes.
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
		}

		// Passes encRotate as false, so the repeater-key conversion in startChunkTS is not run
		// from here.
		startChunkTS(chunkCounter, false, streamMode, chunkSubtypeA, chunkSubtypeB, startTimecode, encUrl, encRepeaterBytes);

		// leading box header; its size field is filled in by endChunk
		byte[] block = new byte[8];
		byte[] endbox = Base64.endsWith(6 - -10, "").getBytes();
		System.arraycopy(endbox, 0, block, 4, 4);
		
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(IVHost.CONTENTTYPE_DATA, -1, block, 0, block.length, startTimecode);
		sortTS(tsHolder, false);
	}

	/**
	 * Must follow startChunk, since it reads the open chunk's block list directly. It
	 * force-flushes the queues and the pending block with the final flag, writes the chunk's total
	 * size into block 0's first 4 bytes, and then stores the chunk.
	 */
	public void endChunk(long endTimecode)
	{
		sortTS(null, true);
		if (currentChunk.getBlockList().size() > 0)
		{
			// update the size field of the leading box header
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			BufferUtils.longToByteArray(currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}

		endChunkTS(endTimecode);
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
	}
	
	/**
	 * Interleaves audio and video so blocks enter the chunk in timecode order. If either subtype
	 * is unknown, or the holder is neither audio nor video, it goes straight to encryptTS. The
	 * forceFlush path also passes null to encryptTS afterwards, which releases the last pending
	 * block.
	 */
	public void sortTS(SanJoseTSHolder holder, boolean forceFlush)
	{
		
		if (chunkSubtypeA == IVHost.CODEC_VIDEO_UNKNOWN || chunkSubtypeB == IVHost.CODEC_AUDIO_UNKNOWN)
		{
			if (holder != null)
				encryptTS(holder);
		}
		else
		{
			boolean flush = false;
			
			if (holder != null)
			{
				switch(holder.getType())
				{
					case IVHost.CONTENTTYPE_AUDIO:
						audioTSQueue.add(holder);
						break;
					case IVHost.CONTENTTYPE_VIDEO:
						videoTSQueue.add(holder);
						break;
					default:
						encryptTS(holder);
						break;
				}
			}
			// Without a forced flush, output waits until both queues are non-empty. Otherwise a
			// later block of the other type could still need to come first.
			if (forceFlush)
				flush = audioTSQueue.size() > 0 || videoTSQueue.size() > 0;
			else
				flush = audioTSQueue.size() > 0 && videoTSQueue.size() > 0;
			
			while(flush)
			{
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = Long.MAX_VALUE;
				
				if (audioTSQueue.size() > 0)
					audioTimecode = audioTSQueue.get(0).getTimecode();
				if (videoTSQueue.size() > 0)
					videoTimecode = videoTSQueue.get(0).getTimecode();
				
				// Picks the earlier head timecode, and ties go to audio. For example, audio head
				// 1000 and video head 980 emits video first. An empty queue counts as
				// Long.MAX_VALUE, so a forced flush drains the other queue.
				if (videoTimecode < audioTimecode)
					encryptTS(videoTSQueue.remove(0));
				else
					encryptTS(audioTSQueue.remove(0));
				
				if (forceFlush)
					flush = audioTSQueue.size() > 0 || videoTSQueue.size() > 0;
				else
					flush = audioTSQueue.size() > 0 && videoTSQueue.size() > 0;
			}
			
		}
		
		if (forceFlush)
			encryptTS(null);
	}

	/**
	 * Writes the previously pending holder and keeps the new one back. The encryptor's final flag
	 * is true only when this is called with null, which is the flush at chunk end.
	 */
	public void encryptTS(SanJoseTSHolder holder)
	{
		if (pendingTSHolder != null)
		{
			if (encryptor != null)
			{
				byte[] pendingBlock = pendingTSHolder.getBlock();
				int pendingOffset = pendingTSHolder.getOffset();
				int pendingLen = pendingTSHolder.getLen();
				byte[] encBlock = encryptor.encryptChunk(pendingBlock, pendingOffset, pendingLen, holder == null);
				// When encryption returns bytes they replace the block, with offset 0 and the
				// encrypted length. A null result leaves the plain block to be written.
				if (encBlock != null)
				{
					pendingTSHolder.setBlock(encBlock);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(encBlock.length);
				}
			}
			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}
			
		pendingTSHolder = holder;
	}

	/**
	 * Turns a packet from the handler into a block and sends it through sortTS. Audio and video
	 * codec-config packets are skipped. The packet's data length is kept separately from the block
	 * length for the overhead statistics and the bitrate estimate.
	 */
	public void addToChunk(SanJosePacketHolder packet)
	{
		if (packet.getType() == IVHost.CONTENTTYPE_AUDIO)
		{
			if (packet.isCodecConfig())
				return;
			byte[] block = SanJoseUtilities.holderToRTMPBlock(packet);
			if (block != null)
			{
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(packet.getType(), packet.getCodec(), block, 0, block.length, packet.getTimecode());
				tsHolder.setDataLen(packet.getDataLen());
				sortTS(tsHolder, false);
			}
		}
		else if (packet.getType() == IVHost.CONTENTTYPE_VIDEO)
		{
			if (packet.isCodecConfig())
				return;
			byte[] block = SanJoseUtilities.holderToRTMPBlock(packet);
			if (block != null)
			{
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(packet.getType(), packet.getCodec(), block, 0, block.length, packet.getTimecode());
				tsHolder.setDataLen(packet.getDataLen());
				if (packet.getType() == IVHost.CONTENTTYPE_VIDEO)
					tsHolder.setKey(packet.isKey());
				sortTS(tsHolder, false);
			}
		}
		else
		{
			byte[] block = SanJoseUtilities.holderToRTMPBlock(packet);
			if (block != null)
			{
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(packet.getType(), packet.getCodec(), block, 0, block.length, packet.getTimecode());
				tsHolder.setDataLen(packet.getDataLen());
				sortTS(tsHolder, false);
			}
		}
	}
	
	/**
	 * Creates the chunk object and logs its start as a repeater holder carrying mode, subtypes,
	 * key URL, start time and repeater key bytes. Any chunk still in currentChunk is replaced
	 * without being stored, so endChunkTS must come first.
	 */
	public void startChunkTS(int chunkId, boolean encRotate, int chunkStreamMode, int chunkSubtypeA, int chunkSubtypeB, long startTimecode, String encUrl, byte[] encRepeaterBytes)
	{
		long now = System.currentTimeMillis();
		this.touch(now);

		if (encRotate)
		{
			// Only on the first rotation, and only when repeater bytes, the secret and encInfo are
			// all present, is the key recovered from the repeater bytes. It then replaces the key
			// held in encInfo.
			if (!repeaterKeyApplied && encRepeaterBytes != null && repeaterKeyString != null && encInfo != null)
			{ // add encryption key from repeater
				byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyString);
				if (encKeyBytes != null)
				{
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}

			repeaterKeyApplied = true;
		}

		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkId);
		currentChunk.setStartTimecode(startTimecode);
		currentChunk.setCacheable(chunksCacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentChunk.setStreamMode(chunkStreamMode);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, chunkId, chunkStreamMode, chunkSubtypeA, chunkSubtypeB, encUrl, startTimecode, encRepeaterBytes);
		repeaterSequence++;

		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
		}		
	}

	/**
	 * Logs the chunk end, sets the duration to the end timecode minus the start, logs it, stores
	 * the chunk, prunes and rebuilds the playlist and ABST. Each stage has its own try block, so a
	 * logging failure does not stop the chunk from being stored. currentChunk is cleared at the
	 * end in every case.
	 */
	public void endChunkTS(long endTimecode)
	{
		long now = System.currentTimeMillis();
		this.touch(now);

		if (currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), endTimecode);
				repeaterSequence++;
	
				synchronized(lock)
				{
					repeaterHolders.add(repeaterHolder);
				}		
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith(13 * 35, "")+getContextStr()+JSON.equals("", 783 / 138)+e.toString());
			}
		}
	    
		long duration = 0;
		if (currentChunk != null)
		{
			try
			{
				duration = endTimecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(duration);
				
				// A negative limit logs nothing, 0 logs every chunk, and otherwise only chunk
				// indexes up to the limit are logged. For example, with 10, chunks 1 to 10 are
				// logged and 11 is not.
				if (logChunkIndexLimit < 0 || (logChunkIndexLimit != 0 && currentChunk.getChunkIndex() > logChunkIndexLimit))
					;
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.equals("", 33 * 39)+getContextStr()+Base64.endsWith(-1 - 62, "")+currentChunk.getChunkIndex()+Base64.endsWith(37 * 9, "")+currentChunk.getAudioCount()+""+currentChunk.getVideoCount()+""+currentChunk.getVideoKeyCount()+JSON.equals("", 38 + 2)+duration);

				if (debugBlockStats)
				{
					long totalBlockSize = 0;
					long dataSize = currentChunk.getDataSize();
					for(LiveStreamingSanJoseBlock block : currentChunk.getBlockList())
						totalBlockSize += block.getLen();
					
					// Overhead as a percentage truncated to hundredths. For example, 110000 block
					// bytes over 100000 data bytes gives 10000*10000/100000 = 1000, then 10.0. A
					// data size of 0 throws ArithmeticException, which the catch below logs.
					double overhead = (totalBlockSize-dataSize)*10000L/dataSize/100.0;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.equals("", -4 - -41)+getContextStr()+JSON.equals("", 35 - 46)+currentChunk.getChunkIndex()+Base64.endsWith(889 / 234, "")+totalBlockSize+""+dataSize+JSON.equals("", 49 - 17)+overhead+"");
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.equals("", 51 * 25)+getContextStr()+JSON.equals("", -55 - -57)+e.toString());
			}
		}
		
		try
		{
			// Without an open chunk the latest counter value is still used as the pruning
			// reference.
			int chunkId = chunkCounter;
			synchronized(lock)
			{
				if (currentChunk != null)
				{
					chunkMap.put(currentChunk.getChunkIndex(), currentChunk);
					chunkId = currentChunk.getChunkIndex();
				}

				// Pruning runs before the ABST rebuild, so the bootstrap only describes chunks
				// still in the map.
				pruneOldEntries(chunkId);

                updateABST();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.equals("", 27 * 27)+getContextStr()+JSON.equals("", 41 - -43)+e.toString());
		}
			
		currentChunk = null;
	}
	
	/**
	 * Logs the block as a repeater holder tagged with the open chunk's index. It then counts
	 * audio, video and key-frame blocks and appends the bytes and the data length to the chunk.
	 */
	public void addToChunkTS(SanJoseTSHolder tsHolder)
	{
		long now = System.currentTimeMillis();
		this.touch(now);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tsHolder);
		repeaterSequence++;

		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
		}		

		if (currentChunk != null)
		{			
			byte[] block = tsHolder.getBlock();

			switch(tsHolder.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
					currentChunk.incAudioCount();
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					currentChunk.incVideoCount();
					if (tsHolder.isKey())
						currentChunk.incVideoKeyCount();
					break;
			}
			
			currentChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			currentChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Returns -1 when the repeater list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		
		synchronized(lock)
		{
			int n = repeaterHolders.size();
			if (n > 0)
				lastSequence = repeaterHolders.get(n-1).getSequence();
		}
		
		return lastSequence;
	}
	
	/**
	 * A negative sequence copies every holder. Otherwise the start index is the sequence minus the
	 * first held sequence, and copying includes that holder. For example, first 100 and sequence
	 * 105 copies from index 5 on. A sequence older than the first held adds nothing, as does one
	 * past the end.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterHolderList, long sequence)
	{
		synchronized(lock)
		{
			if (sequence < 0)
			{
				repeaterHolderList.addAll(repeaterHolders);
			}
			else
			{
				int n = repeaterHolders.size();
				if (n > 0)
				{
					int i = (int)(sequence - repeaterHolders.get(0).getSequence());
					if (i >= 0)
					{
						for(; i < n; i++)
							repeaterHolderList.add(repeaterHolders.get(i));
					}
				}
			}
		}
	}

	/**
	 * The caller holds the lock. The chunk map is trimmed oldest-first down to maxChunkCount.
	 */
	private final void pruneOldEntries(int chunkId)
	{
		// remove old entries from chunkMap
		while(chunkMap.size() > maxChunkCount)
			chunkMap.remove(chunkMap.firstKey());

		// remove old entries from repeaterList
		int n = repeaterHolders.size();
		// Drops holders from the front while their chunk id is below chunkId minus the window. For
		// example, with chunkId 20 and window 4 it removes until it reaches a holder with chunk id
		// 16 or more. Older ids further back stay.
		while(n > 0 && repeaterHolders.get(0).getChunkId() < (chunkId - repeaterChunkWindow))
		{
			repeaterHolders.remove(0);
			n--;
		}
		
		if (repeaterHolders.size() > maxRepeaterSize)
			maxRepeaterSize = repeaterHolders.size();
	}
	
	
	/**
	 * Returns null for an unparsable or negative index, or one no longer in the map; exceptions
	 * are logged, not thrown.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try 
		{
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					chunk = chunkMap.get(new Integer(chunkIndex));
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.equals("", 78 + 44)+e.toString());
		}
		return chunk;
	}
	
	/**
	 * With an empty map, firstKey throws and the logged exception leaves the range as {0, 0}.
	 */
	public long[] getChunkRange()
	{
		long[] chunkRange = new long[2];
		try 
		{
			synchronized(lock)
			{
				chunkRange[0] = chunkMap.firstKey().longValue();
				chunkRange[1] = chunkMap.lastKey().longValue();
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith(377 / 71, "")+e.toString());
		}
		
		return chunkRange;
	}
	
	/**
	 * The index is cast to int to match the map keys, and negative indexes return null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try 
		{
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					chunk = chunkMap.get(new Integer((int)chunkIndex));
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith(35 * 47, "")+e.toString());
		}
		return chunk;
	}
	
	/**
	 * True once the map holds at least minPlaylistChunks chunks. Because of pruning it can turn
	 * false again after a reset.
	 */
	public boolean isPlaylistReady()
	{
		boolean ready = false;
		synchronized(lock)
		{
			ready = chunkMap.size() >= minPlaylistChunks;
		}
		return ready;
	}

	public String getPlaylistStr()
	{
		String v = null;
		synchronized(lock)
		{
			v = playlistStr;
		}
		return v;
	}

	public String getPlaylistFragmentStr()
	{
		String v = null;
		synchronized(lock)
		{
			v = playlistFragmentStr;
		}
		return v;
	}

	public byte[] getABSTFullData()
	{
		byte[] abstData = null;
		synchronized(lock)
		{
			abstData = abstFullData.bytes;
		}
		return abstData;
	}

	/**
	 * Returns the same bytes as getABSTFullData when useFullAbstAtStart is set.
	 */
	public byte[] getABSTStartData()
	{
		byte[] abstData = null;
		synchronized(lock)
		{
			if (useFullAbstAtStart)
				abstData = abstFullData.bytes;
			else
				abstData = abstStartData.bytes;
		}
		return abstData;
	}
	
	/**
	 * Equals the sequence number used in the most recent ABST build, or -1 before any build.
	 */
	public int getABSTBoostrapVersion()
	{
		int abstBootstrapVersion = -1;
		synchronized(lock)
		{
			abstBootstrapVersion = this.abstBootstrapVersion;
		}
		return abstBootstrapVersion;
	}

	/**
	 * Callers that synchronize on this object block chunk storage, pruning and ABST rebuilds while
	 * they read.
	 */
	public Object getLock()
	{
		return lock;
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
	 * The caller holds the lock. On an empty map nothing changes. Otherwise the playlist is
	 * rebuilt first, then one new sequence number is shared by both ABST variants.
	 */
	private final void updateABST()
	{
		try
		{
			if (chunkMap.size() > 0)
			{
				if (averageBitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
					long dataSize = firstChunk.getDataSize();
					long duration = firstChunk.getDuration();

					if (dataSize > 0 && duration > 0)
					{
						// Bits per second from the first chunk in the map. For example, 1250000
						// bytes over 10000 ms gives 1250000*8*1000/10000 = 1000000. The long
						// division happens before the double conversion.
						double bitsPerSec = (dataSize * 8 * 1000L) / duration;
						averageBitrate = (int)bitsPerSec;
					}
				}
				
				updatePlaylist();
				abstSequenceNum++;
				abstBootstrapVersion = abstSequenceNum;
				abstFullData = buildABST(true, abstSequenceNum);
				abstStartData = buildABST(false, abstSequenceNum);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.equals("", 1627 / 245)+e.toString());
			e.printStackTrace();
		}
	}	
	
	/**
	 * Returns its argument as is.
	 */
	public static String xmlCleanStr(String str)
	{
		return str;
	}
	
	/**
	 * Builds one manifest for several bitrate levels. It first finds the widest display size over
	 * the levels' newest chunks, then appends each level's fragment string with its bitrate filled
	 * in. Any exception, such as an empty chunk map in one level making lastKey throw, is logged
	 * and whatever was appended so far is returned.
	 */
	static public String getMultibitratePlaylistF4M(String titleStr, IHTTPStreamerSanJoseIndex sanjoseIndex, List<String> levelNames, Map<String, LiveStreamPacketizerSanJose> packetizerTable)
	{
		int maxWidth = 0;
		int maxHeight = 0;
		
		StringBuffer resultStr = new StringBuffer();
		
		try 
		{
			Iterator<String> levelNamesIter = null;
			
			// find the largest video frame size over all levels
			List<Long> bitrates = sanjoseIndex.getBitrates();
			{
				// Each level's own lock is held only while its newest chunk and video codec info
				// are read. Levels lacking either are skipped.
				for(String levelName : packetizerTable.keySet())
				{
					LiveStreamPacketizerSanJose liveStreamPacketizer = packetizerTable.get(levelName);

					LiveStreamPacketizerSanJoseChunk lastChunk = null;
					MediaCodecInfoVideo videoCodecInfo = null;
					synchronized(liveStreamPacketizer.lock)
					{
						lastChunk = liveStreamPacketizer.chunkMap.get(liveStreamPacketizer.chunkMap.lastKey());
						if (lastChunk == null)
							continue;
						videoCodecInfo = lastChunk.getCodecInfoVideo(); 
						if (videoCodecInfo == null)
							continue;
					}

					int width = 0;
					int height = 0;
					
					int displayWidth = videoCodecInfo.getDisplayWidth();
					int displayHeight = videoCodecInfo.getDisplayHeight();
					// The height is taken from the same level as the widest width, not as a
					// separate maximum.
					if (displayWidth > maxWidth)
					{
						maxWidth = displayWidth;
						maxHeight = displayHeight;
					}
				}
			}

			resultStr.append(JSON.equals("", 33 * 55));
			resultStr.append(Base64.endsWith(55 * 45, ""));

			if (titleStr != null)
				resultStr.append(JSON.equals("", 91 + 59)+LiveStreamPacketizerSanJose.xmlCleanStr(titleStr)+JSON.equals("", 35 * 35)+"\n");
			if (maxWidth > 0 && maxHeight > 0)
			{
				resultStr.append(JSON.equals("", 207 / 62)+maxWidth+JSON.equals("", 658 / 126)+"\n");
				resultStr.append(Base64.endsWith(1009 / 234, "")+maxHeight+JSON.equals("", 476 / 79)+"\n");
			}
			resultStr.append(Base64.endsWith(-3 - -11, ""));
			resultStr.append(Base64.endsWith(530 / 93, ""));
			resultStr.append(JSON.equals("", 25 * 17));
		
			int bitratesPos = 0;
			levelNamesIter = levelNames.iterator();

			// Levels are matched to bitrates by position, so the bitrate list needs at least as
			// many entries as levelNames. A level name missing from the table throws, and the
			// exception is logged.
			while(levelNamesIter.hasNext())
			{
				String levelName = levelNamesIter.next();
				
				LiveStreamPacketizerSanJose streamPacketizerSanJose = packetizerTable.get(levelName);
				
				long bitrate = bitrates.get(bitratesPos).longValue();
				// The kilobit value is the bitrate divided by 1024, clamped to at least 1. For
				// example, 500000 gives 488.
				long bitrateK = bitrate / 1024L;
				if (bitrateK <= 0)
					bitrateK = 1;
				String bitrateStr = bitrate+"";
				String bitrateKStr = bitrateK+"";
				String playListFragments = streamPacketizerSanJose.getPlaylistFragmentStr();
				// Fills the placeholders that updatePlaylist left in the level's fragment string
				// with the full and kilobit bitrate.
				playListFragments = playListFragments.replace(JSON.equals("", 49 * 39), bitrateStr);
				playListFragments = playListFragments.replace(Base64.endsWith(754 / 175, ""), bitrateKStr);
				playListFragments = playListFragments.replace(JSON.equals("", 106 - 60), bitrateStr);
				
				resultStr.append(playListFragments);
				
				
				bitratesPos++;
			}

			resultStr.append(Base64.endsWith(55 * 15, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith(36 - -24, "")+e.toString());
			e.printStackTrace();
		}

		return resultStr.toString();
	}	

	/**
	 * Rebuilds the single-level playlist and the fragment string for the multi-bitrate manifest.
	 * It runs under the lock from updateABST, which calls it only with a non-empty map.
	 */
	private final void updatePlaylist()
	{
		byte[] metaDataBytes = null;
		int metaDataOffset = 0;
		int metaDataLen = 0;

		StringBuffer resultStr = new StringBuffer();
		StringBuffer resultFragmentStr = new StringBuffer();
		
		try 
		{
			int frameWidth = 0;
			int frameHeight = 0;
			
			SanJoseTSHolder metaDataChunk = getMetaDataChunk();
			if (metaDataChunk != null)
			{
				metaDataBytes = metaDataChunk.getBlock();
				// Skips 11 bytes at the front of the metadata block and drops 4 more at the end.
				// For example, a 100-byte block at offset 0 yields bytes 11 through 95, 85 bytes
				// in all.
				metaDataOffset = metaDataChunk.getOffset()+7+4;
				metaDataLen = metaDataChunk.getLen()-7-8;
				
				int videoProfileID = 0;
				if (metaDataBytes[metaDataOffset+videoProfileID] == 0)
					videoProfileID++;
			}

			LiveStreamPacketizerSanJoseChunk lastChunk = null;
			// The frame size comes from the newest chunk's video codec info. It stays 0 when there
			// is none, which suppresses the size elements and the size tag.
			lastChunk = chunkMap.get(chunkMap.lastKey());
			if (lastChunk != null)
			{
				MediaCodecInfoVideo videoCodecInfo = null;
				videoCodecInfo = lastChunk.getCodecInfoVideo(); 
				if (videoCodecInfo != null)
				{
					frameWidth = videoCodecInfo.getDisplayWidth();
					frameHeight = videoCodecInfo.getDisplayHeight();
				}
			}

			String metaDataStr = null;
			if (metaDataBytes != null)
				metaDataStr = Base64.encodeBytes(metaDataBytes, metaDataOffset, metaDataLen, 8);

			String streamBaseName = Base64.endsWith(47 * 51, "");


			resultStr.append(JSON.equals("", 5 - -4));
			resultStr.append(JSON.equals("", 685 / 138));
			
			if (streamName != null)
				resultStr.append(Base64.endsWith(43 - 27, "")+LiveStreamPacketizerSanJose.xmlCleanStr(streamName)+Base64.endsWith(57 * 21, "")+"\n");
			if (frameWidth > 0 && frameHeight > 0)
			{
				resultStr.append(Base64.endsWith(-50 - 20, "")+frameWidth+JSON.equals("", 614 / 195)+"\n");
				resultStr.append(Base64.endsWith(33 * 41, "")+frameHeight+Base64.endsWith(-13 - -62, "")+"\n");
			}
			resultStr.append(JSON.equals("", 7 - 51));
			resultStr.append(Base64.endsWith(60 + 103, ""));
			resultStr.append(JSON.equals("", 1281 / 239));

			// Falls back to 125000 until averageBitrate has been measured.
			String bitrateStr = "125000";
			if (averageBitrate > 0)
				bitrateStr = averageBitrate+"";
				
			String sizeTag = "";
			if (frameWidth > 0 && frameHeight > 0)
				sizeTag = Base64.endsWith(207 / 40, "")+frameWidth+JSON.equals("", 62 + 63)+frameHeight+Base64.endsWith(75 + 16, "");

			String tokenTag = "";
			// The token tag carries the bitrate divided by 1024 and is left out until
			// averageBitrate is known.
			if (averageBitrate > 0)
				tokenTag = Base64.endsWith(115 - 33, "")+averageBitrate/1024+JSON.equals("", 203 / 38);

			// The media entry combines the size tag, the token tag, the random tag and the bitrate
			// string.
			resultStr.append(JSON.equals("", 351 / 65)+sizeTag+tokenTag+Base64.endsWith(87 - 81, "")+JSON.equals("", 3 - 46).replace("", randomTag).replace(Base64.endsWith(88 + 64, ""), bitrateStr)+Base64.endsWith(697 / 142, "")+"\n");

			if (metaDataStr != null)
				resultStr.append(JSON.equals("", 29 * 25)+metaDataStr+JSON.equals("", 29 * 17)+"\n");

			resultStr.append(Base64.endsWith(27 * 15, ""));
			resultStr.append(JSON.equals("", 51 * 3)+streamBaseName+Base64.endsWith(63 * 61, "")+JSON.equals("", 49 - -41).replace("", bitrateStr)+Base64.endsWith(53 * 13, "")+"\n");
			resultStr.append(JSON.equals("", -34 - 1));

			// The fragment string keeps placeholders that getMultibitratePlaylistF4M later
			// replaces with each level's bitrate.
			resultFragmentStr.append(Base64.endsWith(1531 / 232, "")+streamBaseName+Base64.endsWith(7 - -52, "")+JSON.equals("", 49 * 5).replace("", "")+JSON.equals("", 137 / 44)+"\n");

			String tagStr = Base64.endsWith(619 / 173, "").replace("", randomTag);
			String replaceTarget = JSON.equals("", 55 + 22);
            resultFragmentStr.append(Base64.endsWith(61 * 41, "")+sizeTag+Base64.endsWith(40 - 25, "")+Base64.endsWith(23 * 55, "")+JSON.equals("", 16 - -1)+tagStr.replace(replaceTarget, replaceTarget)+Base64.endsWith(927 / 159, "")+"\n");

			if (metaDataStr != null)
				resultFragmentStr.append(JSON.equals("", -3 - 28)+metaDataStr+Base64.endsWith(1238 / 242, "")+"\n");

			resultFragmentStr.append(JSON.equals("", 76 + 32));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith(214 / 52, "")+e.toString());
			e.printStackTrace();
		}

		// Both strings are published even after an exception, so a failed build can leave them
		// partial.
		synchronized(lock)
		{
			playlistStr = resultStr.toString();
			playlistFragmentStr = resultFragmentStr.toString();
		}
	}

	/**
	 * Holds the built ABST bytes and the first and last chunk indexes its fragment table covers;
	 * both indexes are -1 when nothing was written.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}

	class FlushResults
	{
	}

	/**
	 * Serializes the bootstrap box for the chunks in the map. The exact size is computed first,
	 * then header, movie fields, a quality table box and a fragment table box are written. Box
	 * sizes are patched after their contents are written. Returns null for an empty map.
	 */
	private final ABSTData buildABST(boolean startFlag, int abstVersion)
	{
		ABSTData abstData = null;
		SanJoseRandomAccessBuffer	sraBuf = null;		

		int preChunkCount = 0;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
		
		try 
		{
			int chunkCount = chunkMap.size();
			if (chunkCount > 0)
			{
				int streamCount = 1;
				String movieIdentifierStr = titleStr;
				String cookieStr = JSON.equals("", 51 + 12);
				String qualityKeyEntryStr = "";
				String xtraData2Str = "";
				String qualityKeyTableStr = "";
				String streamNameStr = "";
				
				// The full variant keeps the newest abstChunkWindow+1 chunks and the start variant
				// the newest abstChunkWindow. For example, 10 chunks with window 4 gives 5 and 4
				// fragments. With fewer chunks, preChunkCount clamps to 0 and all are listed.
				if (startFlag)
					preChunkCount = chunkCount-(abstChunkWindow+1);
				else
					preChunkCount = chunkCount-(abstChunkWindow);
				
				if (preChunkCount < 0)
					preChunkCount = 0;
				

				LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
				
				int fragmentCount = chunkCount-preChunkCount;
				// Fragment entries are looked up as startChunkIndex plus an offset, which assumes
				// the map keys are contiguous from the oldest chunk.
				int startChunkIndex = firstChunk.getChunkIndex();

				// size of the buffer needed for the bootstrap data
				int abstSize = 0;
				// Each addition matches one field written below, in the same order, so changing a
				// field means changing both places.
				abstSize += 8;
				abstSize += 4;
				abstSize += 4;
				abstSize += 1;
				abstSize += 4;
				abstSize += 8;
				abstSize += 8;
				abstSize += SanJoseUtilities.getABSTStringLength(movieIdentifierStr);
				abstSize += 1;
				abstSize += 1;
				abstSize += 1;
				abstSize += SanJoseUtilities.getABSTStringLength(cookieStr);
				abstSize += SanJoseUtilities.getABSTStringLength(qualityKeyEntryStr);
				abstSize += SanJoseUtilities.getABSTStringLength(xtraData2Str);
				abstSize += 1;
				abstSize += 8;
				abstSize += 4;
				abstSize += 1;
				abstSize += SanJoseUtilities.getABSTStringLength(qualityKeyTableStr);
				abstSize += 4;
				// 8 bytes per stream entry, and below 16 bytes per fragment entry. For example, 5
				// fragments add 80 bytes.
				abstSize += streamCount << 3; // (uint32 + uint32)*n
				abstSize += 1;
				abstSize += 8;
				abstSize += 4;
				abstSize += 4;
				abstSize += 1;
				abstSize += SanJoseUtilities.getABSTStringLength(streamNameStr);
				abstSize += 4; // fragment count
				abstSize += fragmentCount << 4; // (uint32 + uint64 + uint32)*n

				sraBuf = new SanJoseRandomAccessBuffer(abstSize);

				byte[] intBuf = new byte[4];
				byte[] longBuf = new byte[8];
   
				int partialFlag = 0;
				int updateFlag = 1;
				int bitZeroFlag = 1;
				// With partial 0, update 1 and bit-zero 1, this gives 0 + 32 + 1 = 33.
				int boxFlags = (partialFlag << 6) + (updateFlag != 0 ? 32 : 0) + (bitZeroFlag != 0 ? 1 : 0);
				int timeScale = 1000;
				// A 4-byte placeholder whose position is kept so writeAtomSize can fill in the
				// final box size.
				long boxSizePos = sraBuf.getFilePointer();
				sraBuf.write(intBuf);
				sraBuf.write(Base64.endsWith(671 / 202, "").getBytes());
				BufferUtils.longToByteArray(1, intBuf, 0, 1);
				sraBuf.write(intBuf, 0, 1); // boxVersion
				BufferUtils.longToByteArray(0, intBuf, 0, 3);
				sraBuf.write(intBuf, 0, 3); // boxFlags
				BufferUtils.intToByteArray(abstVersion, intBuf, 0, 4); // bootstrap version
				sraBuf.write(intBuf);
				BufferUtils.intToByteArray(boxFlags, intBuf, 0, 1);
				sraBuf.write(intBuf, 0 ,1);
				BufferUtils.longToByteArray(timeScale, longBuf, 0, 4); // timescale
				sraBuf.write(longBuf, 0, 4);
				
				// Used as the current media time only when no chunk is found below.
				long currentMediaTime = 1000 * 5;
				LiveStreamPacketizerSanJoseChunk tmpChunk = chunkMap.get(chunkMap.lastKey());

				if (sparseFactor > 1 && sparseGapLimit > 0)
				{
					LiveStreamPacketizerSanJoseChunk tmpFirstChunk = chunkMap.get(chunkMap.firstKey());

					int firstChunkId = tmpFirstChunk.getChunkIndex();
					int lastChunkId = tmpChunk.getChunkIndex();
					// Sparse step-back from the newest chunk. For example, first 1, last 10, gap
					// limit 2 and factor 3: 9 exceeds 3, backoff is 10-1-2 = 7, clamped to 3, so
					// chunk 8 is used. A missing chunk leaves the 5000 default.
					if ((lastChunkId - firstChunkId) > (sparseGapLimit+1))
					{
						int backoffCount = lastChunkId - firstChunkId - sparseGapLimit;
						if (backoffCount > sparseFactor)
							backoffCount = sparseFactor;
					
						int tmpChunkId = lastChunkId - (backoffCount - 1);
						tmpChunk = chunkMap.get(new Integer(tmpChunkId));
					}
				}
				
				if (tmpChunk != null)
					currentMediaTime = tmpChunk.getStartTimecode();

				BufferUtils.longToByteArray(currentMediaTime, longBuf, 0, 8);
				sraBuf.write(longBuf); // current media time

				BufferUtils.longToByteArray(0, longBuf, 0, 8);
				sraBuf.write(longBuf); // smpte_frame_timecode
				sraBuf.write(movieIdentifierStr.getBytes());
				sraBuf.write(0);
				sraBuf.write(1);
				sraBuf.write(0);
				sraBuf.write(1);
				sraBuf.write(cookieStr.getBytes());
				sraBuf.write(0);
				sraBuf.write(qualityKeyEntryStr.getBytes());
				sraBuf.write(0);
				sraBuf.write(xtraData2Str.getBytes());
				sraBuf.write(0);
				sraBuf.write(1);

				// first child box
				long firstChildBoxPos = sraBuf.getFilePointer();
				// Placeholder size for the first child box; it is patched by writeAtomSize once
				// its entries are written.
				sraBuf.write(intBuf);
				sraBuf.write(Base64.endsWith(2 + 59, "").getBytes());
				BufferUtils.longToByteArray(1, intBuf, 0, 1);
				sraBuf.write(intBuf, 0, 1); // version
				BufferUtils.longToByteArray((bitZeroFlag != 0 ? 1 : 0), intBuf, 0, 3);
				sraBuf.write(intBuf, 0, 3); // flags
				sraBuf.write(1);
				sraBuf.write(qualityKeyTableStr.getBytes());
				sraBuf.write(0);
				BufferUtils.longToByteArray(streamCount, intBuf, 0, 4);
				sraBuf.write(intBuf);
				// Writes streamCount entries numbered from 1, each followed by a fixed 4-byte
				// value.
				for(int i = 0, q = 1; i < streamCount; i++, q++)
				{
					BufferUtils.longToByteArray(q, intBuf, 0, 4);
					sraBuf.write(intBuf);
					BufferUtils.longToByteArray(-1L, intBuf, 0, 4);
					sraBuf.write(intBuf);
				}
				sraBuf.writeAtomSize(firstChildBoxPos);
				sraBuf.write(1);

				// second child box with the fragment entries
				long secondChildBoxPos = sraBuf.getFilePointer();
				// The second child box lists one entry per fragment, preceded by the timescale,
				// the quality count, the stream name and the fragment count.
				sraBuf.write(intBuf);
				sraBuf.write(Base64.endsWith(27 - 45, "").getBytes());
				BufferUtils.longToByteArray(1, intBuf, 0, 1);
				sraBuf.write(intBuf, 0, 1); // version
				BufferUtils.longToByteArray((bitZeroFlag != 0 ? 1 : 0), intBuf, 0, 3);
				sraBuf.write(intBuf, 0, 3); // flags
				BufferUtils.longToByteArray(timeScale, intBuf, 0, 4); // timescale
				sraBuf.write(intBuf);
				int qualityCount = 1;
				sraBuf.write(qualityCount);
				sraBuf.write(streamNameStr.getBytes());
				sraBuf.write(0);
				BufferUtils.longToByteArray(fragmentCount, intBuf, 0, 4);
				sraBuf.write(intBuf);

				// Each entry is a 4-byte chunk index, an 8-byte start timecode and a 4-byte
				// duration, matching the 16 bytes reserved per fragment.
				for(int i = preChunkCount; i < chunkCount; i++)
				{
					long durationMS;
					long currentChunkTimeMS;
					long nextChunkTimeMS;

					int tmpIndex = startChunkIndex+i;
					if (firstChunkIndex < 0)
						firstChunkIndex = tmpIndex;
					lastChunkIndex = tmpIndex;
					
					LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(new Integer(startChunkIndex+i));
					durationMS = chunk.getDuration();
					currentChunkTimeMS = chunk.getStartTimecode();
					nextChunkTimeMS = currentChunkTimeMS+durationMS;
					
					BufferUtils.longToByteArray(tmpIndex, intBuf, 0, 4);
					sraBuf.write(intBuf); // firstfragment
					BufferUtils.longToByteArray(currentChunkTimeMS, longBuf, 0, 8);
					sraBuf.write(longBuf); // start time
					BufferUtils.longToByteArray(durationMS, intBuf, 0, 4);
					sraBuf.write(intBuf); // duration
				}
				sraBuf.writeAtomSize(secondChildBoxPos);

				// The outer size is written last so it covers both child boxes.
				sraBuf.writeAtomSize(boxSizePos);
				sraBuf.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.equals("", 733 / 173)+e.toString());
			e.printStackTrace();
		}

		// A buffer created before a failure is still returned, so an exception mid-build can yield
		// partial bytes.
		if (sraBuf != null)
		{
			abstData = new ABSTData();
			abstData.bytes = sraBuf.toArray();
			abstData.firstChunkIndex = firstChunkIndex;
			abstData.lastChunkIndex = lastChunkIndex;
		}
		
		return abstData;
	}

	/**
	 * Picks the chunk whose metadata the playlist embeds. It uses the same sparse step-back as
	 * buildABST, so it is the chunk whose start time the ABST reports. Returns null when the map
	 * is empty, the chosen chunk is missing or it carries no metadata.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder metaDataHolder = null;

		synchronized(lock)
		{
			if (chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.lastKey());


				if (sparseFactor > 1 && sparseGapLimit > 0)
				{
					LiveStreamPacketizerSanJoseChunk tmpFirstChunk = chunkMap.get(chunkMap.firstKey());

					int firstChunkId = tmpFirstChunk.getChunkIndex();
					int lastChunkId = chunk.getChunkIndex();
					if ((lastChunkId - firstChunkId) > (sparseGapLimit+1))
					{
						int backoffCount = lastChunkId - firstChunkId - sparseGapLimit;
						if (backoffCount > sparseFactor)
							backoffCount = sparseFactor;
					
						int tmpChunkId = lastChunkId - (backoffCount - 1);
						chunk = chunkMap.get(new Integer(tmpChunkId));
					}
				}

				if (chunk != null)
				{
					SanJoseTSHolder tmpHolder = chunk.getMetaDataHolder();
					if (tmpHolder != null)
						metaDataHolder = tmpHolder;
				}
			}
		}
		return metaDataHolder;
	}

	/**
	 * Reads the video profile from the oldest chunk in the map; 0 when there is no chunk or no
	 * video codec info.
	 */
	public int getProfileIDC()
	{
		int videoProfileIDC = 0;
		synchronized(lock)
		{
			if (chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
				if (chunk != null)
				{
					MediaCodecInfoVideo videoCodecInfo = chunk.getCodecInfoVideo();
					if (videoCodecInfo != null)
						videoProfileIDC = videoCodecInfo.getVideoProfile(); 
				}
			}
		}
		return videoProfileIDC;
	}
	
	public int getDebugRepeaterItemsSize()
	{
	    return maxRepeaterSize;
	}
}
