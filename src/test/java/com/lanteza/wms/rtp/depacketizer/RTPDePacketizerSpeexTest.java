package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerSpeexTest
{
	@Test
	public void adjustedTimecodeIsThatOfTheLastPacket()
	{
		RTPTrack track = RTPDePacketizerG711ALawTest.track();
		RTPDePacketizerSpeex depacketizer = new RTPDePacketizerSpeex();
		depacketizer.handleRTPPacket(null, track, RTPDePacketizerG711ALawTest.rtp(1000, 16), 0, 16);
		assertEquals(1000, depacketizer.getAdjTimecode(track));
	}
}
