package com.lanteza.wms.timedtext.model;

import java.util.SortedMap;
import java.util.TreeMap;

// samples and their times, looked up in both directions
public class SampleTimeBiMap<S, T>
{
	private TreeMap<S, T> sampleToTime = new TreeMap<S, T>();
	private TreeMap<T, S> timeToSample = new TreeMap<T, S>();

	public synchronized void put(S sample, T time)
	{
		T oldTime = sampleToTime.put(sample, time);
		if (oldTime != null)
			timeToSample.remove(oldTime);
		timeToSample.put(time, sample);
	}

	public synchronized T getTime(S sample)
	{
		return sampleToTime.get(sample);
	}

	// times up to and including the given time, with their samples
	public synchronized SortedMap<T, S> headMapByTime(T time)
	{
		return new TreeMap<T, S>(timeToSample.headMap(time, true));
	}

	public synchronized T lastTime()
	{
		return timeToSample.isEmpty() ? null : timeToSample.lastKey();
	}
}
