package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class TranscoderPacketSorterSessionTest
{
	/** the handler thread pool a worker queues itself on; it keeps what it is handed instead of running it */
	static class QueueingThreadPool extends ThreadPool
	{
		List<Runnable> queued = new ArrayList<Runnable>();

		QueueingThreadPool()
		{
			super(null, "transcoder");
		}

		@Override
		public synchronized void execute(Runnable command)
		{
			queued.add(command);
		}

		synchronized List<Runnable> getQueued()
		{
			return new ArrayList<Runnable>(queued);
		}
	}

	static TranscoderWorkerSortAdder sortAdder(ThreadPool threadPool)
	{
		TranscoderWorkerSortAdder sortAdder = new TranscoderWorkerSortAdder();
		sortAdder.threadPool = threadPool;
		return sortAdder;
	}

	static List<Long> timecodes(TranscoderWorkerSortAdder sortAdder)
	{
		List<Long> ret = new ArrayList<Long>();
		synchronized(sortAdder.getLock())
		{
			for (TranscoderPacketSorterHolder holder : sortAdder.holderQueue)
				ret.add(holder.packetTimecode);
		}
		return ret;
	}

	static void waitFor(TranscoderWorkerSortAdder sortAdder, int count) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 2000;
		while (timecodes(sortAdder).size() < count && System.currentTimeMillis() < end)
			Thread.sleep(5);
	}

	@Test
	public void encodedPacketsReachTheirDestinationsSortAdderInTimecodeOrderOnceTheSourceHasMovedPastTheBuffer() throws Exception
	{
		QueueingThreadPool threadPool = new QueueingThreadPool();
		TranscoderWorkerSortAdder sortAdder360 = sortAdder(threadPool);
		TranscoderWorkerSortAdder sortAdder160 = sortAdder(threadPool);

		// as TranscoderSession starts it, with the transcoder's sort settings
		TranscoderPacketSorterSession packetSorter = new TranscoderPacketSorterSession(null);
		packetSorter.setBufferSize(2000);
		packetSorter.setFlushInterval(10);
		packetSorter.setDaemon(true);
		packetSorter.start();

		// the encoders run apart, so their packets come in out of order
		TranscoderPacketSorterHolder video200 = new TranscoderPacketSorterHolder(sortAdder360, 9, 200);
		TranscoderPacketSorterHolder video100 = new TranscoderPacketSorterHolder(sortAdder360, 9, 100);
		TranscoderPacketSorterHolder audio150 = new TranscoderPacketSorterHolder(sortAdder360, 8, 150);
		TranscoderPacketSorterHolder audio100 = new TranscoderPacketSorterHolder(sortAdder360, 8, 100);
		TranscoderPacketSorterHolder data120 = new TranscoderPacketSorterHolder(sortAdder160, 18, 120);
		packetSorter.addVideoPacket("360p", video200);
		packetSorter.addVideoPacket("360p", video100);
		packetSorter.addAudioPacket("360p", audio150);
		packetSorter.addAudioPacket("360p", audio100);
		packetSorter.addDataPacket("160p", data120);

		// the source is not yet a buffer past any of them: all are held
		packetSorter.addVideoSubmitTimecode(300);
		Thread.sleep(100);
		assertTrue(timecodes(sortAdder360).isEmpty() && timecodes(sortAdder160).isEmpty());
		assertTrue(threadPool.getQueued().isEmpty());

		// a buffer past 150: what is at or before it goes out, in order, to its own destination
		packetSorter.addAudioSubmitTimecode(2150);
		waitFor(sortAdder360, 3);
		waitFor(sortAdder160, 1);
		assertEquals(List.of(100L, 100L, 150L), timecodes(sortAdder360));
		assertSame(video100, sortAdder360.holderQueue.get(0));	// equal timecodes keep their order
		assertSame(audio100, sortAdder360.holderQueue.get(1));
		assertEquals(List.of(120L), timecodes(sortAdder160));
		// each sort adder is queued once on the handler pool to send them
		assertEquals(Set.of(sortAdder360, sortAdder160), new HashSet<Runnable>(threadPool.getQueued()));
		assertEquals(2, threadPool.getQueued().size());

		// shutting down sends what is left
		packetSorter.shutdown();
		packetSorter.join(2000);
		assertEquals(List.of(100L, 100L, 150L, 200L), timecodes(sortAdder360));
		assertEquals(2, threadPool.getQueued().size());
	}

	@Test
	public void aPacketTheSourceDoesNotMovePastIsSentOnceItHasWaitedTheBuffer() throws Exception
	{
		TranscoderWorkerSortAdder sortAdder = sortAdder(new QueueingThreadPool());
		TranscoderPacketSorterSession packetSorter = new TranscoderPacketSorterSession(null);
		packetSorter.setBufferSize(400);
		packetSorter.setFlushInterval(10);
		packetSorter.setDaemon(true);
		packetSorter.start();
		try
		{
			packetSorter.addVideoSubmitTimecode(5000);
			packetSorter.addVideoPacket("360p", new TranscoderPacketSorterHolder(sortAdder, 9, 5000));
			Thread.sleep(100);
			assertTrue(timecodes(sortAdder).isEmpty());
			waitFor(sortAdder, 1);
			assertEquals(List.of(5000L), timecodes(sortAdder));
		}
		finally
		{
			packetSorter.shutdown();
		}
	}
}
