/*
 * Turns a live stream's audio, video and data packets into recording chunks that are handed to an
 * IDvrPacketWriter. Packets come in through handlePacket, which can first reorder them over a
 * wall-clock window. handlePacketSorted then drops packets by capability and timecode order, reads
 * H.264, AAC and MP3 codec settings, smooths audio presentation times and wraps packets in
 * DvrPacketHolder objects, grouping audio. handleHolderInternal decides for each holder whether to
 * write it into the open chunk or defer it. handleHolder keeps the deferred holders in a pending
 * list and replays that list whenever a chunk starts or breaks. setChunkWriter must be called
 * before any holder reaches a chunk, because every write goes through that writer.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> logClass = DvrPacketHandler.class;

	/**
	 * This flag is static, so it is shared by every handler instance, and nothing shown ever sets
	 * it.
	 */
	private static boolean debugLogging = false;
	/**
	 * Set by resetStream and cleared by the next video key frame (or the next holder in audio-only
	 * mode), which forces a chunk break at that point.
	 */
	private boolean resetPending = false;
	/**
	 * While true, video packets are not recorded until a key frame arrives, so a chunk never
	 * starts on a frame that cannot be decoded.
	 */
	private boolean waitingForKeyFrame = true;

	/**
	 * Holds the last absolute timecode accepted for each packet type, or -1 when none has been
	 * accepted since the last reset. A packet earlier than this value is treated as out of order.
	 */
	private long audioSortTimecode = -1;
	private long videoSortTimecode = -1;
	private long dataSortTimecode = -1;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private AACFrame lastAacFrame = null;

	/**
	 * Sample rate and running sample count for AAC, used to derive smooth 90 kHz presentation
	 * times. A value of -1 means the accumulator has not yet been seeded from a packet timecode.
	 */
	private int audioSampleRate = -1;
	private long audioPtsAccumulator = -1;

	/**
	 * Sample rate and running sample count for MP3, working the same way as the AAC pair above.
	 */
	private int mp3SampleRate = -1;
	private long mp3SampleAccumulator = -1;

	/**
	 * Collects consecutive audio holders until audioGroupSize is reached, and is then passed to
	 * handleHolder as a single holder.
	 */
	private DvrPacketHolder audioGroupHolder = null;

	/**
	 * Codec ids read once from the stream before the first chunk starts. They choose the chunking
	 * strategy (audio and video, video only, or audio only) and the chunkMode.
	 */
	private int publishVideoCodecId = IVHost.CODEC_VIDEO_UNKNOWN;
	private int publishAudioCodecId = IVHost.CODEC_AUDIO_UNKNOWN;

	/**
	 * Becomes true once enough codec information is known, or once the wait limits run out. Until
	 * then every holder is saved in pendingHolders. resetState does not clear this flag.
	 */
	private boolean chunkStarted = false;
	private long firstTimecode = -1;
	/**
	 * Passed to the writer on startChunk. It stays 1 unless an audio-only stream sets it to 2, 3
	 * or 4. In mode 2, video holders are dropped.
	 */
	private int chunkMode = 1;
	/**
	 * Holders deferred to a later chunk, kept in arrival order. The head is replayed first when a
	 * flush runs.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	/**
	 * Tunables. Durations are in milliseconds of packet timecode, and the counts are numbers of
	 * holders or key frames.
	 */
	private int audioGroupSize = 3;
	private int waitForCodecTime = 8000; // 8 seconds
	private int chunkDurationMinimum = 1500;
	private int chunkTargetDuration = 2000;
	private int maxSaveHolderSize = 500;
	private int packetDurationMaximum = 5000;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPts = true;
	private boolean debugAacTimecodes = false;
	private boolean debugMp3Timecodes = false;

	private byte mp3HeaderBytes[] = null;
	private MP3HeaderData mp3HeaderData = null;

	/**
	 * Codec settings of the current chunk. Each is sent to the writer once per chunk, after the
	 * chunk starts, and both are cleared when the chunk ends.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean chunkAudioCodecInfoSent = false;

	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean chunkVideoCodecInfoSent = false;

	/**
	 * Chunk bookkeeping. audioChunkEndTimecode is the end time of the latest audio holder.
	 * videoChunkStartTimecode is the key frame where the next chunk will begin.
	 * chunkBoundaryPending means such a key frame has been seen but the break has not happened
	 * yet.
	 */
	private long audioChunkStartTimecode = -1;
	private long audioChunkEndTimecode = -1;
	private long videoChunkStartTimecode = -1;
	private boolean chunkBoundaryPending = false;
	private long chunkStartTimecode = -1;
	private long chunkStartUtcTimecode = -1;
	private long keyFrameCount = 0;

	/**
	 * chunkStartSent shows that startChunk has reached the writer for the open chunk.
	 * chunkEndPending means endChunk must be sent before the next holder is written.
	 */
	private boolean chunkStartSent = false;
	private boolean chunkEndPending = false;
	private IDvrPacketWriter chunkWriter = null;

	private String streamName = "";

	/**
	 * Count consecutive out-of-order packets per type. More than 10 of either triggers
	 * resetStream. The Warned flags allow one warning per type after each reset.
	 */
	private int audioSkipCount = 0;
	private int videoSkipCount = 0;
	private boolean audioSortWarned = true;
	private boolean videoSortWarned = true;

	/**
	 * Codec settings taken from the most recent codec-config packet, or from the first MP3 frame
	 * header. They are attached to every later holder of that type.
	 */
	private MediaCodecInfoAudio parsedAudioCodecInfo = null;
	private MediaCodecInfoVideo parsedVideoCodecInfo = null;
	private AMFPacket videoConfigPacket = null;

	private boolean metadataSent = false;
	private AMFPacket streamMetaPacket;

	private boolean recordAudioAllowed = true;
	private boolean recordVideoAllowed = true;
	private boolean recordDataAllowed = true;

	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int rawPacketCount = 0;

	private boolean debugTossedHolders = false;

	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Sets which packet types may be recorded. Key-frame waiting is only needed when video is
	 * allowed.
	 */
	public void initCapabilities(boolean recordAudioAllowed, boolean recordVideoAllowed, boolean recordDataAllowed)
	{
		this.recordAudioAllowed = recordAudioAllowed;
		this.recordVideoAllowed = recordVideoAllowed;
		this.recordDataAllowed = recordDataAllowed;

		this.waitingForKeyFrame = canRecordVideo();
	}

	/**
	 * Names the stream for log lines and restarts packet filtering. It leaves the chunk state as
	 * it is.
	 */
	public void startStream(IMediaStream stream)
	{
		if (stream != null)
			this.streamName = buildStreamName(stream);

		resetState();

		if (debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(55 - 20, "") + logPrefix() + "");
	}

	/**
	 * Same as startStream, but also sets resetPending so that the next key frame, or the next
	 * audio-only holder, breaks the chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			this.streamName = buildStreamName(stream);

		resetState();

		this.resetPending = true;

		if (debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(JSON.equals("", 779 / 249) + logPrefix() + "");
	}

	/**
	 * Resets only the input-side state: sort timecodes, skip counters, the key-frame wait, the
	 * metadata flag, the pending holders and the sorter. Chunk state, codec ids and audio
	 * accumulators stay untouched.
	 */
	private final void resetState()
	{
		audioSkipCount = 0;
		videoSkipCount = 0;

		audioSortWarned = true;
		videoSortWarned = true;

		audioSortTimecode = -1;
		videoSortTimecode = -1;
		dataSortTimecode = -1;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;

		waitingForKeyFrame = canRecordVideo();

		metadataSent = false;

		// Any holders still waiting for a flush are discarded here.
		pendingHolders.clear();

		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Debug output for one raw packet. The format differs by packet type, and video packets
	 * include key-frame and codec-config flags.
	 */
	private final void logPacket(DvrAMFPacket dvrPacket)
	{
		String istr = String.format(JSON.equals("", 1142 / 222), logPrefix());
		int ptype = dvrPacket.getType();
		if (ptype == IVHost.CONTENTTYPE_VIDEO)
		{
			boolean isKey = FLVUtils.isVideoKeyFrame(dvrPacket);
			boolean isConfig = FLVUtils.isVideoCodecConfig(dvrPacket);
			int codec = FLVUtils.getVideoCodec(dvrPacket.getFirstByte());
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", 39 * 47), istr, dvrPacket.getAbsTimecode(), isKey ? JSON.equals("", 69 + 96) : Base64.endsWith(13 * 33, ""), isConfig ? Base64.endsWith(187 / 45, "") : Base64.endsWith(21 * 55, "#$%&'"), codec, dvrPacket));
		}
		else if (ptype == IVHost.CONTENTTYPE_AUDIO)
		{
			boolean isConfig = FLVUtils.isAudioCodecConfig(dvrPacket);
			int codec = FLVUtils.getAudioCodec(dvrPacket.getFirstByte());
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(59 * 17, ""), istr, dvrPacket.getAbsTimecode(), isConfig ? Base64.endsWith(-20 + 56, "") : Base64.endsWith(-52 - -36, "pqrst"), codec, dvrPacket));
		}
		else if (ptype == IVHost.CONTENTTYPE_DATA)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(-35 - 21, ""), istr, dvrPacket.getAbsTimecode(), dvrPacket));
		}
		else
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", 32 - 20), dvrPacket.getAbsTimecode(), istr, dvrPacket.getAbsTimecode(), dvrPacket));
	}

	/**
	 * Entry point for every packet. With packetSortTime at 0 or below, packets go straight
	 * through. Otherwise each one is added to the sorter, stamped with the current wall-clock
	 * time, and whatever the sorter returns for that time and window is processed in order.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket dvrPacket)
	{
		// A debugRawPacketLimit of 0 logs every packet. Otherwise only the first
		// debugRawPacketLimit packets are logged.
		if (debugRawPackets && (this.debugRawPacketLimit == 0 || this.rawPacketCount < this.debugRawPacketLimit))
		{
			this.rawPacketCount++;
			logPacket(dvrPacket);
		}

		if (this.packetSortTime <= 0)
			handlePacketSorted(stream, dvrPacket);
		else
		{
			long ts = System.currentTimeMillis();
			packetSorter.addPacket(dvrPacket, ts);

			List sortedPackets = packetSorter.getPackets(ts, packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for (DvrAMFPacket sortedPacket : (List<DvrAMFPacket>) sortedPackets)
					handlePacketSorted(stream, sortedPacket);
			}
		}
	}

	/**
	 * Filters, parses and timestamps one packet, then wraps it in a holder for handleHolder.
	 * Exceptions are logged and swallowed, so a bad packet never stops the stream. The skip-count
	 * check after the try block runs even when processing failed.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket dvrPacket)
	{
		try
		{
			boolean record = true;
			int ptype = dvrPacket.getType();
			if (shouldIgnorePacket(dvrPacket, ptype))
				return;

			long timecode = dvrPacket.getAbsTimecode();

			// The 90 kHz presentation time is derived from the millisecond timecode; for example,
			// 1000 ms gives 90000. For AAC and MP3 it may be replaced below by a sample-accurate
			// value.
			long ptsTimecode = timecode * 90; // pts is 90khz

			// Stays non-zero only while the packet is still eligible to be recorded. Each
			// rejection path below sets it to 0.
			int recordTimecode = (record ? 1 : 0);
			int psize = dvrPacket.getSize();
			if (psize <= 0)
				return;

			boolean isKey = false;
			boolean isCodecInfo = false;
			int videoCodec = IVHost.CODEC_VIDEO_UNKNOWN;
			int audioCodec = IVHost.CODEC_AUDIO_UNKNOWN;

			if (ptype == IVHost.CONTENTTYPE_DATA)
			{
				try
				{
					byte data[] = dvrPacket.getData();
					if (data != null && data.length > 0)
					{
						int offset = 0;
						// A leading zero byte is skipped before the AMF values are parsed.
						if (data[0] == 0)
							offset += 1;

						AMFDataList dataList = new AMFDataList(data, offset, data.length - offset);

						if (dataList.size() > 1 && dataList.get(0).getType() == AMFData.DATA_TYPE_STRING)
						{
							String mname = dataList.getString(0);
							// When the first string matches one fixed name it is removed, so the
							// check below looks at the next value. When that value matches a
							// second fixed name, case-insensitively, the whole packet is kept as
							// the stream metadata packet.
							if (mname.equals(JSON.equals("", 8 - 1)))
								dataList.remove(0);

							if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(Base64.endsWith(34 + 58, "")))
								this.streamMetaPacket = dvrPacket;
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", -38 - 45) + logPrefix() + Base64.endsWith(17 * 27, "") + e.toString());
				}
			}

			// Codec ids are read from the stream only before chunking starts, and each is fixed
			// the first time it becomes known.
			if (!this.chunkStarted)
			{
				if (this.publishVideoCodecId == IVHost.CODEC_VIDEO_UNKNOWN && canRecordVideo())
				{
					int vcodec = stream.getPublishVideoCodecId();
					if (vcodec != IVHost.CODEC_VIDEO_UNKNOWN)
					{
						this.publishVideoCodecId = vcodec;
						WMSLoggerFactory.getLogger(logClass).info(JSON.equals("", 246 / 58) + logPrefix() + JSON.equals("", 28 - 63) + FLVUtils.videoCodecToString(vcodec) + Base64.endsWith(33 * 17, "") + isValidVideoCodec(vcodec));
					}
				}

				if (this.publishAudioCodecId == IVHost.CODEC_AUDIO_UNKNOWN && canRecordAudio())
				{
					int acodec = stream.getPublishAudioCodecId();
					if (acodec != IVHost.CODEC_AUDIO_UNKNOWN)
					{
						this.publishAudioCodecId = acodec;
						WMSLoggerFactory.getLogger(logClass).info(JSON.equals("", 39 * 53) + logPrefix() + Base64.endsWith(55 + 22, "") + FLVUtils.audioCodecToString(acodec) + JSON.equals("", 61 * 37) + isValidAudioCodec(acodec));
					}
				}
			}

			if (ptype == IVHost.CONTENTTYPE_VIDEO)
			{
				isCodecInfo = FLVUtils.isVideoCodecConfig(dvrPacket);
				isKey = FLVUtils.isVideoKeyFrame(dvrPacket);
				videoCodec = FLVUtils.getVideoCodec(dvrPacket.getFirstByte());

				if (isCodecInfo && videoCodec == IVHost.CODEC_VIDEO_H264)
				{
					// Skips the 5-byte FLV video tag header (frame and codec byte, packet type,
					// composition time) to reach the AVC configuration record. Packets of 5 bytes
					// or fewer are not parsed.
					H264CodecConfigInfo codecConfInfo = (dvrPacket.getSize() > 5) ? H264Utils.decodeAVCC(dvrPacket.getData(), 5) : null;
					if (codecConfInfo != null)
					{
						// Everything after the 5-byte header is kept as the raw codec
						// configuration.
						byte conf[] = new byte[dvrPacket.getSize() - 5];
						System.arraycopy(dvrPacket.getData(), 5, conf, 0, conf.length);

						this.parsedVideoCodecInfo = new MediaCodecInfoVideo();
						this.parsedVideoCodecInfo.setCodecId(IVHost.CODEC_VIDEO_H264);
						this.parsedVideoCodecInfo.setVideoLevel(codecConfInfo.levelIDC);
						this.parsedVideoCodecInfo.setVideoProfile(codecConfInfo.profileIDC);
						this.parsedVideoCodecInfo.setVideoWidth(codecConfInfo.width);
						this.parsedVideoCodecInfo.setVideoHeight(codecConfInfo.height);
						this.parsedVideoCodecInfo.setDisplayWidth(codecConfInfo.displayWidth);
						this.parsedVideoCodecInfo.setDisplayHeight(codecConfInfo.displayHeight);
						this.parsedVideoCodecInfo.setFrameRate(codecConfInfo.frameRate);
						this.parsedVideoCodecInfo.setCodecConfig(conf);
					}
				}

				// ignore video packets until we have the first key frame
				if (this.waitingForKeyFrame)
				{
					// The first key frame ends the wait. Earlier frames are not recorded, but a
					// codec-config packet seen meanwhile is remembered.
					if (isKey)
						this.waitingForKeyFrame = false;
					else
					{
						recordTimecode = 0;

						if (isCodecInfo)
						{
							this.videoConfigPacket = dvrPacket;
						}
					}
				}
			}
			else if (ptype == IVHost.CONTENTTYPE_AUDIO)
			{
				isCodecInfo = FLVUtils.isAudioCodecConfig(dvrPacket);
				audioCodec = FLVUtils.getAudioCodec(dvrPacket.getFirstByte());
				if (isCodecInfo)
				{
					if (audioCodec == IVHost.CODEC_AUDIO_AAC)
					{
						// Skips the 2-byte FLV audio tag header (format byte and AAC packet type)
						// before decoding the AudioSpecificConfig. At least 4 bytes are required.
						this.lastAacFrame = (dvrPacket.getSize() >= 4) ? AACUtils.decodeAACCodecConfig(dvrPacket.getData(), 2) : null;
						if (this.lastAacFrame != null)
						{
							byte conf[] = new byte[dvrPacket.getSize() - 2];
							System.arraycopy(dvrPacket.getData(), 2, conf, 0, conf.length);

							this.parsedAudioCodecInfo = new MediaCodecInfoAudio();
							this.parsedAudioCodecInfo.setCodecId(IVHost.CODEC_AUDIO_AAC);
							this.parsedAudioCodecInfo.setAudioObjectType(this.lastAacFrame.getProfileObjectType());
							this.parsedAudioCodecInfo.setAudioSamplesPerFrame(this.lastAacFrame.getSampleCount());
							this.parsedAudioCodecInfo.setAudioChannels(this.lastAacFrame.getChannels());
							this.parsedAudioCodecInfo.setAudioSampleFrequency(this.lastAacFrame.getSampleRate());
							this.parsedAudioCodecInfo.setCodecConfig(conf);
						}
					}
				}
				else
				{
					if (audioCodec == IVHost.CODEC_AUDIO_MP3)
					{
						// MP3 has no config packet, so the first frame header, taken from the 4
						// bytes after the tag byte, provides the codec settings. This happens only
						// once, while parsedAudioCodecInfo is still null.
						if (this.parsedAudioCodecInfo == null && dvrPacket.getSize() >= 5)
						{
							byte header[] = new byte[4];
							MP3HeaderData mp3HeaderData = new MP3HeaderData();

							System.arraycopy(dvrPacket.getData(), 1, header, 0, 4);
							int hret = MP3BufferedDecoder.syncHeader((byte) 0, header, mp3HeaderData);
							if (hret != 0)
							{
								MP3BufferedDecoder.decodeHeader(hret, 0, mp3HeaderData);

								// Only mode 3 gives one channel. The other modes, and any value
								// outside the switch, give two.
								int channels = 2;

								// stereo, joint stereo, dual channel, single channel
								switch (mp3HeaderData.h_mode)
								{
								case 0:
									channels = 2;
									break;
								case 1:
									channels = 2;
									break;
								case 2:
									channels = 2;
									break;
								case 3:
									channels = 1;
									break;
								}

								this.parsedAudioCodecInfo = new MediaCodecInfoAudio();
								this.parsedAudioCodecInfo.setCodecId(IVHost.CODEC_AUDIO_MP3);
								this.parsedAudioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								this.parsedAudioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
								this.parsedAudioCodecInfo.setAudioChannels(channels);
								this.parsedAudioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
								this.parsedAudioCodecInfo.setCodecConfig(header);
							}
						}
					}
				}
			}
			else if (ptype != IVHost.CONTENTTYPE_DATA)
				recordTimecode = 0;

			// Packets that reach this point are either sequence-checked and turned into holders,
			// or counted as skipped.
			if (recordTimecode != 0)
			{
				if (ptype == IVHost.CONTENTTYPE_VIDEO)
				{
					// A video packet earlier than the last accepted video timecode is skipped and
					// counted. Only the first one after a reset is logged.
					if (this.videoSortTimecode >= 0 && timecode < this.videoSortTimecode)
					{
						// only need to warn once after stream start
						if (this.videoSortWarned)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 21 * 63) + logPrefix() + Base64.endsWith(220 / 49, "") + timecode + "" + this.videoSortTimecode);
							this.videoSortWarned = false;
						}
						this.videoSkipCount++;
						recordTimecode = 0;
					}
					else if (!isCodecInfo && dvrPacket.getTimecode() > this.packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 439 / 80) + logPrefix() + Base64.endsWith(61 + 52, "") + dvrPacket);
						recordTimecode = 0;
					}
					else
					{
						this.videoSortTimecode = timecode;
						// Codec-config packets advance the sort timecode but not
						// lastVideoTimecode, and they are not turned into holders.
						if (!isCodecInfo)
							this.lastVideoTimecode = timecode;
						this.videoSkipCount = 0;

						if (recordTimecode != 0)
						{
							// The metadata is sent before the first recorded holder after a reset.
							sendMetadataIfNeeded(stream, timecode);

							if (!isCodecInfo)
							{
								DvrPacketHolder holder = new DvrPacketHolder(dvrPacket, IVHost.CONTENTTYPE_VIDEO, videoCodec, isCodecInfo, timecode, ptsTimecode);
								holder.setUtcTimecode(dvrPacket.getUtcTime());
								holder.setKey(isKey);
								holder.setCodecInfo(this.parsedVideoCodecInfo);
								handleHolder(holder);
							}
						}
					}
				}
				else if (ptype == IVHost.CONTENTTYPE_AUDIO)
				{
					// Audio uses the same order check and duration check as video.
					if (this.audioSortTimecode >= 0 && timecode < this.audioSortTimecode)
					{
						// only need to warn once after stream start
						if (this.audioSortWarned)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(-46 - 9, "") + logPrefix() + Base64.endsWith(59 * 33, "") + timecode + Base64.endsWith(112 - 56, "") + this.audioSortTimecode);
							this.audioSortWarned = false;
						}
						this.audioSkipCount++;
						recordTimecode = 0;
					}
					else if (!isCodecInfo && dvrPacket.getTimecode() > this.packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 989 / 158) + logPrefix() + JSON.equals("", 29 * 9) + dvrPacket);
						recordTimecode = 0;
					}
					else
					{
						this.audioSortTimecode = timecode;
						if (!isCodecInfo)
							this.lastAudioTimecode = timecode;
						this.audioSkipCount = 0;

						// MP3 smoothing. Each frame's header gives its sample count. If the
						// running sample total, converted to milliseconds, lies within 1 ms of the
						// packet timecode, the PTS is taken from the sample total. Otherwise the
						// accumulator is re-seeded from the timecode. A change in sample rate also
						// re-seeds it.
						if (psize >= 5 && audioCodec == IVHost.CODEC_AUDIO_MP3)
						{
							if (this.mp3HeaderBytes == null)
							{
								this.mp3HeaderBytes = new byte[4];
								this.mp3HeaderData = new MP3HeaderData();
							}
							System.arraycopy(dvrPacket.getData(), 1, this.mp3HeaderBytes, 0, 4);

							int hret = MP3BufferedDecoder.syncHeader((byte) 0, this.mp3HeaderBytes, this.mp3HeaderData);
							if (hret != 0)
							{
								MP3BufferedDecoder.decodeHeader(hret, 0, this.mp3HeaderData);

								int sampleCount = MP3BufferedDecoder.samples_per_frame(this.mp3HeaderData);
								int sampleRate = MP3BufferedDecoder.frequency(this.mp3HeaderData);

								if (this.mp3SampleRate == -1 || this.mp3SampleRate != sampleRate)
								{
									this.mp3SampleRate = sampleRate;
									// Seeds the sample count from the timecode; for example, 1000
									// ms at 44100 Hz gives 44100 samples.
									this.mp3SampleAccumulator = Math.round((((double) timecode * this.mp3SampleRate) / 1000));
								}
								else
								{
									long sampleAccumulator = this.mp3SampleAccumulator + sampleCount;
									long trackTimecode = Math.round((((double) sampleAccumulator) * 1000) / this.mp3SampleRate);
									int timecodeDelta = (int) Math.abs(trackTimecode - timecode);

									if (debugMp3Timecodes)
										System.out.println(Base64.endsWith(61 * 3, "") + timecodeDelta + JSON.equals("", 1191 / 188) + trackTimecode + "" + timecode + "" + this.mp3SampleRate);

									if (timecodeDelta <= 1)
									{
										ptsTimecode = Math.round((((double) (sampleAccumulator * 90000)) / this.mp3SampleRate));
										this.mp3SampleAccumulator = sampleAccumulator;
									}
									else
									{
										this.mp3SampleAccumulator = Math.round((((double) (timecode * this.mp3SampleRate) / 1000)));
										if (debugMp3Timecodes)
											System.out.println(Base64.endsWith(54 - -40, "") + this.mp3SampleAccumulator);
									}
								}
							}
						}
						else if (!isCodecInfo && (audioCodec == IVHost.CODEC_AUDIO_AAC && this.lastAacFrame != null))
						{
							if (this.audioSampleRate == -1 || this.audioSampleRate != this.lastAacFrame.getSampleRate())
							{
								this.audioSampleRate = this.lastAacFrame.getSampleRate();
								this.audioPtsAccumulator = Math.round((((double) timecode * this.audioSampleRate) / 1000));
							}
							else
							{
								long sampleAccumulator = this.audioPtsAccumulator + this.lastAacFrame.getSampleCount();
								long trackTimecode = Math.round((((double) sampleAccumulator) * 1000) / this.audioSampleRate);
								int timecodeDelta = (int) Math.abs(trackTimecode - timecode);

								if (this.debugAacTimecodes)
									System.out.println(Base64.endsWith(-14 - 45, "") + timecodeDelta + Base64.endsWith(45 * 9, "") + trackTimecode + "" + timecode + "" + this.audioSampleRate);

								if (timecodeDelta <= 1)
								{
									ptsTimecode = Math.round((((double) (sampleAccumulator * 90000)) / this.audioSampleRate));
									this.audioPtsAccumulator = sampleAccumulator;
								}
								else
								{
									this.audioPtsAccumulator = Math.round((((double) (timecode * this.audioSampleRate) / 1000)));
									if (this.debugAacTimecodes)
										System.out.println(Base64.endsWith(19 - -62, "") + this.audioPtsAccumulator);
								}
							}
						}

						if (recordTimecode != 0)
						{
							sendMetadataIfNeeded(stream, timecode);

							// A new group takes its timecode, PTS, UTC time and codec info from
							// the first audio packet that reaches it.
							if (this.audioGroupHolder == null)
							{
								this.audioGroupHolder = new DvrPacketHolder(null, IVHost.CONTENTTYPE_AUDIO, audioCodec, false, timecode, ptsTimecode);
								this.audioGroupHolder.setCodecInfo(this.parsedAudioCodecInfo);
								this.audioGroupHolder.setUtcTimecode(dvrPacket.getUtcTime());
							}

							DvrPacketHolder holder = new DvrPacketHolder(dvrPacket, IVHost.CONTENTTYPE_AUDIO, audioCodec, isCodecInfo, timecode, ptsTimecode);
							holder.setCodecInfo(this.parsedAudioCodecInfo);
							holder.setUtcTimecode(dvrPacket.getUtcTime());

							// Codec-config holders are built but never added to the group, so they
							// are not recorded.
							if (!isCodecInfo)
								this.audioGroupHolder.addHolder(holder);

							// Once the group holds audioGroupSize packets it is submitted as one
							// holder, and the next audio packet starts a new group.
							if (this.audioGroupHolder.getPacketCount() >= this.audioGroupSize)
							{
								handleHolder(this.audioGroupHolder);
								this.audioGroupHolder = null;
							}
						}
					}
				}
				else if (ptype == IVHost.CONTENTTYPE_DATA)
				{
					// Data packets that are out of order are silently ignored. They are not
					// counted toward the reset threshold.
					if (this.dataSortTimecode < 0 || timecode >= this.dataSortTimecode)
					{
						this.dataSortTimecode = timecode;

						sendMetadataIfNeeded(stream, timecode);

						if (recordTimecode != 0 && !isCodecInfo)
						{
							DvrPacketHolder holder = new DvrPacketHolder(dvrPacket, IVHost.CONTENTTYPE_DATA, -1, isCodecInfo, timecode, ptsTimecode);
							holder.setKey(isKey);
							holder.setUtcTimecode(dvrPacket.getUtcTime());
							handleHolder(holder);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 33 * 19) + logPrefix() + Base64.endsWith(897 / 207, "") + e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive out-of-order packets of either type usually means the source
		// timeline restarted. The counters are cleared and the stream is reset, so recording
		// resumes from the new timecodes.
		if (this.audioSkipCount > 10 || this.videoSkipCount > 10)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 1476 / 237) + logPrefix() + JSON.equals("", 103 + 30) + this.audioSkipCount + "" + this.videoSkipCount + Base64.endsWith(19 * 33, ""));
			this.audioSkipCount = 0;
			this.videoSkipCount = 0;

			resetStream(stream);
		}
	}

	/**
	 * Returns true for any audio, video or data packet whose type is not allowed by
	 * initCapabilities. Other types pass.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int ptype)
	{
		if (ptype == IVHost.CONTENTTYPE_AUDIO && !canRecordAudio())
			return true;

		if (ptype == IVHost.CONTENTTYPE_VIDEO && !canRecordVideo())
			return true;

		if (ptype == IVHost.CONTENTTYPE_DATA && !canRecordData())
			return true;

		return false;
	}

	/**
	 * Runs at most once per reset. A metadata packet captured from the stream is used first, and
	 * otherwise the stream's metadata provider is asked. The flag is set even when neither yields
	 * a packet, so the provider is not asked again.
	 */
	private final void sendMetadataIfNeeded(IMediaStream stream, long timecode)
	{
		if (!this.metadataSent)
		{
			AMFPacket metaPacket = null;
			if (this.streamMetaPacket != null)
				metaPacket = this.streamMetaPacket;
			else
				metaPacket = fetchStreamMetadata(stream, timecode);

			if (metaPacket != null)
				sendMetadata(timecode, metaPacket);

			this.metadataSent = true;
		}
	}

	/**
	 * Returns null for a null stream, a missing provider or an empty result. Otherwise it returns
	 * the first packet the provider adds on onStreamStart.
	 */
	private final AMFPacket fetchStreamMetadata(IMediaStream stream, long timecode)
	{
		if (stream == null)
			return null;

		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;

		List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(metaPackets, timecode);
		if (metaPackets.size() <= 0)
			return null;

		return metaPackets.get(0);
	}

	/**
	 * Submits one holder. If handleHolderInternal defers it, it is appended to pendingHolders. If
	 * a flush is requested, the list is replayed from the head with a pending count of 0. Each
	 * holder that is accepted is removed. A head holder that is deferred again is retried, because
	 * state such as a pending chunk end changes after the first try.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, this.pendingHolders.size());

			if (result.addHolder)
				this.pendingHolders.add(holder);

			if (result.flushChunk)
			{
				// loops if there are more holders
				int tryCount = 0;
				while (true)
				{
					if (this.pendingHolders.size() <= 0)
						break;

					DvrPacketHolder pendingHolder = this.pendingHolders.get(0);
					HandlerHolderResult pendingResult = handleHolderInternal(pendingHolder, 0);
					if (!pendingResult.addHolder)
					{
						tryCount = 0;
						this.pendingHolders.remove(0);
					}
					else
					{
						tryCount++;
					}

					// After 101 consecutive deferrals of the same head holder the replay gives up
					// and discards the whole pending list, so the loop cannot run forever.
					if (tryCount > 100)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(-45 - -1, "") + logPrefix() + Base64.endsWith(124 - 103, "") + pendingHolder);

						if (this.debugTossedHolders)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

							logger.warn(Base64.endsWith(-19 - -56, "") + logPrefix() + Base64.endsWith(31 * 43, ""));
							DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", pendingHolder);
							logger.warn(Base64.endsWith(98 - 10, ""));

							for (DvrPacketHolder currentHolder : this.pendingHolders)
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", currentHolder);
						}

						this.pendingHolders.clear();
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(33 * 43, "") + logPrefix() + JSON.equals("", 115 + 3) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Only H.264 video is chunked. Video holders with any other codec are dropped in
	 * handleHolderInternal.
	 */
	public boolean isValidVideoCodec(int videoCodec)
	{
		return videoCodec == IVHost.CODEC_VIDEO_H264;
	}

	/**
	 * Only AAC and MP3 audio holders are chunked. Others are dropped.
	 */
	public boolean isValidAudioCodec(int audioCodec)
	{
		return audioCodec == IVHost.CODEC_AUDIO_AAC || audioCodec == IVHost.CODEC_AUDIO_MP3;
	}

	/**
	 * Decides for one holder whether to write it into the current chunk (addHolder false) or defer
	 * it (addHolder true). It also decides whether the pending list must be replayed (flushChunk).
	 * While writing, it starts and ends chunks on the writer as a side effect. pendingHolderCount
	 * is the pending list size at the call, and it is 0 during a replay.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingHolderCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		boolean isKeyFrame = false;
		long endTimecode = 0;
		long packetTimecode = holder.getPacketTimecode();
		long utcTimecode = holder.getUtcTimecode();
		long packetStartTimecode = holder.getPacketTimecode();

		int packetType = holder.getType();
		int codec = holder.getCodec();

		long ptsOffset = 0;

		// When chunkBreakOnPts is set, key-frame duration checks use the packet timecode plus the
		// video timecode offset read from the packet.
		if (packetType == IVHost.CONTENTTYPE_VIDEO && holder.getPacket() != null)
			ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		if (this.chunkBreakOnPts)
			packetStartTimecode = packetStartTimecode + ptsOffset;

		endTimecode = packetTimecode + holder.getDuration();

		// Before chunking starts, every holder is saved. Data holders are always saved. Audio and
		// video holders are saved until the codec ids needed for the allowed tracks are known, or
		// until more than maxSaveHolderSize holders wait, or until more than waitForCodecTime ms
		// have passed since the first one. Each of these starts chunking with a flush.
		if (!this.chunkStarted)
		{
			boolean saveHolder = false;

			if (packetType == IVHost.CONTENTTYPE_DATA)
				result.addHolder = saveHolder = true;
			else
			{
				if (this.firstTimecode == -1)
					this.firstTimecode = packetTimecode;

				// audio and video
				if ((canRecordAudio() && canRecordVideo() && this.publishVideoCodecId != IVHost.CODEC_VIDEO_UNKNOWN && this.publishAudioCodecId != IVHost.CODEC_AUDIO_UNKNOWN) ||
				// audio only
						(canRecordAudio() && !canRecordVideo() && this.publishAudioCodecId != IVHost.CODEC_AUDIO_UNKNOWN) ||
						// video only
						(!canRecordAudio() && canRecordVideo() && this.publishVideoCodecId != IVHost.CODEC_VIDEO_UNKNOWN))
				{
					this.chunkStarted = true;
					result.addHolder = saveHolder = true;
					result.flushChunk = true;
				}
				// if max holder size is reach, start chunking with what we have
				// if less time than expected to get codec info, save the holder
				else if (pendingHolderCount <= this.maxSaveHolderSize && packetTimecode - this.firstTimecode <= this.waitForCodecTime)
					result.addHolder = saveHolder = true;
				else
				{
					this.chunkStarted = true;
					result.addHolder = saveHolder = true;
					result.flushChunk = true;
				}
			}

			if (saveHolder)
			{
				// The chunkMode is chosen once, when chunking starts. An audio-only result applies
				// when no video codec is known or the writer cannot record video.
				if (this.chunkStarted)
				{
					// this is audio only
					if (this.publishAudioCodecId == IVHost.CODEC_AUDIO_MP3 && (this.publishVideoCodecId == IVHost.CODEC_VIDEO_UNKNOWN || !this.chunkWriter.canRecordVideo()))
						this.chunkMode = 2;
					else if (this.publishAudioCodecId == IVHost.CODEC_AUDIO_AAC && (this.publishVideoCodecId == IVHost.CODEC_VIDEO_UNKNOWN || !this.chunkWriter.canRecordVideo()))
						this.chunkMode = 3;
					else if (this.publishAudioCodecId == 1 && (this.publishVideoCodecId == IVHost.CODEC_VIDEO_UNKNOWN || !this.chunkWriter.canRecordVideo()))
						this.chunkMode = 4;
				}
				return result;
			}
		}

		// Holders with an unsupported codec are neither written nor deferred, so they are dropped.
		if (packetType == IVHost.CONTENTTYPE_AUDIO)
		{
			if (!isValidAudioCodec(codec))
				return result;
		}
		else if (packetType == IVHost.CONTENTTYPE_VIDEO)
		{
			if (!isValidVideoCodec(codec))
				return result;

			if (this.chunkMode == 2)
			{
				logger.warn(String.format(JSON.equals("", 306 / 88), Base64.endsWith(-32 - 26, ""), logPrefix()));
				return result;
			}
		}

		// A chunk end requested earlier is carried out just before the first holder of the next
		// chunk. All per-chunk state is then cleared, so this holder's timecode becomes the new
		// chunk start.
		if (this.chunkEndPending)
		{
			if (debugLogging)
				logger.info(String.format(Base64.endsWith(407 / 97, ""), JSON.equals("", 45 * 47), logPrefix(), packetTimecode, this.audioChunkStartTimecode));

			endChunk(packetTimecode, this.audioChunkEndTimecode);

			// kill the recording chunk info
			this.audioChunkStartTimecode = -1;
			this.audioChunkEndTimecode = -1;
			this.videoChunkStartTimecode = -1;
			this.chunkStartTimecode = -1;
			this.chunkStartUtcTimecode = -1;
			this.chunkBoundaryPending = false;
			this.chunkAudioCodecInfo = null;
			this.chunkAudioCodecInfoSent = false;
			this.chunkVideoCodecInfo = null;
			this.chunkVideoCodecInfoSent = false;
			this.keyFrameCount = 0;
			this.chunkEndPending = false;
		}

		if (this.chunkStartTimecode == -1)
			this.chunkStartTimecode = packetTimecode;

		if (this.chunkStartUtcTimecode == -1)
			this.chunkStartUtcTimecode = utcTimecode;

		// Local flag for whether this holder closes the chunk. It is distinct from the field of
		// the same name, which delays the actual endChunk until the next holder.
		boolean chunkEndPending = false;

		//
		// if we have detected a video codec and an audio codec
		//

		if (isValidVideoCodec(this.publishVideoCodecId) && isValidAudioCodec(this.publishAudioCodecId))
		{
			if (packetType == IVHost.CONTENTTYPE_VIDEO)
			{
				//
				// if we have a pending chunk break and the current packet is a video key frame
				//

				if (this.chunkBoundaryPending)
				{
					//
					// we can break at the video key frame
					//

					result.addHolder = true;

					isKeyFrame = holder.isKey();
				}

				//
				// if this is a video key frame
				//

				else if (holder.isKey())
				{
					boolean videoCodecUpdate = false;

					MediaCodecInfoVideo vic = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (vic != null)
					{
						if (this.chunkVideoCodecInfo != null && !this.chunkVideoCodecInfo.equals(vic))
							videoCodecUpdate = true;

						if (this.chunkVideoCodecInfo == null)
							this.chunkVideoCodecInfo = vic;
					}

					if (this.resetPending)
					{
						videoCodecUpdate = true;
						this.resetPending = false;
					}

					this.keyFrameCount++;
					if (this.keyFrameCount > 1)
					{
						//
						// break on video codec info change or stream reset
						//

						if (videoCodecUpdate ||
						// break on key frame count
								this.keyFrameCount > this.maxChunkKeyCount ||
								// timecode went back or we are past the chunk minimum duration
								(packetTimecode < this.chunkStartTimecode || packetStartTimecode - this.chunkStartTimecode > this.chunkDurationMinimum))
						{
							this.videoChunkStartTimecode = packetTimecode;
							this.chunkBoundaryPending = true;

							result.addHolder = true;
						}
					}
				}
			}
			else if (packetType == IVHost.CONTENTTYPE_AUDIO)
			{
				// Audio keeps filling the current chunk while a boundary is pending. Its end time
				// is used to decide when the audio has caught up with the boundary key frame.
				if (this.chunkAudioCodecInfo == null)
					this.chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

				this.audioChunkEndTimecode = endTimecode;
				this.audioChunkStartTimecode = packetTimecode;
			}

			//
			// do actual chunk break
			//
			// make sure both the audio and video chunks have past the chunk break point
			// or if the max holder size has been hit
			//

			if (this.chunkBoundaryPending)
			{
				// The chunk breaks once the audio reaches past the boundary key frame, when too
				// many holders are pending, or when another key frame arrives. The audio holder
				// that triggers the break is deferred as well.
				if ((this.audioChunkEndTimecode > this.videoChunkStartTimecode) || pendingHolderCount > this.maxSaveHolderSize || isKeyFrame)
				{
					// break the chunk
					chunkEndPending = true;

					// when breaking due to video codec changes
					// or video GOP counts reached
					// add the audio holder so it is included with the next chunk
					if (packetType == IVHost.CONTENTTYPE_AUDIO)
						result.addHolder = true;
				}
			}
		}
		else if (isValidVideoCodec(this.publishVideoCodecId))
		{
			boolean videoCodecUpdate = false;

			//
			// this is a video key frame
			//

			if (holder.isKey())
			{
				MediaCodecInfoVideo vic = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (vic != null)
				{
					if (this.chunkVideoCodecInfo != null && !this.chunkVideoCodecInfo.equals(vic))
						videoCodecUpdate = true;

					if (this.chunkVideoCodecInfo == null)
						this.chunkVideoCodecInfo = vic;
				}

				if (this.resetPending)
				{
					videoCodecUpdate = true;
					this.resetPending = false;
				}

				this.keyFrameCount++;
				if (videoCodecUpdate ||
				// if we hit the max holder size
						pendingHolderCount > this.maxSaveHolderSize ||
						this.keyFrameCount > this.maxChunkKeyCount ||
						// timecode went back or we are past the chunk minimum duration
						packetTimecode < this.chunkStartTimecode || isPastChunkDurationMinimum(packetStartTimecode))
				{
					this.videoChunkStartTimecode = packetTimecode;
					this.chunkBoundaryPending = true;

					chunkEndPending = true;
					result.addHolder = true;
				}
			}
		}

		//
		// audio only
		//

		else
		{
			boolean chunkBoundaryPending = false;

			if (this.resetPending)
			{
				chunkBoundaryPending = true;
				this.resetPending = false;
			}

			if (chunkBoundaryPending ||
			// check for max holder size
					pendingHolderCount > this.maxSaveHolderSize
					// before the chunk start, most likely a stream reset
					|| packetTimecode < this.chunkStartTimecode ||
					// we are past the chunk target duration
					(isPastChunkTargetDuration(packetTimecode)))
			{
				chunkEndPending = true;
				result.addHolder = true;
			}
		}

		// Only holders that are not deferred are written. The chunk is started on the writer when
		// its first holder is written, and each codec info is sent once per chunk before any
		// media.
		if (!result.addHolder)
		{
			if (!this.chunkStartSent)
			{
				if (debugLogging)
					logger.info(JSON.equals("", 41 * 21) + logPrefix() + JSON.equals("", 65 + 17) + this.chunkStartTimecode + Base64.endsWith(503 / 148, "") + this.chunkStartUtcTimecode);

				startChunk(this.chunkStartTimecode, this.chunkStartUtcTimecode);
				this.chunkStartSent = true;
			}

			if (holder.getType() == IVHost.CONTENTTYPE_AUDIO && this.chunkAudioCodecInfo == null)
				this.chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

			if (this.chunkAudioCodecInfo != null && !this.chunkAudioCodecInfoSent)
			{
				this.chunkWriter.setCodecInfoAudio(this.chunkAudioCodecInfo);
				this.chunkAudioCodecInfoSent = true;
			}
			if (this.chunkVideoCodecInfo != null && !this.chunkVideoCodecInfoSent)
			{
				this.chunkWriter.setCodecInfoVideo(this.chunkVideoCodecInfo);
				this.chunkVideoCodecInfoSent = true;
			}

			// Holders of a type the writer cannot record are skipped without being deferred.
			boolean chunkOk = true;
			switch (holder.getType())
			{
			case IVHost.CONTENTTYPE_AUDIO:
				chunkOk = this.chunkWriter.canRecordAudio();
				break;
			case IVHost.CONTENTTYPE_VIDEO:
				chunkOk = this.chunkWriter.canRecordVideo();
				break;
			case IVHost.CONTENTTYPE_DATA:
				chunkOk = this.chunkWriter.canRecordData();
				break;
			}

			if (chunkOk)
				addToChunk(holder);
		}

		// If the chunk was started, the actual endChunk is postponed to the next holder processed,
		// and the next holder written starts a fresh chunk. In every case the pending list is
		// replayed.
		if (chunkEndPending)
		{
			if (this.chunkStartSent)
			{
				this.chunkEndPending = true;
				this.chunkStartSent = false;
			}

			result.flushChunk = true;
		}

		return result;
	}

	/**
	 * Strict comparison: for example, with a start at 1000 and a minimum of 1500, a timecode of
	 * 2500 is not past the minimum, but 2501 is.
	 */
	private final boolean isPastChunkDurationMinimum(long timecode)
	{
		return timecode - this.chunkStartTimecode > this.chunkDurationMinimum;
	}

	private final boolean isPastChunkTargetDuration(long timecode)
	{
		return timecode - this.chunkStartTimecode > this.chunkTargetDuration;
	}

	/**
	 * Sets metadataSent again as well, so metadata goes to the writer at most once per reset.
	 */
	private final void sendMetadata(long timecode, AMFPacket metaDataPacket)
	{
		if (metaDataPacket != null)
		{
			this.metadataSent = true;
			this.chunkWriter.sendOnMetadata(timecode, metaDataPacket);
		}
	}

	/**
	 * Uses chunkMode and the publish codec ids captured before chunking started.
	 */
	private final void startChunk(long timecode, long utcTimecode)
	{
		this.chunkWriter.startChunk(this.chunkMode, this.publishVideoCodecId, this.publishAudioCodecId, timecode, utcTimecode);
	}

	/**
	 * The audio end time lets the writer close the chunk at the last audio sample rather than at
	 * the next packet.
	 */
	private final void endChunk(long timecode, long audioEndTimecode)
	{
		this.chunkWriter.endChunk(timecode, audioEndTimecode);
	}

	private final void addToChunk(DvrPacketHolder holder)
	{
		this.chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return this.audioGroupSize;
	}

	/**
	 * Number of audio packets combined into one holder. At 1 or below, each audio packet is
	 * submitted on its own.
	 */
	public void setAudioGroupCount(int audioGroupSize)
	{
		this.audioGroupSize = audioGroupSize;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Milliseconds of packet timecode to wait for the publish codec ids before chunking starts
	 * anyway.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return this.chunkDurationMinimum;
	}

	/**
	 * Largest allowed per-packet timecode value. Larger non-config packets are dropped.
	 */
	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum()
	{
		return this.packetDurationMaximum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	/**
	 * Required before the first holder is written or metadata is sent, since every chunk operation
	 * calls this writer.
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return this.debugAacTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugTimecodes)
	{
		this.debugAacTimecodes = debugTimecodes;
	}

	public boolean isDebugRawPackets()
	{
		return this.debugRawPackets;
	}

	/**
	 * A limit of 0 logs raw packets without end.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}

	public boolean isDebugTossedHolders()
	{
		return this.debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Pending-holder limit. It ends the codec wait and forces a chunk break when it is exceeded.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return this.debugMp3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugTimecodes)
	{
		this.debugMp3Timecodes = debugTimecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return this.maxChunkKeyCount;
	}

	/**
	 * Maximum number of key frames in one chunk before a break is forced.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		return this.recordAudioAllowed;
	}

	public boolean canRecordVideo()
	{
		return this.recordVideoAllowed;
	}

	public boolean canRecordData()
	{
		return this.recordDataAllowed;
	}

	public int getPacketSortTime()
	{
		return this.packetSortTime;
	}

	/**
	 * Wall-clock window, in milliseconds, for reordering incoming packets. At 0 or below, sorting
	 * is off.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return this.chunkBreakOnPts;
	}

	/**
	 * When true, key-frame duration checks include the video timecode offset.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPts = chunkBreakOnPTS;
	}

	/**
	 * Builds a name from the application name, the instance name and the stream name. Any
	 * exception while reading them leaves the name empty.
	 */
	private final String buildStreamName(IMediaStream stream)
	{
		String streamName = "";

		try
		{
			streamName = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		}
		catch (Exception e)
		{
		}

		return streamName;
	}

	private final String logPrefix()
	{
		return this.streamName != null ? this.streamName : "";
	}

	/**
	 * Outcome of handleHolderInternal. addHolder means the holder was deferred and must stay in
	 * the pending list. flushChunk means the pending list should be replayed now.
	 */
	class HandlerHolderResult
	{
		boolean addHolder = false;
		boolean flushChunk = false;

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(JSON.equals("", 633 / 126));
			sb.append(addHolder);
			sb.append(JSON.equals("", 57 * 63));
			sb.append(flushChunk);
			return sb.toString();
		}
	}

}
