package com.lanteza.wms.media.h264;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.util.RTPUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class H264Utils
{
	private static final int NALTYPE_SLICE = 1;
	private static final int NALTYPE_IDR = 5;
	private static final int NALTYPE_SPS = 7;
	private static final int NALTYPE_PPS = 8;

	private static final byte[] STARTCODE = {0x00, 0x00, 0x00, 0x01};

	// Table E-1 sample aspect ratios
	private static final int[][] ASPECTRATIOS = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11}, {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};

	private static final int[] PROFILES = {66, 77, 88, 100, 110, 122, 244, 44, 83, 86, 118, 128};
	private static final int[] LEVELS = {9, 10, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 52};

	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
		case 66:
			return "Baseline";
		case 77:
			return "Main";
		case 88:
			return "Extended";
		case 100:
			return "High";
		case 110:
			return "High 10";
		case 122:
			return "High 4:2:2";
		case 244:
			return "High 4:4:4";
		default:
			return profileIDC + "";
		}
	}

	public static String levelIDCToString(int levelIDC)
	{
		if (levelIDC == 9)
			return "1b";
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}

	public static boolean isValidProfile(int profileIDC)
	{
		for (int profile : PROFILES)
		{
			if (profile == profileIDC)
				return true;
		}
		return false;
	}

	public static boolean isValidLevel(int levelIDC)
	{
		for (int level : LEVELS)
		{
			if (level == levelIDC)
				return true;
		}
		return false;
	}

	public static String nalUnitTypeToStr(int nalUnitType)
	{
		switch (nalUnitType)
		{
		case NALTYPE_SLICE:
			return "slice";
		case 2:
			return "slice-A";
		case 3:
			return "slice-B";
		case 4:
			return "slice-C";
		case NALTYPE_IDR:
			return "IDR";
		case 6:
			return "SEI";
		case NALTYPE_SPS:
			return "SPS";
		case NALTYPE_PPS:
			return "PPS";
		case 9:
			return "AUD";
		case 10:
			return "end-of-sequence";
		case 11:
			return "end-of-stream";
		case 12:
			return "filler";
		default:
			return "type-" + nalUnitType;
	   }
	}

	// true if the data holds a 00 00 0x (x <= 3) sequence that needs an emulation prevention byte
	public static boolean needsNALEscape(byte[] data, int offset, int len)
	{
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = data[i] & 0xFF;
			if (zeros >= 2 && b <= 3)
				return true;
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return false;
	}

	// inserts emulation prevention bytes (0x03)
	public static byte[] nalEscape(byte[] data, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + len / 64 + 4);
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = data[i] & 0xFF;
			if (zeros >= 2 && b <= 3)
			{
				out.write(0x03);
				zeros = 0;
			}
			out.write(b);
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	// removes emulation prevention bytes
	public static byte[] nalUnescape(byte[] data, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = data[i] & 0xFF;
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			out.write(b);
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	// splits an AVCDecoderConfigurationRecord into its parameter sets
	public static H264CodecConfigParts breakApartAVCC(byte[] data, int offset, int len)
	{
		if (data == null || len < 7)
			return null;

		int end = offset + len;
		int pos = offset + 5;
		int spsCount = data[pos++] & 0x1F;
		H264CodecConfigParts parts = new H264CodecConfigParts();
		for (int i = 0; i < spsCount && pos + 2 <= end; i++)
		{
			int size = BufferUtils.byteArrayToInt(data, pos, 2);
			pos += 2;
			if (pos + size > end)
				return null;
			byte[] sps = new byte[size];
			System.arraycopy(data, pos, sps, 0, size);
			if (parts.sps == null)
				parts.sps = sps;
			pos += size;
		}
		if (pos >= end)
			return parts.sps == null ? null : parts;

		int ppsCount = data[pos++] & 0xFF;
		for (int i = 0; i < ppsCount && pos + 2 <= end; i++)
		{
			int size = BufferUtils.byteArrayToInt(data, pos, 2);
			pos += 2;
			if (pos + size > end)
				break;
			byte[] pps = new byte[size];
			System.arraycopy(data, pos, pps, 0, size);
			parts.ppss.add(pps);
			pos += size;
		}
		return parts.sps == null ? null : parts;
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] data)
	{
		return decodeAVCC(data, 0);
	}

	// decodes an AVCDecoderConfigurationRecord and its first sequence parameter set
	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		if (data == null || data.length - offset < 7)
			return null;

		H264CodecConfigInfo info = new H264CodecConfigInfo();
		info.profileIDC = data[offset + 1] & 0xFF;
		info.levelIDC = data[offset + 3] & 0xFF;
		info.nalUnitLen = (data[offset + 4] & 0x03) + 1;

		H264CodecConfigParts parts = breakApartAVCC(data, offset, data.length - offset);
		if (parts != null && parts.sps != null)
			decodeSPS(info, parts.sps);
		return info;
	}

	private static int readSignedExpGolomb(BitReader br)
	{
		int value = br.readExpGolomb();
		return (value & 1) == 1 ? (value + 1) / 2 : -(value / 2);
	}

	private static void skipScalingList(BitReader br, int size)
	{
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size; j++)
		{
			if (nextScale != 0)
				nextScale = (lastScale + readSignedExpGolomb(br) + 256) % 256;
			lastScale = (nextScale == 0) ? lastScale : nextScale;
		}
	}

	// reads frame size, cropping, sample aspect ratio and timing of a sequence parameter set (7.3.2.1.1, E.1.1)
	private static void decodeSPS(H264CodecConfigInfo info, byte[] spsNal)
	{
		byte[] sps = nalUnescape(spsNal, 0, spsNal.length);
		BitReader br = new BitReader(sps, 1, sps.length - 1);

		int profileIDC = br.getInt(8);
		br.skip(8);								// constraint flags
		info.levelIDC = br.getInt(8);
		info.profileIDC = profileIDC;
		br.readExpGolomb();						// seq_parameter_set_id

		int chromaFormatIDC = 1;
		boolean separateColourPlane = false;
		if (profileIDC == 100 || profileIDC == 110 || profileIDC == 122 || profileIDC == 244 || profileIDC == 44 || profileIDC == 83 || profileIDC == 86 || profileIDC == 118 || profileIDC == 128)
		{
			chromaFormatIDC = br.readExpGolomb();
			if (chromaFormatIDC == 3)
				separateColourPlane = br.getInt(1) == 1;
			br.readExpGolomb();					// bit_depth_luma_minus8
			br.readExpGolomb();					// bit_depth_chroma_minus8
			br.skip(1);							// qpprime_y_zero_transform_bypass_flag
			if (br.getInt(1) == 1)				// seq_scaling_matrix_present_flag
			{
				int lists = (chromaFormatIDC != 3) ? 8 : 12;
				for (int i = 0; i < lists; i++)
				{
					if (br.getInt(1) == 1)
						skipScalingList(br, i < 6 ? 16 : 64);
				}
			}
		}

		br.readExpGolomb();						// log2_max_frame_num_minus4
		int picOrderCntType = br.readExpGolomb();
		if (picOrderCntType == 0)
			br.readExpGolomb();					// log2_max_pic_order_cnt_lsb_minus4
		else if (picOrderCntType == 1)
		{
			br.skip(1);							// delta_pic_order_always_zero_flag
			readSignedExpGolomb(br);			// offset_for_non_ref_pic
			readSignedExpGolomb(br);			// offset_for_top_to_bottom_field
			int cycle = br.readExpGolomb();
			for (int i = 0; i < cycle; i++)
				readSignedExpGolomb(br);
		}
		br.readExpGolomb();						// max_num_ref_frames
		br.skip(1);								// gaps_in_frame_num_value_allowed_flag

		int picWidthInMbs = br.readExpGolomb() + 1;
		int picHeightInMapUnits = br.readExpGolomb() + 1;
		int frameMbsOnly = br.getInt(1);
		if (frameMbsOnly == 0)
			br.skip(1);							// mb_adaptive_frame_field_flag
		br.skip(1);								// direct_8x8_inference_flag

		int width = picWidthInMbs * 16;
		int height = (2 - frameMbsOnly) * picHeightInMapUnits * 16;

		if (br.getInt(1) == 1)					// frame_cropping_flag
		{
			int cropLeft = br.readExpGolomb();
			int cropRight = br.readExpGolomb();
			int cropTop = br.readExpGolomb();
			int cropBottom = br.readExpGolomb();
			int chromaArrayType = separateColourPlane ? 0 : chromaFormatIDC;
			int cropUnitX = 1;
			int cropUnitY = 2 - frameMbsOnly;
			if (chromaArrayType != 0)
			{
				cropUnitX = (chromaFormatIDC == 3) ? 1 : 2;
				cropUnitY *= (chromaFormatIDC == 1) ? 2 : 1;
			}
			width -= cropUnitX * (cropLeft + cropRight);
			height -= cropUnitY * (cropTop + cropBottom);
		}

		info.width = width;
		info.height = height;
		info.displayWidth = width;
		info.displayHeight = height;

		if (br.remaining() <= 0 || br.getInt(1) == 0)		// vui_parameters_present_flag
			return;

		if (br.getInt(1) == 1)					// aspect_ratio_info_present_flag
		{
			int aspectRatioIDC = br.getInt(8);
			int sarWidth = 0;
			int sarHeight = 0;
			if (aspectRatioIDC == 255)
			{
				sarWidth = br.getInt(16);
				sarHeight = br.getInt(16);
			}
			else if (aspectRatioIDC < ASPECTRATIOS.length)
			{
				sarWidth = ASPECTRATIOS[aspectRatioIDC][0];
				sarHeight = ASPECTRATIOS[aspectRatioIDC][1];
			}
			if (sarWidth > 0 && sarHeight > 0)
				info.displayWidth = (int)Math.round((double)width * sarWidth / sarHeight);
		}
		if (br.getInt(1) == 1)					// overscan_info_present_flag
			br.skip(1);
		if (br.getInt(1) == 1)					// video_signal_type_present_flag
		{
			br.skip(4);
			if (br.getInt(1) == 1)				// colour_description_present_flag
				br.skip(24);
		}
		if (br.getInt(1) == 1)					// chroma_loc_info_present_flag
		{
			br.readExpGolomb();
			br.readExpGolomb();
		}
		if (br.getInt(1) == 1)					// timing_info_present_flag
		{
			long numUnitsInTick = ((long)br.getInt(16) << 16) | br.getInt(16);
			long timeScale = ((long)br.getInt(16) << 16) | br.getInt(16);
			if (numUnitsInTick > 0 && timeScale > 0)
				info.frameRate = (double)timeScale / (2.0 * numUnitsInTick);
		}
	}

	// AVCDecoderConfigurationRecord from the parameter sets of a frame
	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo)
	{
		if (codecConfigInfo == null || codecConfigInfo.sps == null || codecConfigInfo.sps.length < 4 || codecConfigInfo.ppss == null || codecConfigInfo.ppss.size() <= 0)
			return null;
		return RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, null);
	}

	// NAL units of a frame given with start codes (Annex B) or four byte lengths
	private static List<int[]> findNALUnits(byte[] data, int offset, int len, boolean annexB)
	{
		List<int[]> nalUnits = new ArrayList<int[]>();
		int end = offset + len;
		if (annexB)
		{
			int start = -1;
			int i = offset;
			while (i + 2 < end)
			{
				if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1)
				{
					if (start >= 0)
					{
						int nalEnd = i;
						while (nalEnd > start && data[nalEnd - 1] == 0)
							nalEnd--;
						nalUnits.add(new int[]{start, nalEnd - start});
					}
					i += 3;
					start = i;
				}
				else
					i++;
			}
			if (start >= 0 && start < end)
				nalUnits.add(new int[]{start, end - start});
		}
		else
		{
			int pos = offset;
			while (pos + 4 <= end)
			{
				int nalLen = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
				if (nalLen <= 0 || pos + nalLen > end)
					break;
				nalUnits.add(new int[]{pos, nalLen});
				pos += nalLen;
			}
		}
		return nalUnits;
	}

	// sequence and picture parameter sets found in a frame
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int offset, int len)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = null;
		boolean annexB = len >= 4 && data[offset] == 0 && data[offset + 1] == 0 && (data[offset + 2] == 1 || (data[offset + 2] == 0 && data[offset + 3] == 1));
		for (int[] nalUnit : findNALUnits(data, offset, len, annexB))
		{
			int nalType = data[nalUnit[0]] & 0x1F;
			if (nalType != NALTYPE_SPS && nalType != NALTYPE_PPS)
				continue;
			byte[] nal = new byte[nalUnit[1]];
			System.arraycopy(data, nalUnit[0], nal, 0, nal.length);
			if (codecConfigInfo == null)
				codecConfigInfo = new RTPPacketCodecConfigInfo();
			if (nalType == NALTYPE_SPS)
				codecConfigInfo.sps = nal;
			else
			{
				if (codecConfigInfo.ppss == null)
					codecConfigInfo.ppss = new ArrayList<byte[]>();
				codecConfigInfo.ppss.add(nal);
			}
		}
		if (codecConfigInfo != null && (codecConfigInfo.sps == null || codecConfigInfo.ppss == null))
			return null;
		return codecConfigInfo;
	}

	// FLV frame type of NAL units with nalUnitLen byte lengths
	public static int extractFrameType(byte[] data, int offset, int len, int nalUnitLen)
	{
		int frameType = FLVUtils.FLV_PFRAME;
		int end = offset + len;
		int pos = offset;
		while (pos + nalUnitLen < end)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			int nalType = data[pos] & 0x1F;
			int nalRefIDC = (data[pos] >> 5) & 0x03;
			if (nalType == NALTYPE_IDR)
				return FLVUtils.FLV_KFRAME;
			if (nalType == NALTYPE_SLICE)
				return nalRefIDC == 0 ? FLVUtils.FLV_DFRAME : FLVUtils.FLV_PFRAME;
			pos += nalLen;
		}
		return frameType;
	}

	// changes the size of the NAL unit length fields
	public static byte[] fixNALUnitSizeLen(byte[] data, int offset, int len, int fromSizeLen, int toSizeLen)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + len / 16 + 16);
		byte[] lenBytes = new byte[toSizeLen];
		int end = offset + len;
		int pos = offset;
		while (pos + fromSizeLen <= end)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, pos, fromSizeLen);
			pos += fromSizeLen;
			if (nalLen < 0 || pos + nalLen > end)
				return null;
			BufferUtils.intToByteArray(nalLen, lenBytes, 0, toSizeLen);
			out.write(lenBytes, 0, toSizeLen);
			out.write(data, pos, nalLen);
			pos += nalLen;
		}
		return out.toByteArray();
	}

	// splits a NAL unit body at start codes (fixMode bit 0x01: 00 00 00 01, bit 0x02: 00 00 01), which an escaped NAL unit cannot hold
	private static void splitAtStartCodes(byte[] data, int start, int end, int fixMode, List<int[]> nalUnits)
	{
		int nalStart = start;
		int i = start;
		while (i + 2 < end)
		{
			int codeLen = 0;
			if (data[i] == 0 && data[i + 1] == 0)
			{
				if ((fixMode & 0x01) != 0 && i + 3 < end && data[i + 2] == 0 && data[i + 3] == 1)
					codeLen = 4;
				else if ((fixMode & 0x02) != 0 && data[i + 2] == 1)
					codeLen = 3;
			}
			if (codeLen > 0)
			{
				if (i > nalStart)
					nalUnits.add(new int[]{nalStart, i - nalStart});
				i += codeLen;
				nalStart = i;
			}
			else
				i++;
		}
		if (end > nalStart)
			nalUnits.add(new int[]{nalStart, end - nalStart});
	}

	// packet data whose NAL units with four byte lengths also hold start code delimited NAL units: each NAL unit gets
	// its own length, the bytes in front of offset are kept
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] data, int offset, int len, int fixMode)
	{
		List<int[]> nalUnits = new ArrayList<int[]>();
		int end = offset + len;
		int pos = offset;
		while (pos < end)
		{
			int nalLen = (pos + 4 <= end) ? BufferUtils.byteArrayToInt(data, pos, 4) : -1;
			if (nalLen < 0 || pos + 4 + nalLen > end)
			{
				// no valid length: the rest is start code delimited
				splitAtStartCodes(data, pos, end, fixMode | 0x03, nalUnits);
				break;
			}
			splitAtStartCodes(data, pos + 4, pos + 4 + nalLen, fixMode, nalUnits);
			pos += 4 + nalLen;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 16);
		out.write(data, 0, offset);
		byte[] lenBytes = new byte[4];
		for (int[] nalUnit : nalUnits)
		{
			BufferUtils.intToByteArray(nalUnit[1], lenBytes, 0, 4);
			out.write(lenBytes, 0, 4);
			out.write(data, nalUnit[0], nalUnit[1]);
		}
		return out.toByteArray();
	}

	// NAL units with four byte lengths as start code delimited NAL units, key frames led by the parameter sets
	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] data, int offset, int len, int frameType, H264CodecConfigParts codecConfigParts)
	{
		PacketFragmentList fragmentList = new PacketFragmentList();
		if (frameType == FLVUtils.FLV_KFRAME && codecConfigParts != null && codecConfigParts.sps != null)
		{
			fragmentList.addPacketFragment(new PacketFragment(STARTCODE, 0, STARTCODE.length));
			fragmentList.addPacketFragment(new PacketFragment(codecConfigParts.sps, 0, codecConfigParts.sps.length));
			for (byte[] pps : codecConfigParts.ppss)
			{
				fragmentList.addPacketFragment(new PacketFragment(STARTCODE, 0, STARTCODE.length));
				fragmentList.addPacketFragment(new PacketFragment(pps, 0, pps.length));
			}
		}
		for (int[] nalUnit : findNALUnits(data, offset, len, false))
		{
			fragmentList.addPacketFragment(new PacketFragment(STARTCODE, 0, STARTCODE.length));
			fragmentList.addPacketFragment(new PacketFragment(data, nalUnit[0], nalUnit[1]));
		}
		return fragmentList;
	}

	// Smooth Streaming CodecPrivateData: start code delimited parameter sets
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts codecConfigParts)
	{
		if (codecConfigParts == null || codecConfigParts.sps == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(STARTCODE, 0, STARTCODE.length);
		out.write(codecConfigParts.sps, 0, codecConfigParts.sps.length);
		for (byte[] pps : codecConfigParts.ppss)
		{
			out.write(STARTCODE, 0, STARTCODE.length);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}
}
