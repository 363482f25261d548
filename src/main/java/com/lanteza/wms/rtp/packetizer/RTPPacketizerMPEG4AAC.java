/*
 * Packs AAC audio frames from AMF packets into RTP packets, each with a 2-byte AU-headers-length
 * field and one 2-byte AU-header per frame after the 12-byte RTP header. handleAMFPacket sends
 * RTCP through the inherited sender and takes the sample rate from the stream's codec config the
 * first time it needs it. It smooths the RTP timestamp, then either splits an oversized frame
 * across several packets or collects small frames into a group. A group is written when it reaches
 * maxAudioGroupSize frames or would exceed maxPacketSize, and flushPackets writes any group that
 * remains. getDescribeInfo builds the SDP text from the decoder config and also sets the timescale
 * that handleAMFPacket uses.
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
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Limits the bytes after the RTP header, meaning the AU-headers section plus audio data.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * Frames of the open group; pendingCount, pendingSize and pendingTimecode track it and are
	 * reset together with it after every write.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long pendingTimecode = -1;

	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	/**
	 * Last RTP timestamp issued, in samples; each frame advances it by sampleCount instead of
	 * being rounded from its millisecond timecode.
	 */
	protected long lastAACTimecode = -1;
	protected boolean inited = false;

	public RTPPacketizerMPEG4AAC()
	{
		// 96 is the first dynamic RTP payload type.
		sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int sendCount = 0;
		
		// The group size is read from the stream properties once, on the first packet.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					maxAudioGroupSize = props.getPropertyInt(Base64.endsWith(3,""), maxAudioGroupSize);
				}
			}
			inited = true;
		}
		
        // RTCP goes out ahead of every packet, including codec config and short packets that
        // produce no RTP data.
        sendCount += rtcpSender.sendRTCP(os, this, stream, rtpTrack, amfPacket, timecode);

		try
		{
			if (amfPacket.getSize() >= 4)
			{
				int fb = amfPacket.getFirstByte();
				amfPacket.getSecondByte();
				FLVUtils.getAudioCodec(fb);
            	// Codec config packets carry no audio and are skipped; the first two bytes of each
            	// packet are the audio tag header, hence offset 2 here and in dataStart.
            	if (!FLVUtils.isAudioCodecConfig(amfPacket))
            	{
            		// Until a config packet yields a sample rate, timescale stays negative and
            		// frames are dropped without output.
            		if (timescale < 0)
					{
						// grab the codec config packet
						AMFPacket codecPacket = stream.getAudioCodecConfigPacket(timecode);
						if (codecPacket != null && codecPacket.getSize() >= 4)
						{
				        	AACFrame frame = AACUtils.decodeAACCodecConfig(codecPacket.getData(),2);
				        	if (frame != null)
				        	{
				        		timescale = frame.getSampleRate();
				        		channels = frame.getChannels();
				        		sampleCount = frame.getSampleCount();
				        	}
				        }
					}
	            		
            		if (timescale > 0)
            		{
                		long nextAacTimecode = Math.round((double)(timecode) * timescale / 1000.0);
                		
    	            	// At 44100 Hz with 1024 samples per frame, lastAACTimecode 44100 (1000 ms)
    	            	// and a frame at 1023 ms give syncTimecode 45124, which is 1023.2 ms and
    	            	// within 1 ms, so 45124 is used. A frame at 1100 ms resyncs to 48510
    	            	// instead, and a changed rate always resyncs.
    	            	if (lastAACSampleRate == -1 || lastAACSampleRate != timescale)
    	            	{
    	            		lastAACSampleRate = timescale;
    	            		lastAACTimecode = Math.round((double)timecode * lastAACSampleRate / 1000.0);
    	            	}
    	            	else
    	            	{
    	            		long syncTimecode = lastAACTimecode + sampleCount;
    	                	if ((int)Math.abs(Math.round((double)syncTimecode * 1000.0 / lastAACSampleRate) - timecode) > 1)
    	                	{
    	                		lastAACTimecode = Math.round((double)timecode * lastAACSampleRate / 1000.0);
    	                	}
    	                	else
    	                	{
    	                		nextAacTimecode = syncTimecode;
    	                		lastAACTimecode = syncTimecode;
    	                	}
    	            	}
    	            	
    	            	byte[] buf = amfPacket.getData();
        	            int dataStart = 2;
        				int len = amfPacket.getSize() - dataStart;
        				// This is the frame size shifted left 3: the AU-header's size field, with
        				// a zero index in the low three bits.
        				int bits = len << 3;
        				
        				// A frame that cannot fit with its 4-byte AU section is fragmented; the
        				// open group is written first so that packets go out in frame order.
        				if (4 + len > maxPacketSize)
        				{
    						sendCount+=writeAggregate(os,pendingCount,pendingSize,pendingTimecode);
    						sendCount+=writePendingBlocks(os,rtpTrack,sdpTypeId);
    			        	pendingCount = 0;
    			 			pendingSize = 0;
    				        pendingTimecode = -1;

        					int maxPacketSize2 = maxPacketSize - 2 - 2; 
    
        					// Fragments are spread evenly: len 3000 with 1356 usable bytes gives 3
        					// packets of 1000 bytes, and the last packet is trimmed to whatever
        					// remains.
        					int packetCount = (len / maxPacketSize2) + ((len % maxPacketSize2) > 0 ? 1 : 0);
        			        int bytesLeft = len;
        					int offset = 0;
        					
        					int packetSize = (len / packetCount) + ((len % packetCount) > 0 ? 1 : 0);
        					int sequence = 0; 
        					
        					do
        					{
        						int blockSize = packetSize;
        						if (offset + blockSize> bytesLeft)
        							blockSize = bytesLeft - offset;
        						
        		    			int datalen = RTPHEADERSIZE+4+blockSize;
        		    			byte[] rtpHeader = new byte[datalen];
        						
        		    			// Every fragment gets the same timestamp, computed by integer
        		    			// division from the millisecond timecode rather than from
        		    			// nextAacTimecode, and repeats the whole frame's AU-header;
        		    			// writePendingBlocks sets the marker only on the last one.
        		    			long timecode2 = timecode * timescale / 1000L;
        		    			
        		    			addPendingBlock(new PendingBlock(rtpHeader,datalen,timecode2));
        		    			
        		    			int idx = RTPHEADERSIZE;
        						BufferUtils.intToByteArray(2 << 3, rtpHeader, idx,2);	// AU-headers-length in bits: one 2-byte AU-header
        						BufferUtils.intToByteArray(bits, rtpHeader, idx+2,2);	// AU-header
        	        	        System.arraycopy(buf, dataStart+offset, rtpHeader, idx+4, blockSize);
        	        	        
        						sequence++;
        						offset+=blockSize;
        					}
        					while(offset < bytesLeft);
        		        	
        					sendCount+=writePendingBlocks(os,rtpTrack,sdpTypeId);
        				}		
        				else
        				{
	        				// This is the group size with the new frame added, excluding the RTP
	        				// header; e.g. three pending 400-byte frames plus a 300-byte one give
	        				// 2 + 8 + 1500 = 1510 > 1360, so the three are written and the new
	        				// frame starts a fresh group.
	        				int maxBufferSize = 2 + (2*(pendingCount+1)) + (pendingSize + len);
	    					if (pendingCount >= maxAudioGroupSize || maxBufferSize > maxPacketSize)
	    					{
	    						sendCount+=writeAggregate(os,pendingCount,pendingSize,pendingTimecode);
	    						sendCount+=writePendingBlocks(os,rtpTrack,sdpTypeId);
	    			        	pendingCount = 0;
	    			 			pendingSize = 0;
	    				        pendingTimecode = -1;
	    					}
	    					
	    					// writeAggregate copies the frame bytes from this fragment into the
	    					// packet when the group is written.
	    					pendingFragments.add(new PacketFragment(buf,dataStart,len));
	    					pendingCount++;
	    					pendingSize+=len;
	    					// A group takes the timestamp of its first frame.
	    					if (pendingTimecode < 0)
	    						pendingTimecode = nextAacTimecode;
            			}
            		}
				}
            }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.endsWith(55,"")+e.toString());
			e.printStackTrace();
		}
		
		return sendCount;
	}
	
	/**
	 * Only queues one PendingBlock and returns 0; writePendingBlocks, called right after, does the
	 * sending. The layout is the AU-headers length in bits, one size header per frame, then the
	 * frames back to back; e.g. frames of 300 and 350 bytes make 12 + 2 + 4 + 650 = 668 bytes.
	 * With no fragments it does nothing.
	 */
	private final int writeAggregate(OutputStream os, int pendingCount, int pendingSize, long pendingTimecode)
	{
		int sendCount = 0;

      	int fragmentCount = pendingFragments.size();
      	
      	if (fragmentCount > 0)
      	{
			// pendingCount and pendingSize must match pendingFragments, which holds because all
			// three are updated and reset together.
			int headerLength = RTPHEADERSIZE + (2+(2*pendingCount)) + pendingSize;
			byte[] rtpHeader = new byte[headerLength];
			addPendingBlock(new PendingBlock(rtpHeader,headerLength,pendingTimecode));
	    	int idx = 0;
			BufferUtils.intToByteArray((2*pendingCount) << 3, rtpHeader, RTPHEADERSIZE+idx,2);
			idx+=2;
			
			for(int i=0;i<fragmentCount;i++)
			{
				BufferUtils.intToByteArray(pendingFragments.get(i).getLen() << 3, rtpHeader, RTPHEADERSIZE+idx,2);
				idx+=2;
			}
			
			for(int i=0;i<fragmentCount;i++)
			{
				PacketFragment packetFragment = pendingFragments.get(i);
				System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), rtpHeader, RTPHEADERSIZE+idx, packetFragment.getLen());
				idx +=packetFragment.getLen();
			}
			
	    	pendingFragments.clear();
			
      	}
		
		return sendCount;
	}
	
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack inTrack)
	{
		int sendCount = 0;
		
		// Writes the last partial group; frames still held in a group are not sent until this is
		// called or another frame pushes them out.
		if (pendingCount > 0)
		{
			sendCount+=writeAggregate(os,pendingCount,pendingSize,pendingTimecode);
			sendCount+=writePendingBlocks(os,inTrack,sdpTypeId);
        	pendingCount = 0;
 			pendingSize = 0;
	        pendingTimecode = -1;
		}
		return sendCount;
	}


	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioPacket, AMFPacket decoderConfigPacket,int descriptorID,int timeScaleIn)
	{
		StringBuffer sdpBuf = new StringBuffer();
		// Resets channels and takes timescale from the caller, which changes the shared field, so
		// handleAMFPacket skips its own config lookup whenever that value is positive.
		channels=0;
		timescale = timeScaleIn;

		try
		{
	  		long timecode = audioPacket == null ? 0 : audioPacket.getAbsTimecode();

	  		// Without a usable config packet, the fmtp line carries a single zero byte as the
	  		// config.
	  		byte[] decoderBytes = new byte[1];

	  		if (decoderConfigPacket != null && decoderConfigPacket.getSize()>=4)
	  		{
    	        decoderBytes = new byte[decoderConfigPacket.getSize()-2];
    	        System.arraycopy(decoderConfigPacket.getData(),2,decoderBytes,0,decoderBytes.length);
    	        
		        AACFrame aacFrameObj= AACUtils.decodeAACCodecConfig(decoderBytes,0);
		    	if (aacFrameObj != null)
		    	{
					// The config's sample rate is used only when the caller passes no positive
					// timescale.
					if (timescale<=0)
						timescale = aacFrameObj.getSampleRate();
				
	        		channels = aacFrameObj.getChannels();
		        }
		    }
			
			// handle audio case
			sdpBuf.append(Base64.endsWith(-87,"")+sdpTypeId+JSON.equals("", 27)+timescale+""+channels+Base64.endsWith(4,""));
			sdpBuf.append(Base64.endsWith(3,"")+sdpTypeId+Base64.endsWith(8,"")+BufferUtils.encodeHexString(decoderBytes)+JSON.equals("",89));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.endsWith(4,"")+e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuf.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}



}
