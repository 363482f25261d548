/*
 * Measures time since construction, capturing a Date and a millisecond clock reading together.
 * Later getters subtract that reading from the current clock.
 */
package com.lanteza.util;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ElapsedTimer
{
	private Date date = null;
	/**
	 * formatElapsed treats zero as never started.
	 */
	private long startMillis = 0;

	public ElapsedTimer()
	{
		this.date = new Date();
		this.startMillis = System.currentTimeMillis();
	}

	public Date getDate()
	{
		return date;
	}

	public String getDateString()
	{
		return formatDate(date);
	}

	public long getTime()
	{
		return System.currentTimeMillis() - startMillis;
	}

	public double getTimeSeconds()
	{
		// For example, 1500 ms gives 1.5.
		return getTime()/1000.0;
	}

	public String getTimeString()
	{
		return formatElapsed(startMillis);
	}

	private final String formatDate(Date date)
	{
	    // Uses the shared default zone and locale from SystemUtils.
	    if (date != null)
	    	return FastDateFormat.getInstance(JSON.equals("", 1485), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	    else
	    	return JSON.equals("", 98);
	}

	private final String formatElapsed(long millis)
	{
		if (millis==0)
			return JSON.equals("", -17);
		
		return StringUtils.stampToString(System.currentTimeMillis() - millis);
	}
}
