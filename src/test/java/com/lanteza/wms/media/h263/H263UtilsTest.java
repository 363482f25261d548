package com.lanteza.wms.media.h263;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BitWriter;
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

	@Test
	public void plainPictureHeaderGivesSizeOfItsSourceFormat()
	{
		int[][] sizes = {{176, 144}, {1408, 1152}};
		for (int[] size : sizes)
		{
			H263Frame frame = new H263Frame();
			frame.width = size[0];
			frame.height = size[1];
			byte[] buf = new byte[8];
			H263Utils.encodeH263Header(new BitWriter(buf), frame);

			H263Frame decoded = H263Utils.decodeH263Header(buf, 0, buf.length);
			assertEquals(size[0], decoded.width);
			assertEquals(size[1], decoded.height);
		}
	}

	@Test
	public void extendedPictureHeaderGivesSizeOfItsSourceFormat()
	{
		// as INTRA, but with the QCIF source format in the extended PTYPE
		byte[] qcif = BufferUtils.decodeHexString("80161ca000000915e3c440");
		H263Frame frame = H263Utils.decodeH263Header(qcif, 0, qcif.length);

		assertEquals(176, frame.width);
		assertEquals(144, frame.height);
	}
}
