package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class AACUtilsTest
{
	@Test
	public void audioSpecificConfigGivesSampleRateChannelsAndFrameSamples()
	{
		// AAC LC, 44.1 kHz, stereo
		AACFrame lc = AACUtils.decodeAACCodecConfig(BufferUtils.decodeHexString("1210"), 0);
		assertEquals(2, lc.getProfileObjectType());
		assertEquals(4, lc.getRateIndex());
		assertEquals(44100, lc.getSampleRate());
		assertEquals(2, lc.getChannels());
		assertEquals(1024, lc.getSampleCount());

		// HE-AAC with explicit SBR signalling: 24 kHz core, 48 kHz output, twice the samples a frame
		AACFrame he = AACUtils.decodeAACCodecConfig(BufferUtils.decodeHexString("2b118800"), 0);
		assertEquals(5, he.getProfileObjectType());
		assertEquals(48000, he.getSampleRate());
		assertEquals(6, he.getRateIndex());
		assertEquals(2, he.getChannels());
		assertEquals(2048, he.getSampleCount());

		assertNull(AACUtils.decodeAACCodecConfig(new byte[]{0x12}, 0));
	}

	@Test
	public void adtsHeaderIsWrittenFromTheStreamConfigAndReadBack()
	{
		AACFrame frame = AACUtils.decodeAACCodecConfig(BufferUtils.decodeHexString("1210"), 0);
		frame.setSize(371);
		byte[] header = new byte[9];

		AACUtils.frameToDTSBuffer(frame, header, 2);

		assertArrayEquals(BufferUtils.decodeHexString("0000fff150802e7ffc"), header);
		AACFrame read = AACUtils.decodeFrame(header, 2);
		assertEquals(2, read.getProfileObjectType());
		assertEquals(44100, read.getSampleRate());
		assertEquals(2, read.getChannels());
		assertEquals(371, read.getSize());
		assertEquals(1024, read.getSampleCount());
		assertEquals(true, AACUtils.compareFrameParams(header, 2, 4, 2));
		assertEquals(false, AACUtils.compareFrameParams(header, 2, 3, 2));
		// no sync word, or a header cut short
		assertNull(AACUtils.decodeFrame(header, 0));
		assertNull(AACUtils.decodeFrame(header, 4));
	}

	@Test
	public void firstFrameOfAStreamIsTheOneFollowedByAnotherFrame()
	{
		// two bytes of noise, a false sync word (its length points nowhere useful), then two 16 byte frames
		byte[] frame = BufferUtils.decodeHexString("fff15080021ffc" + "000102030405060708");
		byte[] data = new byte[2 + 7 + 32];
		data[0] = 0x11;
		data[1] = 0x22;
		System.arraycopy(BufferUtils.decodeHexString("fff150800fffc0"), 0, data, 2, 7);
		System.arraycopy(frame, 0, data, 9, 16);
		System.arraycopy(frame, 0, data, 25, 16);

		assertEquals(9, AACUtils.decodeFirstChunkAACP(data, 0, data.length));
		assertEquals(4, AACUtils.decodeFirstChunkAACP(data, 0, 4));
	}
}
