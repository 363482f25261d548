package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerG711ALawTest
{
	// a track synced on RTP timecodes at 1000 Hz, so adjusted timecodes equal RTP timestamps
	static RTPTrack track()
	{
		RTPStream stream = new RTPStream(null, "s");
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("1");
		stream.addTrack(track);
		track.setTimescale(1000);
		return track;
	}

	static byte[] rtp(long timestamp, int length)
	{
		byte[] b = new byte[length];
		b[0] = (byte)0x80;
		BufferUtils.longToByteArray(timestamp, b, 4, 4);
		return b;
	}

	@Test
	public void adjustedTimecodeIsThatOfTheLastPacket()
	{
		RTPTrack track = track();
		RTPDePacketizerG711ALaw depacketizer = new RTPDePacketizerG711ALaw();
		depacketizer.handleRTPPacket(null, track, rtp(1000, 16), 0, 16);
		assertEquals(1000, depacketizer.getAdjTimecode(track));
	}
}
