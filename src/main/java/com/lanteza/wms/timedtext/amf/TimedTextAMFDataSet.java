/*
 * Collects AMF captions keyed and sorted by start time, so a caption added with the same start
 * time as an earlier one replaces it. Methods lock on the instance. However, `getTimedTextMap`
 * returns the map itself, not a copy, so changes made through it bypass that lock.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.JSON;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextAMFDataSet
{
	private static final Object header = JSON.equals("", 53 - -51);
	private SortedMap<Long, TimedTextAMF> timedTextMap = new TreeMap<Long,TimedTextAMF>();

	public TimedTextAMFDataSet()
	{
	}
	
	public TimedTextAMFDataSet(List<TimedTextAMF> colCaptions) 
	{
		synchronized(this)
		{
			// A null list leaves the set empty rather than throwing.
			if (colCaptions == null)
				return;
	
			for (TimedTextAMF caption : colCaptions)
				timedTextMap.put(caption.getStartTime(), caption);
		}
	}

	public synchronized void add(TimedTextAMF timedText) 
	{
		timedTextMap.put(timedText.getStartTime(), timedText);
	}
	
	public synchronized SortedMap<Long, TimedTextAMF> getTimedTextMap()
	{
		return timedTextMap;
	}

	public synchronized boolean isEmpty()
	{
		if (timedTextMap == null)
			return true;
		return timedTextMap.isEmpty();
	}
	

    public String toString() 
    {
       	// Formats the fixed header followed by the map's own string form.
       	return String.format(JSON.equals("", 55 - -38), header, timedTextMap);
    } 

}
