package com.lanteza.wms.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

// The idle workers of a virtual host, set up as VHost.init sets them up.
public class IdleWorkersUtilTest
{
	static class IdleClient implements IIdleNotify
	{
		final List<Long> times = Collections.synchronizedList(new ArrayList<Long>());
		final Set<Thread> threads = ConcurrentHashMap.newKeySet();
		final CountDownLatch polled = new CountDownLatch(3);

		public void onIdle(long currentTime)
		{
			times.add(currentTime);
			threads.add(Thread.currentThread());
			polled.countDown();
		}
	}

	@Test
	public void clientsArePolledByOneWorkerEachUntilUnregistered() throws Exception
	{
		final List<String> lifecycle = Collections.synchronizedList(new ArrayList<String>());
		IdleWorkersUtil idleWorkers = new IdleWorkersUtil();
		idleWorkers.addIdleWorkerListener(new IIdleWorkerNotify()
		{
			public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
			{
				lifecycle.add("create " + idleWorker.getIndex());
			}

			public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
			{
				lifecycle.add("destroy " + idleWorker.getIndex());
			}
		});
		idleWorkers.setWorkerCount(2);
		idleWorkers.setPollFreq(10);
		idleWorkers.setMinimumWaitTime(5);
		idleWorkers.start();
		IdleClient a = new IdleClient();
		IdleClient b = new IdleClient();
		try
		{
			idleWorkers.registerIdleClient(a);
			idleWorkers.registerIdleClient(b);
			idleWorkers.registerIdleClient(a);
			assertTrue(a.polled.await(2, TimeUnit.SECONDS));
			assertTrue(b.polled.await(2, TimeUnit.SECONDS));

			idleWorkers.unregisterIdleClient(a);
			Thread.sleep(30);
			int polls = a.times.size();
			Thread.sleep(50);
			assertEquals(polls, a.times.size());
		}
		finally
		{
			idleWorkers.halt();
		}

		assertEquals(1, a.threads.size());
		assertEquals(1, b.threads.size());
		assertNotSame(a.threads.iterator().next(), b.threads.iterator().next());
		List<Long> times = new ArrayList<Long>(a.times);
		for (int i = 1; i < times.size(); i++)
			assertTrue(times.toString(), times.get(i) > times.get(i - 1));
		assertArrayEquals(new String[] {"create 0", "create 1", "destroy 0", "destroy 1"}, lifecycle.toArray());
	}
}
