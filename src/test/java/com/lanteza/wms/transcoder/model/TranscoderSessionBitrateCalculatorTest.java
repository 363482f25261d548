package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import org.junit.Test;

public class TranscoderSessionBitrateCalculatorTest
{
	static AMFPacket packet(int type, int size, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, size);
		packet.setTimecodes(timecode, timecode);
		return packet;
	}

	@Test
	public void theSourceBitratesComeFromTheFirstFiveSecondsOfAudioAndVideoPackets()
	{
		TranscoderSessionBitrateCalculator calculator = new TranscoderSessionBitrateCalculator();
		calculator.init(null, new TranscoderStream());

		// 1000 bytes of video every 40 ms (200 kbit/s) and 400 bytes of audio every 100 ms (32 kbit/s), with data
		for (long timecode = 1000; timecode < 6000; timecode += 20)
		{
			if (timecode % 40 == 0)
				calculator.handlePacket(null, packet(9, 1000, timecode));
			if (timecode % 100 == 0)
				calculator.handlePacket(null, packet(8, 400, timecode));
			calculator.handlePacket(null, packet(18, 5000, timecode));
		}
		assertTrue(calculator.isCalculating());
		assertEquals(0, calculator.getVideoBitrate());

		calculator.handlePacket(null, packet(9, 1000, 6000));
		assertFalse(calculator.isCalculating());
		assertEquals((126 * 1000 * 8 * 1000L) / 5000, calculator.getVideoBitrate());
		assertEquals((50 * 400 * 8 * 1000L) / 5000, calculator.getAudioBitrate());

		// later packets change nothing
		calculator.handlePacket(null, packet(9, 100000, 6040));
		assertEquals((126 * 1000 * 8 * 1000L) / 5000, calculator.getVideoBitrate());
	}
}
