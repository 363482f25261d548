/*
 * Stores one language's AMF captions sorted by start time and maps between those start times and
 * sample numbers, a sample being a caption's position in that order. The sample index is built
 * lazily, on the first lookup, from the captions present at that moment. Adding, removing or
 * clearing captions later does not rebuild it, so lookups reflect the earlier set until
 * `indexTimeToSample` is called again. All mutators and lookups lock on the instance.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.timedtext.model.SampleTimeBiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextLanguageRenditionAMF
{
	private static final Class<TimedTextLanguageRenditionAMF> logClass = TimedTextLanguageRenditionAMF.class;
	protected String languageID = null;

	/**
	 * Stays null until the first lookup or an explicit `indexTimeToSample`, and stays null while
	 * there are no captions.
	 */
	SampleTimeBiMap<Long, Long> timeSampleMap = null;
	private TreeMap<Long, TimedTextAMF> captions = new TreeMap<Long, TimedTextAMF>();
	/**
	 * Track index used until `setTrackIndex` is called.
	 */
	protected int trackIndex = 99;
	
	public TimedTextLanguageRenditionAMF(String languageID)
	{
		this.languageID = languageID;
	}

	public String getLanguageID()
	{
		return languageID;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	public synchronized int getNumberCaptions()
	{
		if (captions == null)
			return 0;
		return captions.size();
	}
	
	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long>timeCodes = new ArrayList<Long>();
		timeCodes.addAll(captions.keySet());
		return timeCodes;
	}
	
	public synchronized void clearTimedText()
	{
		captions.clear();
	}

	public synchronized void addTimedText(TimedTextAMF timedText)
	{
		if (timedText == null)
			return;
		
		// A caption with the same start time as an existing one replaces it.
		captions.put(timedText.getStartTime(), timedText);
	}
	
	public synchronized List<TimedTextAMF> getTimedText(long startTimecode, long endTimecode)
	{
		// return a copy of the captions in the inclusive range
		TreeMap<Long, TimedTextAMF> subCaptions = TreeMapUtils.subMapCopy(captions, startTimecode, true, endTimecode, true);
		return new ArrayList<TimedTextAMF>(subCaptions.values());
	}
	
	public synchronized List<TimedTextAMF> getTimedText()
	{
		return new ArrayList<TimedTextAMF>(captions.values());
	}

	/**
	 * Exact-key lookup: returns null unless some caption starts exactly at `startTimecode`.
	 */
	public synchronized TimedTextAMF getTimedText(long startTimecode)
	{
		if (captions != null && !captions.isEmpty())
			return captions.get(startTimecode);
		
		return null;
	}

	public synchronized void removeTimedText(long startTimecode)
	{
		captions.remove(startTimecode);
	}
	
	/**
	 * Each element goes through the single-caption add, so null elements are skipped and duplicate
	 * start times keep the last one.
	 */
	public synchronized void addTimedText(Collection<TimedTextAMF> colCaptions)
	{
		if (colCaptions == null)
			return;
		
		for (TimedTextAMF caption : colCaptions)
			addTimedText(caption);
	}
	
	/**
	 * Takes the head map for `timecode` and uses the value stored under its largest key. If that
	 * gives nothing, it falls back to the index's last time when that time is greater than
	 * `timecode`. It returns -1 when neither yields a value, including when there are no captions
	 * to index.
	 */
	public synchronized long timecodeToSample(long timecode)
	{
		long sampleNum = -1;
		Long keyTimecode = null;

		if (timeSampleMap == null)
			indexTimeToSample();

		if (timeSampleMap != null)
		{
			SortedMap<Long, Long> timeCodeMap = timeSampleMap.headMapByTime(timecode);
			if (timeCodeMap.size() > 0)
				keyTimecode = timeCodeMap.get(timeCodeMap.lastKey());

			// check for final fragment time 
			if (keyTimecode == null)
			{
				Long lastFragTime = timeSampleMap.lastTime();
				if (lastFragTime != null)
				{
					if (lastFragTime > timecode)
					{
						keyTimecode = lastFragTime;
					}
				}
			}
			
			if (keyTimecode != null) 
				sampleNum = keyTimecode;
		}
		
       	return sampleNum;
	}

	/**
	 * Numbers the captions from 0 in start-time order. For example, captions starting at 1000,
	 * 4000 and 9000 become samples 0, 1 and 2 with those times. With no captions it returns early
	 * and leaves the existing index, or null, in place.
	 */
	public synchronized void indexTimeToSample()
	{
		if (captions == null || captions.isEmpty())
			return;
		
    	long index = 0;
		timeSampleMap = new SampleTimeBiMap<Long, Long>();
		for (TimedTextAMF caption : captions.values())
		{
			timeSampleMap.put(index++, caption.getStartTime());
		}
	}	

	/**
	 * Returns -1 for a sample number the index does not hold, or when there are no captions.
	 */
	public synchronized long sampleToTimecode(long sample)
	{
		long timecode = -1;
		if (timeSampleMap == null)
			indexTimeToSample();

		if (timeSampleMap != null)
		{
			Long timecodeL = timeSampleMap.getTime(sample);
			if (timecodeL != null)
				timecode = timecodeL;
		}		

		return timecode;
	}	

	/**
	 * Resolves the sample to its start time, then reads the sample size of the caption stored at
	 * that time. It yields 0 when the sample is unknown or no caption sits at that time.
	 */
	public synchronized long sampleToSize(long sample)
	{
		long numBytes = 0;

		if (timeSampleMap == null)
			indexTimeToSample();
		
		if (timeSampleMap != null && captions != null)
		{
			long timecode = sampleToTimecode(sample);
			TimedTextAMF caption = captions.get(timecode);
			if (caption != null)
				numBytes = caption.getSampleSize();
		}

        return numBytes;
	}

	/**
	 * Uses the end time of the caption with the latest start, not the largest end time. For
	 * example, captions 0–5000 and 1000–3000 give 3000. The result is 0 when there are no
	 * captions.
	 */
	public synchronized long getDuration()
	{
		long duration = 0;
		if (captions == null || captions.isEmpty())
			return duration;
		
		Long lastTimestamp = captions.lastKey();
		TimedTextAMF caption = captions.get(lastTimestamp);
		if (caption == null)
			return 0;
		
		duration = caption.getEndTime();
		return duration;
	}
	

    public String toString() 
    {
       	// Formats a fixed label with the language and track index.
       	return String.format(JSON.equals("", 11*45), Base64.endsWith(99-36,""), languageID, trackIndex);
    } 
	
}
