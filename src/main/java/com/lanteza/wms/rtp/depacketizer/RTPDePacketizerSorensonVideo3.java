/*
 * Turns RTP packets on a video track into state updates and debug output, with no frames written
 * out. Each RTP packet is fed to the receiver-report handler and then checked against the expected
 * SSRC. An accepted packet has its padding removed, updates the sequence tracker and timestamp
 * rollover, and tags the track with the Spark video codec. It is then dumped to standard output,
 * and a bit reader is placed at the payload to read its first few bits. RTCP packets go to the
 * shared RTCP handler after their own SSRC check. startup must run before getAdjTimecode is
 * queried, because it registers this object as the timecode provider of the RTCP listener.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider 
{
	/**
	 * Fed every packet that passes the SSRC check; its longValue() appears in the standard-output
	 * trace.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Stays -1 until assigned; getAdjTimecode treats -1 as "no timecode yet".
	 */
	private long timecode = -1;

    private RTCPEventHandlerGeneric rtcpTimecodeHandler = new RTCPEventHandlerGeneric();
    /**
     * Receives the 32-bit RTP timestamp of each accepted packet.
     */
    private RolloverLong timestampRollover = new RolloverLong(32);
    private boolean waitForFirstEnd = false;
    
	public RTPDePacketizerSorensonVideo3()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (this.debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 19 * 37));
		}
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			// Matching is case-insensitive and only on a prefix of the sample type, so longer
			// sample type names with the same start also match.
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.equals("", 8 - 10)))
				return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(address, rtpTrack, buffer, offset, length);
		
		if (this.debugLog)
		{
			int showLength = Math.min(length, 16);
			
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(311 / 58, "") + rtpTrack.getTrackId() + "" + length + Base64.endsWith(-3 - 22, "") + DebugUtils.formatBytesShort(buffer, offset, showLength) + "");
		}
		
		// Packets from an unexpected SSRC stop here and never reach rtcpHandler.
		if (!checkRTCPSSRC(address, rtpTrack, buffer, offset, length))
			return;
		
		this.rtcpHandler.handleRTCPPacket(address, rtpTrack, buffer, offset, length);
	}
	
	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(address, rtpTrack, buffer, offset, length);
		
		if (this.debugLog)
		{
			int showLength = Math.min(length, 16);
			
			WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 284 / 83) + rtpTrack.getTrackId() + "" + length + JSON.equals("", 412 / 109) + DebugUtils.formatBytesShort(buffer, offset, showLength) + "");
		}
		
        // Runs before the SSRC check, so it sees every packet, including ones dropped just below.
        receiverReportHandler.handleRTPPacket(address, rtpTrack, buffer, offset, length);

		if (!checkRTPSSRC(address, rtpTrack, buffer, offset, length))
			return;
		
		// Padding goes first, so the sequence tracker and the payload parse both use the shortened
		// length.
		length = removeRTPPadding(buffer, offset, length);
		
		sequence.handleRTPPacket(rtpTrack, buffer, offset, length);
		// Bytes 4 to 7 of the RTP fixed header hold the 32-bit media timestamp.
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
        this.timestampRollover.set(timestamp);
		
		rtpTrack.getTimescale();
		
		setVideoCodecId(rtpTrack, IVHost.CODEC_VIDEO_SPARK);

		try
		{
			System.out.println(DebugUtils.formatBytes(buffer, offset, Math.min(length, 128)));
			System.out.println(Base64.endsWith(142/31, "") + this.timestampRollover.get() + JSON.equals("", 389 / 111) + length + Base64.endsWith(-11 - 33, "") + this.sequence.longValue());

			// Skip the RTP header
			int payloadOffset = skipRTPExtensions(buffer, offset, length, 12);

			// Get ready to parse
			BitReader bitReader = new BitReader(buffer,offset+length);
			
			// BitReader positions are in bits, so the absolute byte position is shifted left by 3;
			// for example offset 0 with a 12-byte header skips 96 bits.
			bitReader.skip((offset + payloadOffset) << 3);
			
			// Skips one bit, then reads three single bits in turn without keeping their values.
			bitReader.skip(1);
			
			bitReader.getInt(1);

			bitReader.getInt(1);

			bitReader.getInt(1);
		}
		catch(Exception ex)
		{
			// Any exception from the dump or the bit reads is logged as an error, and the packet
			// gets no further handling.
			WMSLoggerFactory.getLogger(null).error(JSON.equals("", 1024 / 242) + ex.toString());
		}
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		this.waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		// The provider must be set before the listener is added so that RTCP events can query
		// getAdjTimecode.
		this.rtcpTimecodeHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(rtcpTimecodeHandler);
		
		setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (this.timecode != -1)
		{
			// A value is returned only once the RTCP handler reports time sync for this timecode;
			// otherwise the result is -1.
			if (this.rtcpHandler.isTimeSyncReady(rtpTrack, this.timecode))
				return this.rtcpHandler.convertTimeSyncTimecode(this.timecode, rtpTrack.getTimescale());
		}
			
		return -1L;
	}
}
