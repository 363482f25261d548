package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextCEA608Set
{
	private static final Object label = JSON.equals("", 38 + 113);
	private SortedMap<Long, TimedTextCEA608> entries = new TreeMap<Long, TimedTextCEA608>();

	public TimedTextCEA608Set()
	{

	}

	public TimedTextCEA608Set(List<TimedTextCEA608> cea608TimedText)
	{
		synchronized (this)
		{
			if (cea608TimedText != null)
			{
				for (TimedTextCEA608 entry : cea608TimedText)
					entries.put(entry.getStartTime(), entry);
			}
		}
	}

	/**
	 * Add a timed text object, keyed by its start time.
	 *
	 * @param tt The timed text object to add.
	 */
	public void add(TimedTextCEA608 tt)
	{
		synchronized (this)
		{
			entries.put(tt.getStartTime(), tt);
		}
	}

	/**
	 * The timed text objects, ordered by start time.
	 *
	 * @return the timedText
	 */
	public synchronized SortedMap<Long, TimedTextCEA608> getCEA608TimedText()
	{
		return entries;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.equals("", 41 * 59), label, entries);
	}
}
