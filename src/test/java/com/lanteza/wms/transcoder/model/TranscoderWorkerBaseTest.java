package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.transcoder.model.TranscoderPacketSorterSessionTest.QueueingThreadPool;

import org.junit.Test;

public class TranscoderWorkerBaseTest
{
	@Test
	public void aWorkerQueuesItselfOnTheThreadPoolOnceWhileWorkWaitsAndNotAfterItIsStopped()
	{
		QueueingThreadPool threadPool = new QueueingThreadPool();
		TranscoderWorkerSortAdder worker = TranscoderPacketSorterSessionTest.sortAdder(threadPool);

		worker.runIfNeeded();
		assertTrue(threadPool.getQueued().isEmpty());	// no work waits

		worker.addSorterPacket(new TranscoderPacketSorterHolder(worker, 9, 0));
		worker.runIfNeeded();
		worker.addSorterPacket(new TranscoderPacketSorterHolder(worker, 9, 40));
		worker.runIfNeeded();
		assertEquals(1, threadPool.getQueued().size());	// not again while it is queued or running
		assertTrue(worker.isRunning());

		// the pool runs it: it takes all its work (with no session destination here, nothing is published) and gives its thread back
		threadPool.getQueued().get(0).run();
		assertTrue(worker.holderQueue.isEmpty());
		assertFalse(worker.isRunning());

		worker.addSorterPacket(new TranscoderPacketSorterHolder(worker, 8, 80));
		worker.runIfNeeded();
		assertEquals(2, threadPool.getQueued().size());

		// stopped while queued: it says it still runs, and is not queued for new work
		assertTrue(worker.deactivate());
		threadPool.getQueued().get(1).run();
		worker.addSorterPacket(new TranscoderPacketSorterHolder(worker, 8, 120));
		worker.runIfNeeded();
		assertEquals(2, threadPool.getQueued().size());
		assertFalse(worker.isRunning());
	}
}
