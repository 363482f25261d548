/*
 * Parses the fixed opening bytes of an AC-3 frame into an AC3Frame and builds a two-byte audio
 * config from one. decodeAC3Frame checks the sync bytes, takes a sample-rate code and a frame-size
 * code from byte 4, and then reads bsid, bsmod, acmod and the optional mix and surround fields bit
 * by bit to count channels. getCodecConfig looks the decoded rate up in AACUtils.AAC_SAMPLERATES
 * and packs its index with the channel count.
 */
package com.lanteza.wms.media.ac3;

import com.lanteza.util.BitReader;
import com.lanteza.wms.media.aac.AACUtils;

public class AC3Utils
{
    public static final int HEADERSIZE = 8;
    public static final int SAMPLESPERFRAME = 1536;

    public static final int AC3_CHMODE_DUALMONO = 0x0;
    public static final int AC3_CHMODE_MONO = 0x1;
    public static final int AC3_CHMODE_STEREO = 0x2;
    public static final int AC3_CHMODE_3F = 0x3;
    public static final int AC3_CHMODE_2F1R = 0x4;
    public static final int AC3_CHMODE_3F1R = 0x5;
    public static final int AC3_CHMODE_2F2R = 0x6;
    public static final int AC3_CHMODE_3F2R = 0x7;

    /**
     * Indexed by the two-bit sample-rate code; code 3 maps to -1, which decodeAC3Frame rejects.
     */
    public static final int TABLE_SAMPLERATE[] =
    {
        48000, 44100, 32000, -1
    };

    /**
     * Rows are indexed by the six-bit frame-size code and columns by the rate code; with 38 rows,
     * codes 38 to 63 are rejected. decodeAC3Frame shifts the value left by one, so code 0 at 48000
     * Hz gives 64 << 1 = 128.
     */
    public static final int TABLE_FRAMSIZE[][] = new int[][]
    {
    	{64,		69,		96,        },
    	{64,		70,		96,        },
    	{80,		87,		120,       },
    	{80,		88,		120,       },
    	{96,		104,	144,       },
    	{96,		105,	144,       },
    	{112,		121,	168,       },
    	{112,		122,	168,       },
    	{128,		139,	192,       },
    	{128,		140,	192,       },
    	{160,		174,	240,       },
    	{160,		175,	240,       },
    	{192,		208,	288,       },
    	{192,		209,	288,       },
    	{224,		243,	336,       },
    	{224,		244,	336,       },
    	{256,		278,	384,       },
    	{256,		279,	384,       },
    	{320,		348,	480,       },
    	{320,		349,	480,       },
    	{384,		417,	576,       },
    	{384,		418,	576,       },
    	{448,		487,	672,       },
    	{448,		488,	672,       },
    	{512,		557,	768,       },
    	{512,		558,	768,       },
    	{640,		696,	960,       },
    	{640,		697,	960,       },
    	{768,		835,	1152,      },
    	{768,		836,	1152,      },
    	{896,		975,	1344,      },
    	{896,		976,	1344,      },
    	{1024,		1114,	1536,      },
    	{1024,		1115,	1536,      },
    	{1152,		1253,	1728,      },
    	{1152,		1254,	1728,      },
    	{1280,		1393,	1920,      },
    	{1280,		1394,	1920,      },
    };

    public static byte[] getCodecConfig(AC3Frame header)
    {   
        int objectType = 0;
        // Stays 0 when the rate is not found in the AAC table, so an unmatched rate is written as
        // index 0.
        int sampleRateIndex = 0;
        for(int i=0;i<AACUtils.AAC_SAMPLERATES.length;i++)
        {
            if (AACUtils.AAC_SAMPLERATES[i] == header.getSampleRate())
            {
                sampleRateIndex = i;
                break;
            }
        }
        
        int channelCount = header.getChannels();

        // Byte 0 holds the 5-bit object type and the top 3 bits of the 4-bit rate index. Byte 1
        // holds the lowest index bit in bit 7 and the channel count in bits 6 to 3. For example,
        // index 3 with 2 channels gives 0x01 and 0x80 + 0x10 = 0x90.
        byte[] config = new byte[2];
        int pos = 0;
        /*
         * 5 bits: object type
         * 4 bits: frequency index
         * 4 bits: channel configuration
         */
        config[pos+0] = (byte)(objectType<<3);
        config[pos+0] += (byte)(sampleRateIndex>>1);
        config[pos+1] = (byte)(sampleRateIndex << 7);
        config[pos+1] += (byte)(channelCount << 3);

        return config;
    }
    
    public static AC3Frame decodeAC3Frame(byte[] data,int offset,int length)
	{
		AC3Frame config = null;
		// Returns null on short input, a bad sync word, the reserved rate code or an out-of-range
		// frame-size code.
		if (length < HEADERSIZE)
			return config;
		int pos = 0;

		// sync word 0x0B77
		if (data[offset+pos+0] != 0xB || data[offset+pos+1] != 0x77)
			return config;

		// Steps over the two sync bytes and the two bytes after them, so pos points at byte 4.
		pos += 2;
		pos += 2;

		// Top two bits of byte 4; the mask drops the sign bits that the shift copies from a
		// negative byte.
		int sampling_rate_code = (data[offset+pos] >> 6) & 0x3;
		
		int sampleRate = TABLE_SAMPLERATE[sampling_rate_code];
		if (sampleRate < 0)
			return config;
		
		int frmsizecod = data[offset+pos] & 0x3F;
		if (frmsizecod >= TABLE_FRAMSIZE.length)
			return config;

		config = new AC3Frame();
		
		config.sampleRate = sampleRate;
		
		config.frameSize = (TABLE_FRAMSIZE[frmsizecod][sampling_rate_code]) << 1;
		
		pos += 1;
		
		// The reader starts at byte 5, so bsid is the top five bits of that byte.
		BitReader br = new BitReader(data,offset+pos,length-pos);
		
		config.bsid = br.getInt(5); //bsid
		config.bsmod = br.getInt(3); //bsmod
		config.acmod = br.getInt(3); //acmod
		
	    // cmixlev is present only for odd acmod values other than mono, which are 3, 5 and 7.
	    if (((config.acmod & 0x1) == 0x1) && config.acmod != AC3_CHMODE_MONO) 
	    	config.cmixlev = br.getInt(2);
	    
		// surmixlev is present when bit 2 of acmod is set, which covers modes 4 to 7.
		if ((config.acmod & 0x4) != 0)
			 config.surmixlev = br.getInt(2);

	    // dsurmod is present only in the 2/0 stereo mode.
	    if (config.acmod == AC3_CHMODE_STEREO)
	        config.dsurmod = br.getInt(2);

	    config.lfeon = br.getInt(1);
	    
	    // The base count is chosen by acmod, and 1 is added when lfeon is set. For example, acmod
	    // 7 with lfeon 1 gives 5 + 1 = 6, and dual mono gives 2.
	    config.channels = new int[]{2, 1, 2, 3, 3, 4, 4, 5}[config.acmod] + config.lfeon;
	    
		return config;
	}

}
