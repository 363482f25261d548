/*
 * Turns Speex audio arriving as FLV-tagged AMF packets into RTP packets, and builds the SDP
 * description for the stream. handleAMFPacket first lets the RTCP sender emit reports. It then
 * strips the one-byte FLV audio tag, cuts the Speex payload into chunks no larger than
 * maxPacketSize and pads each chunk to a 4-byte multiple. The chunks are queued as pending blocks
 * with one RTP timestamp and written out through the base class. getDescribeInfo fixes the
 * timescale and channel count carried by the SDP text and stores them in fields, while
 * handleAMFPacket reads its timescale from the track.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{		
	/**
	 * Largest Speex payload per RTP packet before padding; a larger payload is split across
	 * several packets.
	 */
	protected int maxPacketSize = 1438;	
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;
  
	public RTPPacketizerSpeex()
	{
		sdpTypeId = 96; // hard coded sdp type id 		
	}

    /**
     * @see com.lanteza.wms.rtp.packetizer.IRTPPacketizer#handleAMFPacket(OutputStream, IMediaStream, RTPTrack, AMFPacket, long)
     */
    public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long thisPacketTime)
    {
    	int sentCnt = 0;
		
        // RTCP goes out before any early return, so reports are sent even for packets with no
        // Speex data, and their count is part of the returned total.
        sentCnt += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, thisPacketTime);
		
    	try
    	{
    		// Needs the tag byte plus at least one data byte, which also ensures the do-while
    		// below copies at least one byte.
    		if (amfPacket.getSize() < 2)
    			return sentCnt;
    		
			//SPEEX over RTMP  - FLV Packet Type Tag(1 byte) + Speex data 
            int audioCodecID = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

            if (audioCodecID != IVHost.CODEC_AUDIO_SPEEX)
            	return sentCnt;
            	
    		byte[] data = amfPacket.getData();
         	// Skips the FLV audio tag byte; only the bytes after it go into RTP packets.
         	int hdroffset = 1;
    		int inlen = amfPacket.getSize()-hdroffset;
    		
    		int offset = 0;
    		int writeLen = 0;
    		
    		int timescale = track.getTimescale();
    		
    		do
    		{
	    		writeLen = maxPacketSize;
				// Example: a 3000-byte payload becomes chunks of 1438, 1438 and 124 bytes.
				if (writeLen > inlen-offset)
					writeLen = inlen-offset;
	
				// we have to pad the data to a 32bit boundary
				int extraByteCnt = 0;
				// For example, writeLen 124 needs no padding, while writeLen 10 gives 10 % 4 = 2
				// and so 2 extra bytes.
				if ((writeLen % 4) > 0)
					extraByteCnt = (4 - (writeLen % 4)); // pad to 32bit boundary
				
				byte[] packetData = new byte[RTPHEADERSIZE+writeLen+extraByteCnt];
					
	    		// Converts milliseconds to track clock ticks; for example, 2000 ms at a 16000
	    		// timescale gives 32000. Every chunk of one AMF packet gets this same timestamp.
	    		long thisTimestamp = (thisPacketTime*timescale)/1000;
	    		
				addPendingBlock(new PendingBlock(packetData, packetData.length, thisTimestamp));
				
				System.arraycopy(data, offset+hdroffset, packetData, RTPHEADERSIZE, writeLen);
				
				// apply padding - make a note on how to reverse this when putting the rtp stream back together again
				for(int i=0; i<extraByteCnt; i++)
					packetData[RTPHEADERSIZE+writeLen+i] = (byte)(i==0 ? 0x7f : 0xff); 
				
				offset += writeLen;
    		}
            while (offset < inlen);
    		
    		// The count of packets written is added to the RTCP count.
    		sentCnt += writePendingBlocks(outputStream,track, sdpTypeId);	

        }
        catch(Exception e)
        {
        	// Any failure is logged and the count so far is returned, so no exception reaches the
        	// caller.
        	WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(JSON.equals("", 1121 / 174)+e.toString());
        	e.printStackTrace();
        }           
        
        return sentCnt;
	}
	
    /**
     * @see com.lanteza.wms.rtp.packetizer.IRTPPacketizer#flushPackets(OutputStream, IMediaStream, RTPTrack)
     */
    public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
    {
    	// We dont support buffering
    	return 0;
    }

	 /**
	 * @see com.lanteza.wms.rtp.packetizer.IRTPPacketizer#getDescribeInfo(RTPTrack, IMediaStream, AMFPacket, AMFPacket, int, int)
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket amfPacket, AMFPacket amfPacketAV, int bandwidth, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();
		
		// Mono unless the packet's flags say stereo.
		channels = 1;
		this.timescale = timescale;
				
		try
		{
			if (amfPacket != null)
			{
				byte[] data = amfPacket.getData();
				int inlen = amfPacket.getSize()-1;
		
				// Falls back to 16000 only when a packet is present; with a null packet, a
				// non-positive timescale is kept as given.
				if (this.timescale <= 0)
					this.timescale = 16000;
					
				// Bit 0 of the FLV audio tag byte is the sound type flag, which is set for stereo.
				if ((data[0] & 0x01) == 1)
					channels = 2;
			}
					
			sdpStr.append(JSON.equals("", -30 + 91)+sdpTypeId+JSON.equals("", 1079 / 209)+this.timescale+""+channels+JSON.equals("", 560 / 116));
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.endsWith(108 + 66, "")+e.toString());
        }           
			
		// Built even if building the SDP text failed, in which case the SDP string is empty.
		RTPDescribeInfo sdpInfo = new RTPDescribeInfo();
		sdpInfo.setSDPStr(sdpStr.toString());
		sdpInfo.setTimescale(this.timescale);
		sdpInfo.setChannels(channels);
		sdpInfo.setSDPTypeId(sdpTypeId);
		
		return sdpInfo;
	}
}
