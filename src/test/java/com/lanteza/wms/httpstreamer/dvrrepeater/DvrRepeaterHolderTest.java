package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// DVR repeater items as DvrLiveRepeaterPlayer serializes them and DvrLiveRepeaterReceiver reads them back on the edge
public class DvrRepeaterHolderTest
{
	static DvrRepeaterHolder sendAndReceive(DvrRepeaterHolder holder)
	{
		DvrRepeaterHolderSerialized serialized = holder.serialize(null);
		byte[] message = new byte[serialized.getHlen()];
		System.arraycopy(serialized.getHeader(), serialized.getHoffset(), message, 0, message.length);
		assertFalse(DvrRepeaterHolder.sniffForEncryption(message, 0, message.length));
		return DvrRepeaterHolder.deserialize(message, 0, message.length, null);
	}

	@Test
	public void manifestEntriesAndStateReachTheEdge()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < 250; i++)
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000L, (i + 1) * 2000L, 5000 + i * 2000L, 1700000000000L + i * 2000L, new DvrChunkArtifact("c0", "v" + i, 1000 + i)));
		List<DvrRepeaterHolder> holders = new ArrayList<DvrRepeaterHolder>();
		DvrRepeaterHolder.addEntriesToRepeaterHolders("myStream_0", 7, holders, entries);
		holders.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_STATE_INFO, 8, "myStream_0", new DvrStreamStoreState(true, false, true, true, true)));
		assertEquals(4, holders.size());

		int next = 0;
		for (int h = 0; h < 3; h++)
		{
			DvrRepeaterHolder received = sendAndReceive(holders.get(h));
			assertEquals(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, received.getRepeaterType());
			assertEquals(7, received.getSequence());
			assertEquals("myStream_0", received.getVersionedStreamName());
			for (DvrManifestEntry entry : received.getManifestEntries())
			{
				assertEquals(next, entry.getIndex());
				assertEquals(next * 2000L, entry.getStartTimecode());
				assertEquals((next + 1) * 2000L, entry.getStopTimecode());
				assertEquals("v" + next, ((DvrManifestChunkEntry)entry).getDvrArtifact().artifact);
				next++;
			}
		}
		assertEquals(250, next);

		DvrRepeaterHolder state = sendAndReceive(holders.get(3));
		assertEquals(DvrRepeaterHolder.REPEATER_STATE_INFO, state.getRepeaterType());
		assertTrue(state.getState().isRecording() && state.getState().isLive() && !state.getState().isRecordingPaused());
	}

	// a message cut short is not read past its end and carries no type the edge acts on
	@Test
	public void truncatedMessageIsRefused()
	{
		DvrRepeaterHolderSerialized serialized = DvrRepeaterHolder.createRepeaterMessage(3, "reset").serialize(null);
		byte[] message = new byte[serialized.getHlen() - 3];
		System.arraycopy(serialized.getHeader(), serialized.getHoffset(), message, 0, message.length);
		DvrRepeaterHolder received = DvrRepeaterHolder.deserialize(message, 0, message.length, null);
		assertNotEquals(DvrRepeaterHolder.REPEATER_MSG, received.getRepeaterType());
	}
}
