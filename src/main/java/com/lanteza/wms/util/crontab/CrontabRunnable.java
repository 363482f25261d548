/*
 * Runs one scheduling pass: tests each event in the list against a single timestamp, calls the
 * handler of every match, then reschedules CrontabTimer for the start of the next minute.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.List;

import org.joda.time.MutableDateTime;

public class CrontabRunnable implements Runnable
{
	private static final Class<CrontabRunnable> logClass = CrontabRunnable.class;
	
	protected List<CrontabEvent> list;
	
	public CrontabRunnable(List<CrontabEvent> list)
	{
		this.list = list;
	}

	@Override
	public void run()
	{
		boolean debug = false;
		CrontabEvent event;
		// Taken once so every event in the pass is tested against the same minute.
		MutableDateTime now = MutableDateTime.now();
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(JSON.equals("", 893 / 192) + now.toString(CrontabEvent.DT_FORMAT));
		
		Object temp;
		Iterator iterator = list.listIterator();
		while(iterator.hasNext())
		{
			temp = iterator.next();
			event = (CrontabEvent)temp;
			// The flag ends up following the last event visited, which decides whether the
			// trailing delay is logged.
			debug = event.isDebugOn();

			if (event.isMatch(now))
			{
				ICrontabEventHandler handler = event.getEventHandler();
				if (handler != null)
				{
					handler.onCronEvent(event);
				}
			}
		}
		
		
		// delay until the start of the next minute
		MutableDateTime after = MutableDateTime.now();
		long currentTime = after.getMillis();
		// Example: a pass finishing at 12:00:40.250 floors to 12:00, adds one minute to reach
		// 12:01:00, and gives a delay of 19750 ms.
		after.minuteOfDay().roundFloor().addMinutes(1);
		long nextTime = after.getMillis() - currentTime;
		
		// Clamped to 1 ms so the reschedule never receives a negative delay.
		if (nextTime < 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 818 / 123));
			nextTime = 1;
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(JSON.equals("", 92 + 104) + nextTime + JSON.equals("", 849 / 175));
		
		CrontabTimer.reschedule(nextTime);
	}
}
