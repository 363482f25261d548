package com.lanteza.wms.media.webm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import org.junit.Test;

// the transcoder's encoders send their codec info as a WebM track entry behind the packet header
// (TranscoderWorkerVideoEncoder, TranscoderWorkerAudioEncoder); the live receiver and the packetizers read it back
public class WebMUtilsTest
{
	@Test
	public void videoTrackEntryCarriesFrameSizeAndRate()
	{
		MediaCodecInfoVideo encoded = new MediaCodecInfoVideo();
		encoded.setDisplayWidth(640);
		encoded.setDisplayHeight(360);
		encoded.setFrameRate(30.0);

		byte[] packet = WebMUtils.videoCodecConfigToWebMTrack(encoded, 1, 5);
		MediaCodecInfoVideo received = WebMUtils.webmTrackToVideoCodecConfig(packet, 5, packet.length - 5);

		assertEquals(8, received.getCodecId());
		assertEquals(640, received.getVideoWidth());
		assertEquals(360, received.getVideoHeight());
		assertEquals(640, received.getDisplayWidth());
		assertEquals(360, received.getDisplayHeight());
		assertEquals(30.0, received.getFrameRate(), 0.0);
	}

	@Test
	public void audioTrackEntryCarriesRateChannelsAndCodecPrivateData()
	{
		MediaCodecInfoAudio encoded = new MediaCodecInfoAudio();
		encoded.setAudioChannels(2);
		encoded.setAudioSampleFrequency(48000);
		byte[] codecPrivate = new byte[300];
		for (int i = 0; i < codecPrivate.length; i++)
			codecPrivate[i] = (byte)i;
		encoded.setCodecConfig(codecPrivate);

		byte[] packet = WebMUtils.audioCodecConfigToWebMTrack(encoded, 2, 2);
		MediaCodecInfoAudio received = WebMUtils.webmTrackToAudioCodecConfig(packet, 2, packet.length - 2);

		assertEquals(9, received.getCodecId());
		assertEquals(2, received.getAudioChannels());
		assertEquals(48000, received.getAudioSampleFrequency());
		assertArrayEquals(codecPrivate, received.getCodecConfig());
	}
}
