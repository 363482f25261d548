package com.lanteza.wms.logging;

import static org.junit.Assert.assertSame;

import java.util.concurrent.CyclicBarrier;

import org.apache.log4j.Logger;
import org.junit.Test;

public class WMSLoggerFactoryTest
{
	@Test
	public void threadsAskingForTheSameNewLoggerGetOneInstance() throws Exception
	{
		final WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
		final int names = 2000, threads = 8;
		for (int round = 0; round < 20; round++)
		{
			final String prefix = "wmsLoggerFactoryTest" + round + ".";
			for (int i = 0; i < names; i++)
				Logger.getLogger(prefix + i);	// known to log4j as a plain logger

			final WMSLogger[][] got = new WMSLogger[threads][names];
			final CyclicBarrier start = new CyclicBarrier(threads);
			Thread[] workers = new Thread[threads];
			for (int t = 0; t < threads; t++)
			{
				final int n = t;
				workers[t] = new Thread(() -> {
					try { start.await(); } catch (Exception e) { }
					for (int i = 0; i < names; i++)
						got[n][i] = factory.getLoggerObj(prefix + i);
				});
				workers[t].start();
			}
			for (Thread worker : workers)
				worker.join();

			for (int t = 1; t < threads; t++)
				for (int i = 0; i < names; i++)
					assertSame(got[0][i], got[t][i]);
		}
	}
}
