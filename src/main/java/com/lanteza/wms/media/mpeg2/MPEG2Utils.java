package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	public static final int ff_mpeg2_aspect[][] = {};

	public static final double ff_mpeg1_aspect[] = {
		0.0,
		1.0,
		0.6735,
		0.7031,
		0.7615,
		0.8055,
		0.8437,
		0.8935,
		0.9157,
		0.9815,
		1.0255,
		1.0695,
		1.0950,
		1.1575,
		1.2015,
	};

	public static final int ff_frame_rate_tab[][] = {};

	static long lastTimestamp = -1L;

    public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] data, int offset, int length) 
	{
		MPEG2CodecConfigInfo info = new MPEG2CodecConfigInfo();

		for(int i=0; i < length - 5; i++)
		{
			if( data[i+offset+0] == 0x00 && 
				data[i+offset+1] == 0x00 &&
				data[i+offset+2] == 1 &&
				data[i+offset+3] == (byte)0xB3)			// sequence header
			{
				int rbspLen = length - (i + 4);
				if (rbspLen <= 0)
					break;

				// chop off everything up to the end of the start code and get ready to read the header with the bit reader
				byte[] rbsp = new byte[rbspLen];
				System.arraycopy(data,i+offset+4,rbsp,0,rbsp.length);

				BitReader br = new BitReader(rbsp);

				info.frameWidth = br.getInt(12);
				info.frameHeight = br.getInt(12);
				info.aspect_ratio_info = br.getInt(4);
				if(info.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					info.aspect_num = ff_mpeg2_aspect[info.aspect_ratio_info][0];
					info.aspect_den = ff_mpeg2_aspect[info.aspect_ratio_info][1];
				}
				info.frame_rate_index = br.getInt(4);
				if (info.frame_rate_index < ff_frame_rate_tab.length && ff_frame_rate_tab[info.frame_rate_index][1] > 0)
				{
					info.frameRate = (double)(ff_frame_rate_tab[info.frame_rate_index][0])/(double)(ff_frame_rate_tab[info.frame_rate_index][1]);
				}
				br.skip(18);	// bit_rate
				br.skip(1);		// marker
				br.skip(10);	// buffer_size
				br.skip(1);		// constrained parameters flag

				if(br.getInt(1) > 0)
				{
					br.skip(64*8);	// quantiser matrix
				}
				if (br.getInt(1) > 0)
				{
					br.skip(64*8);	// quantiser matrix
				}
				if(br.remaining() <= 0)
					break;

				// now read profile info
				br.getInt(16);							// upper half of the next start code
				int extension = br.getInt(16);

				if(extension == 0x1b5)					// extension start code
				{
					br.skip(4);
					info.escx = br.getInt(1);
					info.profile = br.getInt(3);
					info.level = br.getInt(4);
					info.progressive = br.getInt(1) > 0;
					br.skip(2);							// chroma_format
					int frame_width = br.getInt(2);		// horizontal_size_extension
					if (frame_width > 0)
						info.frameWidth |= (frame_width << 12);
					int frame_height = br.getInt(2);	// vertical_size_extension
					if (frame_height > 0)
						info.frameHeight |= (frame_height << 12);
				}
			}
		}

		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		if (info.aspect_num > 0 && info.aspect_den > 0)
		{
			info.displayWidth = info.displayHeight * info.aspect_num / info.aspect_den;
		}

		return info;
    }

	public static byte[] extractCodecBytes(RTPPacket rtpPacket) 
	{
		int pos = -1;		// set to -1 so that we can recognise the first entry
		boolean hasSequenceHeader = false;
		List<PacketFragment> sequenceList = new ArrayList<PacketFragment>();
		int extractedLen = 0;
		
		int rtpSize = rtpPacket.getSize();
		byte[] rtpDataBuffer = rtpPacket.toArray();
		if (rtpDataBuffer == null)
			return null;

		boolean continueBlock = false;

		// iterate through the data block and find the start and end of each data block
		int i = 0;
		while (i < rtpSize - 5)
		{
			if ((rtpDataBuffer[i + 0] == 0) &&
					(rtpDataBuffer[i + 1] == 0) &&
					(rtpDataBuffer[i + 2] == 0x1) &&
					((rtpDataBuffer[i + 3] & 0xf0) == 0xb0 || 				// 0xb0..0xbf start codes or 
							rtpDataBuffer[i + 3] == 0 || 						// picture start code or 
							rtpDataBuffer[i + 3] == 1 ||						// first slice or
							rtpDataBuffer[i + 3] == (byte)0xaF))				// last slice
			{
				// write out the previous data block
				if (pos >= 0)
				{
					if ((rtpDataBuffer[pos + 0] == 0 && 					// sequence header or extension start code
							rtpDataBuffer[pos + 1] == 0 && 
							(rtpDataBuffer[pos + 2] == 0x1) &&
							(rtpDataBuffer[pos + 3] == (byte)0xb3 || rtpDataBuffer[pos + 3] == (byte)0xb5)))
					{
						if (rtpDataBuffer[pos + 3] == (byte)0xb3)
							hasSequenceHeader = true;
						boolean write = false;
						if (rtpDataBuffer[pos + 3] == (byte)0xb3)
						{
							write = true;
							continueBlock = true;
						}
						else if (continueBlock)
						{
							write = true;
							continueBlock = false;
						}
						if (write)
						{
							// create a reference to a buffer fragment to keep track of the codec data sequences
							sequenceList.add(new PacketFragment(rtpDataBuffer, pos, (i-pos)));
							extractedLen += (i-pos);
							pos = i;
						}
					}
					else
					{
						continueBlock = false;
					}
				}
				pos = i;
			}
			i++;
		}
		//write out the last block
		i = rtpSize;

		if (pos >= 0 && (rtpDataBuffer[pos + 0] == 0 && 					// sequence header or extension start code
				rtpDataBuffer[pos + 1] == 0 && 
				(rtpDataBuffer[pos + 2] == 0x1) &&
				(rtpDataBuffer[pos + 3] == (byte)0xb3 || rtpDataBuffer[pos + 3] == (byte)0xb5)))
		{
			if (rtpDataBuffer[pos + 3] == (byte)0xb3)
				hasSequenceHeader = true;
			boolean write = false;
			if (rtpDataBuffer[pos + 3] == (byte)0xb3)
			{
				write = true;
				continueBlock = true;
			}
			else if (continueBlock)
			{
				write = true;
				continueBlock = false;
			}
			if (write)
			{
				// create a reference to a buffer fragment to keep track of the codec data sequences
				sequenceList.add(new PacketFragment(rtpDataBuffer, pos, (i-pos)));
				extractedLen += (i-pos);
			}
		}

		byte[] sequenceData = null;

		// if sequence to be written then fill temporary buffer
		if (hasSequenceHeader && sequenceList.size() >= 1)
		{
			sequenceData = new byte[extractedLen];
			int t_offset = 0;
			for (PacketFragment fragment : sequenceList)
			{
				System.arraycopy(fragment.getBuffer(),fragment.getOffset(),sequenceData,t_offset,fragment.getLen());
				t_offset += fragment.getLen();
			}
		}

		return sequenceData;
	}
    
	public static void debugPacket(RTPPacket rtpPacket) 
	{
		int rtpSize = rtpPacket.getSize();
		byte[] rtpDataBuffer = rtpPacket.toArray();
		if (rtpDataBuffer == null)
			return;

		Map<Long, String> codeMap = new HashMap<Long, String>();
		codeMap.put(new Long(0x1B7),JSON.equals("", 51 * 47));
		codeMap.put(new Long(0x1B3),JSON.equals("", 17 * 17));
		codeMap.put(new Long(0x1B8),Base64.endsWith(31 * 19, ""));
		codeMap.put(new Long(0x100),Base64.endsWith(104 - 72, ""));
		codeMap.put(new Long(0x101),JSON.equals("", -1 - -12));
		codeMap.put(new Long(0x1AF),Base64.endsWith(7 * 13, ""));
		codeMap.put(new Long(0x1B5),Base64.endsWith(53 * 39, ""));
		codeMap.put(new Long(0x1B2),Base64.endsWith(51 * 23, ""));

		StringBuffer sb = new StringBuffer();
		sb.append(JSON.equals("", 773 / 169)+rtpPacket.getTimecode()+Base64.endsWith(30 - -46, "")+rtpPacket.getTimeoffset()+JSON.equals("", -38 - -30));

		// debug the data block and find the start and end of each data block
		int i = 0;
		int frameType = FLVUtils.FLV_PFRAME;
		while (i < rtpSize - 3)
		{
			long code = BufferUtils.byteArrayToLong(rtpDataBuffer, i, 4);
			String codeStr = codeMap.get(new Long(code));
			if (codeStr != null)
				sb.append(codeStr+JSON.equals("", 351 / 81)+i+"\n");

			if (	(rtpDataBuffer[i + 0] == 0x00) &&
					(rtpDataBuffer[i + 1] == 0x00) &&
					(rtpDataBuffer[i + 2] == 0x01) &&
					(rtpDataBuffer[i + 3] == 0x00))
			{
				// picture start code
				BitReader br = new BitReader(rtpDataBuffer, i + 4, rtpDataBuffer.length - (i + 4));
				br.skip(10);	// temporal_reference
				int picture_coding_type = br.getInt(3);
				if (picture_coding_type == 0x1)
					frameType = FLVUtils.FLV_KFRAME;
				else if (picture_coding_type == 0x3 || picture_coding_type == 0x4)
					frameType = FLVUtils.FLV_DFRAME;
			}
			i++;
		}

		sb.append(JSON.equals("", 51 * 3));
		System.out.println(sb.toString().replace(JSON.equals("", 399 / 69), FLVUtils.frameTypeToString(frameType)));
	}

	public static List<RTPPacket> formatPacket(RTPPacket rtpPacket, long baseTimecode)
	{
		List<RTPPacket> outPackets = new ArrayList<RTPPacket>();
		int rtpSize = rtpPacket.getSize();
		byte[] rtpDataBuffer = rtpPacket.toArray();
		if (rtpDataBuffer != null)
		{
			int h263_frame_rate = 0;
			int h263_frame_rate_scale = 0;

			int prevFrameType = FLVUtils.FLV_PFRAME;
			int frameStartCount = 0;
			int frameFragmentStartPos = 0;
			int sequenceHeaderFragmentStartPos = -1;

			// scan three bytes at a time for start codes
			for (int pos = 0; pos < rtpSize - 3; pos += 3)
			{
				if ((rtpDataBuffer[pos] & 0xff) <= 1)
				{
					// the start code prefix (00 00 01) may begin up to two bytes earlier
					boolean found = false;
					for (int back = 0; back <= 2 && pos >= back; back++)
					{
						if (rtpDataBuffer[pos - back + 0] == 0 && rtpDataBuffer[pos - back + 1] == 0 && rtpDataBuffer[pos - back + 2] == 1)
						{
							found = true;
							pos -= back;
							break;
						}
					}

					if (found)
					{
						if (rtpDataBuffer[pos + 0] == 0x00 && rtpDataBuffer[pos + 1] == 0x00 && rtpDataBuffer[pos + 2] == 0x01 && rtpDataBuffer[pos + 3] == (byte)0xb3)
						{
							// sequence header
							if (rtpSize - pos >= 8)
							{
								int index = rtpDataBuffer[pos + 7] & 0xf;
								if (index < ff_frame_rate_tab.length)
								{
									h263_frame_rate = ff_frame_rate_tab[index][0];
									h263_frame_rate_scale = ff_frame_rate_tab[index][1];
								}
							}
							sequenceHeaderFragmentStartPos = pos;
						}

						if (rtpDataBuffer[pos + 0] == 0x00 && rtpDataBuffer[pos + 1] == 0x00 && rtpDataBuffer[pos + 2] == 0x01 && rtpDataBuffer[pos + 3] == 0x00)
						{
							// picture start code
							int frameType = FLVUtils.FLV_PFRAME;
							if (rtpSize - pos >= 6)
							{
								int picture_coding_type = (rtpDataBuffer[pos + 5] >> 3) & 7;
								if (picture_coding_type == 0x1)
									frameType = FLVUtils.FLV_KFRAME;
								else if (picture_coding_type == 0x3 || picture_coding_type == 0x4)
									frameType = FLVUtils.FLV_DFRAME;
							}

							frameStartCount++;
							// this frame starts at its sequence header if there is one
							int frameStartPos = (sequenceHeaderFragmentStartPos >= 0) ? sequenceHeaderFragmentStartPos : pos;
							sequenceHeaderFragmentStartPos = -1;
							if (frameStartCount > 1)
							{
								// write out the previous frame, up to the start of this frame
								RTPPacket outPacket = rtpPacket.clone();
								outPacket.setFrameType(prevFrameType);
								outPacket.clearFragments();
								outPacket.addFragment(new PacketFragment(rtpDataBuffer,frameFragmentStartPos,(frameStartPos - frameFragmentStartPos)));
								outPackets.add(outPacket);
							}

							prevFrameType = frameType;
							frameFragmentStartPos = frameStartPos;
						}
					}
				}
			}

			if (frameStartCount == 1)
			{
				rtpPacket.setFrameType(prevFrameType);
				rtpPacket.clearFragments();
				rtpPacket.addFragment(new PacketFragment(rtpDataBuffer,0,rtpSize));
				outPackets.add(rtpPacket);
			}
			else if (frameStartCount > 1)
			{
				RTPPacket outPacket = rtpPacket.clone();
				outPacket.setFrameType(prevFrameType);
				outPacket.clearFragments();
				outPacket.addFragment(new PacketFragment(rtpDataBuffer,frameFragmentStartPos,(rtpSize - frameFragmentStartPos)));
				outPackets.add(outPacket);

				if (h263_frame_rate <= 0 || h263_frame_rate_scale <= 0)
				{
					h263_frame_rate = 25;
					h263_frame_rate_scale = 1;
				}

				// walk backwards: disposable frames keep their decode time as presentation time,
				// the reference frame before them is presented after them
				int inter_frame_cnt = 0;
				for(int i = outPackets.size() - 1; i >= 1; i--)
				{
					RTPPacket curPacket = outPackets.get(i);
					int frameType = curPacket.getFrameType();
					long pts = baseTimecode + i*h263_frame_rate_scale*1000/h263_frame_rate;
					long timecode = pts;

					if (frameType == FLVUtils.FLV_DFRAME)
					{
						inter_frame_cnt++;
					}
					else
					{
						pts = baseTimecode + (i + (inter_frame_cnt > 0 ? inter_frame_cnt + 1 : 0))*h263_frame_rate_scale*1000/h263_frame_rate;
						inter_frame_cnt = 0;
					}

					curPacket.setTimecodeMillis(timecode);
					curPacket.setTimeoffset(pts - timecode);
				}
			}
		}

		return outPackets;
	}

	public static boolean formatPacket(RTPPacket rtpPacket, byte[] sequenceData)
	{
		int rtpSize = rtpPacket.getSize();
		byte[] rtpDataBuffer = rtpPacket.toArray();
		if (rtpDataBuffer == null)
			return false;

		// Determine the frame type from the first picture header
		int frameType = FLVUtils.FLV_PFRAME;
		int i = 0;
		while (i < rtpSize - 5)
		{
			if (	(rtpDataBuffer[i + 0] == 0x00) &&
					(rtpDataBuffer[i + 1] == 0x00) &&
					(rtpDataBuffer[i + 2] == 0x01) &&
					(rtpDataBuffer[i + 3] == 0x00))
			{
				// picture start code
				if (rtpSize - i >= 6)
				{
					int picture_coding_type = (rtpDataBuffer[i + 5] >> 3) & 7;
					if (picture_coding_type == 0x1)
						frameType = FLVUtils.FLV_KFRAME;
					else if (picture_coding_type == 0x3 || picture_coding_type == 0x4)
						frameType = FLVUtils.FLV_DFRAME;
				}
				break;
			}
			else
			{
				i++;
			}
		}

		rtpPacket.setFrameType(frameType);
//1. Clear all data in the internal buffer list
//2. Add the buffer fragments to the internal buffer
		rtpPacket.clearFragments();
		rtpPacket.addFragment(new PacketFragment(rtpDataBuffer,0,rtpSize));
		return true;
	}
}
