/*
 * Rebuilds MPEG-4 video frames from RTP by collecting every packet with the same RTP timestamp
 * into one RTPPacket. The entire payload after the RTP header and extensions is appended. When a
 * new timestamp arrives, the previous group is finished: the codec configuration is taken from the
 * track, or failing that from the group. It is written to the track once. The group is passed to
 * MPEG4Utils.formatPacket and written with the RTCP-converted timecode only when that returns
 * true. The first group is discarded, and payloads arriving before RTCP time sync are not stored.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Group for the current RTP timestamp. It is flushed and cleared when a different timestamp
	 * arrives.
	 */
	private RTPPacket packet = null;

	private boolean waitForFirstEnd = false;

	private long adjTimecode = -1;

	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * Set until the first group has been flushed; that group is never written.
	 */
	private boolean firstPacket = true;
	private byte[] codecConfig = null;
	/**
	 * Cleared once the codec config has been sent, so it goes out at most once.
	 */
	private boolean sendCodecConfig = true;

	public RTPDePacketizerRFC3106MPEG4()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(23*11, ""));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.equals("", -57 - -6)))
			{
				return true;
			}
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress sockAddress, RTPTrack track, byte dataBytes[], int offset, int length)
	{
		super.handleRTCPPacket(sockAddress, track, dataBytes, offset, length);
		
		if (debugLog)
		{
			int packetDumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.equals("", -41-15)+track.getTrackId() + "" + length+JSON.equals("", -38 - -41)+DebugUtils.formatBytesShort(dataBytes, offset, packetDumpLength)+"");
		}
		
		if (!checkRTCPSSRC(sockAddress, track, dataBytes, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(sockAddress, track, dataBytes, offset, length);
		return;
	}
	
	/**
	 * The group's timecode is fixed at creation. It starts with frame type 2, which this class
	 * does not change, though formatPacket may.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet==null)
		{
			packet = new RTPPacket();
			packet.setType(IVHost.CONTENTTYPE_VIDEO);
			packet.setCodec(IVHost.CODEC_VIDEO_MPEG4);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
		
		return packet;
	}
		
	public void handleRTPPacket(SocketAddress sockAddress, RTPTrack track, byte dataBytes[], int offset, int length)
	{
		super.handleRTPPacket(sockAddress, track, dataBytes, offset, length);
		
		if (debugLog)
		{
			int packetDumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(28+71, "")+track.getTrackId() + "" + length+JSON.equals("", -14+96)+DebugUtils.formatBytesShort(dataBytes, offset, packetDumpLength)+"");
		}
    	
		receiverReportHandler.handleRTPPacket(sockAddress, track, dataBytes, offset, length);
		
		if (!checkRTPSSRC(sockAddress, track, dataBytes, offset, length))
			return;

		length = removeRTPPadding(dataBytes, offset, length);
		sequence.handleRTPPacket(track, dataBytes, offset, length);
		long curTimestamp = BufferUtils.byteArrayToLong(dataBytes, offset+4, 4);
		timestamp.set(curTimestamp);
    	
		int bytesPerHz = track.getTimescale();
		this.setVideoCodecId(track, IVHost.CODEC_VIDEO_MPEG4);
		
		long curPacketTimecode = this.timestamp.get();
		// A timestamp change closes the previous group. Packets with equal timestamps keep adding
		// to it.
		if (packet != null && packet.getTimecode() != curPacketTimecode)
		{
			if (!firstPacket)
			{
				long timecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), bytesPerHz);
				
				if (codecConfig == null)
				{
					if (codecConfig == null)
						codecConfig = track.getConfigBytes();
					if (codecConfig == null)
						codecConfig = MPEG4Utils.extractCodecBytes(packet);
					if (codecConfig != null)
					{
						MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (configInfo != null)
							WMSLoggerFactory.getLogger(null).info(Base64.endsWith(185/60, "")+configInfo.toString());
					}
				}

				if (codecConfig != null && sendCodecConfig)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
		    		// Also stores the config on the track and resets the stream's sent-metadata
		    		// flag, so it is announced ahead of the frames.
		    		RTPUtils.writeCodecConfig(track, 10, timecode, codecConfig);
					sendCodecConfig = false;
				}
				
				boolean isKeyframe = MPEG4Utils.formatPacket(packet, codecConfig);
				
				// Groups for which formatPacket returns false, or that arrive before any config is
				// known, are dropped.
				if (codecConfig != null && isKeyframe)
				{
					packet.write(track, timecode);
				}
			}
			
			firstPacket = false;
			// Cleared whether or not the group was written.
			packet = null;
		}
		
		// Opens the group for this packet's timestamp before its payload is added.
		getOrCreatePacket(curPacketTimecode);

    	try
    	{
	    	int bytes = 0;
	    	// No payload-specific header is parsed here. bytes stays 0, so the data starts right
	    	// after the RTP header and extensions.
	    	int headerLen = skipRTPExtensions(dataBytes, offset, length, 12);

	    	if (packet != null)
	    	{
	    		boolean isSyncTime = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
	    		// Before time sync is ready, payloads are skipped and the missing-RTCP warning is
	    		// checked. The group is still flushed, possibly empty, later.
	    		if (!isSyncTime)
	    		{
		    		if (!isSyncTime)
		    			checkRTCPMissingWarning();
		    	}
		    	else
		    	{
		    		int packetLen = length-(headerLen+bytes);
		    		// An empty payload adds no fragment.
		    		if (packetLen>0)
		    		{
		    			packet.addFragment(new PacketFragment(dataBytes, offset+headerLen+bytes, packetLen));
		    		}
		    	}
	    	}
    	}
    	catch (Exception ex)
    	{
	    	WMSLoggerFactory.getLogger(null).error(Base64.endsWith(-58 - -7, "")+ex.toString());
    	}
	}

	@Override
	public void startup(RTPTrack track)
	{
		this.waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 while adjTimecode is -1 or time sync is not ready for it; otherwise the
		// RTCP-converted value.
		if (adjTimecode != -1L)
		{
			if (rtcpHandler.isTimeSyncReady(track, adjTimecode))
			{
				int bytesPerHz = track.getTimescale();
				return rtcpHandler.convertTimeSyncTimecode(adjTimecode, bytesPerHz);
			}
		}
		
		return -1L;
	}
}
