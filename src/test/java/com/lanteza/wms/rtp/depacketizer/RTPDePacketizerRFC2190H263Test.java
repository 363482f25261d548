package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerRFC2190H263Test
{
	@Test
	public void adjustedTimecodeIsThatOfTheCurrentFrame()
	{
		RTPTrack track = RTPDePacketizerG711ALawTest.track();
		RTPDePacketizerRFC2190H263 depacketizer = new RTPDePacketizerRFC2190H263();
		depacketizer.handleRTPPacket(null, track, RTPDePacketizerG711ALawTest.rtp(1000, 16), 0, 16);
		assertEquals(1000, depacketizer.getAdjTimecode(track));
	}
}
