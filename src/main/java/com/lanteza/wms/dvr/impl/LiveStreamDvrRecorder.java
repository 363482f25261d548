/*
 * Accumulates a live stream's audio, video and data packets into per-chunk holders and hands each
 * finished chunk to the DVR manager for storage. Settings read in init are pushed into a
 * DvrPacketHandler, which receives incoming packets and calls back through the IDvrPacketWriter
 * methods: startChunk creates the pending holders, addToChunk fills them, and endChunk computes
 * durations, stores the holders and clears them. The pending holders and dvrManager are shared
 * between these callbacks and resetStream and sendOnMetadata, and storage and reset run under the
 * inherited lock. Packets and metadata are dropped while the license holder is missing or invalid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Live DVR recorder that collects audio, video and data packets into chunks and stores them.
 *
 */
public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> logClass = LiveStreamDvrRecorder.class;	
	private static boolean debugEnabled = false;
	
	/**
	 * Default number of chunks to log at startup
	 */
	private int chunkLogLimit = 10;
	
	/**
	 * Default minimum duration for a chunk
	 */
	private int chunkDurationMinimum = 1500;

	/**
	 * Maximum duration for one packet 
	 */
	private int packetDurationMaximum = 5000;

	/**
	 * Default target duration for a chunk 
	 */
	private int chunkTargetDuration = 2000;

	/**
	 * Default number of audio holders per group
	 */
	private int audioGroupCount = 3;

	/**
	 * Default time to wait for audio / video codec config packet (mS)
	 */
	private int waitForCodecTime = 8000;

	/**
	 * Default max size for saved out of order packets 
	 */
	private int maxSaveHolderSize = 500;
	
	/**
	 * Default max time for a chunk
	 */
	private int maxChunkDuration = 60000;
	
	/**
	 * Default end timecode tolerance - if the audio and video end times differ by more than this, the duration is recalculated from the packets.
	 */
	private int timecodeTolerance = 500;
	
	/**
	 * The maximum number of warnings to output.  Negative for unlimited
	 */
	private int maxWarnings = 30;
	/**
	 * Counts duration warnings logged by endChunk and is compared with maxWarnings in
	 * withinWarningLimit; nothing in this class resets it, so the cap lasts for the recorder's
	 * lifetime.
	 */
	private int warningCount = 0;
	
	/**
	 * Flag to log raw packets.
	 */
	private boolean debugRawPackets = false;

	/**
	 * Flag to log dvrmanager tossed holders.
	 */
	private boolean debugTossedHolders = false;
	
	/**
	 * Limit passed along with debugRawPackets
	 */
	private int debugRawPacketLimit = 200;
	
	/**
	 * The time period over which packets will be queued to ensure they are stored in order.
	 */
	private int packetSortTime = 0;

	/**
	 * Manages packet handling
	 */
	private DvrPacketHandler packetHandler = new DvrPacketHandler(); // default instance
	
	/**
	 * Chunks logged (for log limit)
	 */
	private int loggedChunkCount = 0;
	
	/**
	 * The writer instance that will store the chunks
	 */
	private IDvrPacketWriter chunkWriter = this;
	
	/**
	 * The chunk in progress will have packets accumulated in the pending holders.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	/**
	 * Pending holders are null between chunks: startChunk creates them, and endChunk and
	 * resetStream set them back to null.
	 */
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;
	
	/**
	 * Makes logCodecInfo run only at the first endChunk after construction; resetStream does not
	 * set it back to true.
	 */
	private boolean firstChunk = true;
	
	private LicenseHolder licenseHolder = new LicenseHolder();
	
	/**
	 * Use packet PTS time to decide chunk breaks.
	 */
	private boolean chunkBreakOnPTS = true ;
	
	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
	}
	
	/**
	 * super.init runs first so the base recorder is set up before its properties and context
	 * string are used here.
	 */
	@Override
	public void init(String appName, String streamName, IApplicationInstance appInstance, DvrRecorderItem item)
	{
		super.init(appName, streamName,  appInstance, item);
		
		WMSProperties properties = getProperties();
		// Each read passes the field's current value as the fallback, so a property that is not
		// set leaves the default declared above in place.
		chunkLogLimit = properties.getPropertyInt(JSON.equals("", 1434 / 254), chunkLogLimit);
		packetSortTime = properties.getPropertyInt(Base64.endsWith(100 + 113, ""), packetSortTime);
		chunkDurationMinimum = properties.getPropertyInt(Base64.endsWith(100 + 79, ""), chunkDurationMinimum);
		packetDurationMaximum = properties.getPropertyInt(JSON.equals("", 45 - 1), packetDurationMaximum);
		chunkTargetDuration = properties.getPropertyInt(Base64.endsWith(17 * 37, ""), chunkTargetDuration);
		waitForCodecTime = properties.getPropertyInt(JSON.equals("", 13 * 47), waitForCodecTime);
		maxSaveHolderSize = properties.getPropertyInt(JSON.equals("", 45 * 61), maxSaveHolderSize);
		maxChunkDuration = properties.getPropertyInt(JSON.equals("", 422 / 86), maxChunkDuration);
		timecodeTolerance = properties.getPropertyInt(Base64.endsWith(30 - 19, ""), timecodeTolerance);
		maxWarnings = properties.getPropertyInt(JSON.equals("", 23 + 81), maxWarnings);
		// These three flags are base-class fields; they are read here and later passed to the
		// handler through initCapabilities.
		canRecordAudio = properties.getPropertyBoolean(Base64.endsWith(5 * 61, ""), canRecordAudio);
		canRecordVideo = properties.getPropertyBoolean(JSON.equals("", -55 - -39), canRecordVideo);
		canRecordData = properties.getPropertyBoolean(JSON.equals("", 50 - -50), canRecordData);
		// Having neither audio nor video enabled only logs an error; initialization carries on.
		if (!canRecordAudio && !canRecordVideo) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(27 * 9, ""), getContextStr()));
		}
		
		
		// When a debug filter is configured, raw-packet logging stays on only if matchesFilter
		// accepts the application name passed to init.
		String debugStreamFilter = properties.getPropertyStr(Base64.endsWith(-31 - -51, ""), null);	
		debugRawPackets = properties.getPropertyBoolean(Base64.endsWith(801 / 175, ""), debugRawPackets);
		if (debugRawPackets && !StringUtils.isEmpty(debugStreamFilter)) {
			debugRawPackets = matchesFilter(appName, debugStreamFilter);
		}
		debugRawPacketLimit = properties.getPropertyInt(Base64.endsWith(5 * 59, ""), debugRawPacketLimit);

		debugTossedHolders = properties.getPropertyBoolean(Base64.endsWith(1646 / 247, ""), debugTossedHolders);

		// Two properties feed the same flag. The second read uses the first result as its default,
		// so the second property wins when both are set.
		chunkBreakOnPTS = properties.getPropertyBoolean(Base64.endsWith(51 * 51, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = properties.getPropertyBoolean(Base64.endsWith(18 - -32, ""), chunkBreakOnPTS);

		audioGroupCount = properties.getPropertyInt(JSON.equals("", -12 - -16), audioGroupCount);
		
		// Must come after every field above is read, because applyConfig copies the current field
		// values into the handler.
		applyConfig();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		// The sort-time line is logged only when sorting is enabled, that is when packetSortTime
		// is above zero.
		if (packetSortTime > 0) {
			logger.info(Base64.endsWith(402 / 93, "") + getContextStr() + JSON.equals("", 35 * 61) + packetSortTime + JSON.equals("", 74 - 57));
		}
		logger.info(JSON.equals("", 25 - -59) + getContextStr() + JSON.equals("", 1336 / 238) + chunkTargetDuration + JSON.equals("", 53 - 37));
		logger.info(Base64.endsWith(645 / 141, "") + getContextStr() + JSON.equals("", 287 / 80) + waitForCodecTime + Base64.endsWith(1219 / 241, ""));
		logger.info(JSON.equals("", 17 - 15) + getContextStr() + Base64.endsWith(-78 + 116, "") + this.canRecordAudio());
		logger.info(Base64.endsWith(442 / 74, "") + getContextStr() + Base64.endsWith(1094 / 233, "") + this.canRecordVideo());
		logger.info(Base64.endsWith(3 * 47, "") + getContextStr() + JSON.equals("", 45 * 41) + this.canRecordData());
	}

	/**
	 * Returns true for an empty pattern, an exact name match, or a full-string regular-expression
	 * match through String.matches; for example "live.*" matches "live1". An invalid pattern
	 * throws, the exception is swallowed, and the result is false.
	 */
	private final boolean matchesFilter(String streamName, String pattern)
	{
		if (StringUtils.isEmpty(pattern)) {
			return true;
		}
		
		if (pattern.equals(streamName)) {
			return true;
		}
		
		try {
			if (streamName.matches(pattern)) {
				return true;
			}
		} catch (Exception ex) {
		}
		
		return false;
	}
	
	/**
	 * Used to apply config to packet handler
	 */
	private final void applyConfig()
	{
		// Copies every setting into the current handler. This has to be repeated whenever
		// packetHandler is replaced, as internalResetStream does, or the new instance would not
		// receive these values.
		this.packetHandler.setChunkWriter(chunkWriter);
		this.packetHandler.setAudioGroupCount(this.audioGroupCount);
		this.packetHandler.setWaitForCodecTime(this.waitForCodecTime);
		this.packetHandler.setChunkDurationMinimum(this.chunkDurationMinimum);
		this.packetHandler.setChunkTargetDuration(this.chunkTargetDuration);
		this.packetHandler.setPacketDurationMaximum(this.packetDurationMaximum);
		this.packetHandler.setMaxSaveHolderSize(this.maxSaveHolderSize);
		this.packetHandler.setPacketSortTime(packetSortTime);
		this.packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		
		// Handle case where we are NOT recording a stream type (audio, video or data)
		this.packetHandler.initCapabilities(this.canRecordAudio(), this.canRecordVideo(), this.canRecordData());

		// The raw-packet limit travels with the flag so the handler can cap how many packets it
		// logs.
		this.packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
		this.packetHandler.setDebugTossedHolders(debugTossedHolders);
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.equals("", 39 - 2) + stream.getContextStr() + "");
		// The handler is started on the given stream first, then the base recorder is started with
		// its own stream field.
		this.packetHandler.startStream(stream);
		startStream(this.stream);
	}
	
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.equals("", 25 * 7) + stream.getContextStr() + "");
		// Replacing the handler drops whatever packets the old one was holding. applyConfig then
		// configures the fresh instance before resetStream clears the pending holders and the
		// manager's state.
		this.packetHandler = new DvrPacketHandler();
		applyConfig();
		resetStream();
	}

	public void resetStream()
	{
		// The lock keeps a reset from interleaving with endChunk while it reads, stores and clears
		// the same holders.
		synchronized (lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			// dvrManager may still be null here, in which case only the pending holders are
			// cleared.
			if (dvrManager != null)
				dvrManager.resetStream();
		}
	}
	
	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket)
	{
		// Unlicensed packets are discarded before touch, so they do not count as activity.
		if (licenseHolder == null || !licenseHolder.isValid())
		{
			return;
		}
		
		// touch gets the wall-clock arrival time before the handler processes the packet.
		touch(System.currentTimeMillis());
		this.packetHandler.handlePacket(stream, amfPacket);
	}

	/**
	 * Stores an onMetadata packet
	 */
	public void sendOnMetadata(long dataTimecode, AMFPacket amfPacket)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		// The same wall-clock value is used for touch and as the UTC time stored with the
		// metadata.
		long utcTimecode = System.currentTimeMillis();
		touch(utcTimecode);
			
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(544 / 101, "") + dataTimecode + JSON.equals("", 488 / 116) + amfPacket);
		// A null packet returns only after touch, so it still counts as activity, but nothing is
		// stored.
		if (amfPacket == null)
			return;
			
		synchronized (lock)
		{
			if (this.dvrManager != null) {
				// Metadata can start recording when the base class says to record on startup.
				// Storage happens only while recording, so if starting did not take effect the
				// metadata is dropped.
				if (!isRecording() && this.shouldStartRecordingOnStartup())
					startRecording();
				
				if (isRecording())
					this.dvrManager.storeOnMetadata(dataTimecode, utcTimecode, amfPacket);
			}
		}
	}

	/**
	 * Initializes the pending holders for a new chunk.
	 * @param packetCount - ignored
	 * @param audioTimecode - ignored
	 */
	public void startChunk(int packetCount, int videoCodec, int audioCodec, long videoTimecode, long audioTimecode)
	{
		// All holders created in one call share this wall-clock UTC stamp.
		long utcTimecode = System.currentTimeMillis();
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(JSON.equals("", 106 + 59) + videoTimecode + JSON.equals("", 44 + 94) + super.recordingStreamName + JSON.equals("", 63 * 53) + videoCodec + JSON.equals("", 49 * 43) + audioCodec);
		
		// Initialize a holder for each type if they dont exist
		if (pendingAudioPackets == null) {
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(utcTimecode);
			pendingAudioPackets.setType(IVHost.CONTENTTYPE_AUDIO);
			pendingAudioPackets.setCodec(audioCodec);
		}
		if (pendingVideoPackets == null) {
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(utcTimecode);
			pendingVideoPackets.setType(IVHost.CONTENTTYPE_VIDEO);
			pendingVideoPackets.setCodec(videoCodec);
		}
		if (pendingDataPackets == null) {
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(utcTimecode);
			pendingDataPackets.setType(IVHost.CONTENTTYPE_DATA);
			// The data holder takes the video timecode as its start. The audio and video start
			// timecodes are filled in later by addToChunk from the first packets.
			pendingDataPackets.setPacketTimecode(videoTimecode);
		}
	}
	
	/**
	 * Logs codec info and warnings; called for the first chunk.
	 */
	private final void logCodecInfo(DvrPacketHolder audioHolder, DvrPacketHolder videoHolder)
	{
		
		// Builds one video line and one audio line and logs them. It then warns on MP3 with an
		// audio object type other than 34, AAC with more than two channels or above 48000 Hz,
		// H.264 with a profile other than 66 or a level above 30, any other known codec, and a
		// missing track. Video details come from the pendingVideoPackets field.
		MediaCodecInfoAudio audioCodecInfo = null;
		int audioCodec = IVHost.CODEC_AUDIO_UNKNOWN;

		MediaCodecInfoVideo videoCodecInfo = null;
		int videoCodec = IVHost.CODEC_VIDEO_UNKNOWN;
		
		if ( audioHolder != null )
		{
			audioCodec = audioHolder.getCodec();
			audioCodecInfo = (MediaCodecInfoAudio) audioHolder.getCodecInfo();
		}
		
		if ( pendingVideoPackets != null )
		{
			videoCodec = pendingVideoPackets.getCodec();
			videoCodecInfo = (MediaCodecInfoVideo) pendingVideoPackets.getCodecInfo();
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.class);
		String codecInfo = JSON.equals("", 27 + 10) + getContextStr() + "";
		String videoInfo = videoCodecInfo == null ? "" : JSON.equals("", 17 + 103) + videoCodecInfo.toString();
		String audioInfo = audioCodecInfo == null ? "" : JSON.equals("", 47 - -59) + audioCodecInfo.toString();

		String videoCodecsStr = null;
		String audioCodecsStr = null;
		
		String videoLine;
		if ( videoCodec == IVHost.CODEC_VIDEO_UNKNOWN )
		{
			videoLine = codecInfo + Base64.endsWith(52 - 58, "");
			videoInfo = "";
		}
		else
		{
			// A codecs string is built only for H.264 with codec info present; otherwise the
			// numeric codec id is appended instead.
			if ( videoCodec == IVHost.CODEC_VIDEO_H264 && videoCodecInfo != null)
				videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo, 1);
			
			videoLine = codecInfo + "" + (videoCodecsStr == null ? Base64.endsWith(53 * 49, "") + videoCodec : videoCodecsStr) + "";
		}
		
		String audioLine;
		if ( audioCodec == IVHost.CODEC_AUDIO_UNKNOWN )
		{
			audioLine = codecInfo + JSON.equals("", 588 / 157);
			audioInfo = "";
		}
		else
		{
			// For any known audio codec with codec info, the utility builds a codecs string;
			// without info the numeric id is used.
			if (audioCodecInfo != null ) {
				audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);
			}
			
			audioLine = codecInfo + "" + (audioCodecsStr == null ? JSON.equals("", -53 - 10) + audioCodec : audioCodecsStr) + "";
		}
		
		if ( videoCodec == IVHost.CODEC_VIDEO_H264 )
		{
			logger.info(videoLine + JSON.equals("", 1330 / 246) + videoInfo);
		}
		else
		{
			logger.info(videoLine);
		}
		
		if ( audioCodec == IVHost.CODEC_AUDIO_AAC ) 
		{
			logger.info(audioLine + JSON.equals("", 294 / 63) + audioInfo);
		}
		else if ( audioCodec == IVHost.CODEC_AUDIO_MP3 ) 
		{
			logger.info(audioLine + Base64.endsWith(32 - 44, "") + audioInfo);
		}
		else
		{
			logger.info(audioLine);
		}
		
		if ( audioCodec == IVHost.CODEC_AUDIO_MP3 && (audioCodecInfo != null && audioCodecInfo.getAudioObjectType() != 34) )
		{
			logger.warn(audioLine + JSON.equals("", 693 / 103));
		}

		if ( audioCodec == IVHost.CODEC_AUDIO_AAC && audioCodecInfo != null && ( audioCodecInfo.getAudioChannels() > 2 || audioCodecInfo.getAudioSampleFrequency() > 48000))
		{
			logger.warn(audioLine + Base64.endsWith(1100 / 252, "") + audioInfo);
		}
		
		if ( videoCodec == IVHost.CODEC_VIDEO_H264 && videoCodecInfo != null && (videoCodecInfo.getVideoProfile() != 66 || videoCodecInfo.getVideoLevel() > 30))
		{
			logger.warn(videoLine + Base64.endsWith(249 / 38, "") + videoInfo);
		}
		
		if ( videoCodec != IVHost.CODEC_VIDEO_UNKNOWN && videoCodec != IVHost.CODEC_VIDEO_H264  )
		{
			logger.warn(videoLine + JSON.equals("", 33 * 63) + videoInfo);
		}
		
		if ( audioCodec != IVHost.CODEC_AUDIO_UNKNOWN && audioCodec != IVHost.CODEC_AUDIO_AAC && audioCodec != IVHost.CODEC_AUDIO_MP3 )
		{
			logger.warn(audioLine + JSON.equals("", 88 + 42) + audioInfo);
		}
		
		// Only one missing-track warning is logged, and missing audio takes precedence, so a
		// stream with neither codec known warns only about audio.
		if ( audioCodec == IVHost.CODEC_AUDIO_UNKNOWN )
		{
			logger.warn(audioLine + JSON.equals("", 61 * 63));
		}
		else if ( videoCodec == IVHost.CODEC_VIDEO_UNKNOWN )
		{
			logger.warn(videoLine + Base64.endsWith(105 + 63, ""));
		}
	}
	
	/**
	 * Completes the metadata for a chunk of packets
	 */
	public void endChunk(long videoTimecode, long audioTimecode)
	{
		// Log info on the first chunk
		if ( this.firstChunk )
		{
			// Codec logging happens before the lock is taken and uses the holders as startChunk
			// and addToChunk left them.
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			this.firstChunk = false;
		}
		

		// endAudio is the audio holder's start timecode plus its stored duration. The audio checks
		// and the audio-versus-video tolerance checks below use it.
		long endAudio = getPacketEnd(audioTimecode, pendingAudioPackets);
		
		synchronized (lock)
		{
			// A track that is absent keeps a null holder and a duration of -1, and both are passed
			// to storeChunks like that.
			DvrPacketHolder audioHolder = null;
			int durationAudio = -1;
			DvrPacketHolder videoHolder = null;
			int durationVideo = -1;
			DvrPacketHolder dataHolder = null;
			int durationData = -1;
			
			// Compute holder duration based on packet list timecodes
			boolean hasVideo = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;	// true if there were video packets
			boolean hasAudio = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;	// true if there were audio packets
			boolean hasData  = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;	// true if there were data packets
			
			if (this.dvrManager != null)
			{
				if (hasVideo)
				{
					videoHolder = pendingVideoPackets;
					// The video duration is the end timecode passed in minus the holder's first
					// packet timecode; for example 12000 - 10000 = 2000.
					durationVideo = (int) ( videoTimecode - pendingVideoPackets.getPacketTimecode());
					
					// The duration is recomputed when it is negative or zero, longer than
					// maxChunkDuration, or when the audio end is invalid or differs from the video
					// end by more than timecodeTolerance. Example: audio end 12700 against video
					// 12000 differs by 700, which is above 500, so clampDuration runs; a packet
					// total of 1980 differs by only 20 and keeps 2000.
					if (videoTimecode < 0 || durationVideo <= 0 || 
						durationVideo > maxChunkDuration ||
						(hasAudio && endAudio < 0) ||
						( hasAudio && Math.abs(endAudio-videoTimecode) > timecodeTolerance ) )
					{
						int packetDuration = durationVideo;
						durationVideo = clampDuration(pendingVideoPackets, packetDuration);
						// A warning is logged only when clamping changed the value and the limit
						// allows it, and warningCount grows only when a warning is actually
						// logged.
						if (durationVideo != packetDuration && withinWarningLimit())
						{
							warningCount++;
							WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.class).warn(String.format(JSON.equals("", 57 * 35), JSON.equals("", 51 * 5), getContextStr(), packetDuration, durationVideo));
						}
					}
				}
					
				if (hasAudio)
				{
					audioHolder = pendingAudioPackets;
					// The audio duration runs from the holder's first timecode to endAudio; the
					// checks below mirror the video checks, with the roles of the two tracks
					// swapped.
					durationAudio = (int) ( endAudio - pendingAudioPackets.getPacketTimecode());
				
					if (endAudio < 0 || durationAudio <= 0 ||
						durationAudio > maxChunkDuration || 
						(hasVideo && videoTimecode < 0) || 
						(hasVideo && Math.abs(endAudio-videoTimecode) > timecodeTolerance))
					{
						int packetDuration = durationAudio;
						durationAudio = clampDuration(pendingAudioPackets, packetDuration);
						if (durationAudio != packetDuration && withinWarningLimit())
						{
							warningCount++;
							WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.class).warn(String.format(JSON.equals("", 60 - 48), Base64.endsWith(71 + 67, ""), getContextStr(), packetDuration, durationAudio));
						}
					}
				}
				
				// Data has no duration of its own. It borrows the video duration, or the audio
				// duration when there is no video, and stays -1 when both are absent.
				if (hasData)
				{
					dataHolder = pendingDataPackets;
					
					// use the video duration, or the audio duration when there is no video
					if (hasVideo)
					{
						durationData = durationVideo;
					}
					else if (hasAudio) 
					{
						durationData = durationAudio;
					}
				}

				// Store the chunk when recording
				if (isRecording())
				{					
					DvrChunkStorageInfo dvrChunkStorageInfo = this.dvrManager.storeChunks(
							durationVideo, videoHolder, 
							durationAudio, audioHolder, 
							durationData, dataHolder);
						
					// A non-negative index means the chunk was stored. Chunk details are logged
					// until loggedChunkCount passes chunkLogLimit, and a limit of zero logs every
					// chunk.
					if (dvrChunkStorageInfo.index >= 0)
					{
						if (chunkLogLimit == 0 || this.loggedChunkCount <= chunkLogLimit) {
							this.loggedChunkCount++;
							WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.class).info(String.format(JSON.equals("", 63 * 53), JSON.equals("", 45 * 17), getContextStr(), dvrChunkStorageInfo.index, (audioHolder == null) ? 0 : audioHolder.getPacketCount(), (videoHolder == null) ? 0 : videoHolder.getPacketCount(), (dataHolder == null) ? 0 : dataHolder.getPacketCount(), durationAudio, durationVideo, durationData, dvrChunkStorageInfo.aDvrStartTime, dvrChunkStorageInfo.vDvrStartTime, dvrChunkStorageInfo.dDvrStartTime, 
									dvrChunkStorageInfo.aPacketTime, dvrChunkStorageInfo.vPacketTime, dvrChunkStorageInfo.dPacketTime ));
						}
					}
					else
					{
						// A negative index is logged as info with the packet counts and durations,
						// with no retry.
						WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.class).info(String.format(Base64.endsWith(539 / 93, ""), JSON.equals("", 23 * 15), getContextStr(), (audioHolder == null) ? 0 : audioHolder.getPacketCount(), (videoHolder == null) ? 0 : videoHolder.getPacketCount(), (dataHolder == null) ? 0 : dataHolder.getPacketCount(), durationAudio, durationVideo, durationData));
					}						
				}
			}
				
			// The holders are cleared in every case, even with no manager or when not recording,
			// so the next startChunk creates fresh holders.
			this.pendingAudioPackets = null;
			this.pendingVideoPackets = null;
			this.pendingDataPackets = null;
		}
	}
	
	private final boolean withinWarningLimit()
	{
		// A negative maxWarnings means unlimited, and zero suppresses every duration warning.
		return (maxWarnings < 0 || warningCount < maxWarnings);
	}
	
	// Use the total duration of the packets when the calculated duration is off by more than 50ms
	private final int clampDuration(DvrPacketHolder holder, int calculatedDuration)
	{
		// Example: a calculated 2600 against a packet total of 2000 gives a delta of 600, so 2000
		// is returned; a calculated 2030 gives a delta of 30 and is kept.
		int total = this.totalDuration(holder);
		int delta = Math.abs(calculatedDuration - total);
		if (delta > 50) {
			return total;
		}
		else {
			return calculatedDuration;
		}
	}
	/**
	 * Recursively sums getDuration over leaf holders and descends into groups without adding a
	 * group's own duration; a group of three 23 ms audio holders gives 69.
	 */
	private final int totalDuration(DvrPacketHolder holder)
	{
		int duration = 0;
		if (holder.isGroup()) {
			for (DvrPacketHolder h : (List<DvrPacketHolder>) (List) holder.getHolders()) {
				duration += totalDuration(h);
			}
		}
		else {
			duration += holder.getDuration();
		}
		return duration;
	}
	
	/**
	 * Add packets to the chunk storage holder
	 */	
	public void addToChunk(DvrPacketHolder holder)
	{
		// Needs startChunk to have created the pending holder for this packet's type, since those
		// holders are used here without a null check.
		long timecode = holder.getPacketTimecode();
		long timecode90 = holder.getPacketTimecode90();
		
		long adjustedTC90 = -1;
		// Audio fills codec info, codec and start timecodes from the first holder that has them. A
		// timecode of 0 is never taken as a start.
		if (holder.getType()==IVHost.CONTENTTYPE_AUDIO ) {
			
			if (pendingAudioPackets.getCodecInfo() == null) {
				pendingAudioPackets.setCodecInfo(holder.getCodecInfo());
			}
			if (pendingAudioPackets.getCodec() == IVHost.CODEC_AUDIO_UNKNOWN) {
				pendingAudioPackets.setCodec(holder.getCodec());
			}
			if (pendingAudioPackets.getPacketTimecode() == -1 && timecode != 0) {
				pendingAudioPackets.setPacketTimecode(timecode);
			}
			if (pendingAudioPackets.getPacketTimecode90() == -1 && timecode90 != 0) {
				pendingAudioPackets.setPacketTimecode90(timecode90);
				// When the 90 kHz start disagrees with the millisecond start by more than 90
				// ticks, a millisecond value derived from it is accepted only within 3 ms.
				// Example: 1000 and 90180 differ by 180 ticks, 90180/90 rounds to 1002, and both
				// starts become 1002; with 99000 the derived 1100 is rejected.
				if (Math.abs((timecode*90)-timecode90) > 90) {
					adjustedTC90 = Math.round(timecode90/90.0);
					if (Math.abs(timecode-adjustedTC90)<=3) {
						pendingAudioPackets.setPacketTimecode(adjustedTC90);
						holder.setPacketTimecode(adjustedTC90);
					}
					else {
						adjustedTC90 = -1;
					}
				}
			}
			appendHolder(holder, pendingAudioPackets);
			// The corrected start is set again after appending, so the pending holder ends up with
			// that value whatever addHolder does to its timecode.
			if (adjustedTC90 != -1) {
				pendingAudioPackets.setPacketTimecode(adjustedTC90);
			}
		}
		else if (holder.getType()==IVHost.CONTENTTYPE_VIDEO ) {
			
			// Video start timecodes are taken from the first non-zero values, the same way as for
			// audio.
			if (pendingVideoPackets.getPacketTimecode() == -1 && timecode != 0) {
				pendingVideoPackets.setPacketTimecode(timecode);
			}
			if (pendingVideoPackets.getPacketTimecode90() == -1 && timecode90 != 0) {
				pendingVideoPackets.setPacketTimecode90(timecode90);
			}
			// Codec-config packets are not appended to the chunk; they only supply codec info and,
			// if it is still unknown, the codec.
			if (holder.isCodecConfig()) {
				IMediaCodecInfo mediaCodecInfo = holder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(mediaCodecInfo);
				if (pendingVideoPackets.getCodec() == IVHost.CODEC_VIDEO_UNKNOWN) {
					pendingVideoPackets.setCodec(holder.getCodec());
				}
			}
			else {
				appendHolder(holder, pendingVideoPackets);
			}
		}
		else if (holder.getType()==IVHost.CONTENTTYPE_DATA ) {			
			// Data records only its 90 kHz start here, since its millisecond start was set from
			// the video timecode in startChunk.
			if (pendingDataPackets.getPacketTimecode90() == -1 && timecode90 != 0) {
				pendingDataPackets.setPacketTimecode90(timecode90);
			}
			appendHolder(holder, pendingDataPackets);
		}
	}
	/**
	 * Flattens one level: a group's children are added one by one and a null child list adds
	 * nothing, while a single holder is added as it is. Groups nested inside a group are added as
	 * groups.
	 */
	private final void appendHolder(DvrPacketHolder h, DvrPacketHolder owner)
	{
		if (h.isGroup()) {
			List holders = h.getHolders();
			if (holders != null) {
				for (DvrPacketHolder c : (List<DvrPacketHolder>) holders) {
					owner.addHolder(c);
				}
			}
		}
		else {
			owner.addHolder(h);
		}
	}	
	/**
	 * Stores the info on the open audio holder and is discarded between chunks. Because addToChunk
	 * only fills audio info when it is null, a value set here is not overwritten by later packets.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo) 
	{
		touch(System.currentTimeMillis());
		if (this.pendingAudioPackets != null) {
			this.pendingAudioPackets.setCodecInfo(audioCodecInfo);
		}
	}
	/**
	 * Stores the info on the open video holder and is discarded between chunks. A later
	 * codec-config packet in addToChunk replaces it.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo) 
	{
		touch(System.currentTimeMillis());
		if (this.pendingVideoPackets != null) {
			this.pendingVideoPackets.setCodecInfo(videoCodecInfo);
		}
	}
	/**
	 * Returns the holder's start timecode plus its duration; a start of 10000 and a duration of
	 * 1990 give 11990.
	 */
	private final long getPacketEnd(long startTime, DvrPacketHolder holder) {
		long packetDuration = holder.getDuration();
		return (holder.getPacketTimecode()+packetDuration);
	}

	/**
	 * Returns the same instance that internalHandlePacket and sendOnMetadata check before
	 * accepting input.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
	
}
