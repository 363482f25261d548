/*
 * Reassembles VP8 video frames from RTP packets. A frame ends at the packet whose RTP marker bit
 * is set and is then passed to sendPacket. Sequence continuity is checked against lastSequence. A
 * forward jump, or more than 30 consecutive out-of-order packets, puts the depacketizer into
 * waitingForKeyFrame. In that state packets are discarded up to the next marker packet, and normal
 * assembly resumes with the packet after it. A repeated or older sequence number is dropped as a
 * possible retransmit. keyFrameTimecode follows the last accepted packet and feeds getAdjTimecode,
 * which the RTCP listener queries after startup.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    public static final int FLAGS_ISFIRST = 0x80;
    public static final int FLAGS_ISLAST = 0x40;
    public static final int FLAGS_ISKEY = 0x01;
    
	private RTPSequence sequence = new RTPSequence();

	/**
	 * The frame being built, or null between frames. Its timecode comes from the first fragment
	 * added.
	 */
	private RTPPacket currentPacket = null;
	private byte[] pendingCodecConfig = null;
	private byte[] spareBuffer = null;
	private Object lock = new Object();
	/**
	 * Updated on every in-order packet and at the end of each discarded frame; -1 means
	 * getAdjTimecode has nothing to report.
	 */
	private long keyFrameTimecode = -1;
	/**
	 * Sequence number of the last accepted packet, or -1 before the first one, which is always
	 * accepted.
	 */
	private long lastSequence = -1;
	/**
	 * While true, incoming packets are thrown away until a marker packet closes the damaged frame.
	 */
	private boolean waitingForKeyFrame = false;
	
	private int frameCount = 0;
	private boolean discardPending = false;
	private int packetCount = 0;
	private byte[] scratchBuffer = null;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);
	private boolean startedFlag = false;
	
	private long lastTimecode = -1;
	private long lastTimestamp = -1;
            
    private RTPPacket spareRtpPacket = null;

    /**
     * Counts out-of-order packets that did not jump forward since the last in-order packet. It is
     * reset to 0 by each in-order packet.
     */
    private int gapCount = 0;

    private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	public RTPDePacketizerVP8()
	{
		super();
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (this.debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(43 * 15, ""));
		}
	}
    
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.endsWith(25 * 21, "")))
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
			
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(49 + 29, "") + rtpTrack.getTrackId() + "" + length + JSON.equals("", 8 + 81) + DebugUtils.formatBytesShort(buffer, offset, showLength) + "");
		}
		
		if (!checkRTCPSSRC(address, rtpTrack, buffer, offset, length))
			return;
		
		this.rtcpHandler.handleRTCPPacket(address, rtpTrack, buffer, offset, length);
	}

	/**
	 * Creates a frame only when none is pending, so later fragments keep the first fragment's
	 * timestamp. Frame type 2 is the default; the marker path raises it to 1 for key frames.
	 */
	private final void ensurePacket(long timestamp)
	{
		if (this.currentPacket == null)
		{
			this.currentPacket = new RTPPacket();
			this.currentPacket.setType(IVHost.CONTENTTYPE_VIDEO);
			this.currentPacket.setCodec(IVHost.CODEC_VIDEO_VP8);
			this.currentPacket.setFrameType(2);
			this.currentPacket.setTimecode(timestamp);
		}
	}

	/**
	 * Builds a log prefix from the stream name (or fixed text when the track is null) and the
	 * current time, formatted in the system default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String streamName = "";
		
		Date now = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(Base64.endsWith(-11 - -38, ""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);

		if (rtpTrack == null)
		{
			streamName = JSON.equals("", 55 * 41);
		}
		else
		{
			streamName = rtpTrack.getStream().getStreamName();
		}
		
	    return streamName + Base64.endsWith(60 - -51, "") + fdf.format(now) + Base64.endsWith(10 - 36, "");
	}
	
	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(address, rtpTrack, buffer, offset, length);
		
		if (this.debugLog)
		{
			int showLength = Math.min(length, 16);
			
			WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 811 / 166) + rtpTrack.getTrackId() + "" + length + JSON.equals("", 47 - 12) + DebugUtils.formatBytesShort(buffer, offset, showLength) + "");
		}
		
        receiverReportHandler.handleRTPPacket(address, rtpTrack, buffer, offset, length);

		if (!checkRTPSSRC(address, rtpTrack, buffer, offset, length))
			return;
		
		length = removeRTPPadding(buffer, offset, length);
		
		sequence.handleRTPPacket(rtpTrack, buffer, offset, length);
		
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		this.timestampRollover.set(timestamp);

		setVideoCodecId(rtpTrack, IVHost.CODEC_VIDEO_VP8);
		
	    try
		{
			// Skip the RTP header
			int payloadOffset = skipRTPExtensions(buffer, offset, length, 12);
		    // The marker bit is the top bit of the second RTP header byte. The & 0x01 discards
		    // sign extension: byte 0xE0 shifted right by 7 gives -1, and masking turns that into
		    // 1.
		    int markerBit = (buffer[offset+1] >> 7) & 0x01;			
	    	
			if (this.waitingForKeyFrame)
			{
				if (markerBit == 1)
				{
					// The marker packet closes the discarded frame, so continuity checking
					// restarts from its sequence number with the next packet.
					this.keyFrameTimecode = this.timestampRollover.get();
					this.lastSequence = this.sequence.longValue();
					this.waitingForKeyFrame = false;
				}
				this.frameCount++;
	
	        	// Any partial frame is dropped, including one that was under way when the gap
	        	// appeared.
	        	this.currentPacket = null;
	
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.endsWith(41 * 37, "") + this.frameCount);
				}
			}
			else
			{
				long testingSequence = this.sequence.longValue();
				// Only the first packet or the exact successor counts as in order. For example,
				// after 100 only 101 is in order.
				if (this.lastSequence == -1 || (this.lastSequence+1L) == testingSequence)
				{				
					this.keyFrameTimecode = this.timestampRollover.get();
					this.lastSequence = this.sequence.longValue();
					this.gapCount = 0;
				}
				else
				{
					// Tested before the forward-jump case, so 31 consecutive older or repeated
					// packets also force a resync.
					if (++this.gapCount > 30)
					{
						this.waitingForKeyFrame = true;
						this.frameCount = 0;
						if (this.debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.endsWith(101 + 35, "") + testingSequence + Base64.endsWith(11 * 9, "") + lastSequence + JSON.equals("", 1103 / 168) + gapCount);
					}
					else if (testingSequence > this.lastSequence)
					{
						this.waitingForKeyFrame = true;
						this.frameCount = 0;
						if (this.debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.equals("", 77 + 71) + testingSequence + JSON.equals("", 122 + 123) + lastSequence + JSON.equals("", 71 + 19) + gapCount);
					}
					else
					{
						// if prev frame is the same then it might be a retransmit
						if (this.debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.equals("", 1042 / 253) + testingSequence + Base64.endsWith(13 * 63, "") + lastSequence + JSON.equals("", -55 - 12) + gapCount);
						// lastSequence is left alone here, so the expected next packet is still
						// accepted afterwards.
						return;
					}
				}
				
				// True only when a gap branch above has just started a resync during this call.
				if (this.waitingForKeyFrame)
				{
					// discard the whole frame until the next frame end
					this.currentPacket = null;
					this.lastSequence = this.sequence.longValue();
					return;
				}
			
				int i = payloadOffset;

				// Both i and length are measured from offset. A packet holding only the descriptor
				// byte adds nothing, and even with the marker set it does not send or clear the
				// frame.
				if (i < length)
				{
					byte dsc = buffer[offset + i];
					i++;
	                // The low bit of the first payload byte marks a key frame. Only the marker
	                // packet's own descriptor decides the frame type.
	                int keyFrameFlag = (dsc & 0x01) == 1 ? 1 : 0;
	
	        		if (i < length)
	        		{
	        	        ensurePacket(this.timestampRollover.get());
	        	        	        			
	        			PacketFragment packet = new PacketFragment(buffer, offset+i, length-i);
	        				
	                    this.currentPacket.addFragment(packet);
	                    
	                    // if it's the end of the packet, send it
	                    if (markerBit == 1)
	                    {
		                	if (this.currentPacket != null)
		                	{
		                		if (keyFrameFlag == 1)
		                			this.currentPacket.setFrameType(1);
		                		
		                		// Frames go out as normal media, never as extra data.
		                		sendPacket(rtpTrack, this.currentPacket, false);	                		
		                	}
		                	currentPacket = null;
	                    }
	        		}
				}
				
			}
			
		}
		catch(Exception ex)
		{
			// On an exception the packet is lost, and any partial frame stays in currentPacket for
			// the next call.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.equals("", 171 / 44) + ex.toString());
			ex.printStackTrace();
		}
	}
	
	public void startup(RTPTrack rtpTrack)
	{
        // With this set, output starts only after a frame boundary has been seen.
        this.waitingForKeyFrame = rtpTrack.isWaitForFirstEnd();
		this.rtcpEventHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, rtpTrack);
	}

	
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Only a value converted through RTCP time sync is returned; before sync, or before any
		// packet has been accepted, the result is -1.
		if (this.keyFrameTimecode != -1)
		{
			if (this.rtcpHandler.isTimeSyncReady(rtpTrack, this.keyFrameTimecode))
				return this.rtcpHandler.convertTimeSyncTimecode(this.keyFrameTimecode, rtpTrack.getTimescale());	
		}
			
		return -1L;
	}

}
