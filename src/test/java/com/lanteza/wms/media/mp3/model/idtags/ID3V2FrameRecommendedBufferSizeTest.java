package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ID3V2FrameRecommendedBufferSizeTest
{
	@Test
	public void fullBodyKeepsOffsetToNextTag()
	{
		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize();
		frame.setBufferSize(4096);
		frame.setEmbeddedFlag((byte)1);
		frame.setOffsetToNextTag(1234);
		byte[] body = new byte[frame.getBodySize()];
		frame.serializeBody(body, 0);

		ID3V2FrameRecommendedBufferSize read = new ID3V2FrameRecommendedBufferSize();
		read.deserializeBody(body, 0, body.length);
		assertEquals(4096, read.getBufferSize());
		assertEquals(1, read.getEmbeddedFlag());
		assertEquals(1234, read.getOffsetToNextTag());
	}

	@Test
	public void bodyWithoutOffsetKeepsEmbeddedFlag()
	{
		ID3V2FrameRecommendedBufferSize read = new ID3V2FrameRecommendedBufferSize();
		read.deserializeBody(new byte[]{0, 16, 0, 1}, 0, 4);
		assertEquals(1, read.getEmbeddedFlag());
	}
}
