package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

// the video renditions of a live smooth playlist as the adapter builds and remaps them: SMIL order, keyed by bitrate
public class SmoothStreamingLivePlaylistTest
{
	static SmoothStreamingLivePlaylist playlist()
	{
		SmoothStreamingLivePlaylist playlist = new SmoothStreamingLivePlaylist();
		for (String name : new String[]{"myStream_800", "myStream_400", "myStream_1200"})
		{
			SmoothStreamingLivePlaylistEntry entry = new SmoothStreamingLivePlaylistEntry();
			entry.setStreamName(name);
			playlist.put(name.substring(9) + "000", entry);
		}
		return playlist;
	}

	@Test
	public void renditionsKeepThePlaylistOrder()
	{
		SmoothStreamingLivePlaylist playlist = playlist();
		assertEquals(Arrays.asList("800000", "400000", "1200000"), playlist.getBitrates());
		assertEquals(Arrays.asList("myStream_800", "myStream_400", "myStream_1200"), playlist.getStreamNames());
		assertEquals(1, playlist.get("400000").getIndex());
		assertEquals("myStream_1200", playlist.get(2).getStreamName());
		assertNull(playlist.get(3));

		// measured bitrates replace the SMIL ones in place
		Map<String, String> measured = new HashMap<String, String>();
		measured.put("800000", "812345");
		measured.put("400000", "398000");
		playlist.remapBitrates(measured);
		assertEquals(Arrays.asList("812345", "398000", "1200000"), playlist.getBitrates());
		assertEquals("myStream_800", playlist.get("812345").getStreamName());
		assertFalse(playlist.contains("800000"));
		assertEquals(Arrays.asList("myStream_800", "myStream_400", "myStream_1200"), playlist.getStreamNames());
	}

	// a remap that would give two renditions one bitrate is not done
	@Test
	public void remapToADuplicateBitrateIsRefused()
	{
		SmoothStreamingLivePlaylist playlist = playlist();
		Map<String, String> measured = new HashMap<String, String>();
		measured.put("800000", "500000");
		measured.put("400000", "1200000");
		playlist.remapBitrates(measured);
		assertEquals(Arrays.asList("800000", "400000", "1200000"), playlist.getBitrates());
		assertEquals("myStream_400", playlist.get("400000").getStreamName());
	}
}
