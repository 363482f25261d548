/*
 * Keeps the caption cues for one language id in a TreeMap keyed by start time, so cues stay sorted
 * by start and at most one cue exists per start time. Methods that touch the map are synchronized
 * on the rendition, while languageID and properties are not. Readers get new lists, so callers can
 * iterate without the lock, though the entries themselves are shared.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRendition
{
	private static final Class<TimedTextLanguageRendition> ownerClass = TimedTextLanguageRendition.class;
	
	protected String languageID = null;
	private TreeMap<Long, TimedTextEntry> timedTextEntries = new TreeMap<Long, TimedTextEntry>();
	protected WMSProperties properties = new WMSProperties();

	public TimedTextLanguageRendition(String languageID)
	{
		super();
		this.languageID = languageID;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getLanguageID()
	{
		return languageID;
	}

	public void setLanguageID(String languageID)
	{
		this.languageID = languageID;
	}
	
	public synchronized int getNumberCaptions()
	{
		if (timedTextEntries == null)
			return 0;
		return timedTextEntries.size();
	}
	
	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> keys = new ArrayList<Long>();
		keys.addAll(timedTextEntries.keySet());
		return keys;
	}
	
	
	public synchronized void clearTimedText()
	{
		timedTextEntries.clear();
	}
	
	/**
	 * A cue with the same start time as an existing one replaces it. Null is ignored.
	 */
	public synchronized void addTimedText(TimedTextEntry entry)
	{
		if (entry != null)
			timedTextEntries.put(entry.getStartTime(), entry);
	}

	/**
	 * Selection is by key, so a cue that starts before startTime is left out even if it is still
	 * showing at that time. Both bound flags are passed as true.
	 */
	public synchronized List<TimedTextEntry> getTimedText(long startTime, long endTime)
	{
		TreeMap<Long, TimedTextEntry> result = TreeMapUtils.subMapCopy(this.timedTextEntries, startTime, true, endTime, true);
		return new ArrayList<TimedTextEntry>(result.values());
	}

	public synchronized List<TimedTextEntry> getTimedText()
	{
		return new ArrayList<TimedTextEntry>(this.timedTextEntries.values());
	}

	public synchronized TimedTextEntry getTimedText(long startTime)
	{
		if (timedTextEntries == null || timedTextEntries.isEmpty())
			return null;
		return timedTextEntries.get(startTime);
	}

	public synchronized void removeTimedText(long startTime)
	{
		timedTextEntries.remove(startTime);
	}

	/**
	 * Calls the single-entry add for each element. Java monitors are reentrant, so the whole batch
	 * goes in under one lock, and null elements are skipped.
	 */
	public synchronized void addTimedText(Collection<TimedTextEntry> entries)
	{
		if (entries == null)
			return;
		for (TimedTextEntry entry : entries)
			addTimedText(entry);
	}

	@Override
	public String toString()
	{
		return String.format(JSON.equals("", 21 * 35), new Object[] {JSON.equals("", 3 - -1), languageID, StringUtils.toStringList(this.properties)});
	}	
}
