package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// the edge (CupertinoStreamerLiveRepeaterReceiver) skips a repeater message that can't be read
public class CupertinoRepeaterHolderTest
{
	@Test
	public void unreadableMessagesAreRefused()
	{
		CupertinoTSHolder tsHolder = new CupertinoTSHolder(9, 7, new byte[188 * 3], 0, 188 * 3, 1000, 90000);
		CupertinoRepeaterHolderSerialized serialized = new CupertinoRepeaterHolder(5, 1, tsHolder).serialize();
		byte[] header = serialized.getHeader();

		// the header announces more than the message holds
		assertNull(CupertinoRepeaterHolder.deserialize(header, 0, header.length - 1));
		// the header ends before its fields do
		byte[] cut = header.clone();
		cut[3] = 10;
		assertNull(CupertinoRepeaterHolder.deserialize(cut, 0, cut.length));
		assertNull(CupertinoRepeaterHolder.deserialize(new byte[2], 0, 2));

		byte[] message = CupertinoRepeaterHolder.createRepeaterMessage("reset").serialize().getHeader();
		assertEquals("reset", CupertinoRepeaterHolder.deserialize(message, 0, message.length).getRepeaterMessage());
	}
}
