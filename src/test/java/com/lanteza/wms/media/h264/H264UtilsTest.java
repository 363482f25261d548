package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import org.junit.Test;

public class H264UtilsTest
{
	// High profile, level 4.0, 1440x1088 cropped to 1080, sample aspect ratio 4:3 (table index 14), 25 frames a
	// second (time scale 50, one unit a tick); the timing fields hold two emulation prevention bytes
	private static final byte[] SPS_HIGH = BufferUtils.decodeHexString("67640028acd9405a0227e5c384000003000400000300ca10");
	// Baseline, level 3.0, 640x368 cropped to 360, no VUI
	private static final byte[] SPS_BASELINE = BufferUtils.decodeHexString("6742c01eda0280bfe540");
	private static final byte[] PPS = BufferUtils.decodeHexString("68ce3c80");

	private static byte[] avcc(byte[] sps, byte[]... ppss)
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(1);
		out.write(sps, 1, 3);
		out.write(0xFF);
		out.write(0xE1);
		out.write(sps.length >> 8);
		out.write(sps.length);
		out.write(sps, 0, sps.length);
		out.write(ppss.length);
		for (byte[] pps : ppss)
		{
			out.write(pps.length >> 8);
			out.write(pps.length);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	@Test
	public void codecConfigOfAStreamGivesFrameAndDisplaySizeAndFrameRate()
	{
		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc(SPS_HIGH, PPS));

		assertEquals(100, info.profileIDC);
		assertEquals(40, info.levelIDC);
		assertEquals(4, info.nalUnitLen);
		assertEquals(1440, info.width);
		assertEquals(1080, info.height);
		assertEquals(1920, info.displayWidth);
		assertEquals(1080, info.displayHeight);
		assertEquals(25.0, info.frameRate, 0.001);
	}

	@Test
	public void codecConfigIsSplitIntoItsParameterSets()
	{
		byte[] pps2 = BufferUtils.decodeHexString("68ee3880");
		byte[] config = new byte[3 + avcc(SPS_BASELINE, PPS, pps2).length];
		System.arraycopy(avcc(SPS_BASELINE, PPS, pps2), 0, config, 3, config.length - 3);

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(config, 3, config.length - 3);

		assertArrayEquals(SPS_BASELINE, parts.sps);
		assertEquals(2, parts.ppss.size());
		assertArrayEquals(PPS, parts.ppss.get(0));
		assertArrayEquals(pps2, parts.ppss.get(1));
		// a record cut inside its parameter set is refused
		assertNull(H264Utils.breakApartAVCC(config, 3, 12));
	}

	@Test
	public void parameterSetsSentInsideAFrameBecomeTheStreamCodecConfig()
	{
		// Annex B frame as an RTP or MPEG-TS source sends it: SPS, PPS, IDR slice
		byte[] frame = BufferUtils.decodeHexString("00000001" + "6742c01eda0280bfe540" + "000001" + "68ce3c80" + "00000001" + "65888400ff");

		RTPPacketCodecConfigInfo config = H264Utils.extractCodecConfigFromFrame(frame, 0, frame.length);
		assertNotNull(config);
		assertArrayEquals(SPS_BASELINE, config.sps);
		assertArrayEquals(PPS, config.ppss.get(0));

		H264CodecConfigInfo info = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(config));
		assertEquals(66, info.profileIDC);
		assertEquals(640, info.width);
		assertEquals(360, info.height);
		assertEquals(0.0, info.frameRate, 0.0);

		// a frame without parameter sets holds no codec config
		byte[] slice = BufferUtils.decodeHexString("0000000141e2");
		assertNull(H264Utils.extractCodecConfigFromFrame(slice, 0, slice.length));
	}

	@Test
	public void frameTypeComesFromTheFirstSliceNALUnit()
	{
		// an SEI in front of the slice is passed over
		assertEquals(1, H264Utils.extractFrameType(BufferUtils.decodeHexString("0000000206ff" + "0000000365b800"), 0, 13, 4));
		assertEquals(2, H264Utils.extractFrameType(BufferUtils.decodeHexString("0000000341e200"), 0, 7, 4));
		assertEquals(3, H264Utils.extractFrameType(BufferUtils.decodeHexString("0000000301e200"), 0, 7, 4));
	}

	@Test
	public void nalUnitLengthFieldsAreResized()
	{
		byte[] fourByteLengths = BufferUtils.decodeHexString("00000002" + "41e2" + "00000003" + "01e200");

		byte[] twoByteLengths = H264Utils.fixNALUnitSizeLen(fourByteLengths, 0, fourByteLengths.length, 4, 2);

		assertArrayEquals(BufferUtils.decodeHexString("0002" + "41e2" + "0003" + "01e200"), twoByteLengths);
		// a length that runs past the data is refused
		assertNull(H264Utils.fixNALUnitSizeLen(fourByteLengths, 0, fourByteLengths.length - 1, 4, 2));
	}

	@Test
	public void emulationPreventionBytesAreAddedAndRemoved()
	{
		byte[] raw = BufferUtils.decodeHexString("0000010000030a");
		byte[] escaped = H264Utils.nalEscape(raw, 0, raw.length);

		assertArrayEquals(BufferUtils.decodeHexString("00000301000003030a"), escaped);
		assertArrayEquals(raw, H264Utils.nalUnescape(escaped, 0, escaped.length));
	}
}
