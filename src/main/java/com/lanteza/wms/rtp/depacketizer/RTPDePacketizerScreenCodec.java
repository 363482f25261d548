/*
 * Reassembles screen-codec video frames from RTP packets. The first payload byte carries
 * start-of-frame, end-of-frame, frame type and codec-variant bits, and the data after the 2-byte
 * payload header is appended to the open RTPPacket. Collection begins only at a start-of-frame
 * packet that has no sequence gap before it. At end-of-frame the frame is written with an
 * RTCP-synchronized timecode if time sync is ready, and discarded otherwise. startup registers the
 * timecode handler with rtcpHandler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private long timecode = -1;
	private RTCPEventHandlerGeneric timecodeHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	private RTPPacket currentPacket = null;
	/**
	 * Sequence of the previous packet, -1 before any; a gap forces waitingForStart.
	 */
	private long lastSequence = -1;
	/**
	 * True until a start-of-frame packet arrives after a gap or at stream start; packets are
	 * discarded while it is set.
	 */
	private boolean waitingForStart = true;

	public RTPDePacketizerScreenCodec()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(27 * 23, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			// The sample type is matched as a case-insensitive prefix; a null sample type is
			// rejected.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.endsWith(-8 - 19, "")))
				return true;
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress fromSocketAddress, RTPTrack track, byte[] data, int offs, int len)
	{
		super.handleRTCPPacket(fromSocketAddress, track, data, offs, len);

		if (debugLog)
		{
			int length = Math.min(len, 16);

			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(-16 - -32, "") + track.getTrackId() + "" + len + JSON.equals("", 59 * 37) + DebugUtils.formatBytesShort(data, offs, length) + "");
		}

		if (!checkRTCPSSRC(fromSocketAddress, track, data, offs, len))
			return;

		rtcpHandler.handleRTCPPacket(fromSocketAddress, track, data, offs, len);
	}

	private final void clearPacket()
	{
		currentPacket = null;
	}

	/**
	 * Only the first packet of a frame sets its codec, frame type and timecode; later arguments
	 * are ignored while a frame is open. Codec 0 maps to CODEC_VIDEO_SCREEN and any other value to
	 * CODEC_VIDEO_SCREEN2.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int video_codec, int frame_type)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(IVHost.CONTENTTYPE_VIDEO);
			currentPacket.setCodec(video_codec == 0 ? IVHost.CODEC_VIDEO_SCREEN : IVHost.CODEC_VIDEO_SCREEN2);
			currentPacket.setFrameType(frame_type);
			currentPacket.setTimecode(timecode);
		}

		return currentPacket;
	}

	public void handleRTPPacket(SocketAddress fromSocketAddress, RTPTrack track, byte[] packetData, int packetOffset, int packetLength)
	{
		super.handleRTPPacket(fromSocketAddress, track, packetData, packetOffset, packetLength);

		if (debugLog)
		{
			int length = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 49 * 45) + track.getTrackId() + "" + packetLength + JSON.equals("", -59 - 30) + DebugUtils.formatBytesShort(packetData, packetOffset, length) + "");
		}

		receiverReportHandler.handleRTPPacket(fromSocketAddress, track, packetData, packetOffset, packetLength);

		if (!checkRTPSSRC(fromSocketAddress, track, packetData, packetOffset, packetLength))
			return;

		packetLength = removeRTPPadding(packetData, packetOffset, packetLength);
		sequence.handleRTPPacket(track, packetData, packetOffset, packetLength);

		long timestampLong = BufferUtils.byteArrayToLong(packetData, packetOffset + 4, 4);
		timestamp.set(timestampLong);

		int timescale = track.getTimescale();

		try
		{
			int payloadOffset = 12;
			payloadOffset = skipRTPExtensions(packetData, packetOffset, packetLength, payloadOffset);

			// Example header byte 0x68: start (0x40) and end (0x20) are both set, frame type is
			// (0x68 >> 3) & 3 = 1 and codec is (0x68 >> 1) & 3 = 0.
			boolean startOfFrame = (packetData[packetOffset + payloadOffset + 0] & 0x40) == 0x40;
			boolean endOfFrame = (packetData[packetOffset + payloadOffset + 0] & 0x20) == 0x20;
			int frameType = (packetData[packetOffset + payloadOffset + 0] >> 3) & 0x3;
			int videoCodec = (packetData[packetOffset + payloadOffset + 0] >> 1) & 0x3;
			int headerLength = 2;

			setVideoCodecId(track, videoCodec == 0 ? IVHost.CODEC_VIDEO_SCREEN : IVHost.CODEC_VIDEO_SCREEN2);

			RTPPacket packet = null;
			// The first packet or any sequence gap forces a wait, but a start-of-frame packet
			// clears it in the same call, so that packet is kept.
			if (lastSequence == -1 || (lastSequence + 1 != sequence.longValue()))
				waitingForStart = true;

			if (waitingForStart && startOfFrame)
				waitingForStart = false;

			// Any packet that arrives while waiting also discards the partial frame.
			if (waitingForStart)
				this.clearPacket();
			else
			{
				packet = this.getOrCreatePacket(this.timestamp.get(), videoCodec, frameType);
				PacketFragment fragment = new PacketFragment(packetData, packetOffset + payloadOffset + headerLength, packetLength - (payloadOffset + headerLength));
				packet.addFragment(fragment);
			}

			if (packet != null && endOfFrame)
			{
				// Sync is checked against the frame's first timecode, while the written timecode
				// is converted from the current packet's timestamp. An unsynced frame is dropped.
				boolean isSync = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				if (!isSync)
				{
					this.clearPacket();
				}
				else
				{
					long adjtimecode = rtcpHandler.convertTimeSyncTimecode(this.timestamp.get(), timescale);

					if (debugLog)
						packet.setDebugLog(true);

					packet.write(track, adjtimecode);

					this.clearPacket();
				}

				if (!isSync)
					this.checkRTCPMissingWarning();
			}

			// Updated for dropped packets as well, so one gap forces only one wait; an exception
			// skips this update.
			lastSequence = sequence.longValue();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith(-22 - 3, "") + ex.toString());
		}
	}

	/**
	 * Registers this object as timecode provider for RTCP events; waitForFirstEnd is copied from
	 * the track.
	 */
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();

		timecodeHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeHandler);

		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 unless timecode has been set and RTCP time sync covers it.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (timecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, timecode))
			{
				return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
			}
		}
		return -1;
	}

}
