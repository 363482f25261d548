package com.lanteza.wms.transcoder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class TranscoderStreamUtilsTest
{
	@Test
	public void aGrabbedNativeFrameOfFourBytePixelsBecomesAnRGBImage()
	{
		// 2x2 pixels, each blue, green, red, unused: as the native session hands back a grabbed frame
		TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
		frame.setWidth(2);
		frame.setHeight(2);
		frame.setBytes(new byte[] {
				(byte)0x10, (byte)0x20, (byte)0x30, 0, (byte)0xff, 0, 0, 0,
				0, (byte)0xff, 0, 0, (byte)0xc8, (byte)0x96, (byte)0x64, (byte)0x7f});

		BufferedImage image = TranscoderStreamUtils.nativeImageToBufferedImage(frame);
		assertEquals(2, image.getWidth());
		assertEquals(2, image.getHeight());
		assertEquals(0xff302010, image.getRGB(0, 0));
		assertEquals(0xff0000ff, image.getRGB(1, 0));
		assertEquals(0xff00ff00, image.getRGB(0, 1));
		assertEquals(0xff6496c8, image.getRGB(1, 1));

		// a frame whose bytes don't cover its size gives no image
		frame.setHeight(3);
		assertNull(TranscoderStreamUtils.nativeImageToBufferedImage(frame));
	}

	@Test
	public void aFourccReadsInByteOrder()
	{
		// the frame formats TranscoderSession picks for the source: NV12, and YV12 in its place
		assertEquals("NV12", TranscoderStreamUtils.fourccToString(842094158));
		assertEquals("YV12", TranscoderStreamUtils.fourccToString(842094169));
	}
}
