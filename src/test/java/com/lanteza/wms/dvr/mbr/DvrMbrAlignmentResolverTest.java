package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.dvr.DvrStreamManagerFixture;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Arrays;

import org.junit.Test;

public class DvrMbrAlignmentResolverTest
{
	// records chunks of 2 seconds at the given packet times, the encoder's packet clock starting at the given UTC time
	private static IDvrStreamStore record(String streamName, long utcAtPacketTimeZero, long... packetTimes)
	{
		DvrStreamManagerFixture manager = new DvrStreamManagerFixture(streamName, 0);
		IDvrStreamStore store = manager.createStore(streamName + ".0");
		long nextPacketTime = -1;
		for (long packetTime : packetTimes)
		{
			manager.storeChunk(store, packetTime != nextPacketTime, packetTime, utcAtPacketTimeZero + packetTime, 2000);
			nextPacketTime = packetTime + 2000;
		}
		return store;
	}

	@Test
	public void chunksMissingFromOneBitrateAreTakenFromAnother()
	{
		IDvrStreamStore low = record("gapStream_500", 1600000000000L, 5000, 7000, 9000, 11000, 13000, 15000, 17000, 19000);
		// the 1000k stream lost the chunks at 11 and 13 s: its DVR timeline runs on, its time map has a second mapping
		IDvrStreamStore high = record("gapStream_1000", 1600000000000L, 5000, 7000, 9000, 15000, 17000, 19000);

		IDvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(null, Arrays.asList(500000L, 1000000L), Arrays.asList(low, high));
		assertSame(alignment, DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(alignment.getId()));

		// playlist entries 3 and 4 of the 1000k playlist are the 500k chunks of the gap
		for (int index = 3; index <= 4; index++)
		{
			DvrMbrAlignedEntry entry = alignment.getAlignedEntryByIndex(high, index);
			assertSame(low, entry.actualStore);
			assertEquals(index, entry.actualStoreIndex);
		}
		// after the gap the 1000k playlist goes on with its own chunks, 4 s later on its DVR timeline
		DvrMbrAlignedEntry entry = alignment.getAlignedEntryByIndex(high, 5);
		assertSame(high, entry.actualStore);
		assertEquals(3, entry.actualStoreIndex);
		assertEquals(4000, entry.delta);
		assertEquals(15000, high.getRecordedEntryByIndex(9, 3).getPacketStartTime());
	}

	@Test
	public void bitratesFromEncodersWithDifferentPacketClocksAreAlignedByUtcTime()
	{
		IDvrStreamStore low = record("utcStream_500", 1600000000000L, 5000, 7000, 9000, 11000, 13000);
		// started 2 s later, its packet clock counting from 900 s
		IDvrStreamStore high = record("utcStream_1000", 1600000000000L + 7000L - 900000L, 900000, 902000, 904000, 906000);

		IDvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(null, Arrays.asList(500000L, 1000000L), Arrays.asList(low, high));
		assertEquals(IDvrConstants.DvrTimeScale.UTC_TIME, alignment.getTimeScale());

		// the 1000k playlist starts with the 500k chunk recorded before it started, then goes on with its own
		DvrMbrAlignedEntry entry = alignment.getAlignedEntryByIndex(high, 0);
		assertSame(low, entry.actualStore);
		assertEquals(0, entry.actualStoreIndex);
		entry = alignment.getAlignedEntryByIndex(high, 2);
		assertSame(high, entry.actualStore);
		assertEquals(1, entry.actualStoreIndex);
		assertEquals(low.getRecordedEntryByIndex(9, 2).getUtcStartTime(), high.getRecordedEntryByIndex(9, 1).getUtcStartTime());
	}

	@Test
	public void updateRunsForABitrateWithoutRecordedEntries()
	{
		IDvrStreamStore low = record("emptyStream_500", 1600000000000L, 5000, 7000, 9000);
		IDvrStreamStore high = record("emptyStream_1000", 1600000000000L);

		DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment(Arrays.asList(500000L, 1000000L), Arrays.asList(low, high));
		DvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(alignment);
		resolver.createAlignment();
		resolver.updateAlignment();
		assertEquals(2, alignment.size());
		assertSame(low, alignment.getAlignedEntryByIndex(high, 1).actualStore);
	}
}
