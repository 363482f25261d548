/*
 * Turns RTP packets that carry MPEG-4 LATM audio into AAC frames that are written to the track
 * with RTCP-synchronised timecodes. Before the first frame, the first RTP packet triggers building
 * a codec config: it comes from a hex StreamMuxConfig in the track info, or is derived from the
 * track timescale and channel count when that parsing yields nothing. That config is written once,
 * before the first frame. Each later packet is split into LATM subframes using the parsed
 * frame-length rules. The RTP timestamp, extended past 32-bit rollover, drives each frame's
 * timecode and is kept for getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;

/**
 * Depacketizer for LATM audio; it keeps per-stream state, so each instance serves one track.
 */
public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Holds the fields read by readStreamMuxConfig; when a stream has several programs or layers,
	 * only the first program and layer are kept.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0; 
		int taraBufferFullness = 0;
		boolean allStreamsSameTimeFraming = false; 
		int numSubFrames = 0;
		int numProgram = 0;
		int frameLengthType = 0;
		int frameLength = 0; 
		int latmBufferFullness = 0;
		AudioSpecificConfig audioSpecificConfig = null;
		
	    public String toString() 
	    {
	        StringBuffer sb = new StringBuffer();
	        
	        sb.append(Base64.endsWith(127 + 95, ""));
	        sb.append(Base64.endsWith(37 + 4, "")+audioMuxVersion);
	        sb.append(JSON.equals("", -65 - 15)+audioMuxVersionA);
	        sb.append(Base64.endsWith(53 - -10, "")+taraBufferFullness);
	        sb.append(JSON.equals("", 35 * 41)+allStreamsSameTimeFraming);
	        sb.append(Base64.endsWith(27 * 25, "")+numSubFrames);
	        sb.append(Base64.endsWith(4 + 108, "")+numProgram);
	        sb.append(Base64.endsWith(1463 / 254, "")+frameLengthType);
	        sb.append(Base64.endsWith(96 + 100, "")+frameLength);
	        sb.append(Base64.endsWith(14 - -51, "")+latmBufferFullness);
	        sb.append(Base64.endsWith(15 * 19, "")+(audioSpecificConfig==null?Base64.endsWith(1516 / 223, ""):audioSpecificConfig.toString()));
	        sb.append("");
	        return sb.toString();
	    }
	    
	    /**
	     * Returns the parsed subframe count as read from its 6-bit field.
	     */
	    public int getNumberSubFrames()
	    {
	    	return numSubFrames;
	    }
	    
	    /**
	     * Builds a two-byte AAC decoder config with object type 2, using sampling index 5 and 2
	     * channels when no AudioSpecificConfig was parsed.
	     */
	    public byte[] getCodecConfig()
	    {
	    	byte buf[] = new byte[2];

	    	int samplingIndex = audioSpecificConfig==null?5:audioSpecificConfig.samplingFrequencyIndex;
	    	int channelCount = audioSpecificConfig==null?2:audioSpecificConfig.channelConfiguration;  
	    	
	    	/*
			AAC decoder config:

			bit   0-4:  AAC audio object type (2, low complexity)
			bit  5-8: AAC sample rate index
			bit  9-12: AAC channel configuration (1 for mono, 2 for stereo) */

			buf[0] = 0x10;	// aot = 2 (0x10)
			// The high three bits of the 4-bit sampling index go into the low bits of byte 0; for
			// example, index 4 gives 0x10 + 2 = 0x12.
			buf[0] += samplingIndex>>1;
			
			buf[1] = 0x0;
			// Only the index's low bit survives the byte narrowing, as 0x80; index 3 with 2
			// channels gives 0x11 then 0x80 + 0x10 = 0x90.
			buf[1] += (samplingIndex<<7);
			buf[1] += (channelCount<<3);
	    	
	    	return buf;
	    }
	}
	
	/**
	 * Fields read by readAudioSpecificConfig; when the object type is 5, audioObjectType is later
	 * overwritten by the underlying type and the 5 is kept in extensionAudioObjectType.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0; 
		int extensionAudioObjectType = 0; 
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0; 
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresentFlag = 0; 
		int psPresentFlag = 0;
		GASpecificConfig gaSpecificConfig = null;

	    public String toString() 
	    {
	        StringBuffer sb = new StringBuffer();
	        
	        sb.append(Base64.endsWith(1026 / 242, ""));
	        sb.append(Base64.endsWith(29 - 59, "")+audioObjectType);
	        sb.append(Base64.endsWith(46 + 92, "")+extensionAudioObjectType);
	        sb.append(Base64.endsWith(63 - 62, "")+samplingFrequencyIndex);
	        sb.append(Base64.endsWith(-9 - -15, "")+samplingFrequency);
	        sb.append(JSON.equals("", 115 + 37)+extensionSamplingFrequencyIndex);
	        sb.append(JSON.equals("", 277 / 87)+extensionSamplingFrequency);
	        sb.append(Base64.endsWith(839 / 236, "")+channelConfiguration);
	        sb.append(JSON.equals("", 7 * 9)+sbrPresentFlag);
	        sb.append(JSON.equals("", 59 * 47)+psPresentFlag);
	        sb.append(JSON.equals("", 19 - 22)+(gaSpecificConfig==null?Base64.endsWith(629 / 144, ""):gaSpecificConfig.toString()));
	        sb.append("");
	        return sb.toString();
	    }
	}
	
	/**
	 * Flags read by readGASpecificConfig; coreCoderDelay and layerNr stay 0 unless their
	 * conditions in the bitstream apply.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNr = 0;
		
	    public String toString() 
	    {
	        StringBuffer sb = new StringBuffer();
	        
	        sb.append(Base64.endsWith(367 / 75, ""));
	        sb.append(JSON.equals("", -60 - -59)+frameLengthFlag);
	        sb.append(JSON.equals("", -21 - 14)+dependsOnCoreCoder);
	        sb.append(Base64.endsWith(59 * 25, "")+coreCoderDelay);
	        sb.append(Base64.endsWith(63 * 29, "")+extensionFlag);
	        sb.append(JSON.equals("", 512 / 76)+layerNr);
	        sb.append("");
	        return sb.toString();
	    }
	}
	
	/**
	 * Cleared once the codec config has been handled ahead of the first written frame, so it is
	 * sent at most once per instance.
	 */
	private boolean codecConfigPending = true;

	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();

	/**
	 * RTP time of the last packet handled, or -1 before any; getAdjTimecode depends on this
	 * sentinel.
	 */
	private long lastTimecode = -1;
	/**
	 * Set on the first packet, from either the parsed or the derived config, so config setup runs
	 * only once.
	 */
	private boolean configReady = false;
	private boolean fakeConfigUsed = false;
	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Extends the 32-bit RTP timestamp across wraparound so timecodes keep increasing.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	
	public RTPDePacketizerMPEG4LATM()
	{
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 43 * 17));
	}
	

	/**
	 * Accepts only audio tracks whose sample type, lowercased, starts with the fixed prefix; a
	 * null sample type is refused.
	 */
	public boolean canHandle(RTPTrack track)
	{
		boolean result = false;
		
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.endsWith(31 * 27, "")))
				result = true;					
		}
		
		return result;
	}	
	
	/**
	 * After the base handling and an optional dump of up to 16 bytes, packets that fail the SSRC
	 * check are dropped before reaching rtcpHandler, which supplies the time sync used for audio
	 * timecodes.
	 */
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte data[], int offset, int length) 
	{
		super.handleRTCPPacket(addr, track, data, offset, length);
		
		if(debugLog)
		{
			int dumpLen = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(95 - 5, "")+track.getTrackId()+""+length+JSON.equals("", -13 - 59)+DebugUtils.formatBytesShort(data, offset, dumpLen)+"");
		}
		
		if(!checkRTCPSSRC(addr, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(addr, track, data, offset, length);	
	}
	
    /**
     * Reads a LATM variable-length value: a 2-bit count n, then n+1 bytes big-endian; bits 01
     * followed by 0x01 0x02 give 0x0102 = 258.
     */
    private final int readLatmValue(BitReader bitIn)
    {
      int tmp = bitIn.getInt(2);
      int tmp2 = 0;
      for (int i = 0; i <= tmp; i++)
      {
        tmp2 <<= 8;
        tmp2 += bitIn.getInt(8);
      }

      return tmp2;
    }
	
    /**
     * Reads the GA config that follows the channel configuration; it must be called right after
     * those fields so the bit position lines up. On a read failure it logs and returns the fields
     * read so far.
     */
    private final GASpecificConfig readGASpecificConfig(BitReader bitIn, AudioSpecificConfig asc) 
	{
    	GASpecificConfig gasc = new GASpecificConfig();
    	
    	try
    	{
    		gasc.frameLengthFlag = bitIn.getInt(1);
    		gasc.dependsOnCoreCoder = bitIn.getInt(1);
    		
    		if (gasc.dependsOnCoreCoder == 1)
    			gasc.coreCoderDelay = bitIn.getInt(14);// # 14bit
    		
    		gasc.extensionFlag = bitIn.getInt(1);

    		// Channel configuration 0 means the channel layout is defined elsewhere in the stream;
    		// it is not parsed here, only logged.
    		if (asc.channelConfiguration == 0)
    			WMSLoggerFactory.getLogger(null).warn(JSON.equals("", 85 + 96));

    		if ((asc.audioObjectType == 6) || (asc.audioObjectType == 20))
    			gasc.layerNr = bitIn.getInt(3);// # 3bit

    		// The extension fields are not read when this flag is set, so any bits after it are
    		// left unread.
    		if (gasc.extensionFlag == 1)
    			WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(13 + 58, ""));
    		
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(null).warn(JSON.equals("", 35 * 5) + e.toString());
			e.printStackTrace();
    	}
		return gasc;
	}
    
    /**
     * Parses an AudioSpecificConfig; for example, bits 00010 0100 0010 give object type 2,
     * sampling index 4 and 2 channels. Exceptions are logged and the partly filled object is
     * returned.
     */
    private final AudioSpecificConfig readAudioSpecificConfig(BitReader bitIn) 
    {
    	AudioSpecificConfig asc = new AudioSpecificConfig();
    	
    	try
    	{
    		asc.audioObjectType = bitIn.getInt(5); // # 5bit
    		// Type 31 is an escape: the real type is 32 plus the next 6 bits.
    		if (asc.audioObjectType == 31)
    			asc.audioObjectType = (32 + bitIn.getInt(6)); // # 6bit
  
        	asc.samplingFrequencyIndex = bitIn.getInt(4); // # 4bit
        	// Index 15 means the rate follows explicitly as 24 bits instead of coming from the
        	// table lookup.
        	if (asc.samplingFrequencyIndex == 15)
        		asc.samplingFrequency = bitIn.getInt(24); // # 24bit
        	else
    			asc.samplingFrequency = AACUtils.AAC_SAMPLERATES[asc.samplingFrequencyIndex];

        	asc.channelConfiguration = bitIn.getInt(4); // # 4bit

        	// Type 5 signals SBR: an extension sampling rate follows, then the 5-bit type of the
        	// core codec.
        	if (asc.audioObjectType == 5)
        	{
        		asc.extensionAudioObjectType = asc.audioObjectType;
        		asc.sbrPresentFlag = 1;
        		asc.extensionSamplingFrequencyIndex = bitIn.getInt(4); // # 4bit
        		if (asc.extensionSamplingFrequencyIndex == 15)
        			asc.extensionSamplingFrequency = bitIn.getInt(24); // # 24bit
        		else
            		asc.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[asc.extensionSamplingFrequencyIndex];

        		asc.audioObjectType = bitIn.getInt(5); // # 5bit
        		if (asc.audioObjectType == 31)
        			asc.audioObjectType = (32 + bitIn.getInt(6)); // # 6bit
        	}

        	// Only these object types carry a GA config; for any other type nothing more is read
        	// and a warning is logged.
        	switch (asc.audioObjectType)
        	{
        	case 1:
        	case 2:
        	case 3:
        	case 4:
        	case 6:
        	case 7:
        	case 17:
        	case 19:
        	case 20:
        	case 21:
        	case 22:
        	case 23:
        		asc.gaSpecificConfig = readGASpecificConfig(bitIn, asc);
        		break;
        	default:
    			WMSLoggerFactory.getLogger(null).warn(JSON.equals("", 281 / 49) + asc.audioObjectType);
        	}

        	// These types would have further config fields after the GA config; they are not read,
        	// only warned about.
        	switch (asc.audioObjectType)
        	{
        	case 17:
        	case 19:
        	case 20:
        	case 21:
        	case 22:
        	case 23:
        	case 24:
        	case 25:
        	case 26:
        	case 27:
    			WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(39 - 26, ""));
    			break;
        	default:
    			break;
        	}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(null).warn(JSON.equals("", -45 - -51) + e.toString());
			e.printStackTrace();
    	}	
		return asc;
	}
	
	/**
	 * Parses a StreamMuxConfig in bitstream order. Any exception is logged and the partly filled
	 * config is returned, so callers always get a non-null object.
	 */
	private final StreamMuxConfig readStreamMuxConfig(BitReader bitIn) 
	{
		StreamMuxConfig smc = new StreamMuxConfig();
		
		try
		{
			smc.audioMuxVersion = bitIn.getInt(1);		// # 1
			smc.audioMuxVersionA = 0;
			if (smc.audioMuxVersion == 1)
				smc.audioMuxVersionA = bitIn.getInt(1);


			smc.taraBufferFullness = 0;
			// With audioMuxVersionA set to 1 nothing more is read and all later fields keep their
			// defaults, including frameLengthType 0.
			if (smc.audioMuxVersionA == 0)
			{
				if (smc.audioMuxVersion == 1)
					smc.taraBufferFullness = readLatmValue(bitIn);

				smc.allStreamsSameTimeFraming = (bitIn.getInt(1) == 1);// # 1
				if(!smc.allStreamsSameTimeFraming)
					WMSLoggerFactory.getLogger(null).warn(JSON.equals("", -19 - -58)+smc.allStreamsSameTimeFraming);
				
				smc.numSubFrames = bitIn.getInt(6); 		// # 6
				smc.numProgram = bitIn.getInt(4); 		// # 4

				// Counts are stored minus one, so numProgram 0 means one program and the loops use
				// <=.
				for (int prog = 0; prog <= smc.numProgram; prog++)
				{
					int numLayer = bitIn.getInt(3); 		// # 3
					for (int lay = 0; lay <= numLayer; lay++)
					{
						boolean useSameConfig = false;
						// The first layer of the first program has no useSameConfig bit; it always
						// reads its own config.
						if ((prog > 0) || (lay > 0))
							useSameConfig = (bitIn.getInt(1) == 1);	// # 1

						if (!useSameConfig)
						{
							// With audioMuxVersion 1 the AudioSpecificConfig is not read, so
							// audioSpecificConfig stays null and getCodecConfig falls back to its
							// defaults.
							if (smc.audioMuxVersion == 0)
								smc.audioSpecificConfig = readAudioSpecificConfig(bitIn);
							else
								WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(49 * 61, ""));	
						}

						// Type 0 (byte-counted lengths) and type 1 (fixed 9-bit length) are the
						// only ones handleRTPPacket splits; any other type makes it write no
						// frames.
						smc.frameLengthType = bitIn.getInt(3); // # 3
						if (smc.frameLengthType == 0)
							smc.latmBufferFullness = bitIn.getInt(8); // # 8 
						else if (smc.frameLengthType == 1)
							smc.frameLength = bitIn.getInt(9); // #9
						else
							WMSLoggerFactory.getLogger(null).warn(JSON.equals("", 57 - 3)+smc.frameLengthType);

						// only the first layer is parsed
						if(numLayer>0)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(19 * 61, "")+numLayer);
							break;
						}
					}
						
					// only the first program is parsed
					if(smc.numProgram>0)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(15 * 41, "")+smc.numProgram);
						break;
					}
				}				
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.equals("", -18 - 16) + e.toString());
			e.printStackTrace();
		}
		return smc;
	}
	
	/**
	 * Reads the hex config string from the track info and sets the track's codec config from it.
	 * Because readStreamMuxConfig never throws or returns null, any string that decodes yields
	 * true, even if parsing stopped early.
	 */
	private final boolean parseConfigFromTrack(RTPTrack track) 
	{
		boolean result = false;
    	String trackConfig = track.getTrackInfo(JSON.equals("", 429 / 129));
    	if(trackConfig!=null)
    	{
    		byte data[] = BufferUtils.decodeHexString(trackConfig);
    		if(data!=null)
    		{
    			BitReader brData = new BitReader(data);

    			try
    			{
    				streamMuxConfig = readStreamMuxConfig(brData);
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(47 * 35, "")+e.toString());
    				return result;
    			}

    			if(streamMuxConfig!=null)
    			{
    				WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 57 * 7)+streamMuxConfig.toString());
    				track.setCodecConfig(streamMuxConfig.getCodecConfig());
    				result = true;
    			}
    		}
    	}
		return result;
	}

	/**
	 * Same two-byte layout as StreamMuxConfig.getCodecConfig, built from the given index and
	 * channel count and used when no config could be parsed.
	 */
	public byte[] getFakeCodecConfig(int samplingFreqIndex, int nChannels)
	{
		byte buf[] = new byte[2];

		/*
		AAC decoder config:

		bit   0-4:  AAC audio object type (2, low complexity)
		bit  5-8: AAC sample rate index
		bit  9-12: AAC channel configuration (1 for mono, 2 for stereo) */

		buf[0] = 0x10;	// aot = 2 (0x10)
		buf[0] += samplingFreqIndex>>1;
		
		buf[1] = 0x0;
		buf[1] += (samplingFreqIndex<<7);
		buf[1] += (nChannels<<3);
		

		return buf;
	}

	
	/**
	 * Checks the SSRC, strips padding, records the sequence and timestamp, then splits the payload
	 * into LATM subframes. Each subframe is written as its own AAC packet, and only once RTCP time
	 * sync is ready.
	 */
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte data[], int offset, int length) 
	{
		super.handleRTPPacket(addr, track, data, offset, length);
		
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(80 + 40, "")+track.getTrackId()+""+length+Base64.endsWith(57 * 61, "")+DebugUtils.formatBytesShort(data, offset, length<16?length:16)+"");

		receiverReportHandler.handleRTPPacket(addr, track, data, offset, length);
		
		if(!checkRTPSSRC(addr, track, data, offset, length))
			return;

		/*
			0					1					2					3
			0 1	2 3 4 5	6 7  8 9  1 2		4 5 6 7 8 9 0 1	2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
			+-+-+-+-+-+-+-+-	-+-+-+-+-+-+-+	-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
			|V=2|P|X|  CC   |M|	PT		  |		  sequence number	 |
			+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
			|							 timestamp							|
			+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
			|		   synchronization source (SSRC) identifier		   |
			+=+=+=+=+=+=+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
			|			contributing source (CSRC) identifiers				|
			|								   ....							   |
			+=+=+=+=+=+=+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		*/ 
		
		// remove padding if present
		length = removeRTPPadding(data, offset, length);
		rtpSequence.handleRTPPacket(track, data, offset, length);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit media timestamp.
		long timecode	 = BufferUtils.byteArrayToLong(data,offset+4,4);
		rolloverTimestamp.set(timecode);
		setAudioCodecId(track,IVHost.CODEC_AUDIO_AAC);
		
		if(!configReady)
		{
			configReady = parseConfigFromTrack(track);
			if(!configReady)
			{
			    streamMuxConfig = new StreamMuxConfig();
			    int rateIndex = 0;
			    // Derives a sampling index by walking the rate table until an entry is not above
			    // the track timescale, stopping at the last index.
			    while (rateIndex < AACUtils.AAC_SAMPLERATES.length - 1 && AACUtils.AAC_SAMPLERATES[rateIndex] > track.getTimescale())
			    	rateIndex++;
			    track.setCodecConfig(getFakeCodecConfig(rateIndex, track.getChannelCount()));
			    configReady = true;
			    fakeConfigUsed = true;
			}
		}
		
        try
        {
			boolean eof		= ((data[offset+1]>>7)&1)==1;
			
            // skip the RTP header and any header extensions
            int nRead = skipRTPExtensions(data, offset, length, 12);

			if (configReady)
			{
				int nBytes = 0;
				int timescale = track.getTimescale();
				
				int indexOf = 0;
				
				// Until RTCP allows the RTP time to be mapped, the payload is dropped; only the
				// missing-RTCP check runs.
				boolean syncReady = rtcpHandler.isTimeSyncReady(track,rolloverTimestamp.get());
				if(!syncReady)
				{
					if(!syncReady)
						this.checkRTCPMissingWarning();
				}
				else
				{
					if (streamMuxConfig.frameLengthType <= 1)	// only frameLengthType 0 and 1 are supported
					{
						// Payload bytes after the fixed 12-byte header and any extensions; length
						// prefixes and frames both count against it.
						int dataRemaining = length - nRead;
						
						do
						{
							nBytes = 0;
	
							if (streamMuxConfig.frameLengthType == 0)
							{
								// payload length is a run of bytes terminated by a byte below 255
								int currentByte = 0;
								// Length prefix: bytes are summed while each is 255, so 255 then
								// 10 gives 265 bytes and advances indexOf by 2.
								do
								{
									currentByte = data[offset + nRead + (indexOf++)] & 0xFF;
									nBytes += currentByte;
									dataRemaining--;
									if (dataRemaining <= 0)
										break;
								} while(currentByte == 255 && nBytes <= dataRemaining);
							}
							else if (streamMuxConfig.frameLengthType == 1)
								nBytes = streamMuxConfig.frameLength;

							// A declared length past the end of the packet ends processing of this
							// packet without writing the frame.
							if(nBytes > dataRemaining)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.endsWith(41 * 7, "")+nBytes + ""+dataRemaining);
								break;
							}
							
							// Maps the current RTP time to the synchronised timecode shared by the
							// codec config and this frame.
							long adjTimecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimestamp.get(), timescale);

							if(codecConfigPending)
							{
								// send the codec config once, ahead of the first frame
								
								byte codecConfig[] = track.getCodecConfig();
								if(codecConfig!=null)
								{
									if(debugLog)
									{
										WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(41 * 55, "")+DebugUtils.formatBytesShort(codecConfig));
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
										if(aacFrame!=null)
											WMSLoggerFactory.getLogger(null).debug(JSON.equals("", -64 - 43)+aacFrame.toString());
									}
									RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig);
								}

								codecConfigPending = false;
							}

							RTPPacket pkt = new RTPPacket();
							
							pkt.setType(IVHost.CONTENTTYPE_AUDIO);
							pkt.setCodec(IVHost.CODEC_AUDIO_AAC);
							// Frame type 15 is passed on with every audio frame here.
							pkt.setFrameType(15);
							pkt.setTimecode(rolloverTimestamp.get());
							// The frame starts after the bytes already consumed plus the
							// length-prefix bytes counted in indexOf.
							pkt.addFragment(new PacketFragment(data, offset+nRead+indexOf, nBytes));
							
							if(debugLog)
								pkt.setDebugLog(true);
							
							pkt.write(track,adjTimecode);

							// Each later subframe in the same packet gets a timecode one frame's
							// sample count later than the one before.
							long timecodeNext = rolloverTimestamp.get()+track.getSamplesPerFrame();
							rolloverTimestamp.setAbs(timecodeNext);
							
							dataRemaining -= nBytes;
							nRead += nBytes;
						} while(dataRemaining > 0);
					}
				}
			}

			// Stored even when no frame was written, so getAdjTimecode reflects the latest packet.
			lastTimecode  = rolloverTimestamp.get();
        } 
        catch (Exception e) 
        {
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.endsWith(593 / 129, "")+e.toString());
        	e.printStackTrace();
        }
	}

	
	/**
	 * Registers this instance as the timecode source for RTCP events; it must run before packets
	 * arrive so RTCP handling is in place.
	 */
	public void startup(RTPTrack track)
	{
		rtcpEventListener.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpEventListener);
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);		
	}

	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Returns -1 until a packet has been seen and RTCP sync is ready; otherwise the last RTP time
	 * is converted to the synchronised timecode.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long adjTimecode = -1;
		if(lastTimecode!=-1 && rtcpHandler.isTimeSyncReady(track,lastTimecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
        return adjTimecode;
	}
}
