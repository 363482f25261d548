package com.lanteza.wms.util.crontab;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

// runs the started crontab events at the start of each minute (CrontabRunnable checks them and schedules the next run)
public class CrontabTimer
{
	private static List<CrontabEvent> events = new CopyOnWriteArrayList<CrontabEvent>();
	private static ScheduledExecutorService scheduler = null;

	public static synchronized boolean add(CrontabEvent event)
	{
		if (events.contains(event))
			return false;
		events.add(event);
		if (scheduler == null)
		{
			scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
			{
				public Thread newThread(Runnable r)
				{
					Thread thread = new Thread(r, "CrontabTimer");
					thread.setDaemon(true);
					return thread;
				}
			});
			reschedule(60000 - System.currentTimeMillis() % 60000);
		}
		return true;
	}

	public static void remove(CrontabEvent event)
	{
		events.remove(event);
	}

	public static synchronized void reschedule(long delay)
	{
		scheduler.schedule(new CrontabRunnable(events), delay, TimeUnit.MILLISECONDS);
	}
}
