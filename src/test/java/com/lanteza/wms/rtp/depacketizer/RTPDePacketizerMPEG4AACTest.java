package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerMPEG4AACTest
{
	@Test
	public void ctsDeltaOfALaterAUIsRelativeToThePacketTimestamp()
	{
		RTPTrack track = RTPDePacketizerG711ALawTest.track();
		track.addTrackInfo("", "8");	// every AU header field 8 bits wide
		byte[] b = RTPDePacketizerG711ALawTest.rtp(1000, 27);
		b[13] = 62;	// AU-headers-length in bits
		// AU 1: size 1, index 0, no CTS, no DTS, RAP, state 0; AU 2: size 1, delta 0, CTS delta 5, no DTS, state 0
		String bits = "00000001" + "00000000" + "0" + "0" + "1" + "00000000"
			+ "00000001" + "00000000" + "1" + "00000101" + "0" + "0" + "00000000" + "00";
		BufferUtils.longToByteArray(Long.parseUnsignedLong(bits, 2), b, 14, 8);
		RTPDePacketizerMPEG4AAC depacketizer = new RTPDePacketizerMPEG4AAC();
		depacketizer.handleRTPPacket(null, track, b, 0, b.length);
		assertEquals(1005, depacketizer.getAdjTimecode(track));
	}
}
