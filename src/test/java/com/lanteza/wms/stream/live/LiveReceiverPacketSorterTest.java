package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiveReceiverPacketSorterTest
{
	static AMFPacket packet(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 1);
		packet.setTimecodes(timecode, timecode);
		return packet;
	}

	static List<Long> timecodes(List<AMFPacket> packets)
	{
		List<Long> ret = new ArrayList<Long>();
		for (AMFPacket p : packets)
			ret.add(p.getAbsTimecode());
		return ret;
	}

	@Test
	public void packetsLeaveInTimecodeOrderOnceTheyHaveWaitedTheSortWindow()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		AMFPacket first = packet(9, 100);
		AMFPacket second = packet(8, 100);
		sorter.addVideo(first, 0);
		sorter.addAudio(packet(8, 80), 10);
		sorter.addData(packet(18, 120), 20);
		sorter.addAudio(second, 25);
		sorter.addVideo(packet(9, 90), 30);

		assertTrue(sorter.getPackets(200, 250).isEmpty());
		// 80 has waited long enough; 90 has not, and holds back the later timecodes behind it
		assertEquals(List.of(80L), timecodes(sorter.getPackets(260, 250)));
		List<AMFPacket> rest = sorter.getPackets(280, 250);
		assertEquals(List.of(90L, 100L, 100L, 120L), timecodes(rest));
		assertTrue(rest.get(1) == first && rest.get(2) == second);	// equal timecodes keep their arrival order
		assertTrue(sorter.getPackets(10000, 250).isEmpty());
	}
}
