package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerMPEG4LATMTest
{
	@Test
	public void trackWithoutLatmConfigGetsAnAACConfigFromItsRateAndChannels()
	{
		RTPTrack track = new RTPTrack("audio");
		track.setStream(new RTPStream(null, "s"));
		track.setTimescale(44100);
		track.setChannelCount(2);

		byte[] packet = RTPSequenceTest.rtp(1, 1);
		new RTPDePacketizerMPEG4LATM().handleRTPPacket(null, track, packet, 0, packet.length);
		assertArrayEquals(new byte[] {0x12, 0x10}, track.getCodecConfig());	// AAC LC, 44100 Hz, stereo
	}
}
