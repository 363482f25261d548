package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.dvr.DvrStreamManagerFixture;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;

import org.junit.Test;

public class DvrPurgeControllerTest
{
	// records 30 chunks of 2 seconds, the encoder restarting at the 11th, the purge controller following the latest
	// chunk's start as storeChunks has it
	private static IDvrStreamStore record(int dvrWindowSeconds)
	{
		DvrStreamManagerFixture manager = new DvrStreamManagerFixture("myStream", dvrWindowSeconds);
		IDvrStreamStore store = manager.createStore("myStream.0");
		IDvrPurgeController purgeController = DvrPurgeControllerFactory.createInstance(store, DvrPurgeController.class.getName());
		for (int i = 0; i < 30; i++)
		{
			long restart = (i >= 10 ? 100000 : 0);
			manager.storeChunk(store, i == 0 || i == 10, restart + 5000 + i * 2000L, 1600000000000L + restart + i * 2000L, 2000);
			purgeController.setCurrentDvrTime(i * 2000L);
		}
		return store;
	}

	@Test
	public void entriesOutsideTheDvrWindowArePurgedKeepingTheRetainedOnesAndTheMappingsInEffect()
	{
		IDvrManifest manifest = record(10).getManifest();

		// the last purge ran at 50 s and purged what ended before 40 s: the live entries start at 38 s (index 19),
		// ten entries before them are kept for the players, the older ones are gone
		assertEquals(19, manifest.getFirstEntry(9).getIndex());
		assertEquals(19, manifest.getFirstEntry(8).getIndex());
		assertEquals(11, manifest.getLiveEntries(9, 0).size());
		assertEquals(20, manifest.getRecordedEntries(9).size());
		assertEquals(10, manifest.getRecordedEntries(9).get(0).getIndex());
		assertNull(manifest.getRecordedEntryByIndex(8, 9));

		// the mapping of the restart is still in effect, the one before it is gone; so is the codec entry
		assertEquals(1, manifest.getTimeMap().getTimeMap().size());
		assertEquals(20000, manifest.getTimeMap().getTimeMap().get(0).dvrTime);
		assertEquals(50000, manifest.getTimeMap().ptToDvr(155000));
		assertNotNull(manifest.getCodecEntryForTime(58000));
	}

	@Test
	public void noDvrWindowKeepsEverything()
	{
		IDvrManifest manifest = record(0).getManifest();
		assertEquals(0, manifest.getFirstEntry(9).getIndex());
		assertEquals(30, manifest.getLiveEntries(9, 0).size());
	}
}
