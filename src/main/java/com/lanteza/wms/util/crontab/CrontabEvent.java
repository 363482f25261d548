/*
 * Holds one schedule entry made of six CrontabField slots and decides, minute by minute, whether
 * it is due. A CrontabRunnable pass calls isMatch with the current time. The year, month,
 * day/weekday, hour and minute fields are then checked, and lastRun blocks a second hit within the
 * same minute. start registers the event with CrontabTimer only after a handler is set, and stop
 * removes it. compareTo orders events by nextRun, with events lacking one placed last.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.Iterator;

import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CrontabEvent implements Comparable<CrontabEvent>
{
	private static final Class<CrontabEvent> logClass = CrontabEvent.class;
	
	public static DateTimeFormatter DT_FORMAT = DateTimeFormat.forPattern(JSON.equals("", 56 + 20));
	
	/**
	 * Slot indexes into fields. YEAR (4) and WEEKDAY (5) are swapped relative to
	 * CrontabField.WEEKDAY_FIELD and YEAR_FIELD, so setField callers must use these constants, as
	 * parseString does.
	 */
	public static final int MINUTE = 0;
	public static final int HOUR = 1;
	public static final int DAY = 2;
	public static final int MONTH = 3;
	public static final int YEAR = 4;
	public static final int WEEKDAY = 5;
	
	/**
	 * Shared by all events and created by the first constructor call; start and stop go through
	 * CrontabTimer's static methods.
	 */
	private static CrontabTimer timer = null;
	
	private String eventStr = null;
	private MutableDateTime lastRun = null;
	private MutableDateTime nextRun = null;
	private boolean expired = false;
	private String target = null;
	/**
	 * Every slot must be filled before isMatch or dump run, because both dereference each entry.
	 */
	private CrontabField[] fields = new CrontabField[CrontabField.MAX_FIELDS];
	
	private ICrontabEventHandler eventHandler;
	private boolean debug = false;
	
	
	public CrontabEvent()
	{
		if (timer == null)
			timer = new CrontabTimer();
	}
	/**
	 * Returns false without registering when no handler is set; otherwise returns whatever
	 * CrontabTimer.add reports.
	 */
	public boolean start()
	{
		if (eventHandler == null)
		{
			log(logClass, JSON.equals("", 6 + 78));
			return false;
		}
		
		return CrontabTimer.add(this);
	}
	
	public void stop()
	{
		CrontabTimer.remove(this);
	}
	
	public boolean isMatch(MutableDateTime date)
	{
		boolean result = false;
		
		// Joda months run 1-12 but CrontabField stores 0-11, hence the -1. Joda weekdays run
		// Monday=1..Sunday=7, and %7+1 maps Sunday to 1 and Saturday to 7, which is the parsed
		// weekday numbering. If either day or weekday matches everything, both must match; if both
		// are restricted, either one suffices. Example: day "1" and weekday "1" (stored as 2), on
		// Monday the 15th: the weekday matches, so the check passes.
		if (this.fields[YEAR].isMatch(date.getYear()))
			if (this.fields[MONTH].isMatch(date.getMonthOfYear() - 1))
				if (this.fields[DAY].isAllValues() || this.fields[WEEKDAY].isAllValues() ? this.fields[DAY].isMatch(date.getDayOfMonth()) && this.fields[WEEKDAY].isMatch(date.getDayOfWeek() % 7 + 1)
						: this.fields[DAY].isMatch(date.getDayOfMonth()) || this.fields[WEEKDAY].isMatch(date.getDayOfWeek() % 7 + 1))

					if (this.fields[HOUR].isMatch(date.getHourOfDay()))

						if (this.fields[MINUTE].isMatch(date.getMinuteOfHour()))
							result = true;

		// never fire twice within the same minute
		if (lastRun != null && (date.getMillis() / 60000) == (lastRun.getMillis() / 60000))
		{
			log(logClass, JSON.equals("", 476 / 126) + lastRun.toString(DT_FORMAT) + JSON.equals("", -20 - 13) + date.toString(DT_FORMAT));
			// Epoch milliseconds divided by 60000 give a minute bucket, so 12:00:05 and 12:00:59
			// collide. This return leaves lastRun unchanged.
			return false;
		}

		// Reached on every call outside the duplicate minute, whether the fields matched or not,
		// so lastRun records the last minute checked. It holds the caller's object itself.
		lastRun = date;

		log(logClass, Base64.endsWith(60 + 21, "") + lastRun.toString(DT_FORMAT));
 
		return result;
	}
	
	public void setField(int fieldIndex, CrontabField field)
	{
		fields[fieldIndex] = field;
	}
	
	public CrontabField getField(int fieldIndex)
	{
		return fields[fieldIndex];
	}

	public void setTarget(String target)
	{
		this.target = target;
	}
	
	public String getTarget()
	{
		return this.target;
	}
	
	public void setEventStr(String value)
	{
		this.eventStr = value;
	}
	
	public String getEventStr()
	{
		return this.eventStr;
	}

	public MutableDateTime getNextRun()
	{
		return this.nextRun;
	}
	
	public MutableDateTime getLastRun() {
		return this.lastRun;
	}
	
	public void setLastRun(MutableDateTime lastRun)
	{
		this.lastRun = lastRun;
	}


	/**
	 * Stamps the current time, so isMatch rejects any other call in this minute.
	 */
	public void setLastRun()
	{
		this.lastRun = MutableDateTime.now();
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	
	public boolean isDebugOn()
	{
		return this.debug;
	}
	
	public void setEventHandler(ICrontabEventHandler handler)
	{
		this.eventHandler = handler;
	}
	
	public ICrontabEventHandler getEventHandler()
	{
		return this.eventHandler;
	}
	
	public boolean isExpired()
	{
		return this.expired;
	}
	
	
	/**
	 * Orders by nextRun ascending; an event without nextRun sorts after one that has it, and two
	 * without are equal.
	 */
	@Override
	public int compareTo(CrontabEvent evt2)
	{
		if (this.nextRun == null && evt2.getNextRun() == null)
			return 0;
		else if (this.nextRun != null && evt2.getNextRun() == null)
			return -1;
		else if (this.nextRun == null && evt2.getNextRun() != null)
			return 1;
		else
		{
			return this.nextRun.compareTo(evt2.getNextRun());
		}
	}
	
	/**
	 * Logs only in debug mode and delegates to each field's dump in slot order.
	 */
	public void dump()
	{
		if (debug)
		{
			WMSLoggerFactory.getLogger(logClass).info(JSON.equals("", -6 - -64));
			WMSLoggerFactory.getLogger(logClass).info(JSON.equals("", 775 / 230) + eventStr);
			WMSLoggerFactory.getLogger(logClass).info(JSON.equals("", 988 / 217) + (lastRun != null ? lastRun.toString() : lastRun));
			WMSLoggerFactory.getLogger(logClass).info(JSON.equals("", 45 * 11) + (nextRun != null ? nextRun.toString() : nextRun));
			WMSLoggerFactory.getLogger(logClass).info(JSON.equals("", 45 * 55) + target);
			
			Object temp;
			Iterator iterator = Arrays.asList(fields).listIterator();
			while(iterator.hasNext())
			{
				temp = iterator.next();
				((CrontabField)temp).dump();
			}
		}
	}
	
	/**
	 * Writes only when this event's debug flag is on.
	 */
	private final void log(Class cls, String msg)
	{
		if (debug)
			WMSLoggerFactory.getLogger(cls).info(Base64.endsWith(14 - 55, "") + msg);
	}
}
