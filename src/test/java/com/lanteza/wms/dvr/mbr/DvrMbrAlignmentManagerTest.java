package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.assertSame;

import com.lanteza.wms.dvr.DvrStreamManagerFixture;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class DvrMbrAlignmentManagerTest
{
	private static IDvrStreamStore record(String streamName)
	{
		DvrStreamManagerFixture manager = new DvrStreamManagerFixture(streamName, 0);
		IDvrStreamStore store = manager.createStore(streamName + ".0");
		for (int i = 0; i < 5; i++)
			manager.storeChunk(store, i == 0, 5000 + i * 2000L, 1600000005000L + i * 2000L, 2000);
		return store;
	}

	@Test
	public void concurrentRequestsForTheSameStreamsGetOneAlignment() throws Exception
	{
		final List<IDvrStreamStore> stores = Arrays.asList(record("concurrentStream_500"), record("concurrentStream_1000"));
		final CyclicBarrier barrier = new CyclicBarrier(8);
		ExecutorService executor = Executors.newFixedThreadPool(8);
		Callable<IDvrMbrPlaylistAlignment> request = () -> {
			barrier.await();
			return DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(null, Arrays.asList(500000L, 1000000L), stores);
		};
		List<Future<IDvrMbrPlaylistAlignment>> results = executor.invokeAll(Arrays.asList(request, request, request, request, request, request, request, request));
		executor.shutdown();
		IDvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(DvrMbrAlignmentManager.getInstance().determineId(stores));
		for (Future<IDvrMbrPlaylistAlignment> result : results)
			assertSame(alignment, result.get());
	}
}
