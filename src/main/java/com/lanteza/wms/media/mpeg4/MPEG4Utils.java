package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

// MPEG-4 part 2 visual headers (ISO/IEC 14496-2)
public class MPEG4Utils
{
	private static final int STARTCODE_VOS = 0xB0;
	private static final int STARTCODE_VOP = 0xB6;

	// pixel aspect ratios of aspect_ratio_info 0..5
	private static final int[][] PIXELASPECT = {{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	private static boolean isStartCode(byte[] data, int pos)
	{
		return data[pos] == 0 && data[pos + 1] == 0 && data[pos + 2] == 1;
	}

	// video object layer start codes are 0x20 to 0x2F
	private static boolean isVOLStartCode(int code)
	{
		return (code & 0xF0) == 0x20;
	}

	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] data, int offset, int length)
	{
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		int end = offset + length;

		for (int i = offset; i + 4 < end; i++)
		{
			if (!isStartCode(data, i))
				continue;

			int code = data[i + 3] & 0xFF;
			if (code == STARTCODE_VOS)
			{
				info.profile_and_level_indication = data[i + 4] & 0xFF;
				info.profile = (info.profile_and_level_indication >> 4) & 0x0F;
				info.level = info.profile_and_level_indication & 0x0F;
			}
			else if (isVOLStartCode(code))
			{
				decodeVOL(info, new BitReader(data, i + 4, end - (i + 4)));
				break;
			}
		}

		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0)
			info.displayWidth = info.frameWidth * info.aspect_ratio_info_num / info.aspect_ratio_info_den;

		return info;
	}

	private static void decodeVOL(MPEG4CodecConfigInfo info, BitReader br)
	{
		br.skip(1);									// random_accessible_vol
		info.vo_type = br.getInt(8);
		info.vo_ver_id = 1;
		if (br.getInt(1) == 1)						// is_object_layer_identifier
		{
			info.vo_ver_id = br.getInt(4);
			br.skip(3);								// video_object_layer_priority
		}
		info.aspect_ratio_info = br.getInt(4);
		if (info.aspect_ratio_info == 15)
		{
			info.aspect_ratio_info_num = br.getInt(8);
			info.aspect_ratio_info_den = br.getInt(8);
		}
		else if (info.aspect_ratio_info < PIXELASPECT.length)
		{
			info.aspect_ratio_info_num = PIXELASPECT[info.aspect_ratio_info][0];
			info.aspect_ratio_info_den = PIXELASPECT[info.aspect_ratio_info][1];
		}
		info.vol_control_parameters = br.getInt(1);
		if (info.vol_control_parameters == 1)
		{
			br.skip(2);								// chroma_format
			br.skip(1);								// low_delay
			if (br.getInt(1) == 1)					// vbv_parameters
				br.skip(79);
		}
		info.shape = br.getInt(2);
		if (info.shape == 3 && info.vo_ver_id != 1)
			br.skip(4);								// video_object_layer_shape_extension
		br.skip(1);									// marker
		info.time_base_den = br.getInt(16);			// vop_time_increment_resolution
		br.skip(1);									// marker
		info.fixed_vop_rate = br.getInt(1);
		if (info.fixed_vop_rate == 1)
		{
			int bits = 1;
			while (bits < 16 && (1 << bits) < info.time_base_den)
				bits++;
			info.time_base_num = br.getInt(bits);
			if (info.time_base_num > 0)
				info.frameRate = (double)info.time_base_den / (double)info.time_base_num;
		}
		if (info.shape == 0)						// rectangular
		{
			br.skip(1);
			info.frameWidth = br.getInt(13);
			br.skip(1);
			info.frameHeight = br.getInt(13);
			br.skip(1);
			info.progressive_frame = br.getInt(1) == 1 ? 0 : 1;		// interlaced
		}
	}

	// the headers in front of the first video object plane, if they hold a video object layer
	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		int rtpSize = rtpPacket.getSize();
		byte[] rtpDataBuffer = rtpPacket.toArray();
		if (rtpDataBuffer == null)
			return null;

		int start = -1;
		int end = rtpSize;
		boolean hasVOL = false;
		for (int i = 0; i + 3 < rtpSize; i++)
		{
			if (!isStartCode(rtpDataBuffer, i))
				continue;
			int code = rtpDataBuffer[i + 3] & 0xFF;
			if (code == STARTCODE_VOP)
			{
				end = i;
				break;
			}
			if (start < 0)
				start = i;
			if (isVOLStartCode(code))
				hasVOL = true;
		}

		if (!hasVOL || start < 0 || end <= start)
			return null;

		byte[] sequenceData = new byte[end - start];
		System.arraycopy(rtpDataBuffer, start, sequenceData, 0, sequenceData.length);
		return sequenceData;
	}

	public static boolean formatPacket(RTPPacket rtpPacket, byte[] sequenceData)
	{
		int rtpSize = rtpPacket.getSize();
		byte[] rtpDataBuffer = rtpPacket.toArray();
		if (rtpDataBuffer == null)
			return false;

		// frame type from the first video object plane
		int frameType = FLVUtils.FLV_PFRAME;
		for (int i = 0; i + 4 < rtpSize; i++)
		{
			if (isStartCode(rtpDataBuffer, i) && (rtpDataBuffer[i + 3] & 0xFF) == STARTCODE_VOP)
			{
				int vopCodingType = (rtpDataBuffer[i + 4] >> 6) & 0x03;
				if (vopCodingType == 0)
					frameType = FLVUtils.FLV_KFRAME;
				else if (vopCodingType == 2)
					frameType = FLVUtils.FLV_DFRAME;
				break;
			}
		}

		rtpPacket.setFrameType(frameType);
		rtpPacket.clearFragments();
		rtpPacket.addFragment(new PacketFragment(rtpDataBuffer, 0, rtpSize));
		return true;
	}
}
