/*
 * Turns a live stream's FLV-style audio, video and data packets into timed chunks handed to an
 * ICupertinoChunkWriter. Packets enter through handlePacket and can first be reordered by a
 * LiveReceiverPacketSorter. They are then parsed for codec settings, filtered for late timecodes,
 * given 90 kHz timecodes and wrapped in CupertinoPacketHolder objects, with several audio frames
 * grouped per holder. handleHolder feeds each holder to handleHolderInternal, which either writes
 * it into the open chunk or marks it to be saved in pendingHolders and replayed in order once a
 * codec decision or chunk boundary is reached. All progress lives in instance fields that persist
 * between calls, and setChunkWriter must be called before packets reach the chunking stage.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> CLASS = CupertinoPacketHandler.class;
    
	/**
	 * Result of one handleHolderInternal call. With both flags false, the holder was either
	 * written to the chunk or discarded, and nothing is replayed.
	 */
	class HandlerHolderResult
	{
		// holder must be saved for later
		boolean accepted = false;
		// saved holders should be processed
		boolean flushQueue = false;
	}
	
	/**
	 * When set, the next chunk decision forces a new chunk regardless of timing. resetStream sets
	 * it, and whichever branch uses it clears it.
	 */
	private boolean breakOnNextChunk = false;
	/**
	 * Video is dropped until the first key frame arrives; both reset methods set this again.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Highest accepted audio and video timecodes, -1 when none has been seen yet. A packet
	 * strictly older than its type's value is dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	/**
	 * Timecode of the last data packet passed on. An earlier data packet is skipped without
	 * counting as a drop.
	 */
	private long lastDataTimecode = -1;

	/**
	 * Each codec config is logged only the first time it is parsed.
	 */
	private boolean logVideoConfig = true;
	private boolean logAudioConfig = true;
	
	// FLV AAC audio variables
	private AACFrame aacFrame = null;
	/**
	 * Sample rate and running sample position of the AAC stream. While the position stays within 1
	 * ms of the packet timecodes, it, rather than the millisecond timecode, is turned into the 90
	 * kHz timecode.
	 */
	private int aacSampleRate = -1;
	private long aacSamplePosition = -1;
	
	// FLV MP3 audio variables
	private int mp3SampleRate = -1;
	/**
	 * The same sample-position tracking for MP3, fed from each packet's own frame header.
	 */
	private long mp3SamplePosition = -1;

	// FLV AC3 audio variables
	private int ac3SampleRate = -1;
	/**
	 * The same sample-position tracking for AC3, fed from each packet's own frame.
	 */
	private long ac3SamplePosition = -1;
	
	// audio holders grouped before they are handled
	private CupertinoPacketHolder audioGroupHolder = null;

	// codec ids reported by the publisher
	private int videoCodecId = IVHost.CODEC_VIDEO_UNKNOWN;
	private int audioCodecId = IVHost.CODEC_AUDIO_UNKNOWN;

	// codec ids read from the first media packets
	private int flvVideoCodecId = IVHost.CODEC_VIDEO_UNKNOWN;
	private int flvAudioCodecId = IVHost.CODEC_AUDIO_UNKNOWN;
	/**
	 * Becomes true once both codecs are known or waiting has timed out. Until then
	 * handleHolderInternal queues every holder and builds no chunk.
	 */
	private boolean codecsResolved = false;

	/**
	 * Time of the first audio or video holder seen while codecs are unresolved; the base for the
	 * waitForCodecTime limit.
	 */
	private long firstTimecode = -1;
	/**
	 * Stays transport stream unless codec resolution finds usable audio without usable video,
	 * which switches it to an MP3, AAC or AC3 audio-only mode. MP3 mode also drops all video
	 * holders.
	 */
	private int chunkMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	
	// holders saved until the codec ids have been resolved
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();
	/**
	 * Number of audio packets bundled into one group holder before chunking.
	 */
	private int audioGroupCount = 3;
	/**
	 * Milliseconds of media, counted from firstTimecode, to wait for codec information before
	 * going ahead with whatever is known.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Target chunk length in ms. Key frame windows end on multiples of it, and audio-only chunks
	 * end once they span it.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Queue length past which codec waiting stops and, during chunking, a chunk end is forced.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * A key frame beyond this many in one chunk forces a break even inside the time window.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, key frame window checks use decode time plus the FLV composition offset instead
	 * of decode time alone.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Reordering delay in ms for the packet sorter; 0 or less passes packets straight through.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes	= false;
	private boolean debugMP3Timecodes	= false;
	private boolean debugAC3Timecodes	= false;
	/**
	 * Reused buffers for parsing each MP3 packet's 4-byte frame header in the timecode step.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	
	private boolean enableDataEvents = true;

	/**
	 * Audio codec info captured for the current chunk and sent to the writer once per chunk. It is
	 * cleared, together with the video pair, when a chunk ends.
	 */
	private MediaCodecInfoAudio holderAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;

	private MediaCodecInfoVideo holderVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;

	/**
	 * End time (start plus duration) of the latest audio holder. It is compared with
	 * nextChunkTimecode to tell when audio has caught up with the key frame chosen to start the
	 * next chunk.
	 */
	private long audioEndTimecode = -1;
	/**
	 * Decode time of the key frame chosen to begin the next chunk.
	 */
	private long nextChunkTimecode = -1;
	/**
	 * True once that key frame is chosen; from then on video holders are saved rather than
	 * written.
	 */
	private boolean chunkStarted = false;
	/**
	 * Start of the current chunk in ms and in 90 kHz units, taken from the first holder processed
	 * after the previous chunk ended.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartTimecode90 = -1;
	/**
	 * Key frame window of the current chunk. The start is the first key frame's timecode, and the
	 * end is the next multiple of chunkDurationTarget above it.
	 */
	private long keyWindowStart = -1;
	private long keyWindowEnd = -1;
	private long keyFrameCount = 0;
	/**
	 * True once beginChunk has run for the current chunk. This happens lazily, when the chunk's
	 * first holder is written.
	 */
	private boolean chunkStartSent = false;
	/**
	 * A chunk break has been decided. The chunk is ended when the next holder arrives, using that
	 * holder's time as the end.
	 */
	private boolean chunkEndPending = false;
	
	/**
	 * Receives all chunk output. It must be set before codecs resolve, because chunk mode
	 * selection and chunk building call it directly.
	 */
	private ICupertinoChunkWriter chunkWriter = null;
	
	
	/**
	 * Video codec config packet that arrived while waiting for a key frame. It is sent just before
	 * the next included video packet, stamped with that packet's timecodes.
	 */
	private AMFPacket pendingVideoConfigPacket = null;
	
	private boolean unusedFlag = true;

	/**
	 * Label from describeStream, refreshed on each sorted packet and used in codec warnings.
	 */
	private String streamKey = null;
	
	/**
	 * Late-packet counts since the last in-order packet of the same type; more than 10 of either
	 * resets the stream. The warned flags limit the late-packet warning to one per type until a
	 * reset.
	 */
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	private boolean audioDropWarned = false;
	private boolean videoDropWarned = false;
	
	/**
	 * Codec info parsed from the latest config or header packets, attached to each holder and
	 * passed to beginChunk. For MP3 and AC3 it is only filled while it is still null.
	 */
	private MediaCodecInfoAudio packetAudioCodecInfo = null;
	private MediaCodecInfoVideo packetVideoCodecInfo = null;
	
	/**
	 * Replaced by both reset methods, so packets the old sorter still held are no longer released.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	/**
	 * When codec waiting times out with video still unknown, this makes the handler treat video as
	 * H.264.
	 */
	private boolean assumeStreamHasVideo = false;
		
	/**
	 * Clears drop and timecode state before a stream starts and logs its name. Unlike resetStream,
	 * it does not force a chunk break.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();

		WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
		logger.info(Base64.endsWith(-55 - 36, "") + describeStream(stream) + "");
	}

	/**
	 * Used after too many late packets. It forgets the last timecodes, waits for a key frame
	 * again, replaces the sorter and requests a chunk break, so media after the reset begins a new
	 * chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		audioDropWarned = false;
		videoDropWarned = false;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		breakOnNextChunk = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final void resetState()
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		audioDropWarned = false;
		videoDropWarned = false;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Joins the application name, instance name and stream name into one label for logs and
	 * streamKey.
	 */
	private final String describeStream(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" +
				stream.getStreams().getAppInstance().getName() + "" +
				stream.getName();
	}
	
	/**
	 * Entry point for each packet. With sorting on, the packet is added to the sorter, and every
	 * packet the sorter releases for the current wall-clock time and packetSortTime is processed
	 * in the returned order. So one call may process none, one or several packets.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		
		if (packetSortTime > 0)
		{
			long currentTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, currentTime);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(currentTime, packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for (AMFPacket sortedPacket : sortedPackets)
				{
					handlePacketSorted(stream, sortedPacket);
				}
			}
		}
		else
		{
			handlePacketSorted(stream, packet);
		}
	}

	/**
	 * Records the stream label and passes the packet on with codec waiting off.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		streamKey = describeStream(stream);
		boolean startPlaying = true;
		if (startPlaying)
			handlePacket(stream, packet, false);
	}

	/**
	 * Per-packet pipeline. It reads the publisher's codec ids, parses codec config and frame
	 * headers, drops pre-key-frame video and late packets, derives a 90 kHz timecode, then wraps
	 * the packet in a holder and passes it on. Exceptions are logged and swallowed, and the
	 * late-packet reset check at the end still runs after one.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean waitForCodecs)
	{
		try
		{

			long absTimecode = packet.getAbsTimecode();
			int packetType = packet.getType();
			int packetSize = packet.getSize();

			// Empty packets are ignored before any state changes.
			if (packetSize <= 0)
				return;
			
			boolean includePacket = true;
			
			boolean isCodecConfig = false;
			boolean isKeyFrame = false;

			// Publisher codec ids are polled on each packet until codec resolution ends; each id
			// is stored the first time it is known.
			if (!codecsResolved)
			{
				if (videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN)
				{
					int codecId = stream.getPublishVideoCodecId();
					if (codecId != IVHost.CODEC_VIDEO_UNKNOWN)
					{
						videoCodecId = codecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(57 - -14, "") + describeStream(stream) + JSON.equals("", 2 + 41) + FLVUtils.videoCodecToString(codecId) + Base64.endsWith(53 * 61, "") + isValidVideoCodec(codecId));
					}
				}

				if (audioCodecId == IVHost.CODEC_AUDIO_UNKNOWN)
				{
					int codecId = stream.getPublishAudioCodecId();
					if (codecId != IVHost.CODEC_AUDIO_UNKNOWN)
					{
						audioCodecId = codecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(353 / 92, "") + describeStream(stream) + Base64.endsWith(2 - -5, "") + FLVUtils.audioCodecToString(codecId) + Base64.endsWith(25 * 17, "") + isValidAudioCodec(codecId));
					}
				}

			}
			
			// Codec ids read from this packet's first byte label the holder, while the flv fields
			// keep the first known value.
			int flvVideoCodec = IVHost.CODEC_VIDEO_UNKNOWN;
			int flvAudioCodec = IVHost.CODEC_AUDIO_UNKNOWN;

			if (packetType == IVHost.CONTENTTYPE_VIDEO)
			{

				isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				isKeyFrame = FLVUtils.isVideoKeyFrame(packet);

				flvVideoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				if (flvVideoCodecId == IVHost.CODEC_VIDEO_UNKNOWN && flvVideoCodec != IVHost.CODEC_VIDEO_UNKNOWN)
				{
					flvVideoCodecId = flvVideoCodec;
				}
				
				// Only H.264 config is parsed. The AVC decoder configuration record starts after
				// the 5-byte FLV video header, and everything from there on is kept as the codec
				// config.
				if (isCodecConfig)
				{
					switch (videoCodecId)
					{
						case IVHost.CODEC_VIDEO_H264:
							H264CodecConfigInfo videoCodecConfig = null;
							// A packet of at most 5 bytes has no record after the header, so
							// videoCodecConfig stays null.
							if (packet.getSize() > 5)
								videoCodecConfig = H264Utils.decodeAVCC(packet.getData(), 5);

							if (videoCodecConfig != null)
							{
								byte[] config = new byte[packet.getSize()-5];
								System.arraycopy(packet.getData(), 5, config, 0, config.length);

								packetVideoCodecInfo = new MediaCodecInfoVideo();
								packetVideoCodecInfo.setCodecId(IVHost.CODEC_VIDEO_H264);
								packetVideoCodecInfo.setVideoLevel(videoCodecConfig.levelIDC);
								packetVideoCodecInfo.setVideoProfile(videoCodecConfig.profileIDC);
								packetVideoCodecInfo.setVideoWidth(videoCodecConfig.width);
								packetVideoCodecInfo.setVideoHeight(videoCodecConfig.height);
								packetVideoCodecInfo.setDisplayWidth(videoCodecConfig.displayWidth);
								packetVideoCodecInfo.setDisplayHeight(videoCodecConfig.displayHeight);
								packetVideoCodecInfo.setFrameRate(videoCodecConfig.frameRate);
								packetVideoCodecInfo.setCodecConfig(config);

								if (logVideoConfig)
								{
									String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(packetVideoCodecInfo, 1);
									// Picks between two log messages by whether the stream is
									// Baseline profile (profile_idc 66) at level 3.0 or below.
									if (videoCodecConfig.profileIDC == 66 && videoCodecConfig.levelIDC <= 30)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(951 / 218, "") + describeStream(stream) + Base64.endsWith(99 + 102, "") + codecStr + JSON.equals("", 26 - -56) + videoCodecConfig.toString());
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.equals("", 39 - -33) + describeStream(stream) + Base64.endsWith(76 + 90, "") + codecStr + Base64.endsWith(124 + 30, "") + videoCodecConfig.toString());
									logVideoConfig = false;
								}
							}

							break;
					}
				}
				
				// Until a key frame arrives, video is excluded. A config packet seen in that time
				// is kept in pendingVideoConfigPacket so the decoder setup is not lost.
				if (waitingForKeyFrame)
				{
					if (isKeyFrame)
					{
						waitingForKeyFrame = false;
					}
					else
					{
						includePacket = false;
						if (isCodecConfig)
							pendingVideoConfigPacket = packet;
					}
				}
				
			}
			else if (packetType == IVHost.CONTENTTYPE_AUDIO)
			{
				
				isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				
				flvAudioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
				if (flvAudioCodecId == IVHost.CODEC_AUDIO_UNKNOWN && flvAudioCodec != IVHost.CODEC_AUDIO_UNKNOWN)
				{
					flvAudioCodecId = flvAudioCodec;	
				}

				// AAC config follows the 2-byte FLV audio header. A packet shorter than 4 bytes
				// leaves aacFrame null, which also stops AAC timecode smoothing until a valid
				// config arrives.
				if (isCodecConfig && flvAudioCodec == IVHost.CODEC_AUDIO_AAC)
				{
					aacFrame = null;
					if (packet.getSize() >= 4)
						aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
					
					if (aacFrame != null)
					{
						byte[] config = new byte[packet.getSize()-2];
						System.arraycopy(packet.getData(), 2, config, 0, config.length);

						packetAudioCodecInfo = new MediaCodecInfoAudio();
						packetAudioCodecInfo.setCodecId(IVHost.CODEC_AUDIO_AAC);
						packetAudioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						packetAudioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						packetAudioCodecInfo.setAudioChannels(aacFrame.getChannels());
						packetAudioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						packetAudioCodecInfo.setCodecConfig(config);

						if (logAudioConfig)
						{
							String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(packetAudioCodecInfo, 1);
							// Streams with more than 2 channels or above 48 kHz get a different
							// log message.
							if (aacFrame.getChannels() > 2 || aacFrame.getSampleRate() > 48000)
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(648 / 103, "") + describeStream(stream) + JSON.equals("", 27 * 29) + codecStr + JSON.equals("", 27 - -2) + aacFrame.toString());
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(35 * 5, "") + describeStream(stream) + Base64.endsWith(-19 - -8, "") + codecStr + JSON.equals("", 55 + 126) + aacFrame.toString());
							
							logAudioConfig = false;
						}
					}
				}
				// AC3 codec info is read once, from the first frame of 9 or more bytes, skipping
				// the 1-byte FLV audio header. Later AC3 packets do not refresh it.
				if (flvAudioCodec == IVHost.CODEC_AUDIO_AC3)
				{
					if (packetAudioCodecInfo == null)
					{
						if (packet.getSize() >= 9)
						{
							byte[] data = packet.getData();
							int offset = 1;
							int length = packet.getSize()-1;
								
							AC3Frame frame = AC3Utils.decodeAC3Frame(data, offset, length);
							if (frame != null)
							{
								packetAudioCodecInfo = new MediaCodecInfoAudio();
								packetAudioCodecInfo.setCodecId(IVHost.CODEC_AUDIO_AC3);
								packetAudioCodecInfo.setAudioObjectType(0);
								packetAudioCodecInfo.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
								packetAudioCodecInfo.setAudioChannels(frame.getChannels());
								packetAudioCodecInfo.setAudioSampleFrequency(frame.getSampleRate());
								packetAudioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(frame));
								
								if (logAudioConfig)
								{
									String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(packetAudioCodecInfo, 1);
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(24 - -16, "") + describeStream(stream) + Base64.endsWith(17 - 7, "") + codecStr + JSON.equals("", 51 * 19) + frame.toString());
									logAudioConfig = false;
								}
								
							}
						}
					}
				}
				else if (flvAudioCodec == IVHost.CODEC_AUDIO_MP3)
				{
					// MP3 codec info is likewise read once, from the 4 header bytes after the FLV
					// audio byte.
					if (packetAudioCodecInfo == null)
					{
						if (packet.getSize() >= 5)
						{
							byte[] mp3Bytes = new byte[4];
							MP3HeaderData headerData = new MP3HeaderData();
							
							// skip first byte
							System.arraycopy(packet.getData(), 1, mp3Bytes, 0, 4);
							// syncHeader returns 0 when the 4 bytes do not form a frame header,
							// and the packet then adds no codec info.
							int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3Bytes, headerData);
							if (header != 0)
							{
								MP3BufferedDecoder.decodeHeader(header, 0, headerData);
								
								// Header mode 3 is single channel; every other mode counts as 2
								// channels.
								int channels = 2;
								switch(headerData.h_mode)
								{
									case 0: channels = 2;break;
									case 1: channels = 2;break;
									case 2: channels = 2;break;
									case 3: channels = 1;break;
								}
								
								int objectType = MP3Utils.layerToObjectType(headerData.h_layer);
								
								packetAudioCodecInfo = new MediaCodecInfoAudio();
								packetAudioCodecInfo.setCodecId(IVHost.CODEC_AUDIO_MP3);
								packetAudioCodecInfo.setAudioObjectType(objectType);
								packetAudioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
								packetAudioCodecInfo.setAudioChannels(channels);
								packetAudioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
								
								if (logAudioConfig)
								{
									String codecStr = packetAudioCodecInfo.toCodecsStr();
									// An object type other than 34 is logged as a warning,
									// otherwise as info.
									if (packetAudioCodecInfo.getAudioObjectType() != 34)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.endsWith(43 * 49, "") + describeStream(stream) + Base64.endsWith(198 / 52, "") + codecStr + JSON.equals("", 41 * 9));
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.equals("", -36 - 55) + describeStream(stream) + Base64.endsWith(-30 - 23, "") + codecStr + JSON.equals("", 118 + 57));
									logAudioConfig = false;
								}
							}
						}
					}
				}
			}
			else if (packetType != IVHost.CONTENTTYPE_DATA)
			{
				// Packets of any type other than audio, video and data are never passed on.
				includePacket = false;
			}

			if (includePacket)
			{
				if (packetType == IVHost.CONTENTTYPE_VIDEO)		// filter out video packets that are out dated
				{
					// Equal timecodes pass; only strictly older ones are dropped. Each drop
					// increments the counter, and an in-order packet zeroes it.
					if (lastVideoTimecode >= 0 && absTimecode < lastVideoTimecode)
					{
						if (!videoDropWarned)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.endsWith(426 / 138, "") + describeStream(stream) + JSON.equals("", 7 - -16) + absTimecode + "" + lastVideoTimecode);
							videoDropWarned = true;
						}
						droppedVideoCount++;
						includePacket = false;
					}
					else
					{
						lastVideoTimecode = absTimecode;
						droppedVideoCount = 0;						
					}
				}
				else if (packetType == IVHost.CONTENTTYPE_AUDIO)	// filter out audio packets that are out dated
				{
					if (lastAudioTimecode >= 0 && absTimecode < lastAudioTimecode)
					{
						if (!audioDropWarned)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.endsWith(31 - 6, "") + describeStream(stream) + JSON.equals("", 8 + 62) + absTimecode + "" + lastAudioTimecode);
							audioDropWarned = true;
						}
						droppedAudioCount++;
						includePacket = false;
					}
					else
					{
						lastAudioTimecode = absTimecode;
						droppedAudioCount = 0;						
					}
				}
			}
			
			// The default 90 kHz timecode is ms times 90, so 1000 ms gives 90000. Audio below may
			// replace it with a value derived from the sample count.
			long timecode90 = absTimecode * 90L;

			// Audio timecode smoothing. Each codec keeps a running sample position. While the next
			// expected position converts back to within 1 ms of the packet's timecode, the 90 kHz
			// value comes from the sample count, which is finer than whole milliseconds. A larger
			// gap or a sample rate change resyncs the position from the packet timecode.
			if (includePacket && packetType == IVHost.CONTENTTYPE_AUDIO)
			{
				if (packetSize >= 9 && flvAudioCodec == IVHost.CODEC_AUDIO_AC3)
				{
					byte[] data = packet.getData();
					int offset = 1;
					int length = packet.getSize()-1;
						
					AC3Frame frame = AC3Utils.decodeAC3Frame(data, offset, length);
					if (frame != null)
					{
						int sampleRate = frame.getSampleRate();
						int samplesPerFrame = frame.getSamplesPerFrame();
						if (ac3SampleRate == -1 || ac3SampleRate != sampleRate)
						{
							ac3SampleRate = sampleRate;
							// The first position comes from ms; for example, 2000 ms at 48000 Hz
							// gives 96000 samples.
							ac3SamplePosition = Math.round((double)(absTimecode*ac3SampleRate) / 1000);							
						}
						else
						{							
							// Example with 1536 samples per frame at 48000 Hz: 96000 advances to
							// 97536, which is 2032 ms and 182880 in 90 kHz units. A packet stamped
							// 2031 to 2033 ms takes 182880.
							long nextSamplePosition = ac3SamplePosition + samplesPerFrame;
							long nextTimecodeMS = Math.round((double)(nextSamplePosition*1000) / ac3SampleRate);
							long nextTimecode90 = Math.round((double)(nextSamplePosition*90000) / ac3SampleRate);

							int deltaMS = (int)Math.abs(nextTimecodeMS - absTimecode);
							
							if (debugAC3Timecodes)
								System.out.println(Base64.endsWith(-14 - 63, "") + deltaMS + Base64.endsWith(116 + 110, "") + nextTimecodeMS + "" + absTimecode + "" + ac3SampleRate);

							// More than 1 ms off means a gap, so the position restarts from the
							// packet time and timecode90 keeps ms times 90.
							if (deltaMS <= 1)
							{
								timecode90 = nextTimecode90;
								ac3SamplePosition = nextSamplePosition;						
							}
							else
							{
								ac3SamplePosition = Math.round((double)(absTimecode*ac3SampleRate) / 1000);							
								if (debugAC3Timecodes)
									System.out.println(Base64.endsWith(61 - 11, "") + ac3SamplePosition);
							}
						}
					}
				
				}
				// The MP3 frame header is parsed for every packet; the buffers are allocated on
				// first use and then reused.
				if (packetSize >= 5 && flvAudioCodec == IVHost.CODEC_AUDIO_MP3)
				{
					if (mp3HeaderBytes == null)
					{
						mp3HeaderBytes = new byte[4];
						mp3HeaderData = new MP3HeaderData();
					}
					
					// skip first byte
					System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
					
					int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
					if (header != 0)
					{
						MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
						int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);	// 384 layer 1, 1152 layer2, 1152 layer3

						int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
						if (mp3SampleRate == -1 || mp3SampleRate != sampleRate)
						{
							mp3SampleRate = sampleRate;
							mp3SamplePosition = Math.round((double)(absTimecode*mp3SampleRate) / 1000);							
						}
						else
						{							
							long nextSamplePosition = mp3SamplePosition + samples_per_frame;
							long nextTimecodeMS = Math.round((double)(nextSamplePosition*1000) / mp3SampleRate);
							long nextTimecode90 = Math.round((double)(nextSamplePosition*90000) / mp3SampleRate);
							
							int deltaMS = (int)Math.abs(nextTimecodeMS - absTimecode);
							if (debugMP3Timecodes)
								System.out.println(Base64.endsWith(1215 / 184, "") + deltaMS + JSON.equals("", 247 / 36) + nextTimecodeMS + "" + absTimecode + "" + mp3SampleRate);

							if (deltaMS <= 1)
							{
								timecode90 = nextTimecode90;
								mp3SamplePosition = nextSamplePosition;						
							}
							else
							{
								mp3SamplePosition = Math.round((double)(absTimecode*mp3SampleRate) / 1000);							
								if (debugMP3Timecodes)
									System.out.println(JSON.equals("", 782 / 188) + mp3SamplePosition);
							}
						}
					}
				}
				else if (!isCodecConfig && flvAudioCodec == IVHost.CODEC_AUDIO_AAC)
				{
					// AAC frames carry no header here, so the sample rate and frame length come
					// from the aacFrame of the last config, and config packets themselves are
					// skipped.
					if (aacFrame != null)
					{
						if (aacSampleRate == -1 || aacSampleRate != aacFrame.getSampleRate())
						{
							aacSampleRate = aacFrame.getSampleRate();
							aacSamplePosition = Math.round((double)(absTimecode*aacSampleRate) / 1000);
							
						}
						else
						{
							// Example at 44100 Hz with 1024 samples: position 44100 (1000 ms)
							// advances to 45124. That converts to 1023 ms and 92090 in 90 kHz
							// units, against 92070 from ms times 90.
							long nextSamplePosition = aacSamplePosition + aacFrame.getSampleCount();
							long nextTimecodeMS = Math.round((double)(nextSamplePosition*1000) / aacSampleRate);
							long nextTimecode90 = Math.round((double)(nextSamplePosition*90000) / aacSampleRate);
							
							int deltaMS = (int)Math.abs(nextTimecodeMS - absTimecode);
							if (debugAACTimecodes)
								System.out.println(Base64.endsWith(596 / 140, "") + deltaMS + Base64.endsWith(-31 - -38, "") + nextTimecodeMS + "" + absTimecode + "" + aacSampleRate);

							if (deltaMS <= 1)
							{
								timecode90 = nextTimecode90;
								aacSamplePosition = nextSamplePosition;						
							}
							else
							{
								aacSamplePosition = Math.round((double)(absTimecode*aacSampleRate) / 1000);							
								if (debugAACTimecodes)
									System.out.println(Base64.endsWith(3 * 23, "") + aacSamplePosition);
							}
						}
					}
				}
			}
			
			if (includePacket)
			{
				if (packetType == IVHost.CONTENTTYPE_VIDEO)
				{
					// A config packet held back while waiting for a key frame goes first, so the
					// writer sees the config before the key frame.
					if (pendingVideoConfigPacket != null)
					{
						CupertinoPacketHolder configHolder = new CupertinoPacketHolder(pendingVideoConfigPacket, IVHost.CONTENTTYPE_VIDEO, flvVideoCodec, true, absTimecode, absTimecode * 90L);
						pendingVideoConfigPacket = null;
						handleHolder(configHolder);
					}
					
					CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, IVHost.CONTENTTYPE_VIDEO, flvVideoCodec, isCodecConfig, absTimecode, absTimecode * 90L);
					holder.setKey(isKeyFrame);
					holder.setCodecInfo(packetVideoCodecInfo);
					handleHolder(holder);
				}
				else if (packetType == IVHost.CONTENTTYPE_AUDIO)
				{
					CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, IVHost.CONTENTTYPE_AUDIO, flvAudioCodec, isCodecConfig, absTimecode, timecode90);
					holder.setCodecInfo(packetAudioCodecInfo);
					
					// Audio holders are bundled. The group takes its codec info and timecodes from
					// its first member and is passed on once it reports audioGroupCount packets;
					// an unfilled group waits for more audio.
					if (audioGroupHolder == null)
					{
						audioGroupHolder = new CupertinoPacketHolder(null, IVHost.CONTENTTYPE_AUDIO, flvAudioCodec, false, absTimecode, timecode90);
						audioGroupHolder.setCodecInfo(packetAudioCodecInfo);
					}
					
					audioGroupHolder.addHolder(holder);
					
					if (audioGroupHolder.getPacketCount() >= audioGroupCount)
					{
						handleHolder(audioGroupHolder);
						audioGroupHolder = null;
					}
				}
				else if (packetType == IVHost.CONTENTTYPE_DATA)
				{
					// Data packets earlier than the last one passed are skipped; codec -1 marks
					// them as having no codec.
					if (lastDataTimecode < 0 || absTimecode >= lastDataTimecode)
					{
						lastDataTimecode = absTimecode;
						CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, IVHost.CONTENTTYPE_DATA, -1, isCodecConfig, absTimecode, absTimecode * 90L);
						holder.setKey(isKeyFrame);
						handleHolder(holder);
					}
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(29 * 31, "") + e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive late packets of one type reset the stream; this check runs even
		// after an exception above.
		if (droppedAudioCount > 10 || droppedVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.endsWith(38 - -62, "") + describeStream(stream) + JSON.equals("", 38 + 28) + droppedAudioCount + "" + droppedVideoCount + Base64.endsWith(83 + 34, ""));
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			
			resetStream(stream);
		}
		
	}

	/**
	 * Runs one holder through the chunk logic and, when asked, replays the saved queue from its
	 * head in order. The new holder is queued before replay, so it is processed after the older
	 * ones. A replayed holder that is not accepted again has been handled and is removed. One that
	 * is accepted again stays at the head and is retried, since each try can move chunk state
	 * forward (a break decision, then the chunk end). More than 100 retries of the same head clear
	 * the whole queue.
	 */
	public void handleHolder(CupertinoPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = null;

			// The queue length is passed in so that a long queue can end codec waiting or force a
			// chunk end.
			result = handleHolderInternal(holder, false, pendingHolders.size());
			if (result.accepted)
			{
				pendingHolders.add(holder);
			}

			if (result.flushQueue)
			{
				int safeCount = 0;
				while (pendingHolders.size() > 0)
				{
					CupertinoPacketHolder pendingHolder = pendingHolders.get(0);
					// Replay passes a queue size of 0, so the size limits never trigger during
					// replay.
					result = handleHolderInternal(pendingHolder, true, 0);
					if (!result.accepted)
					{
						pendingHolders.remove(0);
						safeCount = 0;
					}
					else
					{
						safeCount++;
					}
					
					if (safeCount > 100)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.endsWith(59 - 48, ""));
						pendingHolders.clear();
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(45 * 27, "") + e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Only H.264 video is chunked; other video holders are discarded after codec resolution.
	 */
	public boolean isValidVideoCodec(int codecId)
	{
		return (codecId == IVHost.CODEC_VIDEO_H264);
	}

	public boolean isValidAudioCodec(int codecId)
	{
		return (codecId == IVHost.CODEC_AUDIO_AAC || codecId == IVHost.CODEC_AUDIO_MP3 || codecId == IVHost.CODEC_AUDIO_AC3);
	}
	
	/**
	 * Decides what happens to one holder. While codecs are unresolved, holders are queued. After
	 * that, holders with invalid codecs are discarded and any pending chunk end is carried out. An
	 * audio-plus-video, video-only or audio-only branch then decides whether the holder is written
	 * now, saved for the next chunk, or closes the current chunk. The int parameter is the queue
	 * length.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean saveKeyFrame, int pendingHolders)
	{
		long packetTime = holder.getTimecode();
		long packetTimecode90 = holder.getTimecode90();
		long timecode = holder.getTimecode();
		long packetEnd = 0;

		if (holder.getType() == IVHost.CONTENTTYPE_VIDEO)
		{
			if (holder.getPacket() != null)
			{
				// For video, the composition offset is added to timecode when chunkBreakOnPTS is
				// set. This value is only used for key frame window checks, while packetTime stays
				// the decode time.
				long timeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
				if (chunkBreakOnPTS)
					timecode += timeOffset;
			}
		}
		
		packetEnd = packetTime + holder.getDuration();

		HandlerHolderResult result = new HandlerHolderResult();
		int codecId = holder.getCodec();
		
		// Codec resolution. Audio and video holders are queued while either codec id is unknown,
		// or while H.264 or AAC is expected but its config has not been parsed.
		if (!codecsResolved)
		{
			boolean codecInit = false;
						
			if (holder.getType() == IVHost.CONTENTTYPE_VIDEO || holder.getType() == IVHost.CONTENTTYPE_AUDIO)
			{
				if (firstTimecode == -1)
					firstTimecode = packetTime;							

				if (videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN || audioCodecId == IVHost.CODEC_AUDIO_UNKNOWN || (videoCodecId == IVHost.CODEC_VIDEO_H264 && packetVideoCodecInfo == null) || (audioCodecId == IVHost.CODEC_AUDIO_AAC && packetAudioCodecInfo == null))
				{
					// Waiting stops once more than maxSaveHolderSize holders are queued or media
					// time passes waitForCodecTime. For example, with the first holder at 2000 ms
					// and a 9000 ms wait, it ends at the first holder after 11000 ms.
					if (pendingHolders > maxSaveHolderSize || packetTime-firstTimecode > waitForCodecTime)
					{
						codecInit = true;
						codecsResolved = true;
						
						// The resolving holder is queued too, and the whole queue is replayed.
						result.accepted = true;
						result.flushQueue = true;
						
						if (assumeStreamHasVideo && videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN)
						{
							videoCodecId = IVHost.CODEC_VIDEO_H264;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.equals("", 740 / 143), JSON.equals("", 29 * 47), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId)));								
						}
					}
					else
					{
						result.accepted = true;
						codecInit = true;
					}
				}
				else
				{
					codecInit = true;
					codecsResolved = true;
					
					result.accepted = true;
					result.flushQueue = true;
				}
			}
			else
			{
				// Data holders are queued while codecs are unresolved but never end the wait.
				codecInit = true;				
				result.accepted = true;
			}

			
			if (codecInit)
			{
				// Logs warnings for codecs that will not be chunked. It then picks an audio-only
				// mode when the audio is MP3, AAC or AC3 and video is unknown or not packetized by
				// the writer.
				if (codecsResolved)
				{
					if (videoCodecId != IVHost.CODEC_VIDEO_UNKNOWN && videoCodecId != IVHost.CODEC_VIDEO_H264)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.equals("", 14 - -12), JSON.equals("", 9 - -16), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId)));								
					}
					
					if (videoCodecId == IVHost.CODEC_VIDEO_H264 && audioCodecId != IVHost.CODEC_AUDIO_UNKNOWN && (audioCodecId != IVHost.CODEC_AUDIO_AAC && audioCodecId != IVHost.CODEC_AUDIO_MP3 && audioCodecId != IVHost.CODEC_AUDIO_AC3))
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.equals("", 23 * 23), JSON.equals("", -6 - 47), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId) + JSON.equals("", 34 - 24) + FLVUtils.audioCodecToString(audioCodecId)));								
					}

					if (audioCodecId != IVHost.CODEC_AUDIO_UNKNOWN && (audioCodecId != IVHost.CODEC_AUDIO_AAC && audioCodecId != IVHost.CODEC_AUDIO_MP3 && audioCodecId != IVHost.CODEC_AUDIO_AC3))
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.equals("", 45 * 29), Base64.endsWith(37 + 31, ""), StringUtils.valueOf(streamKey), FLVUtils.audioCodecToString(audioCodecId)));								
					}
					
					// audio only chunk modes
					if (audioCodecId == IVHost.CODEC_AUDIO_MP3 && (videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN || !chunkWriter.isPacketizeVideo()))
					{
						chunkMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
					}
					else if (audioCodecId == IVHost.CODEC_AUDIO_AAC && (videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN || !chunkWriter.isPacketizeVideo()))
					{
						chunkMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
					}
					else if (audioCodecId == IVHost.CODEC_AUDIO_AC3 && (videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN || !chunkWriter.isPacketizeVideo()))
					{
						chunkMode = LiveStreamPacketizerCupertino.STREAMMODE_AC3;
					}
					
					return result;
				}
				return result;
			}
		}
		
		// Holders with unsupported codecs return unaccepted and unwritten, so they are dropped; in
		// MP3 mode all video is dropped.
		if (holder.getType() == IVHost.CONTENTTYPE_AUDIO && (!isValidAudioCodec(codecId)))
			return result;

		if (holder.getType() == IVHost.CONTENTTYPE_VIDEO && (!isValidVideoCodec(codecId) || chunkMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3))
			return result;

		if (chunkEndPending)
		{
			// Closes the previous chunk at this holder's time and clears all per-chunk state, so
			// this holder starts the next chunk.
			this.endChunk(packetTime);
			
			audioEndTimecode = -1;
			nextChunkTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartTimecode90 = -1;
			keyWindowStart = -1;
			keyWindowEnd = -1;
			chunkStarted = false;
			
			holderAudioCodecInfo = null;
			audioCodecInfoSent = false;

			holderVideoCodecInfo = null;
			videoCodecInfoSent = false;
			
			keyFrameCount = 0;

			chunkEndPending = false;
		}
		
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = packetTime;		
			chunkStartTimecode90 = packetTimecode90;
		}
		
		boolean sendChunk = false;
		
		// Audio and video: a qualifying key frame only marks where the next chunk starts. The
		// chunk is sent once audio ending at or past that key frame has arrived, so the current
		// chunk's audio covers the same span as its video.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean isKeyFrame = false;
			if (holder.getType() == IVHost.CONTENTTYPE_VIDEO)
			{
				// After the break key frame is chosen, all further video is saved for the next
				// chunk.
				if (chunkStarted)
				{
					result.accepted = true;
					
					isKeyFrame = holder.isKey();
				}
				else if (holder.isKey())
				{
					// a key frame starts a new chunk on a codec change, a requested break,
					// too many key frames or a time code outside the chunk window
					boolean newChunkStream = false;

					// A change in the video codec info also forces a break.
					MediaCodecInfoVideo tempCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (tempCodecInfo != null)
					{
						if (holderVideoCodecInfo != null && !holderVideoCodecInfo.equals(tempCodecInfo))
							newChunkStream = true;
						
						if (holderVideoCodecInfo == null)
							holderVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					}
					
					if (breakOnNextChunk)
					{
						newChunkStream = true;
						breakOnNextChunk = false;
					}
					
					keyFrameCount++;
					// The window ends at the next multiple of chunkDurationTarget above the first
					// key frame. With 10000, a key frame at 23500 ms gives 30000, so the first key
					// frame at or after 30000 ms breaks the chunk.
					if (keyWindowStart < 0)
					{
						keyWindowStart = timecode;
						keyWindowEnd = ((timecode / chunkDurationTarget) + 1) * chunkDurationTarget; 
					}
					
					// A timecode below the chunk start catches a jump backwards in time.
					if (newChunkStream || (keyFrameCount > maxChunkKeyCount || timecode < chunkStartTimecode || timecode >= keyWindowEnd))
					{
						nextChunkTimecode = packetTime;
						chunkStarted = true;

						result.accepted = true;
					}
				}
			}
			else if (holder.getType() == IVHost.CONTENTTYPE_AUDIO)
			{
				if (holderAudioCodecInfo == null)
					holderAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
					
				audioEndTimecode = packetEnd;
			}

			if (chunkStarted)
			{
				// The chunk is sent when the queue is too long, another key frame arrives, or
				// audio has reached the break point. The audio holder that reaches the break point
				// is saved for the next chunk.
				if ((pendingHolders > maxSaveHolderSize) || isKeyFrame || audioEndTimecode >= nextChunkTimecode)
				{
					sendChunk = true;
					if (holder.getType() == IVHost.CONTENTTYPE_AUDIO)
						result.accepted = true;
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// Video only: the break key frame ends the chunk at once and is saved to open the next
			// chunk.
			if (holder.isKey())
			{
				// a key frame starts a new chunk on a codec change, a requested break,
				// too many key frames or a time code outside the chunk window
				boolean newChunkStream = false;

				MediaCodecInfoVideo tempCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (tempCodecInfo != null)
				{
					if (holderVideoCodecInfo != null && !holderVideoCodecInfo.equals(tempCodecInfo))
						newChunkStream = true;
					
					if (holderVideoCodecInfo == null)
						holderVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();

				}
				
				if (breakOnNextChunk)
				{
					newChunkStream = true;
					breakOnNextChunk = false;
				}
				
				keyFrameCount++;
				if (keyWindowStart < 0)
				{
					keyWindowStart = timecode;
					keyWindowEnd = ((timecode / chunkDurationTarget) + 1) * chunkDurationTarget; 
				}
				
				if (newChunkStream || (keyFrameCount > maxChunkKeyCount || timecode < chunkStartTimecode || timecode >= keyWindowEnd))
				{
					nextChunkTimecode = packetTime;
					chunkStarted = true;

					sendChunk = true;
					result.accepted = true;
				}
			}
		}
		else
		{
			// Audio only: a chunk ends once a holder's end reaches chunkDurationTarget past the
			// chunk start, and that holder is still written into the current chunk. With start 0
			// and target 10000, the holder ending at 10000 ms or later closes it.
			boolean newChunkStream = false;

			if (breakOnNextChunk)
			{
				newChunkStream = true;
				breakOnNextChunk = false;
			}

			// audio only
			sendChunk = (newChunkStream) || (pendingHolders > maxSaveHolderSize || packetEnd < chunkStartTimecode || (packetEnd-chunkStartTimecode) >= chunkDurationTarget);
		}
		
		// Not accepted means written now. The chunk is opened on the first write, codec info is
		// sent once per chunk, and the writer's packetize flags decide whether the holder is
		// added.
		if (!result.accepted)
		{
			if (!chunkStartSent)
			{
				beginChunk(chunkStartTimecode, chunkStartTimecode90);				
				chunkStartSent = true;
			}
			
			
			if (holder.getType() == IVHost.CONTENTTYPE_AUDIO && holderAudioCodecInfo == null)
				holderAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			
			if (holderAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(holderAudioCodecInfo);
				audioCodecInfoSent = true;
			}

			if (holderVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(holderVideoCodecInfo);
				videoCodecInfoSent = true;
			}
			
			boolean addToChunk = true;
			switch (holder.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
					addToChunk = chunkWriter.isPacketizeAudio();
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					addToChunk = chunkWriter.isPacketizeVideo();
					break;
				case IVHost.CONTENTTYPE_DATA:
					addToChunk = chunkWriter.isPacketizeData();
					break;
			}
			
			if (addToChunk)
				addHolderToChunk(holder);
		}

		// The end is deferred through chunkEndPending so that the next holder's time becomes the
		// end. flushQueue makes the caller replay saved holders into the new chunk.
		if (sendChunk)
		{
			// If nothing was written yet, no chunk was started, so no end is scheduled.
			if (chunkStartSent)
			{
				chunkEndPending = true;
				chunkStartSent = false;
			}
			
			result.flushQueue = true;
		}

		return result;
	}

	/**
	 * Falls back to the codec ids read from packets when the publisher reported none.
	 */
	private final void beginChunk(long start, long start90)
	{
		int audioCodecId = this.audioCodecId;
		if (audioCodecId == IVHost.CODEC_AUDIO_UNKNOWN)
			audioCodecId = flvAudioCodecId;

		int videoCodecId = this.videoCodecId;
		if (videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN)
			videoCodecId = flvVideoCodecId;
			
		chunkWriter.startChunk(chunkMode, videoCodecId, packetVideoCodecInfo, audioCodecId, packetAudioCodecInfo, start, start90);
	}

	private final void endChunk(long end)
	{
		chunkWriter.endChunk(end);
	}

	private final void addHolderToChunk(CupertinoPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);
	}

	
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Read each time an audio holder is added to a group.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Used as a divisor for the key frame window, so it must not be 0.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before codecs resolve, because chunk mode selection and every chunk step call it
	 * directly.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Limits both the codec-wait queue and the forced chunk end.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Read on every packet, so changing it mid-stream switches the sorter on or off at once.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	/**
	 * Only consulted when codec waiting times out.
	 */
	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}

	
	
}
