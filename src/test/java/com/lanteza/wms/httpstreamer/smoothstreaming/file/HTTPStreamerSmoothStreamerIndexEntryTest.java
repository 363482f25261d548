package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static com.lanteza.io.ScheduledRandomAccessReaderWrapperTest.answer;
import static org.junit.Assert.*;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import org.junit.Test;

public class HTTPStreamerSmoothStreamerIndexEntryTest
{
	// a fragment info request keeps the moof box alone, also when the media sits in the same buffer
	@Test
	public void strippedAudioFragmentIsTheMoofBox()
	{
		byte[] buffer = {0, 0, 0, 16, 'm', 'o', 'o', 'f', 1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 12, 'm', 'd', 'a', 't', 9, 9, 9, 9};
		PacketFragmentList fragList = new PacketFragmentList();
		fragList.addPacketFragment(new PacketFragment(buffer, 0, buffer.length));
		HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry("clip", "mp4", "0");
		entry.mediaReader = answer(IMediaReaderSmoothStreamer.class, "getAudioFragment", fragList);

		assertArrayEquals(java.util.Arrays.copyOf(buffer, 16), entry.getAudioFragment(0, true).toByteArray());
	}
}
