/*
 * Keeps an in-memory manifest of one channel's DVR segment entries, stored twice: by integer index
 * in indexMap and by start timecode in timecodeMap. putEntry and removeEntry keep the two maps in
 * step under the object's monitor. Entries arrive through addToManifest, and purge moves the live
 * window forward and drops entries more than retainCount behind it. Recorded queries cover every
 * stored entry, while live queries start at liveStart or liveStartIndex and, when shortening is
 * on, hide the newest shortenCount entries. serialize and deserialize write and read the settings
 * plus every entry in one fixed binary layout.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest {
	private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;;

	protected static final boolean debugManifest = false;
	
	/**
	 * Used by purge as the number of indexes kept behind the new live start index.
	 */
	private int retainCount = 10;
	/**
	 * Used by live queries as the number of newest entries hidden when supportsPlaylistShorter is
	 * true.
	 */
	private int shortenCount = 2;
	
	/**
	 * Stop timecode of the entry most recently passed to putEntry, or whatever setDvrTime last
	 * stored.
	 */
	protected long dvrTime = 0;
	protected int type;
	protected boolean supportsPlaylistShorter = false;
	/**
	 * Start time (dvrStart) of the entry at liveStartIndex, set by purge; it is the lower time
	 * bound of every live time query.
	 */
	private long liveStart = 0;	
	private int liveStartIndex = 0;
	protected String contextStr = "";
	/**
	 * Both maps hold the same entries under different keys. A put with an existing key replaces
	 * only that map's mapping, so two entries sharing a start timecode but not an index leave the
	 * maps with different contents.
	 */
	private final TreeMap<Long, DvrManifestEntry> timecodeMap = new TreeMap<Long, DvrManifestEntry>();
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();
	
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int retainCount, int shortenCount)
	{
		this.type = type;
		this.retainCount = retainCount;
		this.shortenCount = shortenCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
		
		if(!this.supportsPlaylistShorter)
			shortenCount = 0;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
	
	public void addToManifest(DvrManifestEntry entry)
	{
		// Each entry is keyed by its own index and start timecode, so later lookups by either key
		// find it.
		Long timecode = entry.getStartTimecode();
		putEntry(entry.getIndex(), timecode, entry);	
	}
	
	private final void putEntry(Integer index, Long timecode, DvrManifestEntry entry)
	{
		synchronized(this)
		{
			// Both maps and dvrTime change inside one lock, so no reader sees the entry in one map
			// but not the other. dvrTime follows the last added entry even if a higher index
			// already exists.
			indexMap.put(index,entry);
			timecodeMap.put(timecode, entry);
			dvrTime = entry.getStopTimecode();			
		}	
	}
	
	/**
	 * Advances the live window past index and removes old entries. Example with indexes 0..20,
	 * index 12 and retainCount 10: liveStartIndex becomes 13, the cut is min(13-10, 12) = 3, and
	 * indexes 0..3 are removed and returned.
	 */
	public synchronized List<DvrManifestEntry> purge(int index)
	{
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		
		new DvrManifestEntryRange(type);
		try
		{
			// On an empty manifest firstKey throws NoSuchElementException, which the catch logs,
			// and the empty list is returned.
			int firstKey=indexMap.firstKey();
			
			// This is the first stored index above index. If there is none, the live window and
			// the maps stay unchanged.
			Integer key = TreeMapUtils.ceilingKey(indexMap, index+1);
			if(key==null)
				return purged;
			
			liveStartIndex = key;
			DvrManifestEntry entry = indexMap.get(liveStartIndex);
			if(entry==null)
				return purged;
			
			liveStart = entry.dvrStart;			
			// The cut keeps at least retainCount indexes behind the live start and never goes past
			// index itself.
			key = Math.min(liveStartIndex-retainCount, index);
			// The live start has already moved here even when nothing is old enough to remove.
			if (key < firstKey || key < 0)
				return purged;
			
			// getIndexRange includes both ends, so the entry at the cut index is removed as well.
			purged = remove(new DvrManifestEntryRange(type, firstKey, key));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(39 * 39, ""), JSON.equals("", -44 - 10), contextStr, type, index, e.getMessage()), e);
			e.printStackTrace();
		}		
		return purged;
	}
	
	/**
	 * Removes every stored entry whose index lies in the range, both ends included. A null or
	 * empty range returns an empty list.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange indexRange)
	{
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		try
		{
			if(indexRange!=null && !indexRange.isEmpty())
			{
				synchronized(this)
				{
					// getIndexRange returns a copy, so removeEntry can change indexMap while this
					// loop iterates without a ConcurrentModificationException.
					SortedMap<Integer, DvrManifestEntry> map= getIndexRange(indexRange.getStartIndex(), indexRange.getEndIndex());
					Collection<DvrManifestEntry> entries = map.values();
					for(DvrManifestEntry entry:entries)
					{
						purged.add(entry);					
						removeEntry(entry);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(25 * 53, ""), JSON.equals("", 15 * 61), contextStr, e.getMessage()), e);
		}
		return purged;
	}
	
	/**
	 * Removes whatever each map holds under this entry's index and start timecode. A null entry
	 * does nothing.
	 */
	private final void removeEntry(DvrManifestEntry entry)
	{			
		try
		{
			if(entry==null)
				return;
						
			synchronized(this)
			{
				int index = entry.getIndex();
				long timeKey = entry.getStartTimecode();			
				indexMap.remove(index);
				timecodeMap.remove(timeKey);				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(23 * 33, ""), JSON.equals("", 68 - 21), contextStr, entry, e.getMessage()), e);
		}
	}
	
	public boolean isEmpty()
	{
		return timecodeMap.isEmpty();
	}

	
	public long getDvrTime()
	{
		return dvrTime;
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setDvrTime(long dvrStart)
	{
		this.dvrTime = dvrStart;	
	}

	
	/*
	 * Index Methods
	 */
	
	public int getLastRecordedIndex()
	{
		// Returns 0 for an empty manifest, which a caller can't tell apart from a stored index 0.
		if(indexMap.isEmpty())
			return 0;

		return indexMap.lastKey();
	}
	
	/**
	 * Copies every entry with index 0 or above, in index order.
	 */
	public List<DvrManifestEntry> getRecordedEntries()
	{
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try 
			{
				SortedMap<Integer, DvrManifestEntry> map=getRecordedIndexMap();
				Collection<DvrManifestEntry> values = map.values();
				entries.addAll(values);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(196 / 53, ""), JSON.equals("", 51 + 3), contextStr, type, e.getMessage()), e);
				e.printStackTrace();			
			}
		}
		return entries;
	}
	
	/**
	 * Both startIndex and endIndex are inclusive. A start above the end gives an empty list.
	 */
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
	{
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> map= getIndexRange(startIndex, endIndex);
				Collection<DvrManifestEntry> values = map.values();
				entries.addAll(values);				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 1280 / 220), Base64.endsWith(-34 - 47, ""), contextStr, type, startIndex, endIndex, e.getMessage()), e);
				e.printStackTrace();			
			}		
		}
		
		return entries;
		
	}
	
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		// Read-only view backed by indexMap. It reflects later changes, and iterating it does not
		// take this object's lock.
		return Collections.unmodifiableMap(indexMap);
	}	
	
	/*
	 * Timecode Methods
	 */	
	
	public DvrManifestEntry getRecordedEntryByTimeKey(long timeKey)
	{		
		// Exact match on start timecode only. Any other time gives null.
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			entry = timecodeMap.get(timeKey);
		}
		return entry;
	}
	
	/**
	 * Returns the entry starting exactly at timecode, or else the one with the greatest start
	 * below it. With starts 0, 2000 and 4000, a timecode of 3000 gives the 2000 entry. If nothing
	 * starts at or below timecode, lastKey throws, the exception is swallowed, and null is
	 * returned.
	 */
	private final DvrManifestEntry findEntryByTime(long timecode)
	{
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			try
			{
				entry = timecodeMap.get(timecode);
				if(entry==null)
				{
					SortedMap<Long, DvrManifestEntry> map=timecodeMap.headMap(timecode);
					long key = map.lastKey();
					entry = timecodeMap.get(key);
				}
			}
			catch(Exception e)
			{
			}			
		}
		return entry;
	}

	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			try
			{
				entry = indexMap.get(index);			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 512 / 79), Base64.endsWith(1213 / 174, ""), contextStr, type, index, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entry;
	}

	/**
	 * includeStartTime decides whether an entry starting exactly at beforeTime counts. With starts
	 * 0, 2000 and 4000 and beforeTime 4000, false gives the 2000 entry and true gives the 4000
	 * entry.
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long beforeTime, boolean includeStartTime)
	{
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			try
			{			
				SortedMap<Long, DvrManifestEntry> entries = getEntriesBeforeTime(beforeTime, includeStartTime);
				if(!entries.isEmpty())
				{
					Long lastKey = entries.lastKey();
					entry = entries.get(lastKey);
				}				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 252 / 37), Base64.endsWith(233 / 67, ""), contextStr, type, beforeTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entry;
	}

	public List<DvrManifestEntry> getRecordedEntries(long startTimecode)
	{		
		ArrayList<DvrManifestEntry> recordedEntries = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{				
				// Every entry whose start is at or after startTimecode.
				Map<Long, DvrManifestEntry> recordedMap = getRecordedTimeMapTail(startTimecode, true);
				Collection<DvrManifestEntry> recordedSet = recordedMap.values();
				recordedEntries.addAll(recordedSet);

			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 103 + 100), Base64.endsWith(-28 - -3, ""), contextStr, type, startTimecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return recordedEntries;
	}
	
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime)
	{		
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try 		
			{
				// Half-open window: starts in [startTime, endTime).
				Map<Long, DvrManifestEntry> map = getRecordedTimeSubMap(startTime, true, endTime, false);
				entries.addAll(map.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 32 - -61), JSON.equals("", 79 + 37), contextStr, type, startTime, e.getMessage()), e);
				e.printStackTrace();			
			}
		}
		return entries;
	}	
	
	/**
	 * subMap is half-open, so the flags adjust its two ends afterwards. A start after the end
	 * returns an empty map instead of letting subMap throw IllegalArgumentException. When start
	 * equals end, only endInclusive can add an entry.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTime, boolean startInclusive, long endTime, boolean endInclusive)
	{
		SortedMap<Long, DvrManifestEntry> recordedMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{				
				if(startTime<=endTime)
				{
					recordedMap.putAll(timecodeMap.subMap(startTime, endTime));			
					if(!startInclusive && recordedMap.containsKey(startTime))
						recordedMap.remove(startTime);
					if(endInclusive)
					{
						DvrManifestEntry entry = timecodeMap.get(endTime);
						if(entry!=null)
							recordedMap.put(endTime, entry);
					}
				}				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", -34 - 37), Base64.endsWith(-57 - -28, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}	
		}
		
		return recordedMap;
	}
	
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTime, int limit)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{				
				List<DvrManifestEntry> rawEntries = getRecordedEntries(startTime);
				// A negative limit makes subList throw, which the catch logs, and the empty list
				// is returned. A limit at or above the size returns everything.
				int endIndex = Math.min(rawEntries.size(), limit);
				// subList is a view of rawEntries, a list built fresh by this call.
				entries = rawEntries.subList(0, endIndex);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(891 / 199, ""), Base64.endsWith(41 * 59, ""), contextStr, type, startTime, limit, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entries;
	}

	/**
	 * Span from the entry at getFirstIndex to the stop of the highest stored index. Returns -1
	 * when the manifest is empty or either entry is missing.
	 */
	public long getRecordedDuration()
	{
		long duration = -1;
		synchronized(this)
		{
			try
			{
				DvrManifestEntry head = getFirstEntry();
				DvrManifestEntry tail = getLastRecordedEntry();
				if(head!=null && tail!=null)
				{
					long start = head.getStartTimecode();
					long stop = tail.getStopTimecode();
					duration = stop-start;
				}	
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", -52 - -29), Base64.endsWith(757 / 166, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}	
		}
		
		return duration;
	}

	public long getLiveDuration()
	{
		long duration = -1;
		synchronized(this)
		{
			try
			{
				DvrManifestEntry head = getFirstEntry();
				// With shortening on, the end is the stop of the entry shortenCount below the last
				// index. The result is -1 if that index is not stored.
				DvrManifestEntry tail = getLastLiveEntry();
				if(head!=null && tail!=null)
				{
					long start = head.getStartTimecode();
					long stop = tail.getStopTimecode();
					duration = stop-start;
				}	
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(8 + 95, ""), Base64.endsWith(38 + 70, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return duration;
	}

	/**
	 * Picks the stored start nearest to timecode, and ties go to the later start. With starts 0,
	 * 2000 and 4000: 2900 gives 2000 (900 vs 1100), 3000 gives 4000 (tie), and 5000 gives 4000. An
	 * empty manifest returns timecode unchanged.
	 */
	public long getClosestStartTime(long timecode)
	{
		long lKey = timecode;
		synchronized(this)
		{
			try
			{
				if(timecodeMap.isEmpty())
					return timecode;
				
				long lastKey = timecodeMap.lastKey();
				try
				{
					// If no start is at or above timecode, tailMap is empty and firstKey throws,
					// so lastKey keeps the map's last start.
					lastKey = timecodeMap.tailMap(timecode).firstKey();
				}
				catch(Exception tf)
				{				
				}
				
				long firstKey = timecodeMap.firstKey();
				try
				{
					// If no start is below timecode, firstKey keeps the map's first start.
					firstKey = timecodeMap.headMap(timecode).lastKey();
				}				
				catch(Exception fh)
				{
				}
				long firstAgo = Math.abs(timecode - lastKey);
				long secondAgo = Math.abs(timecode - firstKey);

				if ((firstAgo == 0) || (firstAgo <= secondAgo))
					lKey = lastKey;
				else
					lKey = firstKey;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(348 / 105, ""), Base64.endsWith(33 + 98, ""), contextStr, type, timecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return lKey;
	}

	/*
	 * Data
	 */
	
	public List<DvrManifestEntry> getLiveEntries()
	{
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try 		
			{
				// Entries from liveStartIndex upward, minus the newest shortenCount when
				// shortening is on.
				SortedMap<Integer, DvrManifestEntry> entryMap = getLiveIndexMap();
				
				Collection<DvrManifestEntry> recordedSet = entryMap.values();
				entries.addAll(recordedSet);				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(82 - 70, ""), Base64.endsWith(-41 - 53, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();			
			}
		}
		return entries;
	};
	
	public List<DvrManifestEntry> getLiveTailEntries(int startIndex)
	{
		
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try 		
			{
				// Same trimming as the live list, but starting from the caller's index instead of
				// liveStartIndex.
				SortedMap<Integer, DvrManifestEntry> map=getIndexTailMap(startIndex);
				Collection<DvrManifestEntry> values = map.values();
				entries.addAll(values);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 161 / 37), Base64.endsWith(-53 - -55, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();			
			}
		}
		return entries;
	}
	
	public int getNumberLiveEntries(long timecode)
	{
		synchronized(this)
		{
			// Counts live entries starting at or after max(liveStart, timecode), after tail
			// trimming.
			SortedMap<Long, DvrManifestEntry> entries = getLiveTimeMapTail(timecode, true);
			return entries.size();
		}
	}
	
	public int getNumberLiveEntries(long startTime, long endTime)
	{
		synchronized(this)
		{
			// Counts live entries starting in [max(liveStart, startTime), endTime), after tail
			// trimming.
			SortedMap<Long, DvrManifestEntry> entries = getLiveTimeSubMap(startTime, true, endTime, false);
			return entries.size();	
		}
		
	}

	public int getNumberRecordedEntries(long timecode)
	{
		synchronized(this)
		{
			// Counts all stored entries starting at or after timecode, without any live bound or
			// trimming.
			Map<Long, DvrManifestEntry> recordedMap = getRecordedTimeMapTail(timecode, true); 
			return recordedMap.size();
		}
	}
	
	public int getNumberRecordedEntries(long startTime, long endTime)
	{
		synchronized(this)
		{
			SortedMap<Long, DvrManifestEntry> entries = getRecordedTimeSubMap(startTime, true, endTime, false);
			return entries.size();	
		}
		
	}

	
	public List<DvrManifestEntry> getLiveEntries(long timecode)
	{
			ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
			synchronized(this)
			{
				try 		
				{
					// Live entries starting at or after max(liveStart, timecode), with the newest
					// shortenCount removed when shortening is on.
					Map<Long, DvrManifestEntry> liveMap = getLiveTimeMapTail(timecode, true);
					Collection<DvrManifestEntry> recordedSet = liveMap.values();
					entries.addAll(recordedSet);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 1063 / 230), JSON.equals("", 293 / 60), contextStr, type, timecode, e.getMessage()), e);
					e.printStackTrace();			
				}
			}
			return entries;
	};
	
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long timecode, int limit)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{				
				List<DvrManifestEntry> rawEntries = getLiveEntries(timecode);
				int endIndex = Math.min(rawEntries.size(), limit);
				// Same limit handling as getRecordedEntriesWithLimit: a negative limit is logged
				// and gives an empty list.
				entries = rawEntries.subList(0, endIndex);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 349 / 68), JSON.equals("", -45 - 24), contextStr, type, timecode, limit, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entries;
	}


	/*
	 * Boundaries
	 */
	
	public int getFirstIndex()
	{
		// After a purge with retainCount above 0, the stored first index lies below
		// liveStartIndex, so the live start wins. On an empty map firstKey throws
		// NoSuchElementException, so callers check emptiness first, as getFirstEntry does.
		return Math.max(liveStartIndex, indexMap.firstKey());
	}
	
	public DvrManifestEntry getFirstEntry()
	{
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			if(!indexMap.isEmpty())
			{
				int firstIndex = getFirstIndex();			
				entry = indexMap.get(firstIndex);
			}
		}
		return entry;
	}
	
	public DvrManifestEntry getLastLiveEntry()
	{
		DvrManifestEntry rcd = null;
		synchronized(this)
		{
			if(!indexMap.isEmpty())
			{
				// Example: last index 20 with shortenCount 2 gives index 18. A gap at that index
				// returns null.
				int lastIndex = indexMap.lastKey();
				if(supportsPlaylistShorter)
					lastIndex = lastIndex - shortenCount;
				
				rcd = indexMap.get(lastIndex);
			}
		}
		return rcd;
	}
	
	public DvrManifestEntry getLastRecordedEntry()
	{
		DvrManifestEntry rcd = null;
		synchronized(this)
		{
			if(!indexMap.isEmpty())
			{
				rcd = indexMap.get(indexMap.lastKey());
			}
		}
		return rcd;
	}

	
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTime)
	{
		// Builds an index range from live entries starting before endTime, dropping the newest if
		// it doesn't stop before endTime. With 2000-long entries starting at 0, 2000 and 4000,
		// liveStart 0 and endTime 5000, the range covers the entries at 0 and 2000. If nothing
		// qualifies, an empty range is returned.
		SortedMap<Long, DvrManifestEntry> recordedEntries = getLiveEntriesBeforeTime(endTime);
		if(recordedEntries.isEmpty())
			return new DvrManifestEntryRange(type);
		
		// Range ends are the indexes of the earliest-starting and latest-starting entries left.
		int start = recordedEntries.get(recordedEntries.firstKey()).index;
		int end = recordedEntries.get(recordedEntries.lastKey()).index;

		return new DvrManifestEntryRange(type, start, end);
	}
	
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> recordedEntries = getLiveEntriesBeforeTime(endTime);
		// When inclusive is true, one more newest entry is dropped, so at least two candidates are
		// needed. Fewer gives an empty range.
		if(recordedEntries.isEmpty() || inclusive && recordedEntries.size()<2)
			return new DvrManifestEntryRange(type);
		
		if(inclusive)
			recordedEntries.remove(recordedEntries.lastKey());
		
		int start = recordedEntries.get(recordedEntries.firstKey()).index;
		int end = recordedEntries.get(recordedEntries.lastKey()).index;

		return new DvrManifestEntryRange(type, start, end);
	}
	
	/*
	 * Entry Time Queries
	 */
	
	private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long beforeTime, boolean includeEnd)
	{
		SortedMap<Long, DvrManifestEntry> recordedMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// Entries starting strictly before beforeTime, plus the exact match when
				// includeEnd is true.
				SortedMap<Long, DvrManifestEntry> map=timecodeMap.headMap(beforeTime);
				recordedMap.putAll(map);
				if(includeEnd)
				{
					DvrManifestEntry entry = timecodeMap.get(beforeTime);
					if(entry!=null)
						recordedMap.put(beforeTime, entry);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 546 / 109), Base64.endsWith(103 - 8, ""), contextStr, type, beforeTime, includeEnd, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return recordedMap;
	}
	
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long fromTime, boolean includeEnd)
	{
		SortedMap<Long, DvrManifestEntry> recordedMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// Entries starting at or after fromTime. The entry exactly at fromTime is dropped
				// when includeEnd is false.
				SortedMap<Long, DvrManifestEntry> map=timecodeMap.tailMap(fromTime);
				recordedMap.putAll(map);			
				if(!includeEnd && recordedMap.containsKey(fromTime))
					recordedMap.remove(fromTime);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(-51 - -56, ""), Base64.endsWith(1021 / 147, ""), contextStr, type, fromTime, includeEnd, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return recordedMap;
	}
	
	/*
	 * Index Queries
	 */
	
	private final SortedMap<Integer, DvrManifestEntry> getIndexRange(int lowerIndex, int upperIndex)
	{
		SortedMap<Integer, DvrManifestEntry> recordedMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				if(lowerIndex<=upperIndex)
				{
					// subMap leaves out upperIndex, so the entry there is added separately to make
					// both ends inclusive.
					SortedMap<Integer, DvrManifestEntry> map = indexMap.subMap(lowerIndex, upperIndex);
					recordedMap.putAll(map);					
					DvrManifestEntry entry = indexMap.get(upperIndex);
					if(entry!=null)
						recordedMap.put(upperIndex, entry);
				}			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 9 * 63), Base64.endsWith(-27 - 3, ""), contextStr, type, lowerIndex, upperIndex, e.getMessage()), e);
				e.printStackTrace();
			}		
		}	
		return recordedMap;
	}
	
	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> recordedMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// tailMap(0) leaves out entries with negative indexes.
				SortedMap<Integer, DvrManifestEntry> map=indexMap.tailMap(0);
				recordedMap.putAll(map);			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 329 / 75), JSON.equals("", 1 + 6), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}			
		}

		return recordedMap;
	}
	
	/*
	 * Live Time Queries
	 */
	
	private final SortedMap<Long, DvrManifestEntry> getLiveEntriesBeforeTime(long beforeTime)
	{
		synchronized(this)
		{
			// getLiveTimeRange returns a new map, so removing its last key doesn't touch
			// timecodeMap.
			SortedMap<Long, DvrManifestEntry> map = getLiveTimeRange(beforeTime, false);		
			try
			{
				if(!map.isEmpty())
				{
					long lastKey = map.lastKey();
					DvrManifestEntry entry = map.get(lastKey);		
					long stopTime = entry.getStopTimecode();
					// Drops the latest entry if it stops at or after beforeTime, leaving only
					// entries that end before it.
					if(stopTime>=beforeTime)
						map.remove(lastKey);
				}
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 57 * 57), Base64.endsWith(3 - 10, ""), contextStr, type, beforeTime, e.getMessage()), e);
				e.printStackTrace();
			}			

			return map;
		}
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapTail(long beforeTime, boolean includeEnd)
	{
		SortedMap<Long, DvrManifestEntry> recordedMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// The beforeTime argument acts as a lower bound here, raised to liveStart when it
				// is earlier.
				long fromTime = Math.max(liveStart, beforeTime);
				SortedMap<Long, DvrManifestEntry> map = timecodeMap.tailMap(fromTime);
				recordedMap.putAll(map);
				if(!includeEnd && recordedMap.containsKey(fromTime))
					recordedMap.remove(fromTime);			
								
				if(supportsPlaylistShorter)
					trimPlaylistTail(recordedMap);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(585 / 158, ""), Base64.endsWith(53 * 5, ""), contextStr, type, beforeTime, includeEnd, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return recordedMap;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveTimeRange(long beforeTime, boolean includeEnd)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// If liveStart is after beforeTime, the map stays empty and subMap is never called
				// with reversed bounds.
				if(liveStart <= beforeTime)
				{			
					map.putAll(timecodeMap.subMap(liveStart,beforeTime));	
					if(includeEnd)
					{
						DvrManifestEntry entry = timecodeMap.get(beforeTime);
						if(entry!=null)
							map.put(beforeTime, entry);
					}
				}
				if(supportsPlaylistShorter)
					trimPlaylistTail(map);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(59 * 7, ""), JSON.equals("", 43 - 50), contextStr, type, beforeTime, includeEnd, e.getMessage()), e);
				e.printStackTrace();
			}					
		}
		return map;
	
	}	
	
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long startTime, boolean startInclusive,long endTime, boolean endInclusive)
	{
		SortedMap<Long, DvrManifestEntry> recordedMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// The lower bound is raised to liveStart. The startInclusive check below looks for
				// the caller's startTime key, not liveStartTime.
				long liveStartTime = Math.max(liveStart, startTime);
				if(liveStartTime <= endTime)
				{
					recordedMap.putAll(timecodeMap.subMap(liveStartTime, endTime));
					if(!startInclusive && recordedMap.containsKey(startTime))
						recordedMap.remove(startTime);
	
					if(endInclusive)
					{
						DvrManifestEntry entry = timecodeMap.get(endTime);
						if(entry!=null)
							recordedMap.put(endTime, entry);
					}
				}
				if(supportsPlaylistShorter)
					trimPlaylistTail(recordedMap);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(-46 - 5, ""), JSON.equals("", 90 + 98), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}	
		}	
		return recordedMap;
	}
	

	
	private final void trimPlaylistTail(SortedMap<Long, DvrManifestEntry> entries)
	{
		// removes from the given map the entries of the last shortenCount indexes
		
		if(CollectionUtils.isEmpty(indexMap))
			return;
		
		// The indexes trimmed are the last shortenCount of indexMap, not of the given map. A map
		// that doesn't reach the newest entries loses nothing. Example: last index 20 and
		// shortenCount 2 remove the entries at 20 and 19, found by their dvrStart. A missing index
		// still uses up one step.
		int lastIndex = indexMap.lastKey();
		for(int i=0;i<shortenCount;i++)
		{
			if(entries.isEmpty())
				break;
			
			DvrManifestEntry lastEntry = indexMap.get(lastIndex);
			if(lastEntry!=null)
			{
				long lastKey = lastEntry.dvrStart;
				if (entries.containsKey(lastKey))
				{
					entries.remove(lastKey);
				}	
			}

			lastIndex--;
		}
	}


	/*
	 * Index Queries
	 */
	
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		return getIndexTailMap(liveStartIndex);
	}
	
	private final SortedMap<Integer, DvrManifestEntry> getIndexTailMap(int startIndex)
	{
		SortedMap<Integer, DvrManifestEntry> entryMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{				
				SortedMap<Integer, DvrManifestEntry> map=indexMap.tailMap(startIndex);
				entryMap.putAll(map);
				
				// Unlike trimPlaylistTail, this removes the last keys of the result map itself.
				// Example: a tail holding 15..20 with shortenCount 2 keeps 15..18.
				if(supportsPlaylistShorter)
				{
					for(int i=0;i<shortenCount;i++)
					{
						if(entryMap.isEmpty())
							break;
						entryMap.remove(entryMap.lastKey());
					}
				}												
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(63 * 37, ""), Base64.endsWith(41 * 49, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();			
			}
		}
		
		return entryMap;	
	}
	
	
	/*
	 * Persistance
	 */
	
	public void serialize(DataOutputStream dos, boolean skipEntries)
	{
		try
		{
			// Layout in order: version byte 1, type, shortenCount, retainCount, flag byte,
			// liveStartIndex, liveStart, entry count, then each entry as an int length followed by
			// its bytes. deserialize reads the same order.
			dos.writeByte(1);
			dos.writeInt(type);
			dos.writeInt(shortenCount);
			dos.writeInt(retainCount);
			dos.writeByte(supportsPlaylistShorter ? 1 : 0);
			dos.writeInt(liveStartIndex);
			dos.writeLong(liveStart);
			
			if (skipEntries)
			{
				// With skipEntries, a count of 0 keeps the layout readable by deserialize, which
				// then reads no entries.
				dos.writeInt(0);
			}
			else
			{
				// Only entries with index 0 or above are written, because getRecordedEntries uses
				// getRecordedIndexMap.
				Collection<DvrManifestEntry> entries = getRecordedEntries();
				if (entries != null && !entries.isEmpty())
				{
					dos.writeInt(entries.size());
					for (DvrManifestEntry entry : entries)
					{
						byte[] serializedEntry = entry.serialize();
						dos.writeInt(serializedEntry.length);
						dos.write(serializedEntry);
					}
				}
				else
				{
					dos.writeInt(0);
				}
			}
		}
		catch(Exception e)
		{
			// A failure part-way leaves whatever was already written in the stream.
			WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 9 * 61) + e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize(boolean skipEntries)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos, skipEntries);
		
		// If serialize failed, this holds only the bytes written before the error.
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] bytes)
	{
		deserialize(ByteBuffer.wrap(bytes));
	}
	
	public void deserialize(ByteBuffer buffer)
	{
		try
		{
			// The version byte is read to keep the following fields aligned. Its value does not
			// affect the parsing.
			byte version = buffer.get();
			int newType = buffer.getInt();
			int newShortenCount = buffer.getInt();
			int newRetainCount = buffer.getInt();
			byte newSupportsPlaylistShorter = buffer.get();
			int newLiveStartIndex = buffer.getInt();
			long newLiveStart = buffer.getLong();
			// An entry length of 0 or less is read but no entry bytes follow it, and no entry is
			// added.
			int entriesSize = buffer.getInt();
			for (int i = 0; i < entriesSize; i++)
			{
				int entryLength = buffer.getInt();
				DvrManifestEntry entry = null;
				if (entryLength > 0)
				{
					byte[] bytes = new byte[entryLength];
					buffer.get(bytes, 0, entryLength);
					entry = DvrManifestEntryFactory.deserialize(bytes);
					// Entries are merged into the current maps as they are read, and matching keys
					// are replaced. Each one also updates dvrTime. An underflow part-way keeps the
					// entries already added.
					this.addToManifest(entry);
				}
			}
			// only set values after we know we've been successful
			this.type = newType;
			this.liveStartIndex = newLiveStartIndex;
			this.liveStart = newLiveStart;
			this.supportsPlaylistShorter = newSupportsPlaylistShorter == 0 ? false : true;
			this.shortenCount = newShortenCount;
			this.retainCount = newRetainCount;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 10 - -60) + buffer.capacity() + "" + buffer.position() + Base64.endsWith(107 + 43, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Moves startTime back to the start of the entry at or before it. With starts 0, 2000 and
	 * 4000, 3000 becomes 2000. If nothing starts at or before startTime, the value is returned
	 * unchanged.
	 */
	public long expandStartTime(long startTime)
	{
		long key = startTime;
		synchronized(this)
		{
			DvrManifestEntry entry = findEntryByTime(key);
			if(entry!=null)
				key = entry.getStartTimecode();
		}
		return key;
	}

	/**
	 * Moves endTime to the stop of the entry at or before it. For a 2000-long entry starting at
	 * 2000, 3000 becomes 4000. If nothing starts at or before endTime, the value is returned
	 * unchanged.
	 */
	public long expandEndTime(long endTime)
	{
		long key = endTime;
		synchronized(this)
		{
			DvrManifestEntry entry = findEntryByTime(key);
			if(entry!=null)
				key = entry.getStopTimecode();
		}
		return key;
	}
}
