package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumptionTest
{
	@Test
	public void aStartPacketAfterALostPacketIsNotUsedToCompleteTheOldPartialTSPacket()
	{
		List<byte[]> out = new ArrayList<byte[]>();
		RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption chunker = new RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption();
		chunker.setDePacketizer((IRTPDePacketizer)Proxy.newProxyInstance(IRTPDePacketizer.class.getClassLoader(), new Class<?>[] {IRTPDePacketizer.class}, (proxy, method, args) -> {
			if (method.getName().equals("handleRTPPacket"))
				out.add(Arrays.copyOfRange((byte[])args[2], (Integer)args[3], (Integer)args[3] + (Integer)args[4]));
			return null;
		}));

		// one TS packet and 100 bytes of the next (continuity 1); the packet with the other 88 bytes is lost
		byte[] first = new byte[288];
		first[0] = 0x47;
		first[188] = 0x47;
		first[191] = 1;
		byte[] start = new byte[188];	// whole TS packets of a new start
		start[0] = 0x47;
		start[1] = 5;
		chunker.handleRTPPacket(null, null, first, 0, first.length);
		for (int i = 0; i < 41; i++)
			chunker.handleRTPPacket(null, null, start, 0, start.length);

		assertEquals(2, out.size());
		assertEquals(188, out.get(0).length);
		assertEquals(Arrays.toString(start), Arrays.toString(out.get(1)));
	}
}
