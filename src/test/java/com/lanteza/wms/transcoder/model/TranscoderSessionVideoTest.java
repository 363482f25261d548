package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import org.junit.Test;

public class TranscoderSessionVideoTest
{
	/** the decoder takes the next packet and decodes it into its next buffer, then hands the frame to the scaler */
	static void decode(TranscoderSessionVideo sessionVideo, long decoderNextFrame)
	{
		sessionVideo.popPacket();
		sessionVideo.incDecoderSentFrames();
		TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
		decodedFrame.decoderNextFrame = decoderNextFrame;
		sessionVideo.addScalerDecodedFrame(decodedFrame);
	}

	/** the scaler moves a decoded frame to the encoder buffers, freeing its decoder buffer, for encoderCount encoders */
	static void scale(TranscoderSessionVideo sessionVideo, long encoderNextFrame, int encoderCount)
	{
		sessionVideo.popScalerDecodedFrame();
		sessionVideo.incDecoderCurrentFrame();
		sessionVideo.incEncoderSentFrames();
		sessionVideo.addEncoderFrameCounter(encoderNextFrame, encoderCount);
	}

	@Test
	public void aFrameHoldsItsDecoderBufferUntilScaledAndItsEncoderBufferUntilEveryEncoderIsDone()
	{
		// as TranscoderSession sets it up: one decoder buffer, two encoder buffers, for two encoders
		TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
		sessionVideo.setDecoderTotalFrames(1);
		sessionVideo.setEncoderTotalFrames(2);
		for (int i = 0; i < 4; i++)
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(new AMFPacket(9, 1, 10)));

		assertTrue(sessionVideo.isDecoderWorkWaiting());
		decode(sessionVideo, sessionVideo.getDecoderNextFrame());
		assertEquals(-1, sessionVideo.getDecoderNextFrame());	// its only buffer holds frame 0
		assertFalse(sessionVideo.isDecoderWorkWaiting());
		assertTrue(sessionVideo.isScalerWorkWaiting());

		scale(sessionVideo, sessionVideo.getEncoderNextFrame(), 2);
		assertEquals(1, sessionVideo.getDecoderNextFrame());
		decode(sessionVideo, 1);
		scale(sessionVideo, sessionVideo.getEncoderNextFrame(), 2);
		decode(sessionVideo, 2);

		// both encoder buffers are in use: decoded frame 2 waits for the scaler, and the decoder for it
		assertEquals(-1, sessionVideo.getEncoderNextFrame());
		assertFalse(sessionVideo.isScalerWorkWaiting());
		assertFalse(sessionVideo.isDecoderWorkWaiting());

		sessionVideo.markEncoderFrameDone(0);
		sessionVideo.markEncoderFrameDone(1);
		assertEquals(-1, sessionVideo.getEncoderNextFrame());	// one encoder still has frame 0
		sessionVideo.markEncoderFrameDone(0);
		assertEquals(2, sessionVideo.getEncoderNextFrame());
		assertTrue(sessionVideo.isScalerWorkWaiting());
		scale(sessionVideo, 2, 2);
		assertEquals(-1, sessionVideo.getEncoderNextFrame());	// frame 1 is still with one encoder

		// when every destination passes the video through, the decoder frees all buffers at once
		decode(sessionVideo, 3);
		sessionVideo.markEncoderAllFramesDone();
		assertEquals(4, sessionVideo.getDecoderNextFrame());
		assertEquals(3, sessionVideo.getEncoderNextFrame());
	}

	@Test
	public void decodingStartsAgainAtAKeyFrameWhenTheBehindFilterChanges()
	{
		TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
		sessionVideo.setWaitForKeyFrame(false);
		sessionVideo.setDecoderFilter(TranscoderSession.BEHINDFILTER_VIDEO_ALL);
		assertFalse(sessionVideo.isWaitForKeyFrame());
		sessionVideo.setDecoderFilter(TranscoderSession.BEHINDFILTER_VIDEO_SKIP1FRAME);
		assertTrue(sessionVideo.isWaitForKeyFrame());
	}
}
