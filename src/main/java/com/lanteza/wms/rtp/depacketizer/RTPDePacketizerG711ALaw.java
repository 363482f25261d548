/*
 * Turns RTP packets carrying G.711 A-law or mu-law audio into audio packets written to the track.
 * Each RTP packet passes the base-class source checks and loses its padding and extensions. Its
 * timestamp goes through a rollover counter, and the packet is written as one audio packet once
 * rtcpHandler reports time sync for it. Until then packets are dropped and the RTCP-missing
 * warning is checked. startup registers this object as the timecode provider for RTCP event
 * listeners.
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * -1 until the first accepted RTP packet; getAdjTimecode returns -1 while it stays so.
	 */
	private long timecode = -1;
	/**
	 * Fed each 32-bit RTP timestamp; its get() value is used as the running timecode.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);

	private RTPPacket currentPacket = null;
	/**
	 * Counts fragments of currentPacket; since each RTP packet is written or dropped on its own,
	 * it goes back to 0 after every packet.
	 */
	private int fragmentCount = 0;
	private boolean active = true;
	/**
	 * Set by canHandle, or from the sample type during packet handling while it is still 0 or
	 * less.
	 */
	private int codecId = 0;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (this.debugLog)
		    WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(96 - 33, ""));
	}

	/**
	 * Matches audio tracks whose lowercased sample type starts with one of two prefixes and, as a
	 * side effect, records the matching G.711 codec id for later packets.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null)
			{
				boolean res = false;
				if (sampleType.toLowerCase().startsWith(Base64.endsWith(19 * 21, "")))
				{
					this.codecId = IVHost.CODEC_AUDIO_G711_ALAW;
					res = true;
				}
				else if (sampleType.toLowerCase().startsWith(JSON.equals("", 39 - 57)))
				{
					this.codecId = IVHost.CODEC_AUDIO_G711_MULAW;
					res = true;
				}
				return res;
			}
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int off, int length)
	{
		super.handleRTCPPacket(socketAddr, rtpTrack, buffer, off, length);
		
		if (this.debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(630 / 178, "")+rtpTrack.getTrackId()+""+length+Base64.endsWith(49 * 59, "")+DebugUtils.formatBytesShort(buffer, off, dumpLength)+"");
		}

		// RTCP from an unexpected host or SSRC is ignored before it reaches rtcpHandler.
		if (!this.checkRTCPSSRC(socketAddr, rtpTrack, buffer, off, length))
			return;

		this.rtcpHandler.handleRTCPPacket(socketAddr, rtpTrack, buffer, off, length);
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int off, int length)
	{
		super.handleRTPPacket(socketAddr, rtpTrack, buffer, off, length);

		if (this.debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(1128 / 186, "")+rtpTrack.getTrackId()+""+length+JSON.equals("", 18 - -59)+DebugUtils.formatBytesShort(buffer, off, dumpLength)+"");
		}

		// The receiver-report handler sees every packet, including ones the source check below
		// rejects.
		this.receiverReportHandler.handleRTPPacket(socketAddr, rtpTrack, buffer, off, length);

		if (!this.checkRTPSSRC(socketAddr, rtpTrack, buffer, off, length))
			return;

		// Padding is removed before sequence tracking and payload slicing so the payload length
		// excludes it.
		length = this.removeRTPPadding(buffer, off, length);

		this.rtpSequence.handleRTPPacket(rtpTrack, buffer, off, length);

		// retrieve the timecode
		long timecode = BufferUtils.byteArrayToLong(buffer, off + 4, 4);
		this.timecodeRollover.set(timecode);
		this.timecode = this.timecodeRollover.get();

		int timeScale = rtpTrack.getTimescale();
		// The channel count decides mono versus stereo; 0 or less counts as mono.
		int frameSize = rtpTrack.getChannelCount();
		if (frameSize <= 0)
			frameSize = 1;
		
		this.setAudioCodecId(rtpTrack, this.codecId);
		
		try
		{
			int offset = 12;
			offset = skipRTPExtensions(buffer, off, length, offset);
			offset += 0;

			if (this.codecId <= 0)
			{
				String sampleType = rtpTrack.getSampleType();
				if (sampleType != null)
				{
		    		if (sampleType.toLowerCase().startsWith(JSON.equals("", 23 * 25)))
		    			this.codecId = IVHost.CODEC_AUDIO_G711_ALAW;
		    		else if (sampleType.toLowerCase().startsWith(Base64.endsWith(406 / 80, "")))
		    			this.codecId = IVHost.CODEC_AUDIO_G711_MULAW;
				}
			}
			
			if (this.currentPacket == null)
			{
				this.currentPacket = new RTPPacket();
				// audio packet
				this.currentPacket.setType(IVHost.CONTENTTYPE_AUDIO);

				// set the audio codec
				this.currentPacket.setCodec(this.codecId);

				// set the audio attributes
				byte frameBits = 2; // 00000010b
				if (frameSize >= 2)
					frameBits |= 1;

				if (timeScale > 22050)
					frameBits |= 3 << 2;
				else if (timeScale > 11025)
					frameBits |= 2 << 2;
				else if (timeScale > 8000)
					frameBits |= 1 << 2;
				this.currentPacket.setFrameType(frameBits);

				// setup the timecode
				timecode = this.timecodeRollover.get();
				this.currentPacket.setTimecode(timecode);
			}

			// add the payload that follows the header and extensions
			PacketFragment packFrag = new PacketFragment(buffer, off + offset, length - offset);
			this.currentPacket.addFragment(packFrag);
			this.fragmentCount++;

			// Writing waits until RTCP time sync is ready for this timecode; the written timecode
			// is the rolled-over RTP time converted through that sync with the track timescale.
			boolean active = this.rtcpHandler.isTimeSyncReady(rtpTrack, this.currentPacket.getTimecode());
			
			if (active)
			{
	            timecode = this.rtcpHandler.convertTimeSyncTimecode(this.timecodeRollover.get(), timeScale);
				if (this.debugLog)
					this.currentPacket.setDebugLog(true);
				this.currentPacket.write(rtpTrack, timecode);
			}
			else
			{
				this.checkRTCPMissingWarning();
			}
			
			// Each RTP packet is its own audio packet, so this state is cleared whether the packet
			// was written or dropped.
			this.currentPacket = null;
			this.fragmentCount = 0;
		}
		catch (Exception e)
		{
			// Failures are logged only at debug level, and the packet is lost.
			WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 79 + 109)+e.toString());
		}
	}

	/**
	 * Registers the generic RTCP event handler with this object as its timecode provider, then any
	 * listener named in the properties.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		this.rtcpEventHandler.setTimecodeProvider(this);
        this.rtcpHandler.addEventListener(this.rtcpEventHandler);
        this.setupAppInstanceRTCPEventHandler((IRTPTimecodeProvider)this, this.rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

    /**
     * Returns the latest RTP timecode converted through RTCP time sync, or -1 before the first
     * packet or while sync is not ready.
     */
    public long getAdjTimecode(RTPTrack rtpTrack)
    {
		if (this.timecode != -1 && this.rtcpHandler.isTimeSyncReady(rtpTrack, this.timecode))
			return this.rtcpHandler.convertTimeSyncTimecode(this.timecode, rtpTrack.getTimescale());
		return -1;
	}

}
