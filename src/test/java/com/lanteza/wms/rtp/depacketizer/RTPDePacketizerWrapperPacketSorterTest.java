package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerWrapperPacketSorterTest
{
	@Test
	public void aDuplicatePacketDoesNotStopLaterPacketsBeingSorted() throws Exception
	{
		List<Integer> sent = new ArrayList<Integer>();
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer((IRTPDePacketizer)Proxy.newProxyInstance(IRTPDePacketizer.class.getClassLoader(), new Class<?>[] {IRTPDePacketizer.class}, (proxy, method, args) -> {
			if (method.getName().equals("handleRTPPacket"))
				synchronized(sent) { sent.add(BufferUtils.byteArrayToInt((byte[])args[2], (Integer)args[3] + 2, 2)); }
			return null;
		}));
		RTPTrack track = new RTPTrack("trackID=1");
		for (int seq : new int[] {10, 10, -700, 12, -100, 11, -700})
		{
			if (seq < 0)
				Thread.sleep(-seq);
			else
				sorter.handleRTPPacket(null, track, RTPSequenceTest.rtp(seq, 1), 0, 12);
		}
		sorter.shutdown(track);
		synchronized(sent) { assertEquals(Arrays.asList(10, 11, 12), sent); }
	}
}
