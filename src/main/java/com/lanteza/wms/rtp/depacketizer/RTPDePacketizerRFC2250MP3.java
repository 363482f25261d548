/*
 * Rebuilds whole MP3 frames from RTP packets. Each packet carries a 4-byte audio header: two
 * must-be-zero bytes, then a 16-bit fragment offset. When the offset is zero, a new frame starts:
 * the first four payload bytes are parsed as an MP3 frame header to get the full frame size, and
 * the payload becomes the first fragment of a new packet. Packets with a nonzero offset are
 * appended only while sequence numbers stay consecutive. Once the collected bytes reach the frame
 * size and RTCP time sync is ready, the frame is written with its RTCP-converted timestamp. RTCP
 * packets that pass the SSRC check feed rtcpHandler.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * startup gives this listener the depacketizer as its timecode provider, then registers it
	 * with rtcpHandler.
	 */
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

	private RTPSequence sequence = new RTPSequence();
	private long adjTimecode = -1;

	/**
	 * Carries the 32-bit RTP timestamp across wraparound as a continuous long.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * The frame being assembled. It is cleared when a new frame starts, after a write, or when it
	 * is dropped for lack of time sync.
	 */
	private RTPPacket packet = null;	
	private long lastSequence = -1;
	/**
	 * True until the first frame start, and again after a sequence gap. While true, fragments are
	 * ignored.
	 */
	private boolean firstPacket = true;
	/**
	 * Full frame length in bytes, or -1 while unknown.
	 */
	private int frameSize = -1;

	public RTPDePacketizerRFC2250MP3()
	{
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(-1-39, ""));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.endsWith(45*33, "")))
			{
				if (track.getRTPMapType() == RTPTrack.RTPMAPTYPE_MP3) {
					return true;
				}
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
			WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 27+48)+track.getTrackId() + "" + length+JSON.equals("", -56-47)+DebugUtils.formatBytesShort(dataBytes, offset, packetDumpLength)+"");
		}
		
		if (!checkRTCPSSRC(sockAddress, track, dataBytes, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(sockAddress, track, dataBytes, offset, length);
		return;
	}

	/**
	 * The timecode is fixed when the packet is created. Later calls return the same packet and
	 * ignore their argument until packet is set to null.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet==null)
		{
			packet = new RTPPacket();
			packet.setType(IVHost.CONTENTTYPE_AUDIO);
			packet.setCodec(IVHost.CODEC_AUDIO_MP3);
			packet.setFrameType(0x0F);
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
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith(35+34, "")+track.getTrackId() + "" + length+JSON.equals("", 7*21)+DebugUtils.formatBytesShort(dataBytes, offset, packetDumpLength)+"");
		}
    	
		// Receiver reports see every packet, including ones the SSRC check below rejects.
		receiverReportHandler.handleRTPPacket(sockAddress, track, dataBytes, offset, length);

		if (!checkRTPSSRC(sockAddress, track, dataBytes, offset, length))
			return;
		
		length = removeRTPPadding(dataBytes, offset, length);
		sequence.handleRTPPacket(track, dataBytes, offset, length);
		long curTimestamp = BufferUtils.byteArrayToLong(dataBytes, offset+4, 4);
		timestamp.set(curTimestamp);

		int bytesPerHz = track.getTimescale();
		this.setAudioCodecId(track, IVHost.CODEC_AUDIO_MP3);

		try
    	{
	    	int bytes = 0;
	    	// headerLen is the offset of the 4-byte MP3 header: the fixed 12-byte RTP header plus
	    	// whatever skipRTPExtensions skips.
	    	int headerLen = skipRTPExtensions(dataBytes, offset, length, 12);

			// MBZ
	    	bytes+=2;
	    	// frag offset
	    	int fragOffset = BufferUtils.byteArrayToInt(dataBytes, offset+headerLen+bytes, 2);
	    	bytes+=2;
	    	
	    	// packet touched by this RTP packet, null if nothing was added
	    	RTPPacket framePacket = null;
	    	if (fragOffset>0)	// fragment
	    	{
	    		if (!firstPacket)
	    		{
	    			// A gap means a fragment was lost, so the rest of this frame is ignored until
	    			// the next frame start. For example, lastSequence 41 followed by 43.
	    			if (sequence.longValue()!=(lastSequence+1))
	    			{
	    				firstPacket = true;
	    			}
	    			else
	    			{
	    				framePacket = getOrCreatePacket(timestamp.get());
	    				framePacket.addFragment(new PacketFragment(dataBytes, offset+headerLen+bytes, length-(headerLen+bytes)));
	    			}
	    		}
	    	}
	    	else	// start of frame
	    	{
	    		firstPacket = false;
	    		frameSize = -1;
	    		packet = null;

	    		byte buf[] = new byte[4];
	    		System.arraycopy(dataBytes, offset+headerLen+bytes, buf, 0 , buf.length);
	    		
	    		MP3HeaderData header = new MP3HeaderData();
	    		// syncHeader returns 0 when the four bytes are not a usable header. frameSize then
	    		// stays -1, so this frame is never written.
	    		int frameHeader = MP3BufferedDecoder.syncHeader((byte)0, buf, header);
	    		if(frameHeader != 0) {
	    			MP3BufferedDecoder.decodeHeader(frameHeader, 0, header);
    				// Example: if calculateFrameSize returns 413, frameSize is 417. A 316-byte
    				// packet yields 316-12-4=300 bytes, which is too few; a following 117-byte
    				// fragment completes the frame.
    				frameSize = MP3BufferedDecoder.calculateFrameSize(header)+4;
    	    		framePacket = getOrCreatePacket(timestamp.get());
    				framePacket.addFragment(new PacketFragment(dataBytes, offset+headerLen+bytes, length-(headerLen+bytes)));
	    		}
	    	}

	    	if (framePacket!=null && frameSize!=-1)
	    	{
	    		// Without time sync, the partial frame is dropped and the missing-RTCP warning is
	    		// checked.
	    		boolean isSyncTime = rtcpHandler.isTimeSyncReady(track, this.packet.getTimecode());
	    		if (!isSyncTime)
	    		{
					packet = null;
					frameSize = -1;
		    		if (!isSyncTime)
		    			checkRTCPMissingWarning();
		    	}
		    	else
		    	{
		    		if (framePacket.getSize()>=frameSize)
		    		{
		    			long writeTimestamp = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), bytesPerHz);
		    			
						if (debugLog)
							framePacket.setDebugLog(true);
		    			framePacket.write(track, writeTimestamp);
						packet = null;
						frameSize = -1;
		    		}
		    	}
	    	}
	    	
	    	// Recorded for every packet that gets this far, so the next fragment's continuity
	    	// check compares against it.
	    	lastSequence = sequence.longValue();
    	}
    	catch (Exception ex)
    	{
	    	// Errors such as a payload shorter than its headers are logged, and that packet is
	    	// skipped.
	    	WMSLoggerFactory.getLogger(null).error(Base64.endsWith(48+118, "")+ex.toString());
    	}
	}

	@Override
	public void startup(RTPTrack track)
	{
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
		// Returns -1 while adjTimecode is -1 or time sync is not ready for it.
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
