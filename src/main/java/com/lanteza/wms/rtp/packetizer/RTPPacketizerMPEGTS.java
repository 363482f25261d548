/*
 * Turns FLV-style audio and video packets into MPEG-2 transport stream packets and sends them in
 * batches on a transport RTP track. handleAMFPacket is the entry point. On its first call it reads
 * tuning values from stream properties. It writes a PAT/PMT pair at wall-clock intervals, groups
 * AAC or MP3 frames into one PES per group, and rewrites H.264 length-prefixed NAL units into
 * start-code form, spread over PES and 188-byte TS packets. Every TS packet goes into the shared
 * block buffer through advanceBlockPacket, which sends the previous block only once the configured
 * packet count is reached. The codec fields that shape the PMT and the audio PCR choice are set
 * only by extractStreamInfo or properties.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{     
	public static final int PATINTERVAL=1000;    	
   	public static final int PCRINTERVAL=36;
   	/**
   	 * Fixed transport stream packet size; every write below fills exactly this many bytes per
   	 * packet.
   	 */
   	public static final int TS_PACKETLEN=188;
   	/**
   	 * Size of the RTP fixed header reserved at the start of each block when the output is
   	 * RTP-wrapped.
   	 */
   	public static final int TS_RTPHEADER=12;
   	/**
   	 * 71 is 0x47, the transport stream sync byte that opens every TS packet.
   	 */
   	public static final int TS_SYNCBYTE=71;
   	/**
   	 * Default number of TS packets batched per send: 7 × 188 = 1316 payload bytes.
   	 */
   	public static final int TS_PACKETPERBLOCK=7;
   	/**
   	 * Default number of audio frames collected into a single audio PES packet.
   	 */
   	public static final int TS_AUDIOGROUPCOUNT=3;
   	
   	protected RTPTrack transportTrack=null;
   	/**
   	 * Wall-clock milliseconds of the last PAT/PMT pair; -1 forces a pair on the first packet.
   	 */
   	protected long lastPAT=-1;
   	protected int patInterval=PATINTERVAL;
   	/**
   	 * Current outgoing buffer; pcount counts the TS packets already placed in it and pptr is the
   	 * byte offset of the packet being written.
   	 */
   	protected byte[] block=null;
	protected int pcount=0;
	protected int pptr=0;
    
	/**
	 * Default PIDs and PES stream IDs; all can be replaced from stream properties during the first
	 * call.
	 */
	protected int videoPID=0x100;
	protected byte videoStreamID=(byte)0xE0;
    protected int videoCodec=IVHost.CODEC_VIDEO_UNKNOWN;
    protected int audioPID=0x101;
    protected int dataPID=0x102;
    protected byte audioStreamID=(byte)0xC0;
    protected int audioCodec=IVHost.CODEC_AUDIO_UNKNOWN;
    protected int audioObjectType=-1;
    
    /**
     * Per-PID continuity counters; -1 means nothing has been sent yet on that PID.
     */
    protected long videoCCounter=-1;
    protected long audioCCounter=-1;
    /**
     * Shared by PAT and PMT and advanced once per pair, so both packets of a pair carry the same
     * value.
     */
    protected long patCCounter=0;
    
    /**
     * Decoded from the AAC sequence header; while null, raw AAC frames are dropped because no
     * frame header can be built.
     */
    protected AACFrame aacFrame=null;
    
    /**
     * Set from the AVCC sequence header: the parts supply SPS/PPS for keyframes that lack them,
     * and the info supplies the NAL length-prefix size.
     */
    protected H264CodecConfigParts h264CodecConfigPart=null;
    protected H264CodecConfigInfo h264CodecConfigInfo=null;
    
    /**
     * Millisecond timecodes that nextPcrTimecode combines; lastPCRTimecode holds the last PCR
     * handed out.
     */
    protected long lastAudioTimecode=-1;
    protected long lastVideoTimecode=-1;
    protected long lastPCRTimecode=-1;
    /**
     * Cleared after the first TS packet of each kind, so only the first PCR-bearing packet sets
     * the extra 0x80 adaptation flag.
     */
    protected boolean isFirstAudioPacket=true;
    protected boolean isFirstVideoPacket=true;
    
    protected WaitingAAC waitingAAC=new WaitingAAC();
    
    protected boolean inited=false;

    /**
     * Milliseconds subtracted from the PCR so it runs behind the media timestamps.
     */
    protected int pcrBufferTime=750;
    protected boolean mpegtsFlushEveryPacket=false;
    protected int mpegtsPacketsPerBlock=TS_PACKETPERBLOCK;
    protected int mpegtsAudioGroupCount=TS_AUDIOGROUPCOUNT;
    protected boolean mpegtsAlwaysSendZeroPacketLen=false;
    /**
     * AAC timing state in samples, used to make consecutive frame timestamps sample-accurate.
     */
    protected int lastAACSampleRate=-1;
    protected long lastAACTimecode=-1;    
    protected boolean debugAACTimecodes=false;
    protected boolean moreAccurateTimecodes=true;
    
    /**
     * -1 leaves the PMT stream type derived from the codec; any value ≥ 0 from properties
     * overrides it.
     */
    protected int audioStreamType=-1;
    protected int videoStreamType=-1;
    
    protected int nalUnitLen=4;
    	
    /**
     * Queue of audio frames waiting to be written as one PES: fragments in send order, their total
     * length, and the first and last timestamps in milliseconds and 90 kHz units.
     */
    class WaitingAAC
	{
    	long firstTimecode=-1;
    	long firstTimecode90k=-1;
    	long lastTimecode=-1;
    	long lastTimecode90k=-1;
    	int frameCount=0;
    	int dataLength=0;
    	List<PacketFragment> fragments=new ArrayList<PacketFragment>();
    	
    	/**
    	 * Resets the queue between groups; the 90 kHz first timestamp is rewritten whenever
    	 * firstTimecode is -1, so it stays consistent.
    	 */
    	public void clear()
    	{
    		firstTimecode=-1;
    		lastTimecode=-1;
    		frameCount=0;
    		dataLength=0;
    		fragments.clear();
    	}
	};
	
    public RTPPacketizerMPEGTS()
    {
    	// 33 is the static RTP payload type for MPEG-2 transport streams, reused in the SDP and in
    	// RTP headers.
    	sdpTypeId=33;
	}
    
    /**
     * Moves pptr to a fresh TS packet slot. When there is no block or the block is full, it first
     * sends the full block and then allocates a new one with room for the RTP header. A block is
     * therefore sent only when a following packet needs space, or through flushBlock.
     */
    private final void advanceBlockPacket(OutputStream outputStream,RTPTrack track,long timecode)
	{
		if (block == null || pcount >= this.mpegtsPacketsPerBlock)
		{
			if(block!=null)
				sendBlock(outputStream, track, false, timecode, false);
			
			// With RTP wrapping and the default count: 12 + 7 × 188 = 1328 bytes; without
			// wrapping: 1316. New Java arrays are zero-filled.
			block = new byte[(isRTPWrapped ? TS_RTPHEADER : 0) + this.mpegtsPacketsPerBlock * TS_PACKETLEN];
			pcount = 1;
			pptr = (isRTPWrapped ? TS_RTPHEADER : 0);
		}
		else
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
	}

	/**
	 * Sends whatever the block holds and drops it, so the next advanceBlockPacket starts a new
	 * block.
	 */
	private final void flushBlock(OutputStream outputStream,RTPTrack track,boolean endOfStream,long timecode,boolean isVideo)
	{
        if(block!=null)
        	sendBlock(outputStream, track, endOfStream, timecode, isVideo);
        
        block=null;
        return;
	}
	
	/**
	 * Fills the RTP header only when wrapped, advancing the shared sequence number once per block
	 * sent.
	 */
	private final void sendBlock(OutputStream outputStream,RTPTrack track,boolean endOfStream,long timecode,boolean isVideo)
	{
		if(block!=null)
		{
            if(isRTPWrapped)
            {
            	long ssrc=track.getSSRC();
                fillHeader(block,isVideo,sequence,timecode,ssrc,sdpTypeId);        
                sequence++;
            }

            // Only the filled packets go out; a flushed block holding 3 packets sends 12 + 3 × 188
            // = 576 bytes when wrapped.
            int msize=(this.isRTPWrapped?TS_RTPHEADER:0)+pcount*TS_PACKETLEN;
            
            track.sendRTPMessage(outputStream, this.block, 0, msize);                
		}
	}
	
	/**
	 * Writes one PAT packet and one PMT packet into consecutive block slots on the transport
	 * track, then advances the shared continuity counter.
	 */
	private final int writePatPmt(OutputStream outputStream,IMediaStream stream,RTPTrack track,long timecode) 
	{
		int totalSize=0;
		
		advanceBlockPacket(outputStream, transportTrack, timecode);
		totalSize+=TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);

		totalSize+=TS_PACKETLEN;
		
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);
	
		if(this.audioStreamType>=0)
			audioStreamType=this.audioStreamType;

		if(this.videoStreamType>=0)
			videoStreamType=this.videoStreamType;
		
		advanceBlockPacket(outputStream, transportTrack, timecode);
		totalSize+=TS_PACKETLEN;
		// The PMT lists the video and audio PIDs with stream types taken from the codec fields or
		// from property overrides.
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, videoStreamType, audioStreamType);
		totalSize+=TS_PACKETLEN;
		
		patCCounter++;

		return totalSize;
	}
	
	/**
	 * Picks the earlier of the last audio and video timecodes, holds it at or above the last PCR,
	 * and subtracts pcrBufferTime once it is large enough. Example: audio 1000 ms, video 1200 ms,
	 * last PCR 200 → 1000, less 750 → 250. With no timecodes yet the result is 0.
	 */
	private final long nextPcrTimecode()
	{
		long pcrTimecode=-1;
		
		if (lastAudioTimecode>=0 && lastVideoTimecode>=0)
			pcrTimecode=Math.min(lastAudioTimecode, lastVideoTimecode);
		else if (lastAudioTimecode>=0)
			pcrTimecode=lastAudioTimecode;
		else if (lastVideoTimecode>=0)
			pcrTimecode=lastVideoTimecode;
		
		// The comparison uses the value before the buffer subtraction against the stored value
		// after it.
		if (lastPCRTimecode != -1)
		{
			if (pcrTimecode < lastPCRTimecode)
			{
				pcrTimecode = lastPCRTimecode;
			}
		}
		
		if (pcrTimecode<0)
			pcrTimecode=0;

		// Values below the buffer time are kept as they are rather than driven negative, so early
		// PCRs track the media time directly.
		if (pcrTimecode>=this.pcrBufferTime)
		{
			pcrTimecode-=pcrBufferTime;
		}
		
		lastPCRTimecode=pcrTimecode;
		
		return pcrTimecode;
	}

	/**
	 * Packetizes an FLV audio or video packet into MPEG-TS packets on the transport track.
	 * 
	 * @param outputStream - the RTSP protocol output stream
	 * @param stream - the media stream object
	 * @param track - the RTP track object
	 * @param amfPacket - the flv data packet to be packetized
	 * @param timecode - the packet timecode in milliseconds
	 * @return the number of bytes written to the RTP stream
	 */
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		int packets=0;
		// Milliseconds to 90 kHz clock units: 1000 ms → 90000.
		long timecode90000=timecode*90L;
		long blockTimecode=timecode90000;
		
        // Properties are read only on the first call. inited is set even when no stream or
        // properties were found, so the defaults then stay for the packetizer's lifetime.
        if(!inited)
        {
        	if(stream==null)
        	{
        		stream=track.getRTPStream().getStream();
        	}
        	
        	if(stream!=null)
        	{
            	WMSProperties streamProps=stream.getProperties();
            	if(streamProps!=null)
            	{
                    // Two keys are read for the PCR buffer time; the second one wins when both are
                    // present.
                    pcrBufferTime=streamProps.getPropertyInt(Base64.endsWith(52 + 49, ""),pcrBufferTime);
                    pcrBufferTime=streamProps.getPropertyInt(Base64.endsWith(-31 - 7, ""),pcrBufferTime);
            		mpegtsPacketsPerBlock=streamProps.getPropertyInt(Base64.endsWith(49 * 17, ""),mpegtsPacketsPerBlock);
            		mpegtsAudioGroupCount=streamProps.getPropertyInt(JSON.equals("", 114 - 21),mpegtsAudioGroupCount);
            		mpegtsFlushEveryPacket=streamProps.getPropertyBoolean(JSON.equals("", 272 / 71),mpegtsFlushEveryPacket);
            		debugAACTimecodes=streamProps.getPropertyBoolean(Base64.endsWith(685 / 157, ""),debugAACTimecodes);
            		mpegtsAlwaysSendZeroPacketLen=streamProps.getPropertyBoolean(Base64.endsWith(-1 - 61, ""),mpegtsAlwaysSendZeroPacketLen);
            		moreAccurateTimecodes=streamProps.getPropertyBoolean(JSON.equals("", 50 - 7),moreAccurateTimecodes);
            	
                	videoPID=streamProps.getPropertyInt(Base64.endsWith(55 * 35, ""),videoPID);
                	// Configured stream IDs are masked to one byte, e.g. 480 (0x1E0) becomes 0xE0.
                	videoStreamID=(byte)(streamProps.getPropertyInt(JSON.equals("", 1234 / 202),videoStreamID)&0x0FF);
                	videoStreamType=streamProps.getPropertyInt(JSON.equals("", 516 / 79),videoStreamType);
                	audioPID=streamProps.getPropertyInt(JSON.equals("", 560 / 111),audioPID);
                	audioStreamID=(byte)(streamProps.getPropertyInt(Base64.endsWith(111 + 92, ""),audioStreamID)&0x0FF);
                	audioStreamType=streamProps.getPropertyInt(JSON.equals("", 122 + 96),audioStreamType);
                    patInterval=streamProps.getPropertyInt(Base64.endsWith(31 * 57, ""),patInterval);  

            		if (mpegtsFlushEveryPacket)
            			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(JSON.equals("", -54 - 42)+mpegtsFlushEveryPacket);
            	}
        	}
        	
        	inited = true;
        }

		long now=System.currentTimeMillis();
		// PAT/PMT repetition uses wall-clock time, not media time: a pair goes out on the first
		// call and then on the first call after patInterval ms (1000 by default) have passed.
		if(lastPAT==-1 || now-lastPAT > patInterval)
		{
			lastPAT=now;
			packets+=writePatPmt(outputStream, stream, track, timecode90000);
		}

		int firstByte=0;
		int secondByte=0;
        int type=amfPacket.getType();
  		
        if(transportTrack==null)
        {
	        // The transport track is looked up once by a fixed key and cached; until it exists
	        // every media packet is skipped.
	        transportTrack=track.getRTPStream().getTrack(JSON.equals("", 17 + 28));
        }

        // break processPacket skips packetization but still reaches the optional flush and the
        // return, so any PAT/PMT bytes written above are still counted.
        processPacket:
        {
        if(transportTrack==null)
        {
        	break processPacket;
        }
        
        track.getRTPStream();
        
        if(amfPacket.getSize()<2)
        	break processPacket;
       
        firstByte=amfPacket.getFirstByte();
        secondByte=amfPacket.getSecondByte();

        if(type==IVHost.CONTENTTYPE_AUDIO)
        {
		    byte[] dataBuffer=amfPacket.getData();
		    int dataSize=amfPacket.getSize();

			int audioCodec=FLVUtils.getAudioCodec(firstByte);
		    
		    if(audioCodec==IVHost.CODEC_AUDIO_AAC)
			{
			    // secondByte is the FLV AAC packet type: 0 carries the codec config, which
			    // replaces aacFrame, and any value other than 1 is not packetized.
			    if(secondByte!=1 && audioCodec==IVHost.CODEC_AUDIO_AAC)
			    {
			    	if (secondByte==0)
			    	{
						aacFrame=AACUtils.decodeAACCodecConfig(dataBuffer, 2);
			    	}
			    	break processPacket;
			    }
			    else if(audioCodec==IVHost.CODEC_AUDIO_AAC && aacFrame==null)
			    {
			    	break processPacket;
			    }
			    
			    if (audioCodec==IVHost.CODEC_AUDIO_AAC)
			    {
			    	// Smooths timestamps when the sample rate is unchanged. Example: 44100 Hz,
			    	// 1024-sample frames, lastAACTimecode 44100 (1000 ms). The next is 45124
			    	// samples = 1023 ms. A packet at 1023 ms is within 1 ms, so its 90 kHz time
			    	// becomes round(45124 × 90000 / 44100) = 92090 instead of 92070.
			    	if (moreAccurateTimecodes)
			    	{
				    	if (lastAACSampleRate!=-1 && lastAACSampleRate==aacFrame.getSampleRate())
				    	{
					    	long nextTimecode=lastAACTimecode+aacFrame.getSampleCount();
					    	long nextBlockTimecode= Math.round((nextTimecode * 1000.0)/(double)lastAACSampleRate);
					    	int nextFrameDelta= (int) Math.abs(nextBlockTimecode-timecode);
					    	if (debugAACTimecodes)
					    		System.out.println(Base64.endsWith(9 * 5, "")+nextFrameDelta+Base64.endsWith(76 - 72, "")+nextBlockTimecode+""+timecode+""+lastAACSampleRate); 
					    	if (nextFrameDelta <= 1)
					    	{
						    	timecode90000=Math.round((double)(nextTimecode*90000L)/(double)lastAACSampleRate);
						    	lastAACTimecode=nextTimecode;
					    	}
					    	else
					    	{
						    	// Off by more than 1 ms: the sample position is resynced from the
						    	// packet time, e.g. 1030 ms → 45423 samples, and that packet keeps
						    	// its plain 90 kHz time.
						    	lastAACTimecode= Math.round((timecode * lastAACSampleRate)/1000.0);
						    	if (debugAACTimecodes)
						    		System.out.println(JSON.equals("", 275 / 69)+nextFrameDelta+Base64.endsWith(5 * 23, "")+lastAACTimecode); 
					    	}
				    	}
				    	else
				    	{
					    	// First frame or a sample-rate change: tracking starts from the packet
					    	// time and this frame keeps its plain timestamp.
					    	lastAACSampleRate=aacFrame.getSampleRate();
					    	lastAACTimecode=Math.round((timecode * lastAACSampleRate)/1000.0);
				    	}
			    	}
			    	
				    // The frame size counts the seven-byte header plus the payload after the two
				    // FLV bytes: a 302-byte FLV packet gives 307.
				    aacFrame.setSize(dataSize-2+7);
				    
				    byte[] aacHeader=new byte[7];
				    AACUtils.frameToDTSBuffer(aacFrame,aacHeader, 0);
				    
				    // Each AAC frame adds two fragments, header then payload, and dataLength grows
				    // by both.
				    waitingAAC.fragments.add(new PacketFragment(aacHeader, 0,aacHeader.length));
				    waitingAAC.dataLength += aacHeader.length;
				    
				    waitingAAC.fragments.add(new PacketFragment(dataBuffer, 2,dataSize-2));
				    waitingAAC.dataLength += dataSize-2;
				    
				    waitingAAC.frameCount++;
				    // Only the first frame of a group sets the group start; the PES PTS later
				    // comes from firstTimecode90k.
				    if (waitingAAC.firstTimecode==-1)
				    {
				    	waitingAAC.firstTimecode=timecode;
				    	waitingAAC.firstTimecode90k=timecode90000;
				    }
				    waitingAAC.lastTimecode=timecode;
				    waitingAAC.lastTimecode90k=timecode90000;
			    }
			    else
			    {
			    	break processPacket;
			    }
			}
			else if(audioCodec==IVHost.CODEC_AUDIO_MP3)
			{
			    // MP3 keeps its frames as they are, dropping only the one-byte FLV audio header;
			    // no per-frame header is added.
			    waitingAAC.fragments.add(new PacketFragment(dataBuffer, 1,dataSize-1));
			    waitingAAC.dataLength += dataSize-1;
			    
			    waitingAAC.frameCount++;
			    
			    if (waitingAAC.firstTimecode==-1)
			    {
			    	waitingAAC.firstTimecode=timecode;
			    	waitingAAC.firstTimecode90k=timecode90000;
			    }
			    waitingAAC.lastTimecode=timecode;
			    waitingAAC.lastTimecode90k=timecode90000;
			}
			else
			{
				break processPacket;
			}
          	  
		    // Frames accumulate until mpegtsAudioGroupCount are queued (3 by default); the whole
		    // group then becomes one PES stamped with the first frame's time.
		    if (waitingAAC.frameCount<mpegtsAudioGroupCount)
		    	break processPacket;
		    else
		    {
		    	lastAudioTimecode=waitingAAC.firstTimecode;

		    	int packetLen=waitingAAC.dataLength;
		    	long dts=waitingAAC.firstTimecode90k;
		    	long pts=dts;
		    	boolean hasDts=false;

		    	int dataWritten=0;
		    	
		    	// The cursor (buffer, boffset, blen, bptr) walks the queued fragments in order,
		    	// consuming the list with remove(0).
		    	PacketFragment fragment=waitingAAC.fragments.remove(0);
		    	int bptr=0;
		    	int boffset=fragment.getOffset();
		    	int blen=fragment.getLen();
		    	
		    	byte[] buffer=fragment.getBuffer();

		    	boolean startPesTag=true;
		    	boolean writePCR=false;
		    	long pcrTimecode=dts;
		    	// Audio carries a PCR only when no video codec is known, and then only on the
		    	// first TS packet of the group; otherwise video packets carry the PCR.
		    	if (this.videoCodec==IVHost.CODEC_VIDEO_UNKNOWN)
		    	{
			    	pcrTimecode=nextPcrTimecode();
			    	writePCR=true;
		    	}
		    	
		    	do
		    	{
		    		int flags=0;
		    		blockTimecode = dts;
		    
					advanceBlockPacket(outputStream, transportTrack, blockTimecode);
					packets+=TS_PACKETLEN;
					int rptr=pptr;
		    
					block[rptr+flags]=TS_SYNCBYTE; flags++;
					// Payload-unit-start bit 0x40 only on the PES's first packet, then the 13-bit
					// PID split high/low: PID 0x101 gives 0x41 0x01 on a start packet.
					block[rptr+flags]=(byte) ((startPesTag?0x40:0)+(0x1F & audioPID>>8)); flags++;
					block[rptr+flags]=(byte) (audioPID & 0x0FF); flags++;
					
					// Starts at 1 and increments per packet on this PID; only the low four bits
					// are written, so it cycles through 15, 0, 1, and so on.
					if(audioCCounter==-1)
						audioCCounter=1;
					else
						audioCCounter+=1;
					
					// 0x10 marks a payload; 0x20 is ORed in later when an adaptation field is
					// inserted.
					block[rptr+flags]=(byte) (0x10+(audioCCounter & 0x0F)); flags++;  
	
					int overheadBytes=0;
					// PES header overhead: 9 fixed bytes (start prefix, stream ID, length, two
					// flag bytes, header length) plus 5 for PTS, or 10 with DTS.
					if (startPesTag)
						overheadBytes=9+(hasDts?10:5);

					int payloadBytes=TS_PACKETLEN-flags-overheadBytes;
					if (payloadBytes>packetLen-dataWritten)
						payloadBytes=packetLen-dataWritten;
					
					// The adaptation field takes 8 bytes (length, flags, 6 PCR bytes) plus
					// stuffing. Example: header 4, overhead 14, group 100 bytes → fill 188 − 126 =
					// 62, length byte 69, payload 100. For a 500-byte group, fill is 0 and 162
					// bytes fit.
					if (writePCR)
					{
						block[rptr+3]|=0x20;
						
						int additionalAdaptationLen=8;
						int packetValueBytes=TS_PACKETLEN-flags-overheadBytes-additionalAdaptationLen;
						if (packetValueBytes>packetLen-dataWritten)
							packetValueBytes=packetLen-dataWritten;
						
						int fillLen=TS_PACKETLEN-(flags+packetValueBytes+overheadBytes+additionalAdaptationLen);
						if (fillLen<0)
							fillLen=0;

						// The adaptation length excludes its own length byte, hence 8 − 1 plus the
						// stuffing.
						int adaptationLen=additionalAdaptationLen-1+fillLen;
						block[rptr+flags]=(byte) (adaptationLen & 0x0FF); flags++;
						// 0x10 announces the PCR; the very first audio packet also sets 0x80, the
						// discontinuity indicator.
						block[rptr+flags]=(byte) (isFirstAudioPacket?0x90:0x10); flags++;

						// The millisecond PCR becomes 90 kHz units, and the shift by seven lines
						// the 33-bit base up with the bytes copied below. The top bit of the last
						// byte carries the base's lowest bit next to the reserved bits.
						byte[] tb=BufferUtils.longToByteArray(pcrTimecode * 90L<<7);
						
						block[rptr + flags + 4] = (byte) (tb[7] & 128 | 0x7e); // reserved 6 bits '111111b' 
						                                            // plus 1
						                                            // bit base(32)
						block[rptr + flags + 3] = (byte) ((tb[6])&0x0FF); // base(32)-------- 
						
						block[rptr + flags + 2] = (byte) ((tb[5])&0x0FF); // base(24)-------- 
						block[rptr + flags + 1] = (byte) ((tb[4])&0x0FF); // base(16)-------- 
						block[rptr + flags + 0] = (byte) ((tb[3])&0x0FF); // base(8)--------- 
						flags+=6;
						
						if (fillLen>0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0,block, rptr + flags, fillLen);
							flags+=fillLen;                                                      	
						}

						payloadBytes=TS_PACKETLEN-flags-overheadBytes;
						if (payloadBytes>packetLen-dataWritten)
							payloadBytes=packetLen-dataWritten;
					}
					else if (flags+payloadBytes+overheadBytes<TS_PACKETLEN)
					{
						// check if packet len is too short
						int fillLen=TS_PACKETLEN-(flags+payloadBytes+overheadBytes);
						block[rptr+3]|=0x20;
						
						// Pads a short final packet with an adaptation field. Example: 100 payload
						// bytes after a 4-byte header → fill 84: length byte 83, flags byte 0, 82
						// stuffing bytes. A fill of exactly 1 is a lone zero length byte.
						if (fillLen>1)
						{
							fillLen--;
							block[rptr+flags] = (byte) (fillLen & 0x0FF);flags++;
							block[rptr+flags] = (byte) (0&0x0FF); flags++;

							fillLen--;
							if (fillLen>0)
								System.arraycopy(RTPMPEGTSFill.FILL, 0,block, rptr + flags, fillLen);
							flags+=fillLen;
						}
						else
						{
							block[rptr+flags] = (byte) (0&0x0FF); flags++;
						}
					}
					writePCR=false;
	
					if(startPesTag)
					{
						block[rptr+flags]=0; flags++;
						block[rptr+flags]=0; flags++;
						block[rptr+flags]=1; flags++;
						block[rptr+flags]=audioStreamID; flags++;
						
						int subheaderlen=(hasDts?10:5);
						// The PES length counts the bytes after the length field. Three AAC frames
						// of 300 raw bytes give 3 × 307 = 921, plus 5 + 3 = 929. When the
						// zero-length option is set, 0 is written instead.
						int pesPacketLen=packetLen+(subheaderlen)+3;
						if (this.mpegtsAlwaysSendZeroPacketLen)
							pesPacketLen=0;
						
						BufferUtils.intToByteArray(pesPacketLen,block, rptr + flags, 2);flags+=2;
						
						// -128 is 0x80; the next byte says PTS only (0x80) or PTS and DTS (0xC0),
						// then comes the count of timestamp bytes.
						block[rptr+flags]=-128; flags++;
						block[rptr+flags]=(byte) (hasDts?0xC0:0x80); flags++;  
						block[rptr+flags]=(byte) subheaderlen; flags++;
						
						// Spreads the 33-bit time over five bytes with a marker bit after each
						// part. PTS 90000 (1 s) encodes as 21 00 05 BF 21; the first byte's prefix
						// is 0x20 for PTS alone and 0x30 when a DTS follows.
						long ptsBits=pts;
						block[rptr + flags + 4] = (byte) ((ptsBits & (127L << 0)) << 1 | 0x01); // PTStag|1111&base
						ptsBits >>= 7;
						block[rptr + flags + 3] = (byte) (ptsBits & (255L << 0)); // PTS-------- 
						ptsBits >>= 8;
						block[rptr + flags + 2] = (byte) ((ptsBits & (127L << 0)) << 1 | 0x01); // PTS-------- 
						ptsBits >>= 7;
						block[rptr + flags + 1] = (byte) (ptsBits & (255L << 0)); // PTS-------- 
						block[rptr + flags + 0] = (byte) ((ptsBits >> 8 & (7L << 0)) << 1 | 0x01 | (hasDts?0x30:0x20)); // PTS-------- 
						flags+=5;
						
						if (hasDts)
						{
							long dtsBits=dts;
							block[rptr + flags + 4] = (byte) ((dtsBits & (127L << 0)) << 1 | 0x01); // DTStag|1111&base
							dtsBits >>= 7;
							block[rptr + flags + 3] = (byte) (dtsBits & (255L << 0)); // DTS-------- 
							dtsBits >>= 8;
							block[rptr + flags + 2] = (byte) ((dtsBits & (127L << 0)) << 1 | 0x01); // DTS-------- 
							dtsBits >>= 7;
							block[rptr + flags + 1] = (byte) (dtsBits & (255L << 0)); // DTS-------- 
							block[rptr + flags + 0] = (byte) ((dtsBits >> 8 & (7L << 0)) << 1 | 0x01 | (hasDts?0x10:0x20)); // DTS-------- 
							flags+=5;
						}
		            }
		            
		            // Fills the rest of the packet from successive fragments; a fragment boundary
		            // may fall mid-packet, and the next fragment continues in the same packet.
		            do
		            {
		                int writeLen=payloadBytes;
			            if(writeLen>blen-bptr)
			            	writeLen=blen-bptr;
		                
			            System.arraycopy(buffer, boffset+bptr, block, rptr + flags, writeLen);
		                bptr+=writeLen;
		                flags+=writeLen;
		                dataWritten+=writeLen;
		                payloadBytes-=writeLen;

			            if (bptr>=blen)
		                {
		                	bptr=0;
		                	
		        		    if(waitingAAC.fragments.size()>0)
		        		    {
		        		    	fragment=waitingAAC.fragments.remove(0);
		        		    	boffset=fragment.getOffset();
		            			blen=fragment.getLen();
		        		    	buffer=fragment.getBuffer();
		        		    }

		                } 	
		            }while(flags < TS_PACKETLEN && dataWritten<packetLen);
		            
		            startPesTag=false;
		            isFirstAudioPacket=false;
		        }while(dataWritten<packetLen);
		    	
		    	// Empties the queue so the next audio packet starts a new group with fresh first
		    	// timestamps.
		    	waitingAAC.clear();
		    }
        }
        
        if(type==IVHost.CONTENTTYPE_VIDEO)
        {
            // Updated for every video packet of at least two bytes, config packets included, and
            // read by nextPcrTimecode.
            lastVideoTimecode=timecode;
            int videoCodec=FLVUtils.getVideoCodec(firstByte);
	    	byte[] dataBuffer=amfPacket.getData();
	    	int dataSize=amfPacket.getSize();

            //0x17, 0x00(0), 0xff, 0x00(0) = AVCC
            if(videoCodec!=IVHost.CODEC_VIDEO_H264 || secondByte==1)
            {
            	// The branch takes H.264 NAL packets (secondByte 1) and every non-H.264 codec;
            	// FLVUtils supplies the composition offset in milliseconds.
            	int timecodeOffset=FLVUtils.getVideoTimecodeOffset(dataBuffer);
            	long dts=timecode*90L;
            	// Example: timecode 2000 ms, offset 80 → DTS 180000, PTS 187200, and a DTS is
            	// written; with offset 0 only the PTS goes out.
            	long pts=(timecodeOffset==0?dts:(timecode+timecodeOffset)*90L);
            	boolean hasDts=(timecodeOffset!=0);
		    	
			    boolean has_sps=false;
			    boolean has_pps=false;
			    boolean has_aud=false;
	            
	            List<PacketFragment> fragments=new ArrayList<PacketFragment>();
	            // The FLV video payload starts at byte 5, after the frame/codec byte, the packet
	            // type and the three offset bytes.
	            int pporg=5;
	            int vlen=0;
	            int count=0;
	            
	            // A single 00 00 00 01 start code shared by every start-code fragment below.
	            byte[] ptsync=new byte[4];
	            ptsync[ptsync.length-1]=1;

	    		int synclen=ptsync.length;
	            int vptr=pporg;
	            
	            // The NAL length-prefix size comes from the AVCC config once one has been decoded,
	            // otherwise 4.
	            int nalUnitLenLen=4;
	    		if (h264CodecConfigInfo != null)
	    			nalUnitLenLen = h264CodecConfigInfo.nalUnitLen;
	            
	            // Each pass reads a NAL length and queues a start code plus the NAL body. A zero
	            // length, or a body running past dataSize, ends the scan and keeps the units found
	            // so far. Example: prefix 4, a 20-byte NAL at offset 5 → body at 9..28, next read
	            // at 29.
	            while(vptr+nalUnitLenLen<=dataSize)
	            {
	            	int nlen=BufferUtils.byteArrayToInt(dataBuffer, vptr, nalUnitLenLen);
	            	vptr+=nalUnitLenLen;
	            	
	            	if(nlen>0 && vptr+nlen<=dataSize)
	            	{
	            		// The low five bits of the NAL header give its type: 7 SPS, 8 PPS, 9
	            		// access unit delimiter.
	            		int nuindicatorType=dataBuffer[vptr] & 0x01f ;
	            		if(nuindicatorType==7)
	            			has_sps=true;
	            		else if(nuindicatorType==8)
	            			has_pps=true;
	            		else if(nuindicatorType==9)
	            			has_aud=true;
	            			
		            	fragments.add(new PacketFragment(ptsync, 0, synclen));
		            	fragments.add(new PacketFragment(dataBuffer, vptr, nlen));
		            	
		            	// vlen totals the output bytes including start codes; count is the number
		            	// of NAL units queued.
		            	vlen+=nlen+synclen;
		            	count++;
		            	
		            	vptr+=nlen;
		            	if(vptr>=dataSize)
		            		break;
	            	}
	            	else
	            	{
	            		break;
	            	}
	            }
	            
	            // FLV frame type: 1 is a keyframe, 3 another frame type that gets a different
	            // delimiter byte.
	            int frameType=FLVUtils.getFrameType(firstByte);
	            
	            // index at which missing non-VCL units are inserted
	            vptr=0;
	            
	            if (!has_aud)
	            {
		    		if(!has_aud)
		    		{
		            	// Builds 00 00 00 01 09 plus one byte chosen by frame type (0x10 for type
		            	// 1, 0x50 for type 3, else 0x30) and puts it first, moving the insertion
		            	// index past it.
		            	byte audSection[]=new byte[synclen+2];
		            	audSection[audSection.length-3]=1;
		            	audSection[audSection.length-2]=9;
		            	if(frameType==1)
		            		audSection[audSection.length-1]=(byte)0x10;
		            	else if(frameType==3)
		            		audSection[audSection.length-1]=(byte)0x50;
		            	else
		            		audSection[audSection.length-1]=(byte)0x30;
		            	
		            	fragments.add(vptr, new PacketFragment(audSection, 0, audSection.length));
		            	vptr++;
		            	vlen+=audSection.length;
		            	count++;
		            }
	            }
	            else
	            {
	            	// An existing delimiter is taken to be the first unit, so the index skips its
	            	// start code and body fragments.
	            	vptr+=2;
	            }
	            
	            boolean addedNonVcl=false;
	            
	            // make sure sps and pps exist
	            if (frameType==1 && (!has_sps || !has_pps))
	            {
	            	// Keyframes missing SPS or PPS get them from the stored AVCC parts, inserted
	            	// after the delimiter; an SPS already present is assumed to sit right after it
	            	// and is skipped over.
	            	if (frameType==1)
	            	{
			    		if(has_sps)
			            {
				            vptr+=2;
			            }
			            else if(h264CodecConfigPart!=null && h264CodecConfigPart.sps!=null)
			            {
			            	byte sppsSection[]=new byte[synclen];
			            	int sppsPtr=sppsSection.length-1;
			            	sppsSection[sppsPtr--]=1;	
			            	fragments.add(vptr, new PacketFragment(sppsSection, 0, sppsSection.length));vptr+=1;
			            	fragments.add(vptr, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));vptr+=1;
			            	
			            	addedNonVcl=true;
			            	
			            	vlen+=h264CodecConfigPart.sps.length+sppsSection.length;
			            	count++;
			            }
	            	}
	            	
	            	// Every stored PPS is inserted in order when the packet has none; nothing is
	            	// inserted until a sequence header has been seen.
	            	if (frameType==1)
	            	{
			    		if(has_pps)
			            {
				            vptr+=2;
			            }
			            else if(h264CodecConfigPart!=null && h264CodecConfigPart.ppss!=null)
			            {
			                for(int i=0;i<h264CodecConfigPart.ppss.size();i++)
			                {
			                	byte sppsSection[]=new byte[synclen];
			                	int sppsPtr=sppsSection.length-1;
			                	sppsSection[sppsPtr--]=1;	
			                	fragments.add(vptr, new PacketFragment(sppsSection, 0, sppsSection.length));vptr+=1;
			                	fragments.add(vptr, new PacketFragment(h264CodecConfigPart.ppss.get(i), 0, h264CodecConfigPart.ppss.get(i).length));vptr+=1;
			                	
			                	addedNonVcl=true;
			                	
			                	vlen+=h264CodecConfigPart.ppss.get(i).length+sppsSection.length;
				            	count++;
			                }
			            }
	            	}
	            }
	    				    		
	            if(count>0)
	            {	
	            	int consumed=0;
	            	
	            	PacketFragment fragment=fragments.remove(0);
	            	int bptr=0;
	            	int boffset=fragment.getOffset();
	            	int blen=fragment.getLen();
	            	byte[] buffer=fragment.getBuffer();
		    	
	            	// One PCR per FLV video packet, written on the first TS packet of each PES
	            	// that the packet produces.
	            	long pcrTimecode=nextPcrTimecode();
	            	
	            	int pesCount=0;
	            	// 65522 keeps the 16-bit PES length in range: 65522 + 10 + 3 = 65535 with DTS.
	            	// A 150000-byte frame splits into PES payloads of 65522, 65522 and 18956. The
	            	// zero-length option lifts the limit.
	            	int maxPesLen=65522;
	            	if (mpegtsAlwaysSendZeroPacketLen)
	            		maxPesLen=Integer.MAX_VALUE;
	            	
	            	do
	            	{
	                    boolean startPesTag=true;
	                    // Each PES starts with a payload-start packet carrying a PCR, so both
	                    // flags reset here.
	                    boolean writePCR=true;
	                    int dataWritten=0;
	                    int packetLen=vlen-consumed;
	                    if (packetLen>maxPesLen)
	                    	packetLen=maxPesLen;
	                    pesCount++;
		            	do
		            	{
		            		int flags=0;
		            		blockTimecode = timecode90000;
							advanceBlockPacket(outputStream, transportTrack, blockTimecode);
							packets+=TS_PACKETLEN;
							int rptr=pptr;
				            
				            block[rptr+flags]=TS_SYNCBYTE; flags++;
				            // Same header layout as audio on the video PID; the default 0x100
				            // gives 0x41 0x00 on a start packet.
				            block[rptr+flags]=(byte) ((startPesTag?0x40:0)+(0x1F & videoPID>>8)); flags++;
				            block[rptr+flags]=(byte) (videoPID & 0x0FF); flags++;
				            
				            if(videoCCounter==-1)
				            	videoCCounter=1;
				            else
				            	videoCCounter+=1;
				            
				            block[rptr+flags]=(byte) (0x10+(videoCCounter & 0x0F)); flags++;  

				            int overheadBytes=0;
				            if (startPesTag)
				            	overheadBytes=9+(hasDts?10:5);
				            
				            int payloadBytes=TS_PACKETLEN-flags-overheadBytes;
				            if (payloadBytes>packetLen-dataWritten)
				            	payloadBytes=packetLen-dataWritten;
							
				            if (writePCR)
				            {
				                // The PCR adaptation field is sized as for audio, so a short PES
				                // still fills all 188 bytes.
				                block[rptr+3]|=0x20;

				            	int additionalAdaptationLen=8;
				            	int packetValueBytes=TS_PACKETLEN-flags-overheadBytes-additionalAdaptationLen;
				            	if (packetValueBytes>packetLen-dataWritten)
				            		packetValueBytes=packetLen-dataWritten;
			            		
			            		int fillLen=0;
			            		if (flags+packetValueBytes+overheadBytes+additionalAdaptationLen<TS_PACKETLEN)
			            			fillLen=TS_PACKETLEN-(flags+packetValueBytes+overheadBytes+additionalAdaptationLen);

				                int adaptationLen=additionalAdaptationLen-1+fillLen;
				                block[rptr+flags]=(byte) (adaptationLen & 0x0FF); flags++;
				                // 0x10 flags the PCR, 0x80 is added on the very first video
				                // packet, and 0x40 (random access indicator) on keyframes.
				                block[rptr+flags]=(byte) ((isFirstVideoPacket?0x90:0x10) | (frameType==1?0x40:0)); flags++;

				                byte[] tb=BufferUtils.longToByteArray(pcrTimecode * 90L<<7);
				                
								block[rptr + flags + 4] = (byte) (tb[7] & 128 | 0x7e); // reserved 6 bits '111111b' 
											                                            // plus 1
											                                            // bit base(32)
								block[rptr + flags + 3] = (byte) ((tb[6])&0x0FF); // base(32)-------- 
								
								block[rptr + flags + 2] = (byte) ((tb[5])&0x0FF); // base(24)-------- 
								block[rptr + flags + 1] = (byte) ((tb[4])&0x0FF); // base(16)-------- 
								block[rptr + flags + 0] = (byte) ((tb[3])&0x0FF); // base(8)--------- 
				                flags+=6;

				                if (fillLen>0)
				                {
				                	System.arraycopy(RTPMPEGTSFill.FILL, 0,block, rptr + flags, fillLen);
				    				flags+=fillLen;
				                }
				                
				                payloadBytes=TS_PACKETLEN-flags-overheadBytes;
				                if (payloadBytes>packetLen-dataWritten)
				                	payloadBytes=packetLen-dataWritten;
				            }
				            else if (flags+payloadBytes+overheadBytes<TS_PACKETLEN)
				            {
				            	// check if packet len is too short
			            		int fillLen=TS_PACKETLEN-(flags+payloadBytes+overheadBytes);
				                block[rptr+3]|=0x20;
				                
				                if (fillLen>1)
				                {
					                fillLen--;
					                block[rptr+flags] = (byte) (fillLen & 0x0FF);flags++;
					                block[rptr+flags] = (byte) (0&0x0FF); flags++;

					                fillLen--;
					                if (fillLen>0)
					                	System.arraycopy(RTPMPEGTSFill.FILL, 0,block, rptr + flags, fillLen);
				    				flags+=fillLen;
				                }
				                else
				                {
					                block[rptr+flags] = (byte) (0&0x0FF); flags++;
				                }
				            }
				            writePCR=false;

				            if(startPesTag)
				            {
				                block[rptr+flags]=0; flags++;
				                block[rptr+flags]=0; flags++;
				                block[rptr+flags]=1; flags++;
				                block[rptr+flags]=videoStreamID; flags++;
				                
				                int subheaderlen=(hasDts?10:5);
				                // With DTS, a full split PES gives 65522 + 10 + 3 = 65535, which
				                // still fits two bytes.
				                int pesPacketLen=packetLen+(subheaderlen)+3;
								if (this.mpegtsAlwaysSendZeroPacketLen)
									pesPacketLen=0;
				                
	                			if(pesPacketLen>=65536)
	                				System.out.println(JSON.equals("", 585 / 86)+pesPacketLen);
				                
				                BufferUtils.intToByteArray(pesPacketLen,block, rptr + flags, 2);flags+=2;
				                
				                // 0x84 sets the data-alignment indicator on a frame's first PES;
				                // continuation PES of a split frame use 0x80.
				                block[rptr+flags]=(byte) (pesCount>1?0x080:0x084); flags++; 	
				                block[rptr+flags]=(byte) (hasDts?0xC0:0x80); flags++;  
				                block[rptr+flags]=(byte) subheaderlen; flags++;
				                
				                long ptsBits=pts;
				                block[rptr + flags + 4] = (byte) ((ptsBits & (127L << 0)) << 1 | 0x01); // PTStag|1111&base
				                ptsBits >>= 7;
				                block[rptr + flags + 3] = (byte) (ptsBits & (255L << 0)); // PTS-------- 
				                ptsBits >>= 8;
				                block[rptr + flags + 2] = (byte) ((ptsBits & (127L << 0)) << 1 | 0x01); // PTS-------- 
				                ptsBits >>= 7;
				                block[rptr + flags + 1] = (byte) (ptsBits & (255L << 0)); // PTS-------- 
				                block[rptr + flags + 0] = (byte) ((ptsBits >> 8 & (7L << 0)) << 1 | 0x01 | (hasDts?0x30:0x20)); // PTS-------- 
				                flags+=5;
				                
				                if (hasDts)
				                {
				                	long dtsBits=dts;
					                block[rptr + flags + 4] = (byte) ((dtsBits & (127L << 0)) << 1 | 0x01); // DTStag|1111&base
					                dtsBits >>= 7;
					                block[rptr + flags + 3] = (byte) (dtsBits & (255L << 0)); // DTS-------- 
					                dtsBits >>= 8;
					                block[rptr + flags + 2] = (byte) ((dtsBits & (127L << 0)) << 1 | 0x01); // DTS-------- 
					                dtsBits >>= 7;
					                block[rptr + flags + 1] = (byte) (dtsBits & (255L << 0)); // DTS-------- 
					                block[rptr + flags + 0] = (byte) ((dtsBits >> 8 & (7L << 0)) << 1 | 0x01 | (hasDts?0x10:0x20)); // DTS-------- 
					                flags+=5;
				                }
				            }

				            // Also stops when every queued byte of the frame is consumed, so a
				            // split frame's last PES ends exactly at vlen.
				            do
				            {
				                int writeLen=payloadBytes;
				                if(writeLen>blen-bptr)
				                	writeLen=blen-bptr;
				                
			                	System.arraycopy(buffer, boffset+bptr, block, rptr + flags, writeLen);
				                bptr+=writeLen;
				                flags+=writeLen;
				                consumed+=writeLen;
				                payloadBytes-=writeLen;
				                dataWritten+=writeLen;

				                if (bptr>=blen)
				                {
				                	bptr=0;
				                	
				                	if(fragments.size()>0)
				                	{
				                		fragment=fragments.remove(0);
				                		boffset=fragment.getOffset();
				                		blen=fragment.getLen();
				                		buffer=fragment.getBuffer();
				                	}
				                }
				            }while(flags < TS_PACKETLEN && dataWritten<packetLen && consumed<vlen);
				            
				            startPesTag=false;
				            isFirstVideoPacket=false;
		            	}while(dataWritten<packetLen && consumed<vlen);
	            	}while(consumed<vlen);
            	}
            }
            else if(secondByte==0)
            {
                // For a sequence header (secondByte 0) the AVCC after the five FLV bytes is
                // stored: split into SPS/PPS for later keyframes and decoded for the length-prefix
                // size; nothing is sent.
                h264CodecConfigPart=H264Utils.breakApartAVCC(dataBuffer,5, dataSize-5);
                h264CodecConfigInfo=H264Utils.decodeAVCC(dataBuffer,5);
            }
        }
        }
        
        // Only with flushing enabled is a partly filled block sent at once; otherwise packets wait
        // until the block is full. The isVideo flag follows the packet type.
        if (transportTrack!=null && packets>0 && mpegtsFlushEveryPacket)
        {
			flushBlock(outputStream, transportTrack, false, blockTimecode, type == IVHost.CONTENTTYPE_VIDEO);
        }
		// The total adds 188 per TS packet, PAT and PMT included, so it is a byte count.
		return  packets;
	}

	/**
	 * Returns 0 without sending the pending block; a partly filled block waits for later
	 * handleAMFPacket calls.
	 */
	public int flushPackets(OutputStream outputStream,IMediaStream stream,RTPTrack track) 
	{
		return 0;
	}
	
    /**
     * Sets the codec fields read by writePatPmt and by the audio PCR choice. The first argument is
     * classified by its own type, so an audio packet there sets audioCodec and videoCodec is left
     * unchanged.
     */
    @Override
    public void extractStreamInfo(RTPTrack track, AMFPacket videoConfig, AMFPacket audioConfig) 
    {
    	if(videoConfig!=null)
    	{
    		if(videoConfig.getType()==IVHost.CONTENTTYPE_AUDIO)
    		{
    			// For AAC, the object type comes from audioConfig's codec config after its two FLV
    			// bytes; it selects the PMT audio stream type.
    			audioCodec=FLVUtils.getAudioCodec(videoConfig);
    			if(audioCodec==IVHost.CODEC_AUDIO_AAC && audioConfig!=null && audioConfig.getSize()>2)
    			{
    				byte[] dataBuffer=audioConfig.getData();
    				if(dataBuffer!=null)
    				{
    					AACFrame aacFrame=AACUtils.decodeAACCodecConfig(dataBuffer,2);
    					if(aacFrame!=null)
    					{
    						audioObjectType=aacFrame.getProfileObjectType();
    					}
    				}
    			}
    		}
    		else if(videoConfig.getType()==IVHost.CONTENTTYPE_VIDEO)
    			videoCodec=FLVUtils.getVideoCodec(videoConfig);
    	}
    }
    
	/**
	 * Builds a one-line SDP description from fixed text around sdpTypeId and the 90000 clock rate.
	 * If building the string throws, the error is logged and the description stays empty.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket videoConfig, AMFPacket audioConfig, int bitRate, int startTime)
    {
		StringBuffer sb=new StringBuffer();
        
        int timescale=90000;
        
    	try
    	{
    		sb.append(JSON.equals("", 713 / 111)+sdpTypeId+Base64.endsWith(23 * 13, "")+timescale+JSON.equals("", -18 - -51));
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.equals("", 524 / 108)+e.toString());
    	}
    	
    	RTPDescribeInfo rdi=new RTPDescribeInfo();
    	rdi.setSDPStr(sb.toString());
    	// The 90000 timescale matches the 90 kHz units used for PTS, DTS and block timecodes.
    	rdi.setTimescale(timescale);
    	rdi.setSDPTypeId(sdpTypeId);
    	
    	return rdi;
    }

}
