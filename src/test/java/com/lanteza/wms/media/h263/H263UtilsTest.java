package com.lanteza.wms.media.h263;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class H263UtilsTest
{
	// picture headers from the third byte of the picture start code on, as the RFC 2190 depacketizer hands them
	// over: extended PTYPE with a custom 352x240 picture format, pixel aspect 12:11, quantizer 8
	private static final String INTRA = "80161ce000000915e3c440";
	private static final String INTER = "80161ce000040915e3c440";

	@Test
	public void pictureHeaderTellsKeyFramesFromInterFrames()
	{
		byte[] intra = BufferUtils.decodeHexString(INTRA);
		H263Frame frame = H263Utils.decodeH263Header(intra, 0, intra.length);

		assertEquals(1, frame.frameType);
		assertEquals(5, frame.timeStamp);
		assertEquals(352, frame.width);
		assertEquals(240, frame.height);
		assertEquals(12, frame.aspect_ratio_num);
		assertEquals(11, frame.aspect_ratio_den);
		assertEquals(8, frame.qscale);

		byte[] inter = BufferUtils.decodeHexString(INTER);
		assertEquals(2, H263Utils.decodeH263Header(inter, 0, inter.length).frameType);
	}
}
