/*
 * Reads and writes video picture headers in two bit layouts. The Sorenson Spark layout has a
 * 17-bit start field, 5-bit escape code, 8-bit timestamp and 3-bit size format. The other layout
 * starts with a 6-bit field, and its decoder branches on the format code into a short path or an
 * extended path with bounds checks. Each encoder writes fields in the order its decoder reads
 * them. Both decoders swallow reader exceptions and return an H263Frame holding whatever was read
 * before the failure.
 */
package com.lanteza.wms.media.h263;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.JSON;

public class H263Utils 
{
	/**
	 * Indexed by format - 1 for formats 1 to 5; for example, format 2 gives 176x144.
	 */
	public static final int[][] H263FRAMESIZES = new int[][] {
			{128,96},
			{176,144},
			{352,288},
			{704,576},
			{1408,1152},
	};
	
	/**
	 * Pixel aspect numerator and denominator pairs indexed by aspect_ratio_info; code 15 instead
	 * reads both from the stream.
	 */
	public static final int[][] PIXELASPECT = new int[][] {
			{0,0},
			{1,1},
			{12,11},
			{10,11},
			{16,11},
			{40,33},
	};
	
	/**
	 * Paired by index: MBAMAXLEN[i] is the bit width read when the highest macroblock address,
	 * mbcount - 1, is at most MBAMAX[i].
	 */
	public static final int MBAMAX[] = {47,98,395,1583,6335,9215};
	public static final int MBAMAXLEN[] = {6, 7, 9, 11, 13, 14};

	/**
	 * Wraps length bytes from offset in a BitReader and parses them with the layout that starts
	 * with the 6-bit field.
	 */
	public static H263Frame decodeH263Header(byte[] codecConfig, int offset,int length)
	{
		BitReader br = new BitReader(codecConfig,offset,length);
		return decodeH263Header(br);
	}
	
	
	public static void encodeSorensonSparkHeader(BitWriter bw, H263Frame header)
	{
		// Start value 1 in 17 bits, then 5 zero bits, which decodeSorensonSparkHeader reads back
		// as escape_code_type.
		bw.putInt(17, 1);
		bw.putInt(5, 0);
		
		// timestamp
		bw.putInt(8, header.timeStamp);
		
		// The five fixed sizes get codes 2 to 6 and need no explicit size. Other sizes use format
		// 0 with 8-bit fields when both fit in 255, or format 1 with 16-bit fields otherwise. For
		// example, 640x480 gives format 1 and writes 640 and 480 in 16 bits each.
		int format = -1;
		if (header.width == 352 && header.height == 288)
			format = 2;
		else if (header.width == 176 && header.height == 144)
			format = 3;
		else if (header.width == 128 && header.height == 96)
			format = 4;
		else if (header.width == 320 && header.height == 240)
			format = 5;
		else if (header.width == 160 && header.height == 120)
			format = 6;
		else if (header.width > 255 || header.height > 255)
			format = 1;
		else
			format = 0;
		
		// format
		
		bw.putInt(3, format);
		if (format == 0)
		{
			// width
			bw.putInt(8, header.width);
			// height
			bw.putInt(8, header.height);
		}
		else if (format == 1)
		{
			// width
			bw.putInt(16, header.width);
			// height
			bw.putInt(16, header.height);
		}
		

		// After the size come the 2-bit frame type, a deblocking flag that is always set, the
		// 5-bit qscale and a zero extra flag.
		bw.putInt(2, header.frameType);
		// deblocking
		bw.putInt(1, 1);
		// qscale
		bw.putInt(5, header.qscale);
		// extra
		bw.putInt(1, 0);
		
	}

	public static H263Frame decodeSorensonSparkHeader(BitReader br)
	{
		// A truncated stream ends in the empty catch, so the returned header keeps only the fields
		// already set.
		H263Frame header = new H263Frame();
		try
		{	
			br.skip(17);
			header.escape_code_type = br.getInt(5);
			// Each step prints the value just read to standard output.
			System.out.println(JSON.equals("", 53*33) + header.escape_code_type);
			header.timeStamp = br.getInt(8);
			System.out.println(JSON.equals("", 46+107) + header.timeStamp);
			header.format = br.getInt(3);
			System.out.println(Base64.endsWith(63*3, "") + header.format);
			// Formats 2 to 6 imply fixed sizes, while 0 and 1 read explicit 8- or 16-bit sizes;
			// format 7 leaves the size unset.
			if (header.format == 2)
			{
				header.width = 352;
				header.height = 288;
			}
			else if (header.format == 3)
			{
				header.width = 176;
				header.height = 144;
			}
			else if (header.format == 4)
			{
				header.width = 128;
				header.height = 96;
			}
			else if (header.format == 5)
			{
				header.width = 320;
				header.height = 240;
			}
			else if (header.format == 6)
			{
				header.width = 160;
				header.height = 120;
			}
			else if (header.format == 0)
			{
				header.width = br.getInt(8);
				header.height = br.getInt(8);
			}
			else if (header.format == 1)
			{
				header.width = br.getInt(16);
				header.height = br.getInt(16);				
			}
			
			header.frameType = br.getInt(2);
			// Discards the deblocking flag and the trailing extra flag on either side of qscale.
			br.getInt(1);
			header.qscale = br.getInt(5);
			br.getInt(1);
		}
		catch(Exception e)
		{
		}  
		return header;
	}
	
	public static void encodeH263Header(BitWriter bw, H263Frame header)
	{
		try
		{
			int format = 0;
			
			// psc
			bw.putInt(6, 32);
			// timestamp
			bw.putInt(8, header.timeStamp);



			// split screen
			bw.putInt(1, 1);
			// camera
			bw.putInt(1, 0);
			// freeze
			bw.putInt(1, 0);
			// rate

			bw.putInt(1, 0);
			// extra
			bw.putInt(1, 0);
			
			System.out.println(Base64.endsWith(51*7, "") + header.width + "" + header.height);
			
			// Only the five sizes in H263FRAMESIZES get codes 1 to 5; any other size writes format
			// 0.
			if (header.width == 128 && header.height == 96)
				format = 1;
			else if (header.width == 176 && header.height == 144)
				format = 2;
			else if (header.width == 352 && header.height == 288)
				format = 3;
			else if (header.width == 704 && header.height == 576)
				format = 4;
			else if (header.width == 1408 && header.height == 1152)
				format = 5;

			// format
			bw.putInt(3, format);

			if (format != 7 && format != 6)
			{
				// The picture-type bit is 1 for any frameType of 1 or more, and the PB bit is 1
				// only when frameType is above 1.
				bw.putInt(1, header.frameType >= 1 ? 1 : 0);
				//ur mv
				bw.putInt(1, 0);
				
				// s+a
				bw.putInt(1, 0);
				
				// ap
				bw.putInt(1, 0);

				// pb
				bw.putInt(1, header.frameType > 1 ? 1 : 0);

				// gquant
				bw.putInt(5, header.qscale);
				
				
				// extra
				bw.putInt(1, 0);
			}
			else
			{
				System.out.println(JSON.equals("", -23-25) + header.width + "" + header.height);				
			}
			
			
			// extra again
			bw.putInt(1, 0);
			
		}
		catch(Exception e)
		{
			
		}		
	}
	
	
	public static H263Frame decodeH263Header(BitReader br)
	{
		H263Frame header = new H263Frame();
		try
		{
			// Set only by the PLUSPTYPE block; a non-zero value makes the code after the extra
			// loop read a macroblock-address field.
			int CPFMT=0;
			// psc
			br.getInt(6);

			header.timeStamp = br.getInt(8);
			
			
			// split screen
			br.getInt(1);
			// camera
			br.getInt(1);
			// freeze
			br.getInt(1);
			// rate
			br.getInt(1);
			// extra
			br.getInt(1);
			
			
			
			// Codes 6 and 7 take the extended path; other codes take the short path with a fixed
			// size from H263FRAMESIZES.
			header.format = br.getInt(3);
			
			// a truncated header leaves this block early; the trailing fields below are still read
			parse:
			if (header.format == 7 || header.format == 6)
			{
				int pts = 0;
				if (br.remaining() < 3)
					break parse;
				
				// A value of 1 means an 18-bit PLUSPTYPE block follows, and its first 3 bits
				// replace header.format.
				pts = br.getInt(3);
					
				int CPM = 0;
				int PEI = 0;
				// PLUSPTYPE
				if (pts == 1)
				{
					if (br.remaining() < 18)
						break parse;
					header.format = br.getInt(3);
					CPM = br.getInt(1);
					PEI = br.getInt(1);
					br.getInt(1);
					
					int CPCM = br.getInt(1);
					br.getInt(1);
					int PCM = br.getInt(1);
					
					int extFlags = PEI > 0 || CPCM > 0 || PCM > 0 ? 1 : 0;
					
					CPFMT = br.getInt(1) > 0 ? 1 : 0;
					
					br.getInt(1);
					br.getInt(1);
					br.getInt(1);
					br.getInt(1);
					br.getInt(1);
					br.getInt(3);
				}
				
				// basepointype
				
				if (br.remaining() < 10)
					break parse;
				
				// Codes 0 and 7 map to frameType 1, code 1 to 2 and code 3 to 3; other codes leave
				// frameType unchanged.
				int ptype = br.getInt(3);
				switch (ptype)
				{
				case 0:
					header.frameType = 1;
					break;
				case 1:
					header.frameType = 2;
					break;
				case 3:
					header.frameType = 3;
					break;
				case 7:
					header.frameType = 1;
					break;
					
				}
				
				br.skip(2);
				// skipped flag
				br.getInt(1);
				// das flag
				br.skip(4);
				
				
				if (pts > 0)
				{
					if (header.format == 6)
					{
						if (br.remaining() < 22)
							break parse;
						// The width is (field + 1) * 4 and the height is field * 4. For example,
						// fields 175 and 36 give 704 and 144.
						header.aspect_ratio_info = br.getInt(4);

						header.width = br.getInt(9) + 1;
						header.width <<= 2;
						
						br.skip(1);
						
						header.height = br.getInt(9);
						
						header.height <<= 2;
						
						if (header.aspect_ratio_info == 15)
						{
							if (br.remaining() < 16)
								break parse;
							header.aspect_ratio_num = br.getInt(8);
							header.aspect_ratio_den = br.getInt(8);
						}
						else
						{
							header.aspect_ratio_num = PIXELASPECT[header.aspect_ratio_info][0];
							header.aspect_ratio_den = PIXELASPECT[header.aspect_ratio_info][1];
						}
					}
					else
					{
						// Any format other than 6 uses the fixed size for format - 1 and a 12:11
						// pixel aspect.
						header.width = H263FRAMESIZES[header.format - 1][0];
						header.height = H263FRAMESIZES[header.format - 1][1];
						header.aspect_ratio_num = 12;
						header.aspect_ratio_den = 11;
					}					
					
					if (CPM > 0)
					{
						if (br.remaining() < 8)
							break parse;
						
						// clock conversion code
						header.time_base_den = 1800000;
						// The numerator is (1000 + first bit) * next 7 bits over 1800000. For
						// example, bits 1 and 60 give 60060/1800000; without CPM the rate is
						// 30000/1001.
						header.time_base_num = 1000 + br.getInt(1);
						header.time_base_num *= br.getInt(7);
					}
					else
					{
						header.time_base_den = 1001;
						header.time_base_num = 30000;						
					}
				}
				
				// custom pcf
				if (CPM > 0)
				{
					if (br.remaining() < 2)
						break parse;
					
					br.skip(2);
				}
				
				// extra
				if (pts > 0)
				{
					if (PEI > 0)
					{
						if (br.remaining() < 1)
							break parse;
						
						int PSPARE = br.getInt(1);
						if (PSPARE > 0)
						{
							if (br.remaining() < 1)
								break parse;
							
							br.skip(1);
						}
					}
					
					if (CPFMT != 0)
					{
						if (br.remaining() < 2)
							break parse;
						br.skip(2);
					}
				}
				
				
				
				if (br.remaining() < 5)
					break parse;
				header.qscale = br.getInt(5);
			}
			else
			{
				// Short path: a picture-type bit of 1 gives frameType 2 and a 0 gives 1.
				header.width = H263FRAMESIZES[header.format - 1][0];
				header.height = H263FRAMESIZES[header.format - 1][1];
				// picture type
				if (br.getInt(1) == 1)
					header.frameType = 2;
				else
					header.frameType = 1;
				
				header.unrestrictedMotionVector = br.getInt(1);
				
				// sac protection
				br.getInt(1);
				
				boolean sorensonExt = false;
				if (br.getInt(1) > 0 || header.unrestrictedMotionVector > 0)
				{
					sorensonExt = true;
				}
				br.getInt(1);
				header.qscale = br.getInt(5);
				
				br.getInt(1);
			}


			// Rounds each dimension up to whole 16-pixel macroblocks; for example, 176x144 gives
			// 11 * 9 = 99.
			int mbcount = ((header.width +15)/16) * ((header.height+15)/16);
			
			
			
			// extra
			while (br.getInt(1) != 0)
			{
				if (br.remaining() < 8)
					break;
				br.skip(8);
			}


			if (CPFMT > 0)
			{
				if (br.remaining() < 1)
					return header;
				br.skip(1);
				int max = 0;
				// Picks the first index whose MBAMAX covers mbcount - 1. For example, 99
				// macroblocks give 98, which fits MBAMAX[1], so 7 bits are read.
				for (max = 0;max <6;max++)
				{
					if (mbcount-1 > MBAMAX[max])
						continue;
					else
						break;
				}
				
				br.getInt(MBAMAXLEN[max]);				
				
				if (br.remaining() < 1)
					return header;
				br.skip(1);
			}
			
		}
		catch(Exception e)
		{
			
		}		
		return header;
	}
}
