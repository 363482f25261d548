/*
 * Streams a live source's buffered packets to one playing client. Each play call finds where the
 * last call stopped in the source's packet list, filters and retimes the audio, video and data
 * packets, and writes them to the client's output stream. Before the first media packet it sends
 * play-start status, stream-start metadata, codec config packets and a key frame, with replayed
 * frames for enhanced-seek clients. A tracker stored on the client's write listener after each
 * call estimates how far the client lags, and that lag drops disposable, inter or all video frames
 * and can skip audio. A pending switch request plays the current stream up to a computed timecode
 * and then continues from a key frame of the new stream in the same call. Playback state is
 * changed under a replaceable lock object, which close and the reset methods also take.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Per-client live player; one instance keeps its position in the source's packet list across calls
 * through lastSeq, and this.stream.getParent() is the client-side stream that receives the output.
 */
public class LivePlayer implements ILivePlayer
{
	/**
	 * Counters for optional timecode logging. An instance is created in init only when that
	 * logging is enabled, so a null timecodeDebug turns every logging branch off.
	 */
	private class PacketTimecodeDebug
	{
		/**
		 * Start and last fields stay -1 until the first packet of their type is logged; the counts
		 * stop at 30, once the baseline is fixed.
		 */
		long videoStartTime = -1L;
		long videoStartTC = -1L;
		long videoLastTC = -1L;
		int videoCount = 0;
		long audioStartTime = -1L;
		long audioStartTC = -1L;
		long audioLastTC = -1L;
		int audioCount = 0;
		long lastLogTime = -1L;
	}
	
	/**
	 * Shared sequence source for every LiveTracker this player creates, so trackers can be ordered
	 * against trackerStartSeq.
	 */
	protected long trackerSeqSource = 0;
    
    /**
     * Covers the packets written in one playAllInternal call. It is stored on the client's pending
     * response tracker and read back on a later call to estimate how much of that output the
     * client has received.
     */
    protected class LiveTracker
	{
		public LiveTracker()
		{
			// Pre-increment, so the first tracker gets 1 and later trackers always compare greater
			// than earlier ones.
			trackerSeq = ++trackerSeqSource;
		}
		/**
		 * Set to the byte count returned by that call, after the packet loop ends.
		 */
		public long totalLen = 0;
		/**
		 * firstTC and lastTC hold absolute source timecodes of the call's first and last written
		 * packets, not the retimed values sent to the client.
		 */
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
	}
	protected IMediaStreamPlay stream = null;
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;
	/**
	 * Sequence number of the last packet handled; -1 makes the next call start at the oldest
	 * buffered packet.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet sent, subtracted from later packets so output
	 * timecodes start at 0; -1 until then.
	 */
	protected long firstPacketTC = -1;
	/**
	 * Both capability flags are refreshed from the client in playKeyFrame and, once after each
	 * reset, in playAllInternal.
	 */
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	/**
	 * True until the start sequence (metadata, config, key frame) has been sent; a reset sets it
	 * again.
	 */
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;
	/**
	 * While true, non-key video frames are skipped until a key frame arrives.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Lag from the last tracker measurement, in ms; exposed through getLastTimecodeOffset.
	 */
	protected long lastTCOffset = 0;
	/**
	 * Filter level from the previous tracker measurement: 7 passes all video, 3 drops disposable
	 * frames, 1 keeps only key frames, 0 drops all video.
	 */
	protected int lastTCFilter = 7;
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Span in ms of the packets skipped by the instantOn start search; subtracted from the
	 * measured lag so the skipped part is not counted as client lag.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * Seq of the tracker created when playback started; older trackers are ignored for lag
	 * measurement.
	 */
	protected long trackerStartSeq = -1;
	protected boolean sendStreamNotFound = true;
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	/**
	 * Wall-clock ms when the buffer-fill wait began; -1 means no wait has begun.
	 */
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper bound in ms on how long the buffer-fill wait lasts and how much buffer it waits for.
	 */
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;//ms
	/**
	 * Lag thresholds in ms: above behindDropDFrames disposable frames go, above behindDropPFrames
	 * only key frames stay, above behindDropKFrames all video goes, and above behindDropAudio
	 * audio is skipped.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	/**
	 * Set by setName. A playLen of 0 selects the single key frame mode in play; the default -1 and
	 * any other value select continuous play, and a positive value also ends play once that many
	 * ms have been sent.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;
	protected boolean playlistEnd = false;
	/**
	 * Set when a call finds the buffer empty; after that, instantOn's start search runs only if
	 * waitForBufferFill is also set.
	 */
	protected boolean bufferEmptyOnce = false;
	/**
	 * Guards the playback state; setLock lets callers share one monitor with other code.
	 */
	protected Object lock = new Object();
	/**
	 * Pending switch request, set by switchName and cleared by playAll once the switch happens or
	 * by a reset.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	protected boolean sendOriginalTimecodes = false;
	/**
	 * packetsSent counts every packet written; startPacketsSent snapshots it at the start of a
	 * play call, so the two differing means the call wrote something and needs a burst end marker.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	protected boolean referenceWrite = true;
	/**
	 * Ring of the last 8 packet sizes; avgPacketSizeTotal is kept as their sum and
	 * avgPacketSizeCount as the total number ever recorded.
	 */
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	/**
	 * Average packet size in bytes at or above which referenceWrite is switched on; 0 or less
	 * leaves referenceWrite as configured.
	 */
	protected int referenceWritePacketSizeThreshold = 500;
	/**
	 * When false, isBurstCapable keeps its last value (false at start), so no burst markers are
	 * written.
	 */
	private boolean burstCheckEnabled = true;
	private PacketTimecodeDebug timecodeDebug = null;

	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Returns the result of the client's testFlashVersion with an empty version array compared
	 * against 0; with no client it returns false.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}

	/**
	 * Same test as isEnhancedSeekCapable, kept as a separate hook for the burst capability.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}

	/**
	 * Writes the stream's burst start bytes. Output streams that report protocol 4 get them
	 * through the session's wrapWrite; others take a plain write. Any exception is caught and
	 * ignored, so playback continues without the marker.
	 */
	protected void sendBurstStart(OutputStream outputStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstBytes = stream.getBurstStartStop(true);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outputStream) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, burstBytes, 0, burstBytes.length);
				}
				else
				{
					outputStream.write(burstBytes);
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Writes the burst end bytes the same way as sendBurstStart; the play methods call it only
	 * when the current call wrote at least one packet.
	 */
	protected void sendBurstEnd(OutputStream outputStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstBytes = stream.getBurstStartStop(false);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outputStream) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, burstBytes, 0, burstBytes.length);
				}
				else
				{
					outputStream.write(burstBytes);
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Every packet write goes through here, so the first packet of a call opens the burst and the
	 * burst end sent by the caller closes it. Returns the byte count from
	 * StreamUtils.packetOutput, which receives the current referenceWrite choice.
	 */
	protected int packetOutput(OutputStream outputStream, IMediaStream stream, AMFPacket packet, long timecode, AMFObj headerObj, byte[] workBuffer, int chunkSize)
	{
		// Equality holds only before the first write of the current call, because each play call
		// copies packetsSent into startPacketsSent first.
		if (startPacketsSent == packetsSent)
			sendBurstStart(outputStream, stream);
		++packetsSent;

		return StreamUtils.packetOutput(outputStream, stream, packet, timecode, headerObj, workBuffer, chunkSize, referenceWrite);
	}

	/**
	 * Writes a switch sequence, all stamped with timecodeBase: an audio packet with no payload,
	 * for H.264 a 5-byte video header, play status 1 and a play start, another empty audio packet,
	 * a data message with the last key frame, and then the frame after that key frame with its
	 * lead-in packets. rtpPacketStats uses the layout of playAllInternal. Returns the total bytes
	 * written.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream outputStream, AMFObj audioHeaderObj, AMFObj videoHeaderObj, AMFObj respHeaderObj, long[] rtpPacketStats, long timecodeBase, byte lastVideoFrameType, AMFPacket lastVideoKeyFrame, AMFPacket lastAudioPacket, AMFPacket firstAfterVideoKeyFrame)
	{
		int sent = 0;

		// The stream's client must be a Client to supply the send chunk size, which also sizes the
		// work buffer.
		int sendChunkSize = ((Client) stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		AMFPacket audioPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, stream.getSrc(), 0);
		if (audioPacket != null)
		{
			rtpPacketStats[0] += 0;
			rtpPacketStats[1] += 1;
			sent += packetOutput(outputStream, stream, audioPacket, timecodeBase, audioHeaderObj, workBuffer, sendChunkSize);
			audioHeaderObj.setNew(true);
		}

		AMFPacket videoPacket = null;
		byte videoFrameType = lastVideoFrameType;
		if ((videoFrameType & 0x0F) == IVHost.CODEC_VIDEO_H264)
		{
			videoPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, stream.getSrc(), 1 + 4);
			if (videoPacket != null)
			{
				// In the FLV video tag layout, high nibble 1 marks a key frame, the low nibble
				// keeps the codec id (7 gives 0x17), and for AVC the second byte 2 is the
				// end-of-sequence packet type, followed by a 3-byte zero composition time.
				byte[] videoHeader = { (byte) (0x10 + (byte) (videoFrameType & 0x0F)), 0x02, 0x00, 0x00, 0x00 };
				videoPacket.addData(videoHeader, 0, videoHeader.length);
			}
		}
		if (videoPacket != null)
		{
			rtpPacketStats[2] += videoPacket.getSize();
			rtpPacketStats[3] += 1;
			sent += packetOutput(outputStream, stream, videoPacket, timecodeBase, videoHeaderObj, workBuffer, sendChunkSize);
			videoHeaderObj.setNew(true);
		}

		sent += stream.sendPlayStatus(outputStream, timecodeBase, 1, 0, 0);
		sent += stream.sendPlayStart(outputStream, stream.getName(), true, true, timecodeBase, null);

		if (audioPacket != null)
		{
			rtpPacketStats[0] += 0;
			rtpPacketStats[1] += 1;
			sent += packetOutput(outputStream, stream, audioPacket, timecodeBase, audioHeaderObj, workBuffer, sendChunkSize);
			audioHeaderObj.setNew(true);
		}

		// send a data message ahead of the key frame
		if (lastVideoKeyFrame != null)
		{
			List<AMFPacket> metaData = null;	
			// Evaluates to null here, since metaData is null.
			AMFPacket packet = metaData == null||metaData.size() == 0 ? null : metaData.get(0);
			ResponseFunction responseFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			responseFunction.createSeekMessage(Base64.endsWith(71 - 46, ""));
			responseFunction.setSrc(stream.getSrc());
			responseFunction.setType(IVHost.CONTENTTYPE_DATA);
			responseFunction.setTimecode(timecodeBase);
	
			AMFDataObj obj = new AMFDataObj();
			obj.put(JSON.equals("", 116 + 54), new AMFDataItem(Base64.endsWith(-44 - 19, "")));
			responseFunction.addBody(obj);
			sent += responseFunction.write(outputStream, true, sendChunkSize);
			sent += packetOutput(outputStream, stream, lastVideoKeyFrame, timecodeBase, respHeaderObj, workBuffer, sendChunkSize);
		}
		
		// The frame following the key frame is wrapped in enhanced-seek start and end markers when
		// the client supports them, preceded by an H.264 end-of-sequence header built from its own
		// first byte.
		if (firstAfterVideoKeyFrame != null)
		{
			byte firstByte = (byte) firstAfterVideoKeyFrame.getFirstByte();
			AMFPacket videoPacket2 = null;
			if ((firstByte & 0x0F) == IVHost.CODEC_VIDEO_H264)
			{
				videoPacket2 = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, stream.getSrc(), 1 + 4);
				if (videoPacket2 != null)
				{
					byte[] videoHeader = { (byte) (0x10 + (byte) (firstByte & 0x0F)), 0x02, 0x00, 0x00, 0x00 };
					videoPacket2.addData(videoHeader, 0, videoHeader.length);
				}
			}
			if (isEnhancedSeekCapable && videoPacket2 != null)
				sent += packetOutput(outputStream, stream, getEnhanceSeekPacket(stream, firstByte, true), timecodeBase, videoHeaderObj, workBuffer, sendChunkSize);
			if (videoPacket2 != null)
			{
				rtpPacketStats[2] += videoPacket2.getSize();
				rtpPacketStats[3] += 1;
				sent += packetOutput(outputStream, stream, videoPacket2, timecodeBase, videoHeaderObj, workBuffer, sendChunkSize);
			}
			rtpPacketStats[2] += firstAfterVideoKeyFrame.getSize();
			rtpPacketStats[3] += 1;
			sent += packetOutput(outputStream, stream, firstAfterVideoKeyFrame, timecodeBase, videoHeaderObj, workBuffer, sendChunkSize);
			if (isEnhancedSeekCapable && videoPacket2 != null)
				sent += packetOutput(outputStream, stream, getEnhanceSeekPacket(stream, firstByte, false), timecodeBase, videoHeaderObj, workBuffer, sendChunkSize);

			// The last audio packet is written with the video header object, after the frame
			// sequence.
			if (lastAudioPacket != null)
				sent += packetOutput(outputStream, stream, lastAudioPacket, timecodeBase, videoHeaderObj, workBuffer, sendChunkSize);
		}
		return sent;
	}

	/**
	 * Reads tuning values from the parent stream's properties. Each lookup uses the field's
	 * current value as its default, so missing properties leave the defaults above in place.
	 */
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.endsWith(1 - 57, ""), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(Base64.endsWith(812 / 215, ""), instantOn);
			instantOnBufferTime = props.getPropertyInt(Base64.endsWith(-57 - 5, ""), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(Base64.endsWith(-11 - 34, ""), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(Base64.endsWith(1209 / 182, ""), waitForBufferKeyFrame);
			behindDropDFrames = props.getPropertyInt(JSON.equals("", -35 - -3), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(Base64.endsWith(116 - 104, ""), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(JSON.equals("", 186 / 42), behindDropKFrames);
			// behindDropAudio defaults to the key-frame threshold before its own property is read,
			// so configuring only the key-frame threshold moves both.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(Base64.endsWith(59 * 45, ""), behindDropAudio);
			maximumLiveLatency = props.getPropertyInt(Base64.endsWith(180 / 34, ""), maximumLiveLatency);
			sendOriginalTimecodes = props.getPropertyBoolean(Base64.endsWith(1378 / 234, ""), sendOriginalTimecodes);

			referenceWritePacketSizeThreshold = props.getPropertyInt(JSON.equals("", 27 + 122), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(JSON.equals("", 429 / 72), referenceWrite);

			burstCheckEnabled = props.getPropertyBoolean(JSON.equals("", 45 + 84), burstCheckEnabled);

			// Optional packet timecode debug logging
			boolean enableTimecodeDebug = props.getPropertyBoolean(Base64.endsWith(632 / 120, ""), false);
			// Timecode logging is enabled by its property or whenever debug logging is on for this
			// class.
			if (enableTimecodeDebug || isDebugLog)
				timecodeDebug = new PacketTimecodeDebug();
		}
	}

	protected boolean testVideoFrame(int dropThreshold, int videoFrameType)
	{
		// one bit per frame type: 1 = key, 2 = inter, 4 = disposable
		int flags = 1 << (((videoFrameType & 0x30) >> 4) - 1);
		return (dropThreshold & flags) != 0;
	}

	/**
	 * Grows the shared work buffer to at least one send chunk; it never shrinks, so a later
	 * smaller chunk size reuses the larger array.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean needCreate = false;
		if (workBuffer == null)
		{
			needCreate = true;
		}
		else if (workBuffer.length < chunkSize)
		{
			needCreate = true;
		}
		if (needCreate)
			workBuffer = new byte[chunkSize];
	}

	/**
	 * Two-byte FLV video info/command frame: high nibble 5 with the codec id in the low nibble,
	 * then 0 to mark the start of a client-side seek frame sequence or 1 to mark its end.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int videoFrameType, boolean isStart)
	{
		AMFPacket enchanceSeekPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, stream.getSrc(), 1 + 1);
		byte[] videoHeader = new byte[]{(byte)(0x50 | (byte)(videoFrameType & 0x0F)), (byte)(isStart?0x00:0x01)};
		enchanceSeekPacket.addData(videoHeader, 0, videoHeader.length);
		return enchanceSeekPacket;
	}

	/**
	 * Single-frame mode, used when playLen is 0. Sends play start if needed, stream-start
	 * metadata, the video config, the stream's last key frame at timecode 0 and empty headers,
	 * then play status 2 and play stop. It sets playlistEnd, so later calls return 0 until a
	 * reset; with no key frame yet it returns 0 and tries again on the next call.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream outputStream, AMFObj audioHeaderObj, AMFObj videoHeaderObj, AMFObj respHeaderObj, long[] rtpPacketStats)
	{
		int sent = 0;
		if (!this.stream.getParent().isOpen())
		{
			return 0;
		}

		if (playlistEnd)
		{
			return 0;
		}
		
		// Snapshot taken before any write so packetOutput opens the burst on this call's first
		// packet.
		startPacketsSent = packetsSent;

		synchronized (lock)
		{
			int sendChunkSize = ((Client) this.stream.getParent().getClient()).getSendChunkSize();
			checkWorkBuffer(sendChunkSize);

			// Capabilities are tested against the client-side stream, not the source stream.
			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			if (burstCheckEnabled)
				isBurstCapable = isBurstCapable(this.stream.getParent());

			int nextPos = -1;

			AMFPacket packet = getLastKeyFrame(stream);
			if (packet != null)
			{
				long timecode = 0;

				int codecId = FLVUtils.getVideoCodec(packet.getFirstByte());

				// A play stop still pending from earlier playback is sent before the new play
				// start; sendPlayStop is then set so the stop for this playback is owed.
				if (!sentPlayStart)
				{
					if (sendPlayStop)
					{
						sent += this.stream.getParent().sendPlayStop(outputStream, timecode, this.stream.getParent().getName());
						sendPlayStop = false;
					}

					sent += this.stream.getParent().sendLivePlayStart(outputStream, this.stream.getParent().getName(), timecode, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;

					// Arms the stop log event, which the stop branch below or a reset consumes
					// once.
					this.stream.getParent().setSendPlayStopLogEvent(true);

					WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 326 / 54), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.equals("", 7 * 7), "", 200, this.stream.getParent().getName());
					
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), this.playStart, this.playLen, this.playTransition);
					
					// The three header objects are flagged new after play start, in the same way
					// the play-start branch of playAllInternal does.
					respHeaderObj.setNew(true);
					audioHeaderObj.setNew(true);
					videoHeaderObj.setNew(true);
				}

				if (sendFirstKeyFrame)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					// Send stream start metadata packets
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaData = new ArrayList<AMFPacket>();
						// The provider fills the list for offset 0; the data message and the
						// packets are written only when it returns at least one packet.
						metaDataProvider.onStreamStart(metaData, 0);
						if (metaData.size() > 0)
						{
							// send response packet
							ResponseFunction responseFunction = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
							responseFunction.createSeekMessage(JSON.equals("", 108 - 13));
							responseFunction.setSrc(this.stream.getParent().getSrc());
							responseFunction.setType(IVHost.CONTENTTYPE_DATA);
							responseFunction.setTimecode(timecode);

							AMFDataObj obj = new AMFDataObj();
							obj.put(Base64.endsWith(698 / 121, ""), new AMFDataItem(JSON.equals("", 2 + 93)));
							responseFunction.addBody(obj);

							sent += responseFunction.write(outputStream, true, sendChunkSize);

							for (int i = 0; i < metaData.size(); i++)
							{
								AMFPacket metaDataPacket = metaData.get(i);
								sent += packetOutput(outputStream, this.stream.getParent(), metaDataPacket, timecode, respHeaderObj, workBuffer, sendChunkSize);
							}
						}
					}

					boolean sendEnhancedSeek = false;

					if (sendFirstVideoFrame)
					{
						// SEND the Videoconfig packet if it exists
						AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
						if (videoCodecConfigPacket != null)
							sent += packetOutput(outputStream, this.stream.getParent(), videoCodecConfigPacket, timecode, videoHeaderObj, workBuffer, sendChunkSize);
						sendFirstVideoFrame = false;
						sendEnhancedSeek = true;
					}

					// Seek markers surround the key frame only in the call that also sent the
					// video config.
					if (sendEnhancedSeek && isEnhancedSeekCapable)
						sent += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), true), timecode, videoHeaderObj, workBuffer, sendChunkSize);

					rtpPacketStats[2] += packet.getSize();
					rtpPacketStats[3] += 1;
					sent += packetOutput(outputStream, this.stream.getParent(), packet, timecode, videoHeaderObj, workBuffer, sendChunkSize);

					if (sendEnhancedSeek && isEnhancedSeekCapable)
						sent += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), false), timecode, videoHeaderObj, workBuffer, sendChunkSize);

					// An audio packet with no payload is written after the key frame; it is
					// counted as one audio packet of zero bytes.
					AMFPacket audioPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, stream.getSrc(), 0);
					if (audioPacket != null)
					{
						rtpPacketStats[0] += 0;
						rtpPacketStats[1] += 1;
						sent += packetOutput(outputStream, this.stream.getParent(), audioPacket, timecode, audioHeaderObj, workBuffer, sendChunkSize);
						audioHeaderObj.setNew(true);
					}

					// For H.264 sources an end-of-sequence header (key frame, AVC packet type 2)
					// follows, counted as 5 video bytes.
					if (codecId == IVHost.CODEC_VIDEO_H264)
					{
						AMFPacket videoPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, stream.getSrc(), 1 + 4);
						if (videoPacket != null)
						{
							rtpPacketStats[2] += 5;
							rtpPacketStats[3] += 1;
							byte[] videoHeader = { 0x17, 0x02, 0x00, 0x00, 0x00 };
							videoPacket.addData(videoHeader, 0, videoHeader.length);
							sent += packetOutput(outputStream, this.stream.getParent(), videoPacket, timecode, videoHeaderObj, workBuffer, sendChunkSize);
						}
					}

					// The stop event is logged at most once per armed play; the flag is cleared
					// first so a reset does not log it again.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.endsWith(92 + 31, ""), "", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}

					// Status 2 and play stop end single-frame play; sendPlayStop is cleared
					// because the stop has just been sent.
					sent += this.stream.getParent().sendPlayStatus(outputStream, timecode, 2, 0, 0);
					sent += this.stream.getParent().sendPlayStop(outputStream, timecode, this.stream.getParent().getName());
					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}

				// Set even when sendFirstKeyFrame was already false, so single-frame mode writes
				// once per reset.
				playlistEnd = true;

			}
		}
		// Burst end is written only if packetOutput ran during this call, matching the start it
		// wrote.
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outputStream, this.stream.getParent());
		return sent;
	}
	
	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();		
	}

	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}

	/**
	 * Scans backward and returns the newest audio timecode in [0] and the newest video timecode in
	 * [1], stopping once both are found; a type that never appears stays -1. For example, a list
	 * ending video 900, audio 880, video 860 returns {880, 900} after two packets.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> packets)
	{
		long[] timecode = new long[2];
		timecode[0] = -1;
		timecode[1] = -1;
		for (int i = packets.size()-1; i >= 0; i--)
		{
			AMFPacket packet = packets.get(i);
			int type = packet.getType();
			long tc = packet.getAbsTimecode();
			if (type == IVHost.CONTENTTYPE_AUDIO)
			{
				if (timecode[0] == -1)
					timecode[0] = tc;
			}
			else if (type == IVHost.CONTENTTYPE_VIDEO)
			{
				if (timecode[1] == -1)
					timecode[1] = tc;
			}
			if (timecode[0] >= 0 && timecode[1] >= 0)
				break;
		}
		return timecode;
	}
	
	/**
	 * Plays the current source, then completes a pending switch: once the first pass has reached
	 * the switch timecode, the client stream is renamed, the new source is looked up, and a second
	 * pass plays it in the same call. Burst start and end bracket both passes together.
	 */
	protected int playAll(IMediaStream stream, OutputStream outputStream, AMFObj audioHeaderObj, AMFObj videoHeaderObj, AMFObj respHeaderObj, long[] rtpPacketStats)
	{
		int sent = 0;
		startPacketsSent = packetsSent;
		sent += playAllInternal(stream, outputStream, audioHeaderObj, videoHeaderObj, respHeaderObj, rtpPacketStats);
		
		// Play live switch stream
		IMediaStream switchStream = null;
		LivePlayerSwitch localLiveSwitch = liveSwitch.get();
		if (localLiveSwitch != null && localLiveSwitch.switchTimecodeFound)
		{
			// Resetting the first-frame flags makes the second pass send the new source's audio
			// and video config; sendPlaySwitch makes it send a switch notification with its first
			// written packet.
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			
			// switchVideoKeyFrameSeq is the key frame's seq minus 1, so the next position, lastSeq
			// - firstSeq + 1, lands exactly on that key frame in the new source.
			lastSeq = localLiveSwitch.switchVideoKeyFrameSeq;
			
			((MediaStream)this.stream.getParent()).setJustName(localLiveSwitch.getName());
			switchStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
			this.stream.getParent().getPlayer().switchPlay();
			
			// Cleared before the second pass, so that pass runs without switch handling.
			liveSwitch.set(null);
		}
		if (switchStream != null)
			sent += playAllInternal(switchStream, outputStream, audioHeaderObj, videoHeaderObj, respHeaderObj, rtpPacketStats);

		if (startPacketsSent != packetsSent)
			sendBurstEnd(outputStream, this.stream.getParent());
		
		return sent;
	}
	
	/**
	 * One pass over a source's buffered packets. It waits for the buffer to fill, picks the start
	 * index, measures client lag from the last acknowledged tracker to choose a filter level,
	 * prepares any pending switch, then retimes, filters and writes packets from the start index
	 * on. It records a new tracker for the packets written. rtpPacketStats holds byte and packet
	 * counts: [0],[1] audio, [2],[3] sent video, [4],[5] data, [6],[7] video dropped by the
	 * filter. Returns the bytes written.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream outputStream, AMFObj audioHeaderObj, AMFObj videoHeaderObj, AMFObj respHeaderObj, long[] rtpPacketStats)
	{
		int sent = 0;
		
		if (!this.stream.getParent().isOpen())
		{
			return 0;
		}

		if (playlistEnd)
		{
			return 0;
		}
		
		boolean rxAudio = true;
		boolean rxVideo = true;
		int rxVideoFPS = -1;

		// Unwrap rx bits
		synchronized (this.stream.getParent())
		{
			rxAudio = this.stream.getParent().isReceiveAudio();
			rxVideo = this.stream.getParent().isReceiveVideo();
			rxVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}
		
		// Log the interval between calls when timecode debugging is enabled
		long cTime = System.currentTimeMillis();
		// Logs the wall-clock ms since the previous pass; the first pass logs 0.
		if (timecodeDebug != null)
		{
			long lastLogDiff = 0;
			if (timecodeDebug.lastLogTime >= 0)
				lastLogDiff = cTime - timecodeDebug.lastLogTime;
			timecodeDebug.lastLogTime = cTime;
			
			String timecodeDebugStr = JSON.equals("", 809 / 117) + this.stream.getParent().getContextStr() + Base64.endsWith(54 - -32, "") + lastLogDiff;
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(timecodeDebugStr);
			else
				WMSLoggerFactory.getLogger(null).info(timecodeDebugStr);
		}

		synchronized (lock)
		{
			LivePlayerSwitch localLiveSwitch = liveSwitch.get();
			
			List pktList = getPlayPackets(stream);

			AMFPacket lastKeyFramePacket = stream.getLastKeyFrame();

			// Done once after each reset. A client reporting live repeater capabilities above 0 is
			// sent absolute source timecodes instead of ones starting at 0.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				if (burstCheckEnabled)
					isBurstCapable = isBurstCapable(this.stream.getParent());
				IClient client = this.stream.getParent().getClient();
				if (client != null && client.getLiveRepeaterCapabilities() > 0)
					sendOriginalTimecodes = true;
				checkStreamProperties = false;
			}

			LiveTracker currentLiveTracker = null;

			Client client = (Client) this.stream.getParent().getClient();
			// The client must be a Client here, for its chunk size and write listener.
			int sendChunkSize = (client.getSendChunkSize());
			boolean isBehindAudio = false;
			long trackerLatency = 0;
			// 7: send all, 3: drop disposable frames, 1: keep key frames only, 0: drop all video
			int tcFilterLevel = 7;

			AMFPacket lastKeyFrame = null;
			
			ClientWriteListener writeListener = client.getWriteListener();
			// Key for the tracker info, made from the client-side stream's src, so each stream on
			// the connection keeps its own entry.
			String trackerStr = JSON.equals("", 19 + 65) + this.stream.getParent().getSrc();
			
			int size = pktList.size();
			
			sendPackets:
			{
				/** Don't start playback until the buffer has loaded **/
				if (size == 0)
					bufferEmptyOnce = true;
				else
				{
					AMFPacket firstPacket = (AMFPacket) pktList.get(0);
					// The wait applies only before the first key frame is sent. It holds playback
					// until the buffered packets span min(bufferTime, maximumLiveLatency) ms, for
					// example 3000 ms with a 3000 ms buffer and the default 8000 cap. After that
					// many wall-clock ms since the first waiting call it stops waiting, unless
					// waitForBufferKeyFrame is set. A wait time of 0 or less never waits.
					if (waitForBufferFill && sendFirstKeyFrame)
					{
						boolean waitForBufferFillSet = true;
						long waitForBufferFillTime = Math.min((long)this.stream.getParent().getBufferTime(), maximumLiveLatency);
						if (waitForBufferFillStarTime == -1)
							waitForBufferFillStarTime = cTime;
						else
						{
							if (cTime - waitForBufferFillStarTime > waitForBufferFillTime && !waitForBufferKeyFrame)
								waitForBufferFillSet = false;
						}
						if (waitForBufferFillSet)
						{
							if (waitForBufferFillTime > 0)
							{
								long bufferDuration = ((AMFPacket) pktList.get(size - 1)).getAbsTimecode() - firstPacket.getAbsTimecode();
								if (bufferDuration < waitForBufferFillTime)
								{
									break sendPackets;
								}
								else if (waitForBufferKeyFrame && lastKeyFramePacket == null)
								{
									int keyFrameCount = 0;
	 
									for (int i = 0; i < size; i++)
									{
										AMFPacket pkt = (AMFPacket) pktList.get(i);
										int type = pkt.getType();
										if (type == IVHost.CONTENTTYPE_VIDEO)
										{
											if (++keyFrameCount>2)
												break;
										}
									}
									if (keyFrameCount>2)
									{
										break sendPackets;
									}
								}
							}						
						}
					}
					long firstSeq = firstPacket.getSeq();

					// Resumes just after the last handled packet: firstSeq 100 and lastSeq 104
					// give index 5, the packet with seq 105. A lastSeq older than the buffer, for
					// example 90, gives a negative index and restarts at 0.
					int pos = (lastSeq == -1) ? 0 : (int) ((lastSeq - firstSeq) + 1);
					if (pos < 0)
						pos = 0; // Restart

					// nothing to play
					if (pos >= size)
						break sendPackets;

					/** can we skip unwritten packets up to best packet for instant streaming? **/
					if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
					{
						long firstTC = -1;
						trackerBufferTime = 0;

						int sframepos = -1;
						long bufferTime = this.stream.getParent().getBufferTime();

						/**
						 * scan back from the newest packet for a start position at least one buffer time behind it
						 */
						for (int i = size - 1; i >= 0; i--)
						{
							AMFPacket pkt = (AMFPacket) pktList.get(i);

							int type = pkt.getType();
							if (type == IVHost.CONTENTTYPE_VIDEO || type == IVHost.CONTENTTYPE_AUDIO)
							{
								long tc = pkt.getAbsTimecode();

								if (firstTC == -1)
									firstTC = tc;
								else
								{
									if (sframepos == -1)
										trackerBufferTime = firstTC - tc;

									if (sframepos == -1 && (firstTC - tc) > bufferTime)
										sframepos = i;
								}
								// Enhanced-seek clients keep scanning past that position to the
								// next older key frame, and further until it is at least
								// instantOnBufferTime behind the newest when that is set; that key
								// frame becomes the start frame. Other clients stop at the
								// position and keep the newest key frame seen.
								if (type == IVHost.CONTENTTYPE_VIDEO)
								{
									boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(pkt);
									if (isEnhancedSeekCapable)
									{
										if (sframepos != -1 && isVideoKeyFrame)
										{
											lastKeyFrame = pkt;
											if (instantOnBufferTime <= 0 || (firstTC-tc) >= instantOnBufferTime)
												break;
										}
									}
									else if (isVideoKeyFrame)
										lastKeyFrame = pkt;
								}

								if (!isEnhancedSeekCapable)
								{
									if (sframepos != -1)
										break;
								}
							}
						}
						// If no packet was far enough back, playback starts at the oldest buffered
						// packet.
						pos = (sframepos < 0) ? 0 : sframepos;
					}					

					// Starting at index 0 after earlier play means the buffer moved past lastSeq;
					// if the first buffered seq is not lastSeq + 1, packets were missed and video
					// waits for a key frame.
					if (pos == 0)
					{
						if (lastSeq != -1)
						{
							if (((AMFPacket) pktList.get(pos)).getSeq() != lastSeq + 1)
							{
								waitForKeyFrame = true;
							}
						}
					}

					ClientResponseTracker rt = writeListener.getLastTracker();
					LiveTracker livetracker = (rt == null) ? null : (LiveTracker) rt.getInfo(trackerStr);

					// we have a new tracker to use
					if ((livetracker != null) && (lastSentLiveTracker != null && livetracker.trackerSeq >= trackerStartSeq))
					{
						long rtSent = rt.getSent();
						long rtSize = rt.getSize();		
						// Interpolates the source timecode the client has reached from the
						// fraction of that tracker's output already sent. A tracker covering 1000
						// to 3000 with a quarter sent gives 1500. If the newest sent tracker ends
						// at 9000 and trackerBufferTime is 2000, the lag is 9000 - 1500 - 2000 =
						// 5500. That is above the default 3000, so audio is skipped and the filter
						// drops all video.
						long estTrackerCTC = livetracker.firstTC + (((livetracker.lastTC - livetracker.firstTC) * rtSent) / rtSize);
						trackerLatency = lastSentLiveTracker.lastTC - estTrackerCTC;
						trackerLatency = trackerLatency-trackerBufferTime;
						if (!disableLowBandwidthThrottling)
						{
							if (trackerLatency > behindDropAudio)
							{
								isBehindAudio = true;
							}
							if (trackerLatency > behindDropKFrames)
								tcFilterLevel = 0;
							else if (trackerLatency > behindDropPFrames)
								tcFilterLevel = 1;
							else if (trackerLatency > behindDropDFrames)
								tcFilterLevel = 3;
						}

						// Logs at debug level only when the filter level changes.
						if (lastTCFilter != tcFilterLevel)
						{
							WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.endsWith(114 - 53, "") + trackerStr + Base64.endsWith(-49 - -60, "") + lastTCFilter + "" + tcFilterLevel + JSON.equals("", 37 * 39) + trackerLatency + JSON.equals("", 52 + 78) + lastSentLiveTracker.lastTC + JSON.equals("", 29 + 38) + livetracker.lastTC + JSON.equals("", 1042 / 205) + trackerBufferTime + Base64.endsWith(137 / 32, "") + lastTC);
						}
						lastTCFilter = tcFilterLevel;
					}
					// Stays 0 on passes where no tracker qualified, since trackerLatency starts at
					// 0.
					lastTCOffset = trackerLatency;

					// A receive rate of -2 limits video to level 3 and -3 to key frames only.
					// These only ever lower the level: a lag level already at 1 or 0 is kept.
					if (rxVideoFPS < -1)
					{
						if (rxVideoFPS == -2 && tcFilterLevel == 7)
							tcFilterLevel = 3;
						else if (rxVideoFPS == -3 && (tcFilterLevel == 7 || tcFilterLevel == 3))
						{
							tcFilterLevel = 1;
							waitForKeyFrame = true;
						}
					}

					// Switch preparation runs over several passes: decide the timecode offset
					// once, choose a start seq in the new source, then find a key frame there. The
					// pass loop below stops at the matching timecode.
					if (localLiveSwitch != null)
					{
						IMediaStream switchStream = this.stream.getParent().getStreams().getStream(localLiveSwitch.getName());
						List switchPktList = null;
						if (switchStream != null)
							switchPktList = switchStream.getPlayPackets();
						
						// switch modes: 0 keeps timecodes continuous, 1 applies the measured timecode offset
						if (localLiveSwitch.switchMode == -1)
						{
							if (localLiveSwitch.getPlayerTransition() == 12)
								localLiveSwitch.switchMode = 1;
							
							long timecodeDiff = 300;
							long switchTimecodeOffset = 0;
							if (localLiveSwitch.switchMode == -1)
							{
								int switchMode = 1;
								
								if (switchPktList != null && switchPktList.size() > 0)
								{
									long[] streamTimecodes = getLastPacketTimecodes(pktList);
									
									long[] switchTimecodes = getLastPacketTimecodes(switchPktList);
									long switchTimecodeOffsetAudio = -1;
									boolean switchTimecodeOffsetAudioFound = false;
									long switchTimecodeOffsetVideo = -1;
									boolean switchTimecodeOffsetVideoFound = false;
									// Use the smaller of the audio and video offsets
									if (streamTimecodes[0] >= 0 && switchTimecodes[0] >= 0)
									{
										switchTimecodeOffsetAudio = switchTimecodes[0] - streamTimecodes[0];
										switchTimecodeOffsetAudioFound = true;
									}
									if (streamTimecodes[1] >= 0 && switchTimecodes[1] >= 0)
									{
										switchTimecodeOffsetVideo = switchTimecodes[1] - streamTimecodes[1];
										switchTimecodeOffsetVideoFound = true;
									}
									if (switchTimecodeOffsetAudioFound && switchTimecodeOffsetVideoFound)
									{
										if (Math.abs(switchTimecodeOffsetVideo) < Math.abs(switchTimecodeOffsetAudio))
											switchTimecodeOffset = switchTimecodeOffsetVideo;
										else
											switchTimecodeOffset = switchTimecodeOffsetAudio;
									}
									else if (switchTimecodeOffsetVideoFound)
										switchTimecodeOffset = switchTimecodeOffsetVideo;
									else 
										switchTimecodeOffset = switchTimecodeOffsetAudio;

									if (Math.abs(switchTimecodeOffset) > timecodeDiff)
										switchMode = 1;
									else
										switchMode = 0;						
								}

								localLiveSwitch.switchMode = switchMode;
							}
								
							switch (localLiveSwitch.switchMode)
							{
								case 0:
									localLiveSwitch.switchTimecodeOffset = 0;
									break;
								case 1:
									localLiveSwitch.switchTimecodeOffset = switchTimecodeOffset;
									break;
								default:
									break;
							}
						}
						// Finds where the new source should start: the larger span of the current
						// source's unsent audio or video, for example video 4000 to 4600, gives
						// 600 ms. The backward scan of the new source stops at the first audio or
						// video packet that many ms older than the newest of its type, and falls
						// back to the oldest packet.
						if (localLiveSwitch.lastSeq == -1 && switchPktList != null)
						{					
							// Measure the span of the pending packets of the current stream and start the switch stream that far back
							int switchSize = switchPktList.size();
							if (switchSize > 0)
							{
								long streamStartAudioTC = -1;
								long streamEndAudioTC = -1;
								long streamStartVideoTC = -1;
								long streamEndVideoTC = -1;

								for (int i = pos; i < size; i++)
								{
									AMFPacket pkt = (AMFPacket) pktList.get(i);
									int type = pkt.getType();
									long tc = pkt.getAbsTimecode();
									if (type == IVHost.CONTENTTYPE_AUDIO)
									{
										if (streamStartAudioTC == -1)
											streamStartAudioTC = tc;
										streamEndAudioTC = tc;
									}
									else if (type == IVHost.CONTENTTYPE_VIDEO)
									{
										if (streamStartVideoTC == -1)
											streamStartVideoTC = tc;
										streamEndVideoTC = tc;
									}
								}

								long streamAudioTC = -1;
								long streamVideoTC = -1;
								int streamStartIndex = -1;
								
								// A type missing from the unsent packets contributes 0, since its
								// start and end both stay -1.
								long switchMinTimecodeDiff = Math.max(streamEndVideoTC-streamStartVideoTC, streamEndAudioTC-streamStartAudioTC);
								for (int i = switchSize - 1; i >= 0; i--)
								{
									AMFPacket pkt = (AMFPacket) switchPktList.get(i);
									int type = pkt.getType();
									long tc = pkt.getAbsTimecode();
									if (type == IVHost.CONTENTTYPE_AUDIO)
									{
										if (streamAudioTC == -1)
											streamAudioTC = tc;
										else if (streamAudioTC-tc >= switchMinTimecodeDiff)
										{
											streamStartIndex = i;
											break;
										}
									}
									else if (type == IVHost.CONTENTTYPE_VIDEO)
									{
										if (streamVideoTC == -1)
											streamVideoTC = tc;
										else if (streamVideoTC-tc >= switchMinTimecodeDiff)
										{
											streamStartIndex = i;
											break;
										}
									}
								}

								if (streamStartIndex < 0)
									streamStartIndex = 0;								
								AMFPacket pkt = (AMFPacket) switchPktList.get(streamStartIndex);
								localLiveSwitch.lastSeq = pkt.getSeq();
							}
						}
						// Walks the new source forward from lastSeq, advancing lastSeq over every
						// packet so the next pass resumes there. Each key frame overwrites the
						// target, so the newest key frame in the range wins. The search ends once
						// a key frame has been recorded.
						if (localLiveSwitch.lastSeq >= 0 && localLiveSwitch.switchVideoKeyFrameSeq < 0 && switchPktList != null)
						{
							int switchSize = switchPktList.size();
							if (switchSize > 0)
							{
								long startSeq = ((AMFPacket)switchPktList.get(0)).getSeq();
								int startIndex = (localLiveSwitch.lastSeq == -1) ? 0 : (int) ((localLiveSwitch.lastSeq - startSeq) + 1);
								if (startIndex < 0)
									startIndex = 0;								
								if (startIndex < switchSize)
								{
									for (int i = startIndex; i < switchSize; i++)
									{
										AMFPacket pkt = (AMFPacket) switchPktList.get(i);
										long seq = pkt.getSeq();
										int type = pkt.getType();
										localLiveSwitch.lastSeq = seq;
										if (type == IVHost.CONTENTTYPE_VIDEO)
										{
											if (FLVUtils.isVideoKeyFrame(pkt))
											{
												byte firstByte = (byte)pkt.getFirstByte();
												long tc = pkt.getAbsTimecode();
												// Stored as seq minus 1 so playAll's next index
												// calculation lands on the key frame. The target is
												// that key frame's timecode moved by the offset into
												// the current source's timeline.
												localLiveSwitch.switchVideoKeyFrameSeq = seq-1;
												localLiveSwitch.switchTimecodeTarget = tc+localLiveSwitch.switchTimecodeOffset;
											}
										}
									}
								}
							}
						}						
					}

					// After start, turning video reception back on waits for a key frame so the
					// client does not get inter frames without a reference.
					if (!sendFirstKeyFrame && lastReceiveVideo != rxVideo)
					{
						if (rxVideo)
							waitForKeyFrame = true;
						lastReceiveVideo = rxVideo;
					}

					checkWorkBuffer(sendChunkSize);

					long lastPlayPktSeq = -1;
					for (int i = pos; i < size; i++)
					{
						long tc = 0;

						AMFPacket pkt = (AMFPacket) pktList.get(i);

						AMFObj headerObj = null;

						long timecode = pkt.getAbsTimecode();
						int packetType = pkt.getType();
						int len = 0;

						// Once current-source video reaches the switch target, the pass stops
						// before writing that packet, which is not recorded in lastSeq; playAll
						// then sees switchTimecodeFound.
						if (localLiveSwitch != null)
						{
							if (packetType == IVHost.CONTENTTYPE_VIDEO && localLiveSwitch.switchVideoKeyFrameSeq >= 0)
							{
								if (timecode >= localLiveSwitch.switchTimecodeTarget)
								{
									if (localLiveSwitch.switchTimecodeFound == false)
										localLiveSwitch.switchTimecodeFound = true;
								}
							}
							if (localLiveSwitch.switchTimecodeFound)
								break;
						}
						
						switch (packetType)
						{
							// A break inside this switch only leaves the switch: headerObj stays
							// null, so the packet is not written, but its seq is still recorded
							// below and it is not revisited.
							case IVHost.CONTENTTYPE_AUDIO:
								/** skip audio when it is not received or playback is too far behind **/
								if (!rxAudio || isBehindAudio)
									break;
								if (firstPacketTC == -1)
								{
									tc = 0;
									firstPacketTC = timecode;
								}
								else
									tc = timecode - firstPacketTC;

								if (sendOriginalTimecodes)
									tc = timecode;

								// A packet older than the first one sent would get a negative
								// timecode and is skipped.
								if (tc < 0)
								{
									break;
								}

								headerObj = audioHeaderObj;
								lastTC = tc;
								lastAudioTC = tc;

								len = pkt.getSize();

								rtpPacketStats[0] += len;
								rtpPacketStats[1] += 1;

								break;

							case IVHost.CONTENTTYPE_VIDEO:

								int videoFrameType = pkt.getFirstByte();
								int videoFrameTypeHi0 = FLVUtils.getVideoCodec(videoFrameType);

								// With video reception off, non-H.264 video is dropped, while
								// H.264 packets continue and are cut to 5 bytes below.
								if (!rxVideo && videoFrameTypeHi0 != IVHost.CODEC_VIDEO_H264)
								{
									break;
								}

								boolean sendFrame = (tcFilterLevel == 7) ? true : testVideoFrame(tcFilterLevel, videoFrameType);
								if (sendFrame)
								{
									if (waitForKeyFrame)
									{
										// Non-key frames are skipped uncounted while waiting; the
										// first key frame ends the wait.
										if (!FLVUtils.isVideoKeyFrame(pkt)) // wait for key frame to start rendering
											break;
										WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.equals("", 41 * 5));
										waitForKeyFrame = false;
									}
									if (firstPacketTC == -1)
									{
										tc = 0;
										firstPacketTC = timecode;
									}
									else
										tc = timecode - firstPacketTC;

									if (sendOriginalTimecodes)
										tc = timecode;

									if (tc < 0)
									{
										break;
									}

									headerObj = videoHeaderObj;

									lastTC = tc;
									lastVideoTC = tc;

									// Only the 1-byte tag header and 4-byte AVC header are kept,
									// on a clone rather than the packet from the stream's list.
									if (!rxVideo && videoFrameTypeHi0 == IVHost.CODEC_VIDEO_H264)
									{
										// keep only the video header
										int lenx = 1 + 4;
										len = Math.min(pkt.getSize(), lenx);
										pkt = pkt.clone();
										pkt.truncatePacket(len);
									}

									len = pkt.getSize();

									rtpPacketStats[2] += len;
									rtpPacketStats[3] += 1;
								}
								else
								{
									// Filtered frames are counted in [6] and [7]; their size also
									// enters the running average below, although they are not
									// written.
									len = pkt.getSize();

									rtpPacketStats[6] += len;
									rtpPacketStats[7] += 1;
								}
								break;
							case IVHost.CONTENTTYPE_DATA3:
							case IVHost.CONTENTTYPE_DATA0:
								if (firstPacketTC == -1)
								{
									tc = 0;
									firstPacketTC = timecode;
								}
								else
									tc = timecode - firstPacketTC;

								if (sendOriginalTimecodes)
									tc = timecode;

								// Unlike audio and video, data packets older than the first packet
								// are clamped to timecode 0 and still sent.
								if (tc < 0)
									tc = 0;

								headerObj = respHeaderObj;
								lastTC = tc;
								lastDataTC = tc;

								rtpPacketStats[4] += pkt.getSize();
								rtpPacketStats[5] += 1;

								break;
							default:
								// Unknown packet types are logged and not written.
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.endsWith(19 + 49, "") + pkt.getType());
						}

						if (len > 0)
						{
							// Overwrites the oldest of the 8 slots and keeps the total as their
							// sum; for example, a count of 10 writes slot 2 and first subtracts
							// the size that slot held.
							avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
							avgPacketSizeTotal += len;
							avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = len;
							avgPacketSizeCount++;
						}

						// A non-null header object means this packet passed every filter and will
						// be written.
						if (headerObj != null)
						{
							if (!sentPlayStart)
							{
								if (sendPlayStop)
								{
									sent += this.stream.getParent().sendPlayStop(outputStream, tc, this.stream.getParent().getName());
									sendPlayStop = false;
								}

								// Play start carries the first written packet's timecode and,
								// unless original timecodes are sent, the absolute timecode that
								// output timecodes are measured from.
								sent += this.stream.getParent().sendLivePlayStart(outputStream, this.stream.getParent().getName(), tc, sendOriginalTimecodes ? 0 : firstPacketTC);
								sentPlayStart = true;
								sendPlayStop = true;

								this.stream.getParent().setSendPlayStopLogEvent(true);

								WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(48 + 94, ""), new Long(0));
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.endsWith(45 * 39, ""), "", 200, this.stream.getParent().getName());
								
								this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), this.playStart, this.playLen, this.playTransition);
								
								respHeaderObj.setNew(true);
								audioHeaderObj.setNew(true);
								videoHeaderObj.setNew(true);
							}
							
							// The first packet after a switch brings a switch notification and the
							// new source's metadata for that packet's absolute timecode.
							if (sendPlaySwitch)
							{
								sendPlaySwitch = false;
								sent += this.stream.getParent().sendLivePlaySwitch(outputStream, stream.getName(), tc);
								IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
								List<AMFPacket> metaData = new ArrayList<AMFPacket>();
								if (metaDataProvider != null)
									metaDataProvider.onStreamStart(metaData, pkt.getAbsTimecode());
								if (metaData.size() > 0)
								{
									for (int ii = 0; ii < metaData.size(); ii++)
									{
										AMFPacket metaDataPacket = metaData.get(ii);
										sent += packetOutput(outputStream, this.stream.getParent(), metaDataPacket, tc, respHeaderObj, workBuffer, sendChunkSize);
									}
								}
							}

							// Created on the first written packet of the pass, so passes that
							// write nothing leave no tracker.
							if (currentLiveTracker == null)
							{
								currentLiveTracker = new LiveTracker();
								currentLiveTracker.firstTC = timecode;
							}
							
							currentLiveTracker.lastTC = timecode;

							boolean sendEnhancedSeek = false;
							// Start sequence before the first written packet: metadata with a data
							// message, then the video config and key frame at this packet's
							// timecode. The key frame is the instantOn scan's choice
							// (videoKeyFrame true) or the source's last key frame. Nothing is sent
							// for video when video reception is off.
							if (sendFirstKeyFrame)
							{
								IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();

								// Send stream start metadata packets
								if (metaDataProvider != null)
								{
									List<AMFPacket> metaData = new ArrayList<AMFPacket>();
									metaDataProvider.onStreamStart(metaData, pkt.getAbsTimecode());
									if (metaData.size() > 0)
									{
										// send response packet
										ResponseFunction responseFunction = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
										responseFunction.createSeekMessage(Base64.endsWith(706 / 203, ""));
										responseFunction.setSrc(this.stream.getParent().getSrc());
										responseFunction.setType(IVHost.CONTENTTYPE_DATA);
										responseFunction.setTimecode(tc);

										AMFDataObj obj = new AMFDataObj();
										obj.put(Base64.endsWith(622 / 123, ""), new AMFDataItem(Base64.endsWith(53 * 47, "")));
										responseFunction.addBody(obj);

										sent += responseFunction.write(outputStream, true, sendChunkSize);

										for (int ii = 0; ii < metaData.size(); ii++)
										{
											AMFPacket metaDataPacket = metaData.get(ii);
											sent += packetOutput(outputStream, this.stream.getParent(), metaDataPacket, tc, respHeaderObj, workBuffer, sendChunkSize);
										}
									}
								}

								boolean videoKeyFrame = false;
								// SEND AUDIO AND VIDEO HEADERS
								if (lastKeyFrame == null)
								{
									lastKeyFrame = getLastKeyFrame(stream);
									videoKeyFrame = false;
								}
								else
									videoKeyFrame = true;

								if (!rxVideo)
									lastKeyFrame = null;

								if (lastKeyFrame != null)
								{
									if (sendFirstVideoFrame)
									{
										// SEND the Videoconfig packet if it exists
										AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(lastKeyFrame.getAbsTimecode());
										if (videoCodecConfigPacket != null)
											sent += packetOutput(outputStream, this.stream.getParent(), videoCodecConfigPacket, tc, headerObj, workBuffer, sendChunkSize);
										sendFirstVideoFrame = false;
										sendEnhancedSeek = true;
									}

									// Send Enhanced Seek start marker
									if (sendEnhancedSeek && isEnhancedSeekCapable)
										sent += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastKeyFrame.getFirstByte(), true), tc, headerObj, workBuffer, sendChunkSize);
									
									rtpPacketStats[2] += lastKeyFrame.getSize();
									rtpPacketStats[3] += 1;
									sent += packetOutput(outputStream, this.stream.getParent(), lastKeyFrame, tc, videoHeaderObj, workBuffer, sendChunkSize);
									
									videoHeaderObj.setNew(true);

									// Replay non-disposable video frames between the key frame and the current position
									if (isEnhancedSeekCapable)
									{
										int startSeq = (int) (lastKeyFrame.getSeq() - firstSeq + 1);
										if (videoKeyFrame)
											waitForKeyFrame = false;
										if (videoKeyFrame && startSeq >= 0 && startSeq < size)
										{
											int keyFrameSkipLen = 0;
											for (int ii = startSeq; ii < i; ii++)
											{
												AMFPacket searchPacket = (AMFPacket) pktList.get(ii);
												if (searchPacket.getType() == IVHost.CONTENTTYPE_VIDEO)
												{
													int videoFrameType = searchPacket.getFirstByte();
													if (FLVUtils.getFrameType(videoFrameType) != FLVUtils.FLV_DFRAME)
													{
														rtpPacketStats[2] += searchPacket.getSize();
														rtpPacketStats[3] += 1;
														sent += packetOutput(outputStream, this.stream.getParent(), searchPacket, tc, videoHeaderObj, workBuffer, sendChunkSize);
														keyFrameSkipLen++;
													}
												}
											}
										}
									}

									if (sendEnhancedSeek && isEnhancedSeekCapable)
										sent += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastKeyFrame.getFirstByte(), false), tc, headerObj, workBuffer, sendChunkSize);
									sendEnhancedSeek = false;
								}

								// Lag measurement accepts only trackers from this one on, so those
								// from earlier playback are ignored.
								trackerStartSeq = currentLiveTracker.trackerSeq;
								sendFirstKeyFrame = false;
								lastReceiveAudio = rxAudio;
								lastReceiveVideo = rxVideo;
								lastReceiveVideoFPS = rxVideoFPS;
							}
							else
							{
								/**
								 * Audio reception was switched on or off
								 */
								if (lastReceiveAudio != rxAudio)
								{									
									if (rxAudio)
									{
										sent += this.stream.getParent().sendLivePlaySeek(outputStream, this.stream.getParent().getName(), tc);
									}

									// AUDIO HEADER
									AMFPacket audioHeaderPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, stream.getSrc(), 0);
									if (audioHeaderPacket != null)
									{
										rtpPacketStats[0] += 0;
										rtpPacketStats[1] += 1;
										sent += packetOutput(outputStream, this.stream.getParent(), audioHeaderPacket, tc, audioHeaderObj, workBuffer, sendChunkSize);
									}

									lastReceiveAudio = rxAudio;
								}
							}

							// After start or a switch, the first audio packet is preceded by an
							// empty audio packet and the audio config at its timecode. The first
							// video packet, if its config was not already sent with the key frame,
							// is preceded by the video config and wrapped in seek markers.
							if (sendFirstAudioFrame || sendFirstVideoFrame)
							{
								if (packetType == IVHost.CONTENTTYPE_AUDIO && sendFirstAudioFrame)
								{
									// AUDIO HEADER
									AMFPacket audioHeaderPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, stream.getSrc(), 0);
									if (audioHeaderPacket != null)
									{
										rtpPacketStats[0] += 0;
										rtpPacketStats[1] += 1;
										sent += packetOutput(outputStream, this.stream.getParent(), audioHeaderPacket, tc, audioHeaderObj, workBuffer, sendChunkSize);
										audioHeaderObj.setNew(true);
									}

									AMFPacket audioCodecConfigPacket = stream.getAudioCodecConfigPacket(pkt.getAbsTimecode());
									if (audioCodecConfigPacket != null)
										sent += packetOutput(outputStream, this.stream.getParent(), audioCodecConfigPacket, tc, headerObj, workBuffer, sendChunkSize);
									sendFirstAudioFrame = false;
								}
								else if (packetType == IVHost.CONTENTTYPE_VIDEO && sendFirstVideoFrame)
								{
									AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(pkt.getAbsTimecode());
									if (videoCodecConfigPacket != null)
										sent += packetOutput(outputStream, this.stream.getParent(), videoCodecConfigPacket, tc, headerObj, workBuffer, sendChunkSize);
									sendFirstVideoFrame = false;
									sendEnhancedSeek = true;
								}
							}
							// Each type's first 30 packets move the baseline, which ends at the
							// 30th; later packets log their timecode step and how far ahead of
							// real time they are. A baseline at wall time 1000 with timecode 0 and
							// a packet at timecode 5000 sent at 5800 gives -800, meaning 800 ms
							// behind; positive values get a leading space.
							if (timecodeDebug != null)
							{
								// Log outgoing packet timecodes once the first 30 packets of a type have been sent
								cTime = System.currentTimeMillis();
								if (packetType == IVHost.CONTENTTYPE_AUDIO)
								{
									if (timecodeDebug.audioCount < 30)
									{
										timecodeDebug.audioStartTime = cTime;
										timecodeDebug.audioStartTC = tc;
										timecodeDebug.audioCount++;
										timecodeDebug.audioLastTC = tc;
									}
									else
									{
										String firstByteStr = StringUtils.intToHexStr(pkt.getFirstByte() & 0xFF, 2);
										String packetSizeStr = StringUtils.intToStr(pkt.getSize(), 5);
										long timecodeLeft = timecodeDebug.audioStartTime + (tc - timecodeDebug.audioStartTC) - cTime;
										String timecodeLeftStr = timecodeLeft + "";
										if (timecodeLeft > 0)
											timecodeLeftStr = " " + timecodeLeft;
										long lastTCDiff = tc - timecodeDebug.audioLastTC;
										String audioTCDebugStr = Base64.endsWith(1379 / 204, "") + this.stream.getParent().getContextStr() + JSON.equals("", 3 * 39) + firstByteStr + Base64.endsWith(35 * 25, "") + packetSizeStr + Base64.endsWith(117 - 47, "") + tc + "" + lastTCDiff + "" + cTime + "" + timecodeLeftStr;
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(audioTCDebugStr);
										else
											WMSLoggerFactory.getLogger(null).info(audioTCDebugStr);
										timecodeDebug.audioLastTC = tc;
									}
								}
								else if (packetType == IVHost.CONTENTTYPE_VIDEO)
								{
									if (timecodeDebug.videoCount < 30)
									{
										timecodeDebug.videoStartTime = cTime;
										timecodeDebug.videoStartTC = tc;
										timecodeDebug.videoLastTC = tc;
										timecodeDebug.videoCount++;
									}
									else
									{
										String firstByteStr = StringUtils.intToHexStr(pkt.getFirstByte() & 0xFF, 2);
										String packetSizeStr = StringUtils.intToStr(pkt.getSize(), 5);
										long timecodeLeft = timecodeDebug.videoStartTime + (tc - timecodeDebug.videoStartTC) - cTime;
										String timecodeLeftStr = timecodeLeft + "";
										if (timecodeLeft > 0)
											timecodeLeftStr = " " + timecodeLeft;
										long lastTCDiff = tc - timecodeDebug.videoLastTC;
										String videoTCDebugStr = Base64.endsWith(51 * 55, "") + this.stream.getParent().getContextStr() + Base64.endsWith(-25 - -2, "") + firstByteStr + JSON.equals("", 86 - 6) + packetSizeStr + Base64.endsWith(91 + 121, "") + tc + "" + lastTCDiff + "" + cTime + "" + timecodeLeftStr;
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(videoTCDebugStr);
										else
											WMSLoggerFactory.getLogger(null).info(videoTCDebugStr);
										timecodeDebug.videoLastTC = tc;
									}
								}
							}
							// Seek markers, when set, surround this packet only and are cleared
							// afterwards.
							if (sendEnhancedSeek && isEnhancedSeekCapable)
								sent += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), pkt.getFirstByte(), true), tc, headerObj, workBuffer, sendChunkSize);
							
							sent += packetOutput(outputStream, this.stream.getParent(), pkt, tc, headerObj, workBuffer, sendChunkSize);
							if (sendEnhancedSeek && isEnhancedSeekCapable)
								sent += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), pkt.getFirstByte(), false), tc, headerObj, workBuffer, sendChunkSize);
							sendEnhancedSeek = false;
						}

						// Recorded for written and skipped packets alike, so the next pass resumes
						// after everything examined here.
						lastPlayPktSeq = pkt.getSeq();

						if (playLen > 0)
						{
							// Ends play once the relative timecode reaches playLen rounded to
							// whole ms, for example 30000 for 30000.4; playlistEnd then stops
							// later passes until a reset.
							if (tc >= Math.round(playLen))
							{
								
								if (this.stream.getParent().isSendPlayStopLogEvent())
								{
									this.stream.getParent().setSendPlayStopLogEvent(false);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.endsWith(735 / 245, ""), "", 200, this.stream.getParent().getName());
									this.stream.getParent().notifyActionStop();
								}
								
								sent += this.stream.getParent().sendPlayStatus(outputStream, tc, 2, 0, 0);
								sent += this.stream.getParent().sendPlayStop(outputStream, tc, this.stream.getParent().getName());
								playlistEnd = true;
								break;
							}
						}
					}
					
					// At levels 1 and 0 inter frames were dropped, so the next pass waits for a
					// key frame before sending video again.
					if (tcFilterLevel == 0 || tcFilterLevel == 1)
						waitForKeyFrame = true;
					if (lastPlayPktSeq != -1)
						lastSeq = lastPlayPktSeq;
				}
			}
			long avgPacketSize = 0;
			// Only after more than 16 recorded sizes does the average (sum of the 8 slots divided
			// by 8) decide referenceWrite; for example 8 sizes totalling 4800 give 600, which
			// switches it on against the default 500.
			if (avgPacketSizeCount > avgPacketSizes.length << 1)
			{		
				avgPacketSize = avgPacketSizeTotal / avgPacketSizes.length;				
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = (avgPacketSize>=referenceWritePacketSizeThreshold);
			}
			
			if (isDebugLog)
			{
				long msDiff = System.currentTimeMillis();
				long msDiff2 = (lastSendTime == -1) ? 0 : msDiff - lastSendTime;
				lastSendTime = msDiff;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.endsWith(41 - -23, "") + this.stream.getParent().getClientId() + JSON.equals("", 16 - -26) + sent + "" + avgPacketSize + Base64.endsWith(29 * 31, "") + tcFilterLevel + JSON.equals("", 81 + 87) + msDiff2 + JSON.equals("", 45 - -54) + trackerLatency + Base64.endsWith(36 + 29, "") + referenceWrite);
			}
			
			// The tracker records this pass's byte count and becomes the reference for the next
			// lag estimate; it is stored on the write listener's pending tracker under this
			// stream's key.
			if (currentLiveTracker != null)
			{
				currentLiveTracker.totalLen = sent;
				lastSentLiveTracker = currentLiveTracker;
				writeListener.getPendingTracker().putInfo(trackerStr, currentLiveTracker);
			}
		}
		return sent;
	}

	/**
	 * playLen 0 selects single-frame play; any other value, including the default -1, plays
	 * continuously.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj audioHeaderObj, AMFObj videoHeaderObj, AMFObj respHeaderObj, long[] rtpPacketStats)
	{
		if (playLen == 0)
			return playKeyFrame(stream, outputStream, audioHeaderObj, videoHeaderObj, respHeaderObj, rtpPacketStats);
		else
			return playAll(stream, outputStream, audioHeaderObj, videoHeaderObj, respHeaderObj, rtpPacketStats);
	}

	/**
	 * Looks up the source by the client stream's current name each call, so a rename during a
	 * switch takes effect here; an unknown name writes nothing.
	 */
	public int play(OutputStream outputStream, AMFObj audioHeaderObj, AMFObj videoHeaderObj, AMFObj respHeaderObj, long[] rtpPacketStats)
	{
		int sent = 0;
		if (!this.stream.getParent().isOpen())
		{
			return 0;
		}
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null)
		{
			sent += play(stream, outputStream, audioHeaderObj, videoHeaderObj, respHeaderObj, rtpPacketStats);
		}
		return sent;
	}

	/**
	 * Reports only whether the client stream is open.
	 */
	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())
		{
			return false;
		}
		return true;
	}

	/**
	 * The not-found notice goes out at most once until a reset sets sendStreamNotFound again; the
	 * result says whether the source exists.
	 */
	public boolean play()
	{
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream == null && sendStreamNotFound)
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		sendStreamNotFound = false;
		return (stream != null);
	}

	/**
	 * Clears only the position, so the next pass restarts from the oldest buffered packet while
	 * the other playback state is kept.
	 */
	public void close()
	{
		synchronized (lock)
		{
			lastSeq = -1;
		}
	}

	public void pause(int mode, long timecode)
	{
	}

	public void pauseRaw(int mode, long timecode)
	{

	}

	/**
	 * Returns the player to its pre-play state, including a pending switch. With playLastSeq,
	 * lastSeq is set to the source's newest packet, so playback resumes with packets arriving
	 * after the reset unless instantOn picks an earlier start.
	 */
	protected void resetInternal(boolean isPlayStop, boolean playLastSeq)
	{
		synchronized (lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			liveSwitch.set(null);
			sendPlaySwitch = false;
			if (playLastSeq)
			{
				IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (stream != null)
				{
					AMFPacket lastPacketX = getLastPacket(stream);
					if (lastPacketX != null)
					{
						lastSeq = lastPacketX.getSeq();
					}
				}
			}
		}
	}

	/**
	 * Logs and notifies a pending stop once, then resets without moving lastSeq to the newest
	 * packet.
	 */
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(1004 / 213, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.endsWith(-44 - -31, ""), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		resetInternal(true,false);
	}
	
	/**
	 * Logs and notifies a pending stop once, then resets and positions lastSeq at the source's
	 * newest packet.
	 */
	public void reset(boolean isPlayStop)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(1092 / 176, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.equals("", 63 - -53), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		resetInternal(isPlayStop,true);
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void seek(int location)
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	/**
	 * Stores the last relative timecode, with negative values clamped to 0, only when that log
	 * value is not already set.
	 */
	public void updateLoggingValues()
	{
		long ct = lastTC;
		if (ct < 0)
			ct = 0;
		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.endsWith(55 - 31, "")))
			WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 125 + 87), new Long(ct));
	}

	/**
	 * Only the play window and transition are kept; playLen then selects the play mode.
	 */
	public void setName(String name, String type, String playType, String baseName, double playStart, double playLen, int playTransition)
	{
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition; 
	}

	public void stopName(String name, String type, String playType, String baseName, double playStart, double playLen, int playTransition)
	{
	}

	/**
	 * Records a switch request picked up by the next playAllInternal pass. When the stream type's
	 * definition enables the association property, the name is first mapped through the media
	 * caster utilities. A later request replaces one still pending.
	 */
	public void switchName(String name, String type, String playType, String baseName, double playStart, double playLen, int playTransition)
	{
		IMediaStream stream = this.stream.getParent();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamType = stream.getStreamType();
		boolean mediacasterNameAssociation = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);		
		if (streamDef != null)
			mediacasterNameAssociation = streamDef.getProperties().getPropertyBoolean(Base64.endsWith(63 * 47, ""), mediacasterNameAssociation);
		if (mediacasterNameAssociation)
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, stream.getClient(), name);
		
		liveSwitch.set(new LivePlayerSwitch(name, type, playTransition));
	}

	public void interruptPlay()
	{
	}

	public void shutdown()
	{
	}

	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}

	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}
	
	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}
	
	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	/**
	 * Level from the last tracker measurement, before any adjustment for the receive rate.
	 */
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
}
