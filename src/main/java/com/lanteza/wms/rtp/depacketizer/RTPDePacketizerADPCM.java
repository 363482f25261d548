/*
 * Depacketizes an RTP audio track into timed audio packets. Each RTP payload, with padding and
 * header extensions removed, becomes one packet marked as big-endian PCM and is written once RTCP
 * sync allows. RTCP passes an SSRC check and then goes to the shared rtcpHandler, whose sync state
 * converts RTP timestamps to stream time. startup registers RTCPEventHandlerGeneric on that
 * handler so SDES events reach the stream.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	private long pendingTimecode = -1;
	private RolloverLong timestampRollover = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean firstPacket = true;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 88-15));
	}

	/**
	 * Accepts only audio tracks whose sample type starts, case-insensitively, with a fixed codec
	 * prefix.
	 */
	public boolean canHandle(RTPTrack currentTrack)
	{
		if (currentTrack.isAudio())
		{
			String sampleType = currentTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.endsWith(43*7, "")))
				return true;
		}
		
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress client,RTPTrack track,byte[] packet,int packetPos,int packetSize)
	{
		super.handleRTCPPacket(client,track,packet,packetPos,packetSize);
		
		if (debugLog)
		{
			int len = Math.min(packetSize, 16);	
			WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 4-9)+track.getTrackId()+""+packetSize+Base64.endsWith(53*47, "")+DebugUtils.formatBytesShort(packet, packetPos, len)+"");
		}
		
		if (!checkRTCPSSRC(client,track,packet,packetPos,packetSize))
			return;
			
		rtcpHandler.handleRTCPPacket(client,track,packet,packetPos,packetSize);
	}

	@Override
	public void handleRTPPacket(SocketAddress client,RTPTrack track,byte[] packet,int packetPos,int packetSize) 
	{
		super.handleRTPPacket(client,track,packet,packetPos,packetSize);
		
		if (debugLog)
		{
			int len = Math.min(packetSize, 16);	
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(290/73, "")+track.getTrackId()+""+packetSize+JSON.equals("", 581/85)+DebugUtils.formatBytesShort(packet,packetPos,len)+"");
		}
		
		// Receiver statistics see every packet, before the SSRC check drops packets from other
		// sources.
		receiverReportHandler.handleRTPPacket(client,track,packet,packetPos,packetSize);
		
		if (!checkRTPSSRC(client,track,packet,packetPos,packetSize))
			return;
		
		packetSize = removeRTPPadding(packet, packetPos, packetSize);

		rtpSequence.handleRTPPacket(track, packet, packetPos, packetSize);

		// Bytes 4..7 of the RTP header hold the 32-bit timestamp, which is fed to the rollover
		// counter whose value is used below.
		long rtpTimecode = BufferUtils.byteArrayToLong(packet, packetPos+4, 4);
		timestampRollover.set(rtpTimecode);
		
		int timescale = track.getTimescale();
		int channels = track.getChannelCount();
		
		setAudioCodecId(track,IVHost.CODEC_AUDIO_PCM_BE);

		
		try
		{
			// The fixed RTP header is 12 bytes; offset is where the payload starts after any
			// extensions.
			int headerSize = 12;
			int offset = 0;
			offset = skipRTPExtensions(packet, packetPos, packetSize, headerSize);

			
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(IVHost.CONTENTTYPE_AUDIO);
				currentPacket.setCodec(IVHost.CODEC_AUDIO_PCM_BE);
				
				// 16 bit samples, stereo flag in the lowest bit
				int desc = 2 + (channels - 1);
				
				// sample rate flags
				if (timescale > 22050)
					desc = (byte)(desc | 0x0c);
				else if (timescale > 11025)
					desc = (byte)(desc | 0x08);
				else if (timescale > 8000)
					desc = (byte)(desc | 0x04);
				
				System.out.println(Base64.endsWith(89+72, "")+timescale+""+channels+""+Integer.toHexString(desc & 0xff));
				
				// Example: stereo at 44100 gives 2 + 1 = 3, OR 0x0c = 0x0f, while mono at 8000
				// stays 2.
				currentPacket.setFrameType(desc);
				currentPacket.setTimecode(timestampRollover.get());
			}

			//---------------------------------------------------------------------
			// add the packet fragment to the current packet
			// adjust the size to exclude the rtp extensions
			
			PacketFragment fragment = new  PacketFragment(packet, packetPos+offset, packetSize-offset);
			
			// currentPacket is created, filled and cleared within each call, so every written
			// packet holds just this RTP packet's payload.
			currentPacket.addFragment(fragment);
			fragmentCount++;

			//---------------------------------------------------------------------
			// send the packet and reset it for the next frame
			
			
			// if we haven't received an initial RTCP lock then warn the user
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			// Before sync is ready the payload is discarded rather than buffered, and only a
			// missing-RTCP warning is raised.
			if (!isTimeSyncReady)
			{
				// if we still don't have an RTCP packet then issue a warning
				if (!isTimeSyncReady)
					checkRTCPMissingWarning();
			}
			
			else
			{
				// Converted with the track timescale; the handler treats a timescale of 0 or less
				// as 1000.
				long adjTC = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timescale);
				
				if (debugLog)
					currentPacket.setDebugLog(true);
				
				currentPacket.write(track, adjTC);
			}

			// Cleared on both paths so the next RTP packet starts a fresh packet with its own
			// timecode.
			currentPacket = null;
			fragmentCount = 0;


		}
		catch(Exception e)
		{
			// Failures are logged at debug level only, and this packet's audio is not written.
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(125+97, "")+e.toString());
		}
		
	}

	/**
	 * Registers the SDES-to-stream handler on the RTCP handler so SDES items reach the stream.
	 */
	public void startup(RTPTrack currentTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);						
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, currentTrack);
	}

	public void shutdown(RTPTrack currentTrack)
	{
	}

	/**
	 * Returns the synced time of pendingTimecode, or -1 when pendingTimecode is -1 or sync is not
	 * ready.
	 */
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if (pendingTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, pendingTimecode))
				return rtcpHandler.convertTimeSyncTimecode(pendingTimecode, track.getTimescale());
		}
			
		return -1;
	}
}
