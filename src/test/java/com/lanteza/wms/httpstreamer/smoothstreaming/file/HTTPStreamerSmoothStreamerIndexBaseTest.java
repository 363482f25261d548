package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static org.junit.Assert.*;

import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HTTPStreamerSmoothStreamerIndexBaseTest
{
	// entries opened while indexing but left out of the index (not video, no bitrate, not audio) are closed
	@Test
	public void droppedEntriesAreClosed()
	{
		List<String> closed = new ArrayList<String>();
		HTTPStreamerSmoothStreamerIndexBase index = new HTTPStreamerSmoothStreamerIndexBase()
		{
			@Override
			protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
			{
				entry.setVideo(entry.getBitrate().equals("noBitrate"));
				entry.setAudio(false);
				return true;
			}
		};
		index.appContext = new HTTPStreamerApplicationContextSmoothStreamer();
		for (String name : new String[] {"notVideo", "noBitrate", "notAudio"})
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry("clip", "mp4", name)
			{
				@Override
				public void close()
				{
					closed.add(getBitrate());
				}
			};
			if (name.equals("notAudio"))
				index.addAudioEntry(name, entry);
			else
				index.addVideoEntry(name, entry);
		}

		index.indexFile();

		assertTrue(index.getAllEntries().isEmpty());
		assertEquals(3, closed.size());
	}
}
