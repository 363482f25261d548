package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class DvrManifestBaseTest
{
	static final long UTC = 1600000000000L;

	/**
	 * Records 3 chunks, then 2 more after the encoder restarted with other packet and UTC times.
	 */
	static IDvrStreamStore recordWithRestart(DvrStreamManagerFixture manager, String streamName)
	{
		IDvrStreamStore store = manager.createStore(streamName);
		manager.storeChunk(store, true, 5000, UTC, 2000);
		manager.storeChunk(store, false, 7000, UTC + 2000, 2000);
		manager.storeChunk(store, false, 9000, UTC + 4000, 2000);
		manager.storeChunk(store, true, 100000, UTC + 60000, 2000);
		manager.storeChunk(store, false, 102000, UTC + 62000, 2000);
		return store;
	}

	@Test
	public void storedChunksFillTheChannelsAndTheTimeMap()
	{
		IDvrStreamStore store = recordWithRestart(new DvrStreamManagerFixture("myStream", 0), "myStream.0");
		IDvrManifest manifest = store.getManifest();

		assertEquals(5, manifest.getNextChunkIndex());
		assertEquals(2, manifest.getNextTimeMapIndex());
		assertEquals(1, manifest.getNextCodecIndex());
		assertTrue(manifest.hasVideo() && manifest.hasAudio());
		assertFalse(manifest.hasData());

		// the DVR timeline runs on across the restart
		List<DvrManifestEntry> video = manifest.getRecordedEntries(9);
		assertEquals(5, video.size());
		for (int i = 0; i < 5; i++)
			assertEquals(i * 2000L, video.get(i).getStartTimecode());
		assertEquals(10000, manifest.getRecordedDuration(9));
		assertEquals(2, manifest.getRecordedEntries(8, 2000, 6000).size());

		IDvrTimeMap timeMap = manifest.getTimeMap();
		assertEquals(2, timeMap.getTimeMap().size());
		assertEquals(3000, timeMap.ptToDvr(8000));
		assertEquals(7000, timeMap.ptToDvr(101000));
		assertEquals(7000, timeMap.utcToDvr(UTC + 61000));
		assertEquals(101000, timeMap.dvrToPt(7000));
		assertEquals(UTC + 3000, timeMap.dvrToUtc(3000));

		assertEquals(640, manifest.getCodecEntryForTime(7000).getVideoCodec().getVideoWidth());
		assertEquals(store.getManifest().getRecordedEntryByIndex(9, 3), store.getRecordedEntryByTime(9, 6000));
	}
}
