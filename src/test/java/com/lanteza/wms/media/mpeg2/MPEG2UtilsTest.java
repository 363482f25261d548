package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.List;

import org.junit.Test;

public class MPEG2UtilsTest
{
	@Test
	public void sequenceHeaderBeforeLaterPictureStartsThatFrame()
	{
		// I picture at 0, P picture at 9, sequence header at 18, I picture at 27
		byte[] data = BufferUtils.decodeHexString("000001005508555555" + "000001005510555555" + "000001b355555555f5" + "000001005508555555");
		RTPPacket packet = new RTPPacket(1, 0);
		packet.addFragment(new PacketFragment(data, 0, data.length));

		List<RTPPacket> frames = MPEG2Utils.formatPacket(packet, 0);

		assertEquals(3, frames.size());
		IPacketFragment second = frames.get(1).getFirstFragment();
		IPacketFragment third = frames.get(2).getFirstFragment();
		assertEquals(9, second.getOffset());
		assertEquals(9, second.getLen());
		assertEquals(18, third.getOffset());
		assertEquals(18, third.getLen());
	}
}
