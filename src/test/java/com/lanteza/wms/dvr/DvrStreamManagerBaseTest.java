package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.dvr.impl.DvrPurgeController;
import com.lanteza.wms.dvr.impl.DvrPurgeControllerFactory;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrStreamManagerBaseTest
{
	// what DvrLiveRepeaterReceiver does with the items an origin's DvrLiveRepeaterPlayer sends
	private static long sendToEdge(List<DvrRepeaterHolder> items, IDvrStreamManager edge)
	{
		long nextSequence = -1;
		for (DvrRepeaterHolder item : items)
		{
			DvrRepeaterHolderSerialized sent = item.serialize(null);
			DvrRepeaterHolder holder = DvrRepeaterHolder.deserialize(sent.getHeader(), sent.getHoffset(), sent.getHlen(), null);
			String streamName = holder.getVersionedStreamName();
			switch (holder.getRepeaterType())
			{
			case 4:
				edge.initialManifest(streamName, holder.getManifest());
				break;
			case 5:
				edge.addManifestEntries(streamName, holder.getManifestEntries());
				break;
			case 6:
				edge.purgeManifestEntries(streamName, holder.getEntryRanges());
				break;
			case 7:
				edge.stateChange(streamName, holder.getState());
				break;
			case 8:
				edge.initialManifestEnd(streamName);
				break;
			}
			nextSequence = item.getSequence() + 1;
		}
		return nextSequence;
	}

	private static void assertSameEntries(IDvrManifest expected, IDvrManifest actual, int type)
	{
		List<DvrManifestEntry> expectedEntries = expected.getRecordedEntries(type);
		List<DvrManifestEntry> actualEntries = actual.getRecordedEntries(type);
		assertEquals(expectedEntries.size(), actualEntries.size());
		for (int i = 0; i < expectedEntries.size(); i++)
		{
			DvrManifestEntry e = expectedEntries.get(i);
			DvrManifestEntry a = actualEntries.get(i);
			assertEquals(e.getClass(), a.getClass());
			assertEquals(e.getIndex(), a.getIndex());
			assertEquals(e.getStartTimecode(), a.getStartTimecode());
			assertEquals(e.getStopTimecode(), a.getStopTimecode());
			assertEquals(e.getPacketStartTime(), a.getPacketStartTime());
			assertEquals(e.getUtcStartTime(), a.getUtcStartTime());
			if (e instanceof DvrManifestChunkEntry)
				assertEquals(((DvrManifestChunkEntry)e).getDvrArtifact().getPath(), ((DvrManifestChunkEntry)a).getDvrArtifact().getPath());
		}
	}

	@Test
	public void repeaterEdgeRebuildsTheOriginsManifestFromTheSerializedItems()
	{
		DvrStreamManagerFixture origin = new DvrStreamManagerFixture("myStream", 0);
		IDvrStreamStore originStore = DvrManifestBaseTest.recordWithRestart(origin, "myStream.0");
		DvrStreamManagerFixture edge = new DvrStreamManagerFixture("myStream", 0);

		List<DvrRepeaterHolder> items = new ArrayList<DvrRepeaterHolder>();
		origin.getInitialRepeaterItems(items);
		long nextSequence = sendToEdge(items, edge);

		// then the chunks recorded while the edge is connected
		origin.storeChunk(originStore, false, 104000, DvrManifestBaseTest.UTC + 64000, 2000);
		items.clear();
		origin.getRepeaterItemsDvr(items, nextSequence);
		assertEquals(1, items.size());
		sendToEdge(items, edge);

		IDvrManifest expected = originStore.getManifest();
		IDvrManifest actual = edge.getStreamStore("myStream.0").getManifest();
		for (int type : new int[] {9, 8, 998, 999})
			assertSameEntries(expected, actual, type);
		assertEquals(expected.getNextChunkIndex(), actual.getNextChunkIndex());
		assertEquals(7000, actual.getTimeMap().ptToDvr(101000));
		assertEquals(640, actual.getCodecEntryForTime(10000).getVideoCodec().getVideoWidth());
	}

	@Test
	public void purgesAtTheOriginReachTheRepeaterEdge()
	{
		DvrStreamManagerFixture origin = new DvrStreamManagerFixture("myStream", 10);
		IDvrStreamStore originStore = origin.createStore("myStream.0");
		IDvrPurgeController purgeController = DvrPurgeControllerFactory.createInstance(originStore, DvrPurgeController.class.getName());
		DvrStreamManagerFixture edge = new DvrStreamManagerFixture("myStream", 10);

		List<DvrRepeaterHolder> items = new ArrayList<DvrRepeaterHolder>();
		origin.storeChunk(originStore, true, 5000, DvrManifestBaseTest.UTC, 2000);
		purgeController.setCurrentDvrTime(0);
		origin.getInitialRepeaterItems(items);
		long nextSequence = sendToEdge(items, edge);
		for (int i = 1; i < 30; i++)
		{
			origin.storeChunk(originStore, false, 5000 + i * 2000L, DvrManifestBaseTest.UTC + i * 2000L, 2000);
			purgeController.setCurrentDvrTime(i * 2000L);
			items.clear();
			origin.getRepeaterItemsDvr(items, nextSequence);
			nextSequence = sendToEdge(items, edge);
		}

		IDvrManifest expected = originStore.getManifest();
		IDvrManifest actual = edge.getStreamStore("myStream.0").getManifest();
		assertEquals(19, expected.getFirstEntry(9).getIndex());
		for (int type : new int[] {9, 8})
		{
			assertEquals(expected.getFirstEntry(type).getIndex(), actual.getFirstEntry(type).getIndex());
			assertSameEntries(expected, actual, type);
		}
	}
}
