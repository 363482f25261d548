package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class RTPSequenceTest
{
	static byte[] rtp(int seq, long ssrc)
	{
		byte[] b = new byte[12];
		b[0] = (byte)0x80;
		BufferUtils.longToByteArray(seq, b, 2, 2);
		BufferUtils.longToByteArray(ssrc, b, 8, 4);
		return b;
	}

	static long next(RTPSequence sequence, int seq)
	{
		sequence.handleRTPPacket(null, rtp(seq, 1), 0, 12);
		return sequence.longValue();
	}

	@Test
	public void sequenceNumbersExtendAcrossTheRolloverAndLatePacketsStayBeforeIt()
	{
		RTPSequence sequence = new RTPSequence();
		assertEquals(65534, next(sequence, 65534));
		assertEquals(65535, next(sequence, 65535));
		assertEquals(65536, next(sequence, 0));
		assertEquals(65535, next(sequence, 65535));	// a late packet from before the rollover
		assertEquals(65537, next(sequence, 1));
		assertEquals(65538, next(sequence, 2));
	}

	@Test
	public void receiverReportCountsLossesOverTheRolloverPerInterval()
	{
		RTPReceiverReportHandler handler = new RTPReceiverReportHandler();
		byte[] report = new byte[24];
		assertFalse(handler.fillInRTCP(report, 0, -1));	// nothing received yet: no report block

		for (int seq : new int[] {65533, 65534, 0, 1})	// 65535 lost
			handler.handleRTPPacket(null, null, rtp(seq, 0xCAFEL), 0, 12);
		assertTrue(handler.fillInRTCP(report, 0, 0x7E801234L));
		assertEquals(0xCAFEL, BufferUtils.byteArrayToLong(report, 0, 4));
		assertEquals((1 << 8) / 5, report[4] & 0xFF);
		assertEquals(1, BufferUtils.byteArrayToLong(report, 5, 3));
		assertEquals(0x10001L, BufferUtils.byteArrayToLong(report, 8, 4));	// one cycle, highest sequence 1
		assertEquals(0x7E801234L, BufferUtils.byteArrayToLong(report, 16, 4));

		// the next interval loses nothing: fraction 0, the cumulative count stays
		for (int seq = 2; seq <= 5; seq++)
			handler.handleRTPPacket(null, null, rtp(seq, 0xCAFEL), 0, 12);
		assertTrue(handler.fillInRTCP(report, 0, -1));
		assertEquals(0, report[4]);
		assertEquals(1, BufferUtils.byteArrayToLong(report, 5, 3));
		assertEquals(0x10005L, BufferUtils.byteArrayToLong(report, 8, 4));
	}
}
