package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.dvr.DvrStreamManagerFixture;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.impl.DvrPurgeController;
import com.lanteza.wms.dvr.impl.DvrPurgeControllerFactory;

import java.util.Arrays;

import org.junit.Test;

public class DvrMbrSimpleAlignmentResolverTest
{
	// records chunks of 2 seconds from the given packet time on, with a DVR window of 3 seconds (its first purge runs at 10 s)
	private static IDvrStreamStore record(String streamName, long firstPacketTime, int count)
	{
		DvrStreamManagerFixture manager = new DvrStreamManagerFixture(streamName, 3);
		IDvrStreamStore store = manager.createStore(streamName + ".0");
		DvrPurgeController purgeController = (DvrPurgeController)DvrPurgeControllerFactory.createInstance(store, DvrPurgeController.class.getName());
		for (int i = 0; i < count; i++)
		{
			manager.storeChunk(store, i == 0, firstPacketTime + i * 2000L, 1600000000000L + firstPacketTime + i * 2000L, 2000);
			purgeController.setCurrentDvrTime(i * 2000L);
		}
		return store;
	}

	@Test
	public void playlistsOfTwoBitratesStartAtEachStoresFirstLiveEntry()
	{
		// the 1000k store started 3 chunks before the 500k one: the window has moved its live start to index 3,
		// the chunk recorded at the same packet time as the 500k store's first one
		IDvrStreamStore low = record("myStream_500", 11000, 5);
		IDvrStreamStore high = record("myStream_1000", 5000, 8);
		assertEquals(3, high.getManifest().getFirstEntry(9).getIndex());

		// as DvrMbrAlignmentManager builds a simple alignment
		DvrMbrSimplePlaylistAlignment alignment = new DvrMbrSimplePlaylistAlignment(Arrays.asList(500000L, 1000000L), Arrays.asList(low, high));
		new DvrMbrSimpleAlignmentResolver(alignment).createAlignment();
		assertEquals(2, alignment.size());

		DvrMbrAlignedEntry lowEntry = alignment.getAlignedEntryByIndex(low, 2);
		DvrMbrAlignedEntry highEntry = alignment.getAlignedEntryByIndex(high, 2);
		assertSame(low, lowEntry.actualStore);
		assertEquals(2, lowEntry.actualStoreIndex);
		assertEquals(0, lowEntry.delta);
		assertSame(high, highEntry.actualStore);
		assertEquals(5, highEntry.actualStoreIndex);
		assertEquals(-6000, highEntry.delta);
		assertEquals(high.getManifest().getRecordedEntryByIndex(9, 5).getPacketStartTime(), low.getManifest().getRecordedEntryByIndex(9, 2).getPacketStartTime());
		assertEquals(2, alignment.getPlaylistIndexByStoreIndex(high, 5));

		// playlist time 4 s is DVR time 10 s of the 1000k store
		assertEquals(5, alignment.getAlignedEntryByTime(high, 4000).actualStoreIndex);
	}

	@Test
	public void aBitrateWithoutAStoreIsSkipped()
	{
		IDvrStreamStore low = record("noStore_500", 11000, 5);
		IDvrStreamStore high = record("noStore_1000", 5000, 8);
		DvrMbrSimplePlaylistAlignment alignment = new DvrMbrSimplePlaylistAlignment(Arrays.asList(500000L, 1000000L), Arrays.asList(low, high))
		{
			@Override
			public synchronized IDvrStreamStore getStore(Long bitRate)
			{
				return (bitRate == 500000L ? null : super.getStore(bitRate));
			}
		};
		new DvrMbrSimpleAlignmentResolver(alignment).createAlignment();
		assertEquals(1, alignment.size());
		assertEquals(5, alignment.getAlignedEntryByIndex(high, 2).actualStoreIndex);
	}
}
