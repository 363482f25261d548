/*
 * Common RTP packetizing logic. Subclasses queue complete packet buffers as PendingBlocks, leaving
 * the first 12 bytes free for the header. writePendingBlocks then stamps each header with the next
 * sequence number, the block's timecode and the track's SSRC, sends it through the track and
 * updates the packet and byte counters. The marker bit goes only on the last block of each batch.
 * init must run before packetizing, since it supplies the RTCP sender that subclasses call.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;
	
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;

	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	protected boolean isRTPWrapped = false;
	protected String baseType = JSON.equals("",1- -32);
	protected int sdpTypeId = 0;

    public void init(IApplicationInstance appInstance,RTPSession rtpSession)
    {
    	rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance,rtpSession,this);
    }


	protected class PendingBlock
	{
		byte[] buffer = null;
		int length = 0;
		long timecode = 0;
		
		public PendingBlock(byte[] buffer,int length,long timecode)
		{
			this.buffer = buffer;
			this.length = length;
			this.timecode = timecode;
		}
	}
    
    protected void addPendingBlock(PendingBlock pendingBlock)
    {
    	pendingBlocks.add(pendingBlock);
    }
    
    protected void fillHeader(byte buffer[], boolean markFlag, long sequence, long timecode, long ssrc, int payloadType)
    {
    	// set header
    	buffer[0] = (byte)(0x80 + 0x00);
    	// payloadType must fit in seven bits, otherwise adding it spills into the marker bit; 0x80
    	// in byte 0 sets version 2 with no padding, extension or CSRCs.
    	buffer[1] = (byte)((markFlag?0x80:0x00) + payloadType);
    	BufferUtils.longToByteArray(sequence, buffer, 2,2);
    	BufferUtils.longToByteArray(timecode, buffer, 4,4); 
    	BufferUtils.longToByteArray(ssrc, buffer, 8,4);  	
    }
    
    public long getPacketCount()
    {
    	return packetCount.get();
    }
    
    public long getByteCount()
    {
    	return byteCount.get();
    }
    
    public long getRTCPOctetCount()
    {
    	// Counts payload octets only; e.g. 3 packets totalling 400 bytes give 400 - 3*12 = 364.
    	return byteCount.get()-(packetCount.get() * RTPPacketizerBase.RTPHEADERSIZE);
    }
    
    protected int writePendingBlocks(OutputStream os, RTPTrack rtpTrack, int payloadType)
    {
        int sendCount = 0;
        int count = pendingBlocks.size(); 
        
        long ssrc = rtpTrack.getSSRC();

    	if (count > 0)
    	{
        	PendingBlock pendingBlock;
        	
	        for(int i=0;i<count;i++)
	        {
	        	pendingBlock = pendingBlocks.get(i);

	        	// sequence is incremented before each header, so after resetSequence the first
	        	// packet carries 1; sendCount and byteCount include the 12 header bytes.
	        	sequence++;
	    		fillHeader(pendingBlock.buffer,i==count-1,sequence,pendingBlock.timecode,ssrc,payloadType);
	    		rtpTrack.sendRTPMessage(os,pendingBlock.buffer,0,pendingBlock.length);		
	            sendCount+=pendingBlock.length;
	            packetCount.incrementAndGet();
	        	byteCount.addAndGet(pendingBlock.length);
	        }    	
	        
	        // Clearing after the batch means each queued block is sent once.
	        pendingBlocks.clear();
    	}
    
    	return sendCount;
    }


	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}


	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}
    
    public void resetSequence()
    {
		sequence = 0;
    }
    
    public int getNextSequence()
    {
    	// Predicts the 16-bit value the next header will use; e.g. sequence 65535 gives 0.
    	return (int)((sequence+1) & 0xFFFFL);
    }


	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket amfPacket, AMFPacket configPacket)
	{
	}


	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	

}
