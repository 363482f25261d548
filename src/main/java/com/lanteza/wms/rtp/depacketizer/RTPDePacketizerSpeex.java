/*
 * Unpacks Speex audio from RTP. Each accepted packet becomes one RTPPacket holding a single
 * fragment. Trailing 0xff/0x7f terminator bytes are trimmed from that fragment, and the packet is
 * written to the track with a timecode converted through RTCP time sync. Until the RTCP handler
 * reports sync for a packet's timecode, that packet is dropped and the missing-RTCP warning check
 * runs instead. The timecode field is refreshed from the timestamp rollover on every accepted
 * packet. getAdjTimecode reads that field, and after startup the RTCP timecode listener queries it
 * through this object.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider 
{

	private RTCPEventHandlerGeneric rtcpTimecodeHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long timecode = -1;
	private RolloverLong timestampRollover = new RolloverLong(32);
	/**
	 * Built on demand for the current RTP packet and set back to null after it is written or
	 * dropped.
	 */
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	/**
	 * Makes the non-16000 timescale warning fire at most once per instance.
	 */
	private boolean timescaleWarningPending = true;

	public RTPDePacketizerSpeex()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (this.debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.equals("", -66 - -37));
		}
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.endsWith(43 - 12, "")))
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
			
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(466 / 118, "") + rtpTrack.getTrackId() + "" + length + Base64.endsWith(53 + 16, "") + DebugUtils.formatBytesShort(buffer, offset, showLength) + "");
		}
		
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
			
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(182 / 43, "") + rtpTrack.getTrackId() + "" + length + Base64.endsWith(31 * 15, "") + DebugUtils.formatBytesShort(buffer, offset, showLength) + "");
		}
		
        receiverReportHandler.handleRTPPacket(address, rtpTrack, buffer, offset, length);

		if (!checkRTPSSRC(address, rtpTrack, buffer, offset, length))
			return;
		
		length = removeRTPPadding(buffer, offset, length);
		
		sequence.handleRTPPacket(rtpTrack, buffer, offset, length);
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
        timestampRollover.set(timestamp);
        // Set before the payload parse, so getAdjTimecode follows the latest packet even if
        // parsing later throws.
        this.timecode = timestampRollover.get();
		
		int timescale = rtpTrack.getTimescale();
		int channels = rtpTrack.getChannelCount();

		setAudioCodecId(rtpTrack, IVHost.CODEC_AUDIO_SPEEX);
		
		try
		{
			// Skip the RTP header
			int payloadOffset = skipRTPExtensions(buffer, offset, length, 12);
			
			// If an exception skips the reset at the end, the next call appends to this same
			// packet, and that packet keeps its earlier timecode.
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(IVHost.CONTENTTYPE_AUDIO);
				currentPacket.setCodec(IVHost.CODEC_AUDIO_SPEEX);

				// Frame type comes from the channel count: mono gives 2 and stereo gives 3.
				int flags = (2 + (channels - 1));
				
				if (timescale != 16000 && timescaleWarningPending)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(-37 - -59, ""));
					timescaleWarningPending = false;
				}
			
				currentPacket.setFrameType(flags);
				currentPacket.setTimecode(timestampRollover.get());
			}

			// Count trailing 0xff/0x7f terminator bytes
			int extraSize = 0;
			
			// Examines at most the last two bytes and stops after a 0x7f. Endings 0x7f or 0xff
			// 0x7f trim 1 byte, while 0xff 0xff or 0x7f 0xff trim 2.
			for(int i = 1; i < 3; i++)
			{
				if (buffer[offset + length - i] == (byte)0xff || buffer[offset + length - i] == 0x7f)
					extraSize++;
				else
					break;
				
				if (buffer[offset + length - i] == 0x7f)
					break;
			}
		
			// The fragment runs from the payload start to the end of the data, minus the trimmed
			// terminator bytes. Its length is counted from offset, like payloadOffset.
			PacketFragment packet = new PacketFragment(buffer, offset+payloadOffset, length-(payloadOffset+extraSize));
			
			currentPacket.addFragment(packet);
			fragmentCount++;
			
			// Unsynced packets are not queued; they are dropped when currentPacket is cleared
			// below.
			if (!rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode()))
			{
				checkRTCPMissingWarning();
			}
			else
			{ 
           		// On the normal path this rollover value equals the timecode set on the packet
           		// when it was built.
           		long newTimecode = rtcpHandler.convertTimeSyncTimecode(this.timestampRollover.get(), timescale);
           		
           		if (this.debugLog)
           			currentPacket.setDebugLog(true);
				
				currentPacket.write(rtpTrack, newTimecode);
			}
        	
			// Clearing both fields here gives each RTP packet its own RTPPacket, whether or not it
			// was written.
			currentPacket = null;
			fragmentCount = 0;

		}
		catch(Exception ex)
		{
			// Parse and write failures are logged only at debug level, and the packet is lost.
			WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 14 + 119) + ex.toString());
		}
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		this.rtcpTimecodeHandler.setTimecodeProvider(this);
		// The provider is set before the listener is added, so RTCP events can call
		// getAdjTimecode.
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
			if (this.rtcpHandler.isTimeSyncReady(rtpTrack, this.timecode))
				return this.rtcpHandler.convertTimeSyncTimecode(this.timecode, rtpTrack.getTimescale());	
		}
			
		return -1L;
	}
}
