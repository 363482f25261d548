/*
 * Builds a playlist alignment across several bitrate stores. For each store it turns the recorded
 * chunks and time map into a list of chunk spans, then detects gaps inside and around those spans.
 * Gap time that every bitrate lacks is dropped, and the playlist mapping for each bitrate is then
 * written with each remaining gap filled by chunks taken from another bitrate at the same time.
 * createAlignment starts from each store's first recorded chunk, while updateAlignment resumes
 * after the last store index each existing mapping already covers. All steps share the alignment
 * object, reading its bitrates, stores, time scale and gap size and adding mappings to it; span
 * arrays are indexed in the iteration order of getBitRates.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds the alignment it works on, logging switches and two thresholds that the constructor reads
 * from the alignment's properties.
 */
public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * Logging switches; each starts off and can be overridden by the constructor's property
	 * lookups or by setLogging.
	 */
	private boolean logSpanDetails = false;
	private boolean logVerbose = false;
	private boolean logGapDetails = false;

	/**
	 * When true, log prints to standard output instead of the class logger.
	 */
	private boolean logToSystem = false;

	/**
	 * Copied once from the alignment; used as the stop margin when filling a gap with alternates
	 * and as the threshold in isGapLargeEnough, while the gap passes and map builders re-read the
	 * alignment's value on each call.
	 */
	private int minimumGapSize;

	/**
	 * The shared alignment: the source of bitrates, stores, time scale and existing mappings, and
	 * the target of the mappings built here.
	 */
	private IDvrMbrPlaylistAlignment alignment;
	
	/**
	 * Key used to obtain the class logger for log and for the no-alternate warning.
	 */
	private static final Class<DvrMbrAlignmentResolver> resolverClass = DvrMbrAlignmentResolver.class;
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	/**
	 * Replaces all four switches at once, overriding what the constructor read from properties.
	 */
	public void setLogging(boolean logToSystem, boolean logSpanDetails, boolean logVerbose, boolean logGapDetails)
	{
		this.logToSystem = logToSystem;
		this.logSpanDetails = logSpanDetails;
		this.logVerbose = logVerbose;
		this.logGapDetails = logGapDetails;
	}
	
	/**
	 * Tolerance in time-scale units, 1000 by default, for matching an alternate chunk:
	 * findEntryAtTime rejects a nearest chunk start farther away than this, and findAlternate
	 * returns at once on a candidate closer than this.
	 */
	private int maxTimeDistance = 1000;

	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		alignment = playlistAlignment;

		// Fixed at construction, so a later change to the alignment's minimum gap size only
		// reaches the methods that re-read it.
		this.minimumGapSize = alignment.getMinimumGapSize();

		WMSProperties props = playlistAlignment.getProperties();
		
		// Each property lookup passes the field's current value as the default.
		logSpanDetails = props.getPropertyBoolean(Base64.endsWith(63 * 37, ""), logSpanDetails);
		logVerbose = props.getPropertyBoolean(JSON.equals("", 751 / 174), logVerbose);
		logGapDetails = props.getPropertyBoolean(Base64.endsWith(-33 - 61, ""), logGapDetails);
		logToSystem = props.getPropertyBoolean(Base64.endsWith(386 / 86, ""), logToSystem);
		
		maxTimeDistance = props.getPropertyInt(Base64.endsWith(505 / 168, ""), maxTimeDistance);
	}

	/**
	 * The order is required: gaps are found from the spans, duplicate removal needs both interior
	 * and exterior gaps, and the playlist map is written from what remains.
	 */
	public void createAlignment()
	{		
		DvrChunkSpans[] storeSpans = getStoreSpans();
		
		deduceInteriorGaps(storeSpans);		
		deduceExteriorGaps(storeSpans);
		
		// Runs after both gap passes so that time missing from every bitrate is removed before the
		// map tries to fill it with alternates that cannot exist.
		removeDuplicateGaps(storeSpans);
		
		createPlaylistMap(storeSpans);		
	}

	/**
	 * Same pipeline as createAlignment, but spans begin after each mapping's last aligned store
	 * index, and the results are appended to the existing mappings instead of replacing them.
	 */
	public void updateAlignment()
	{		
		DvrChunkSpans[] storeSpans = getStoreSpansUpdate();
		
		deduceInteriorGaps(storeSpans);		
		deduceExteriorGaps(storeSpans);
		
		removeDuplicateGaps(storeSpans);
		
		updatePlaylistMap(storeSpans);
	}
	
	/**
	 * Returns one span list per bitrate, in the order getBitRates iterates. A bitrate whose store
	 * is null is skipped without advancing i, so later lists move down one slot and the trailing
	 * slots stay null.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> keys = alignment.getBitRates();
		DvrChunkSpans[] spanList = new DvrChunkSpans[keys.size()];

		int i = 0;
		for (Long key : keys)
		{
			IDvrStreamStore store = alignment.getStore(key);
			if (store == null)
				continue;

			spanList[i] = buildSpans(store, alignment.getAlignmentType());
			// Tags the list with its bitrate so the exterior gap pass can look up the bitrate's
			// earlier mapping.
			spanList[i].setBitrate(key);
			
			if (logSpanDetails)
				logSpans(JSON.equals("", 24 - 23) + store.getContextStr(), spanList[i]);
			i++;
		}

		// A second logging pass walks the keys in the same order and skips null stores the same
		// way, so i points at the same entries that were filled above.
		if (logSpanDetails)
		{
			i = 0;
			for (Long plKey : keys)
			{
				IDvrStreamStore store = alignment.getStore(plKey);
				if (store == null)
					continue;

				logSpans(JSON.equals("", 207 / 42) + store.getContextStr(), spanList[i]);
				i++;
			}
		}
		return spanList;
	}

	/**
	 * Like getStoreSpans, but each list holds only chunks recorded after what the bitrate's
	 * current mapping already covers.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> keys = alignment.getBitRates();
		DvrChunkSpans[] spanList = new DvrChunkSpans[keys.size()];

		int i = 0;
		for (Long key : keys)
		{
			// Fetched before the store null check and handed to buildSpansFromAlignment, which
			// reads its last aligned store index.
			DvrPlaylistAlignmentEntry playlistEntry = alignment.getAlignmentByBitrate(key);
			
			IDvrStreamStore store = alignment.getStore(key);
			if (store == null)
				continue;

			spanList[i] = buildSpansFromAlignment(playlistEntry, store, alignment.getAlignmentType());
			spanList[i].setBitrate(key);
			
			if (logSpanDetails)
				logSpans(Base64.endsWith(-25 - -28, "") + store.getContextStr(), spanList[i]);
			i++;
		}

		if (logSpanDetails)
		{
			i = 0;
			for (Long plKey : keys)
			{
				IDvrStreamStore store = alignment.getStore(plKey);
				if (store == null)
					continue;

				logSpans(Base64.endsWith(24 - 13, "") + store.getContextStr(), spanList[i]);
				i++;
			}
		}
		return spanList;
	}

	
	/**
	 * Logs each span with its position in the list, then the list's gaps with the list identifier
	 * appended to the context.
	 */
	private final void logSpans(String context, DvrChunkSpans spanList)
	{
		int iLength = spanList.size();
		for (int i = 0; i < iLength; i++)
		{
			DvrChunkSpan span = spanList.get(i);
			log(String.format(JSON.equals("", 1201 / 189), context, spanList.identifier, i, span));
		}

		TreeSet<DvrSpanGap> gaps = spanList.gaps;
		logGaps(context + " " + spanList.identifier, gaps);
	}
	
	private final void logGaps(String context, TreeSet<DvrSpanGap> gaps)
	{		
		for (DvrSpanGap gap: gaps)
			log(String.format(Base64.endsWith(49 * 41, ""), context, gap));
	}

	/**
	 * Turns a store's recorded chunks into spans, one per time map entry, from the entry at or
	 * before the first recorded chunk up to the last recorded time map entry. The store's monitor
	 * is held throughout so that other code synchronized on the same store cannot run meanwhile.
	 * positions holds each span's first chunk index, with one extra slot for one past the last
	 * chunk, and durations holds the DVR time between consecutive entries. Example: entries at DVR
	 * 0, 6000 and 12000 with chunks 0, 3 and 5, last chunk 7 stopping at 16000, give positions
	 * [0,3,5,8], durations [6000,6000,4000] and spans 0-2, 3-4 and 5-7.
	 */
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentId)
	{
		synchronized (store)
		{
			DvrChunkSpans spanList = new DvrChunkSpans(store.getStreamName());

			IDvrManifest manifest = store.getManifest();
      
			DvrManifestEntry firstRecordedEntry = manifest.getFirstEntry(alignmentId);
			DvrManifestEntry lastRecordedEntry = manifest.getLastRecordedEntry(alignmentId);
			// Returns an empty list when nothing is recorded for this alignment; later passes
			// treat size zero as a bitrate with no new chunks.
			if (firstRecordedEntry == null || lastRecordedEntry == null)
				return spanList;

			IDvrTimeMap timemap = manifest.getTimeMap();
			// This time map entry starts the range, and it may begin earlier than the first
			// recorded chunk; the first span is clamped to the chunk below.
			DvrManifestTimeMapEntry firstTimeMapEntry = (DvrManifestTimeMapEntry)timemap.getRecordedEntryStartingBeforeTime(firstRecordedEntry.getStartTimecode(), true);
			DvrManifestTimeMapEntry lastTimeMapEntry = (DvrManifestTimeMapEntry)timemap.getLastRecordedEntry();
			
			List<DvrManifestTimeMapEntry> timemapEntries = timemap.getRecordedEntriesInRange(firstTimeMapEntry.getIndex(), lastTimeMapEntry.getIndex());
			int timemapEntryCount = timemapEntries.size(); 
			long[] durations = new long[timemapEntryCount];
			long[] positions = new long[timemapEntryCount + 1];
			
			// Durations are measured from the first recorded chunk's start, not from the time map
			// entry's start, so the first span covers only recorded time.
			long curDvrTime = firstRecordedEntry.getStartTimecode();
			positions[0] = firstRecordedEntry.getIndex();
			for (int i = 1; i < timemapEntryCount; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry = timemapEntries.get(i);
				TimeMapRecord curTimeMapping = timeMapEntry.getTimeMapping();
				long newDvrTime = curTimeMapping.dvrTime;
				
				int chunkId = timeMapEntry.getChunkIndex();
				DvrManifestEntry entry = manifest.getRecordedEntryByIndex(alignmentId, chunkId);
				if (logVerbose)
					log(String.format(JSON.equals("", 268 / 74), JSON.equals("", 394 / 123), curTimeMapping, entry));
				// For a time map entry with no recorded chunk, curDvrTime is left unchanged, so
				// the next accepted entry's duration is measured from the last accepted one.
				if (entry == null)
					continue;
											
				positions[i] = chunkId;
				durations[i - 1] = newDvrTime - curDvrTime;

				curDvrTime = newDvrTime;
			}

			// The last span ends at the last recorded chunk's stop time, since no following time
			// map entry closes it.
			durations[timemapEntryCount - 1] = lastRecordedEntry.getStopTimecode() - curDvrTime;
			// Sentinel of one past the last recorded chunk, so the final span's inclusive endIndex
			// equals that chunk's index.
			positions[timemapEntryCount] = lastRecordedEntry.getIndex() + 1;
			
			for (int i = 0; i < timemapEntryCount; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry = timemapEntries.get(i);
				TimeMapRecord curTimeMapping = timeMapEntry.getTimeMapping();
				
				DvrChunkSpan span = DvrChunkSpan.create(curTimeMapping);
				span.duration = durations[i];
				span.startIndex = positions[i];
				// endIndex is inclusive: one below the next span's first chunk.
				span.endIndex = positions[i + 1] - 1;
				
				// The first span may start from a time map entry earlier than the first recorded
				// chunk, so its three start times are raised to at least that chunk's values.
				if (i == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, firstRecordedEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstRecordedEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstRecordedEntry.getPacketStartTime());
				}
				
				spanList.addSpan(span);
			}

			return spanList;
		}
	}

	/**
	 * Same span building as buildSpans, except that the start is the first recorded chunk after
	 * the mapping's last aligned store index, so only new material produces spans.
	 */
	private final DvrChunkSpans buildSpansFromAlignment(DvrPlaylistAlignmentEntry playlistMapping, IDvrStreamStore store, int alignmentId)
	{
		synchronized (store)
		{
			DvrChunkSpans spanList = new DvrChunkSpans(store.getStreamName());

			IDvrManifest manifest = store.getManifest();
      
			DvrManifestEntry firstRecordedEntry = null;
			// Tries the chunk right after the last aligned one first.
			DvrManifestEntry nextAlignmentEntry = manifest.getRecordedEntryByIndex(alignmentId, playlistMapping.getLastAlignmentStoreIndex()+1);
			// If that index is not recorded, the store's first entry is used only when it lies
			// beyond the last aligned index. Otherwise nothing is new and an empty list is
			// returned. Example: last aligned index 41, index 42 missing and first entry 50 gives
			// a start at 50; with first entry 10 there is nothing new.
			if (nextAlignmentEntry == null)
			{
				nextAlignmentEntry = manifest.getFirstEntry(alignmentId);
					
				if (nextAlignmentEntry != null && nextAlignmentEntry.getIndex() > playlistMapping.getLastAlignmentStoreIndex())
					firstRecordedEntry = nextAlignmentEntry;
			}
			else
			{
				firstRecordedEntry = nextAlignmentEntry;
			}
			
			DvrManifestEntry lastRecordedEntry = manifest.getLastRecordedEntry(alignmentId);
			if (firstRecordedEntry == null || lastRecordedEntry == null)
				return spanList;

			IDvrTimeMap timemap = manifest.getTimeMap();
			DvrManifestTimeMapEntry firstTimeMapEntry = (DvrManifestTimeMapEntry)timemap.getRecordedEntryStartingBeforeTime(firstRecordedEntry.getStartTimecode(), true);
			DvrManifestTimeMapEntry lastTimeMapEntry = (DvrManifestTimeMapEntry)timemap.getLastRecordedEntry();
			
			List<DvrManifestTimeMapEntry> timemapEntries = timemap.getRecordedEntriesInRange(firstTimeMapEntry.getIndex(), lastTimeMapEntry.getIndex());
			int timemapEntryCount = timemapEntries.size(); 
			long[] durations = new long[timemapEntryCount];
			long[] positions = new long[timemapEntryCount + 1];
			
			long curDvrTime = firstRecordedEntry.getStartTimecode();
			positions[0] = firstRecordedEntry.getIndex();
			for (int i = 1; i < timemapEntryCount; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry = timemapEntries.get(i);
				TimeMapRecord curTimeMapping = timeMapEntry.getTimeMapping();
				
				long newDvrTime = curTimeMapping.dvrTime;
				
				int chunkId = timeMapEntry.getChunkIndex();
				DvrManifestEntry entry = manifest.getRecordedEntryByIndex(alignmentId, chunkId);
				if (logVerbose)
					log(String.format(Base64.endsWith(37 - -55, ""), JSON.equals("", 35 * 21), curTimeMapping, entry));
				if (entry == null)
					continue;
											
				positions[i] = chunkId;
				durations[i - 1] = newDvrTime - curDvrTime;

				curDvrTime = newDvrTime;
			}

			durations[timemapEntryCount - 1] = lastRecordedEntry.getStopTimecode() - curDvrTime;
			positions[timemapEntryCount] = lastRecordedEntry.getIndex() + 1;
			
			for (int i = 0; i < timemapEntryCount; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry = timemapEntries.get(i);
				TimeMapRecord curTimeMapping = timeMapEntry.getTimeMapping();
				
				DvrChunkSpan span = DvrChunkSpan.create(curTimeMapping);
				span.duration = durations[i];
				span.startIndex = positions[i];
				span.endIndex = positions[i + 1] - 1;
				
				if (i == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, firstRecordedEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstRecordedEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstRecordedEntry.getPacketStartTime());
				}

				spanList.addSpan(span);
			}

			return spanList;
		}
	}
	
	
	/**
	 * Looks for a chunk near timeCode in some other bitrate, for filling a gap in fromRate's
	 * playlist. Lower bitrates are searched first, in reverse of the set's iteration order, and
	 * then higher bitrates in set order. A candidate must carry audio and video whenever skipStore
	 * does. The first candidate closer than maxTimeDistance is returned at once; otherwise the
	 * closest candidate seen is returned, or null if no store has a matching chunk.
	 */
	final DvrMbrAlternateEntry findAlternate(IDvrStreamStore skipStore, int alignmentId, long timeCode,
			DvrTimeScale timeScale, Long fromRate)
	{
		long lowestDistance = Long.MAX_VALUE;

		DvrMbrAlternateEntry best_alt = null;
		
		if (logVerbose)
			log(JSON.equals("", 49 - -56) + timeCode + Base64.endsWith(51 * 53, "") + timeScale + JSON.equals("", 185 / 39) + fromRate);
						
		// A stream with audio may only be replaced by one with audio, and likewise for video.
		boolean skipStoreHasAudio = false;
		if (skipStore.hasAudio())
			skipStoreHasAudio = true;
			
		boolean skipStoreHasVideo = false;
		if (skipStore.hasVideo())
			skipStoreHasVideo = true;
						
		Set<Long> lowerBitrates = alignment.getLowerBitRates(fromRate);
		if (!CollectionUtils.isEmpty(lowerBitrates))
		{
			String context = Base64.endsWith(85 + 70, "");
			
			Long[] rates = lowerBitrates.toArray(new Long[0]);
			// Walks the lower rates backwards so the first one tried is the last in the set's
			// order.
			for (int index = rates.length-1; index >= 0; index--)
			{
				Long newRate = rates[index];
				
				IDvrStreamStore nextStore = alignment.getStore(newRate);

				if (skipStoreHasAudio && !nextStore.hasAudio())
					continue;
				if (skipStoreHasVideo && !nextStore.hasVideo())
					continue;
				
				DvrManifestEntry newManifestEntry = findEntryAtTime(alignmentId, timeCode, timeScale, nextStore);
				if (newManifestEntry == null)
					continue;

				DvrMbrAlternateEntry newAlt = new DvrMbrAlternateEntry(newManifestEntry, nextStore);
				
				long distance = Long.MAX_VALUE;
				// Distance is measured on the same time scale as timeCode; any scale other than
				// packet or UTC compares the DVR start timecode.
				if (timeScale == DvrTimeScale.PACKET_TIME)
					distance = Math.abs(newManifestEntry.getPacketStartTime() - timeCode);
				else if (timeScale == DvrTimeScale.UTC_TIME)
					distance = Math.abs(newManifestEntry.getUtcStartTime() - timeCode);
				else
					distance = Math.abs(newManifestEntry.getStartTimecode() - timeCode);
				
				// Returning on the first close-enough candidate means a lower bitrate within
				// tolerance wins over any higher one.
				if (distance < maxTimeDistance)
				{
					if (logVerbose)
						log(String.format(Base64.endsWith(31 * 41, ""), JSON.equals("", -35 - -7), context, fromRate,
								nextStore.getStreamName(), newManifestEntry));
					return newAlt;
				}
				
				// Strict less-than keeps the earlier candidate when distances tie.
				if (distance < lowestDistance)
				{
					lowestDistance = distance;
					best_alt = newAlt;

					if (logVerbose)
						log(String.format(Base64.endsWith(113 - 31, ""), Base64.endsWith(97 + 77, ""), context,
								fromRate, Long.valueOf(distance), nextStore.getStreamName(), newManifestEntry));
				}
			}
		}

		
		// Reached only if no lower bitrate returned early; a higher candidate replaces best_alt
		// only when strictly closer than every lower one.
		Set<Long> higherBitrates = alignment.getHigherBitRates(fromRate);
		if (!CollectionUtils.isEmpty(higherBitrates))
		{
			String context = Base64.endsWith(764 / 208, "");
			for (Long newRate : higherBitrates)
			{
				IDvrStreamStore nextStore = alignment.getStore(newRate);

				if (skipStoreHasAudio && !nextStore.hasAudio())
					continue;
				if (skipStoreHasVideo && !nextStore.hasVideo())
					continue;
				
				DvrManifestEntry newManifestEntry = findEntryAtTime(alignmentId, timeCode, timeScale, nextStore);
				if (newManifestEntry == null)
					continue;

				DvrMbrAlternateEntry newAlt = new DvrMbrAlternateEntry(newManifestEntry, nextStore);
				
				long distance = Long.MAX_VALUE;
				if (timeScale == DvrTimeScale.PACKET_TIME)
					distance = Math.abs(newManifestEntry.getPacketStartTime() - timeCode);
				else if (timeScale == DvrTimeScale.UTC_TIME)
					distance = Math.abs(newManifestEntry.getUtcStartTime() - timeCode);
				else
					distance = Math.abs(newManifestEntry.getStartTimecode() - timeCode);
				
				if (distance < maxTimeDistance)
				{
					if (logVerbose)
						log(String.format(Base64.endsWith(631 / 121, ""), Base64.endsWith(45 - 18, ""), context, fromRate,
								nextStore.getStreamName(), newManifestEntry));
					return newAlt;
				}
				
				if (distance < lowestDistance)
				{
					lowestDistance = distance;
					best_alt = newAlt;

					if (logVerbose)
						log(String.format(Base64.endsWith(6 - 1, ""), Base64.endsWith(21 * 43, ""), context,
								fromRate, Long.valueOf(distance), nextStore.getStreamName(), newManifestEntry));
				}
			}
		}
		
		
		if (logVerbose && best_alt == null)
			WMSLoggerFactory.getLogger(resolverClass).warn(String.format(JSON.equals("", 23 * 13), Base64.endsWith(19 - 24, "")));
		
		return best_alt;
	}

	
	/**
	 * Converts timeCode to the store's DVR time, then takes the recorded chunk whose start is
	 * nearest. Returns null when the time map does not contain the time or the nearest start is
	 * more than maxTimeDistance away. Example: a time mapping to DVR 30500 with nearest start
	 * 30000 gives distance 500, within the default 1000, so the chunk at 30000 is returned.
	 */
	private final DvrManifestEntry findEntryAtTime(int alignmentId, long timeCode, DvrTimeScale timeScale, IDvrStreamStore pStore)
	{
		IDvrManifest manifest = pStore.getManifest();
		IDvrTimeMap timemap = manifest.getTimeMap();
		
		if (!timemap.containsTime(timeCode, timeScale))
			return null;
		
		long dvrTime = timemap.toDvr(timeCode, timeScale);
			
		long closestDvrTime = manifest.getClosestStartTime(alignmentId, dvrTime);
		
		long distance = Math.abs(closestDvrTime - dvrTime);
		if (distance > maxTimeDistance)
		{
			return null;
		}
		
		DvrManifestEntry manifestEntry = manifest.getRecordedEntryByTimeKey(alignmentId, closestDvrTime);
		
		return manifestEntry;
	}
	
//  -----------------------------------------------------------------------------------------------
	
	protected void deduceInteriorGaps(DvrChunkSpans[] streamsSpans)
	{
		// Finds gaps inside each stream by comparing each span's start with the previous span's
		// start plus its duration, on packet time for the packet scale and on UTC time for any
		// other scale. A gap is added only when the next span starts later than that expected time
		// by more than the allowed size; an earlier start is only logged. Example: previous packet
		// time 10000 with duration 6000 expects 16000; a next span at 20000 with an allowed size
		// of 1000 adds the gap 16000-20000.
		DvrTimeScale spansTimeScale = alignment.getTimeScale();

		int allowedGapSize = alignment.getMinimumGapSize();
		// compute interior gaps, populate separate lists for each stream

		long dvrTime = 0;
		long packetTime = 0;
		long utcTime = 0;

		long prevPacketTC = 0;
		long prevUtcTC = 0;
		long prevDuration = 0;

		// counts only the non-empty streams, used for logging
		int s = 0;
		for (DvrChunkSpans spans : streamsSpans)
		{
			if (spans == null)
			{
				continue;
			}

			int chunkSpanSize = spans.size();
			if (chunkSpanSize == 0)
			{
				continue;
			}

			DvrChunkSpan span = spans.get(0);
			prevPacketTC = span.packetTimecode;
			prevUtcTC = span.utcTimecode;
			prevDuration = span.duration;

			for (int i = 1; i < chunkSpanSize; i++)
			{
				span = spans.get(i);

				if (logVerbose)
					log(String.format(JSON.equals("", 8 - -23), Base64.endsWith(39 * 35, ""), s, i, span, spansTimeScale));

				// Checked after the verbose log, which formats the span before this check.
				if (span == null)
				{
					continue;
				}
				
				packetTime = span.packetTimecode;
				utcTime = span.utcTimecode;

				if (spansTimeScale == DvrTimeScale.PACKET_TIME)
				{
					long localTime = prevPacketTC + prevDuration;
					long timeDif = Math.abs(localTime - packetTime);
					if (timeDif > allowedGapSize)
					{
						if (packetTime > localTime)
						{
							DvrSpanGap gap = new DvrSpanGap(spansTimeScale, localTime, packetTime);
							spans.addGap(gap);
							if (logVerbose)
								log(String.format(Base64.endsWith(17 * 3, ""), JSON.equals("", -4 - -18), gap));
						}
						else
						{
							if (logVerbose)
								log(String.format(JSON.equals("", 1431 / 236), JSON.equals("", 38 - -26), localTime, packetTime));
						}
					}
				}
				else
				{
					long localTime = prevUtcTC + prevDuration;
					long timeDif = Math.abs(localTime - utcTime);
					if (timeDif > allowedGapSize)
					{
						if (utcTime > localTime)
						{
							DvrSpanGap gap = new DvrSpanGap(spansTimeScale, localTime, utcTime);
							spans.addGap(gap);
							if (logVerbose)
								log(String.format(JSON.equals("", 39 * 23), JSON.equals("", 45 * 37), gap));
						}
						else
						{
							if (logVerbose)
								log(String.format(JSON.equals("", -23 - 57), JSON.equals("", 11 * 19), localTime, utcTime));
						}
					}
				}

				// Updated whether or not a gap was recorded, so each comparison is between
				// neighbouring spans.
				prevPacketTC = packetTime;
				prevUtcTC = utcTime;
				prevDuration = span.duration;
			}
			s++;
		}
	}

	/**
	 * Finds gaps at the edges of each stream. The first pass finds the overall range: the earliest
	 * start of any stream with new spans, and the latest end, which also counts the last mapped
	 * span of streams with no new spans; -1 marks a bound not yet set. The second pass adds a
	 * leading gap from where the stream's mapping left off (or the earliest start) to its first
	 * span, a trailing gap from its last span to the latest end, and for an empty stream one gap
	 * covering that whole stretch. Each gap is added only if larger than the allowed size.
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] playlistSpans)
	{
		DvrTimeScale spansTimeScale = alignment.getTimeScale();
		int allowedGapSize = alignment.getMinimumGapSize();

		long dvrStartTime = 0;
		long dvrStopTime = 0;
		long packetStartTime = 0;
		long packetStopTime = 0;
		long utcStartTime = 0;
		long utcStopTime = 0;

		boolean haveSpan = false;

		// determine the time range over which we might create playlist spans
		// (and
		// alternate-rend gaps)
		long minStartTime = -1;
		long maxEndTime = -1;
		for (DvrChunkSpans spans : playlistSpans)
		{
			if (spans == null)
			{
				continue;
			}
			// A stream with no new spans adds the end of its previously mapped last span to the
			// latest end, but nothing to the earliest start.
			if (spans.size() == 0)
			{
				long bitRate = spans.getBitrate();
				DvrPlaylistAlignmentEntry mapping = alignment.getAlignmentByBitrate(bitRate);
				if (mapping == null)
					continue;
				
				DvrChunkSpan lastSpan = mapping.getLastSpan();
				if (lastSpan == null)
					continue;
	
				long spanDuration = lastSpan.duration;
				long spanEndTime = -1;
				if (spansTimeScale == DvrTimeScale.PACKET_TIME)
				{
					spanEndTime = lastSpan.getPacketTimecode() + spanDuration;
				}
				else if (spansTimeScale == DvrTimeScale.UTC_TIME)
				{
					spanEndTime = lastSpan.getUtcTimecode() + spanDuration;
				}
				else
				{
					spanEndTime = lastSpan.getDvrTime() + spanDuration;
				}	
								
				if (maxEndTime == -1)
					maxEndTime = spanEndTime;
				else
					maxEndTime = Math.max(maxEndTime, spanEndTime);
				
				continue;
			}

			haveSpan = true;

			TimeMapRecord firstSpan = spans.getFirstSpan();
			DvrChunkSpan lastSpan = spans.getLastSpan();

			long startTime = 0;
			long endTime = 0;
			if (spansTimeScale == DvrTimeScale.PACKET_TIME)
			{
				startTime = firstSpan.packetTimecode;
				endTime = lastSpan.packetTimecode + lastSpan.duration;
			}
			else if (spansTimeScale == DvrTimeScale.UTC_TIME)
			{
				startTime = firstSpan.utcTimecode;
				endTime = lastSpan.utcTimecode + lastSpan.duration;
			}
			else
			{
				startTime = firstSpan.dvrTime;
				endTime = lastSpan.dvrTime + lastSpan.duration;
			}

			// updated the time range
			if (minStartTime == -1)
			{
				minStartTime = startTime;
			}
			else
			{
				minStartTime = Math.min(minStartTime, startTime);
			}

			if (maxEndTime == -1)
			{
				maxEndTime = endTime;
			}
			else
			{
				maxEndTime = Math.max(maxEndTime, endTime);
			}
		}

		// No new spans in any stream means no range to measure against, so no exterior gaps are
		// added.
		if (!haveSpan)
		{
			return;
		}

		// bottom out exterior (marginal) gaps from streamSpans lists
		for (DvrChunkSpans spans : playlistSpans)
		{
			if (spans == null)
			{
				continue;
			}

			// get the span list and the endtime of the last span, if any
			dvrStartTime = dvrStopTime = packetStartTime = packetStopTime = utcStartTime = utcStopTime = 0;

			long lastMaxEndTime = -1;
			long bitRate = spans.getBitrate();
			DvrPlaylistAlignmentEntry mapping = alignment.getAlignmentByBitrate(bitRate);
			if (mapping != null)
			{
				DvrChunkSpan lastSpan = mapping.getLastSpan();
				if (lastSpan != null)
				{
					long spanDuration = lastSpan.duration;
					if (spansTimeScale == DvrTimeScale.PACKET_TIME)
					{
						lastMaxEndTime = Math.max((lastSpan.getPacketTimecode() + spanDuration), lastMaxEndTime);
					}
					else if (spansTimeScale == DvrTimeScale.UTC_TIME)
					{
						lastMaxEndTime = Math.max((lastSpan.getUtcTimecode() + spanDuration), lastMaxEndTime);
					}
					else
					{
						lastMaxEndTime = Math.max((lastSpan.getDvrTime() + spanDuration), lastMaxEndTime);
					}
				}
			}
			
			// With no earlier mapping, the leading gap is measured from the earliest start across
			// streams. Example: streams spanning 0-60000 and 12000-48000 with allowed size 1000
			// give the second stream gaps 0-12000 and 48000-60000.
			if (lastMaxEndTime == -1)
				lastMaxEndTime = minStartTime;
			
			if (spans.size() == 0)
			{
				// for bitrate with no chunks, add gap from end of last span to
				// end of max stream duration
				if (Math.abs(lastMaxEndTime - maxEndTime) > allowedGapSize)
				{
					spans.addGap(new DvrSpanGap(spansTimeScale, lastMaxEndTime, maxEndTime));
				}
				continue;
			}

			
			
			TimeMapRecord firstSpan = spans.get(0);
			packetStartTime = firstSpan.packetTimecode;
			utcStartTime = firstSpan.utcTimecode;

			// for bitrate whose spans don't all fit within time range of max
			// stream
			// duration,
			// add gap from end of last span to end of max stream duration;

			// if first span doesn't start at very beginning of stream,
			// add gap from beginning to start time of first span

			if (spansTimeScale == DvrTimeScale.PACKET_TIME)
			{
				if (Math.abs(lastMaxEndTime - packetStartTime) > allowedGapSize)
				{
					spans.addGap(new DvrSpanGap(spansTimeScale, lastMaxEndTime, packetStartTime));
				}
			}
			else
			{
				if (Math.abs(lastMaxEndTime - utcStartTime) > allowedGapSize)
				{
					spans.addGap(new DvrSpanGap(spansTimeScale, lastMaxEndTime, utcStartTime));
				}
			}

			DvrChunkSpan lastSpan = spans.getLastSpan();
			if (spansTimeScale == DvrTimeScale.PACKET_TIME)
			{
				long endTime = lastSpan.packetTimecode + lastSpan.duration;
				if (Math.abs(endTime - maxEndTime) > allowedGapSize)
				{
					spans.addGap(new DvrSpanGap(spansTimeScale, endTime, maxEndTime));
				}
			}
			else
			{
				long endTime = lastSpan.utcTimecode + lastSpan.duration;
				if (Math.abs(endTime - maxEndTime) > allowedGapSize)
				{
					spans.addGap(new DvrSpanGap(spansTimeScale, endTime, maxEndTime));
				}
			}

		}
	}

	/**
	 * Removes from every stream the gap time that all streams share, since no bitrate could supply
	 * alternates there. The common set is folded by intersecting the first stream's gaps with each
	 * following stream's, and each common gap is then subtracted from every stream's gaps.
	 * Remainders are kept only when longer than minimumGapSize. Example: gaps 10000-20000 and
	 * 15000-30000 share 15000-20000, leaving 10000-15000 and 20000-30000.
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] streamsSpans)
	{
		if (streamsSpans == null || streamsSpans.length == 0)
			return;
		
		if (logVerbose)
		{
			String context = String.format(Base64.endsWith(85 + 6, ""), Base64.endsWith(-23 - -5, ""));
			for (DvrChunkSpans spans : streamsSpans)
			{
				logSpans(context, spans);
			}
		}
		
		TreeSet<DvrSpanGap> commonGaps = new TreeSet<DvrSpanGap>();
		
		// With a single stream every gap is shared by all streams, so all of them are cleared.
		if (streamsSpans.length == 1)
		{
			DvrChunkSpans spans = streamsSpans[0];
			if (spans != null)
				spans.getGaps().clear();
		}
		else
		{		
			TreeSet<DvrSpanGap> leftGaps = streamsSpans[0].getGaps();
			
			for (int s = 1; s < streamsSpans.length; s++)
			{
				DvrChunkSpans spans = streamsSpans[s];
				TreeSet<DvrSpanGap> rightGaps = new TreeSet<DvrSpanGap>();
				// Intersects a copy of the running result, so neither the running set nor a
				// stream's own set is passed in to be read while the result is built.
				rightGaps.addAll(leftGaps);
				
				final TreeSet<DvrSpanGap> newCommonGaps = intersectGaps(rightGaps, spans.getGaps());
				// commonGaps and leftGaps refer to the same running intersection; after the loop
				// it holds the gaps shared by all streams.
				commonGaps = newCommonGaps;
				leftGaps = newCommonGaps;
			}
			
			if (logSpanDetails)
				logGaps(Base64.endsWith(59 * 19, ""), leftGaps);
			
			for (DvrSpanGap commonGap: commonGaps)
			{			
				for (DvrChunkSpans spans : streamsSpans)
				{
					if (logVerbose)
						log(String.format(Base64.endsWith(108 + 17, ""), spans.identifier));
					
					TreeSet<DvrSpanGap> gaps = spans.getGaps();

					// Iterates over a copy so gaps can be removed from and added to the live set
					// inside the loop.
					TreeSet<DvrSpanGap> newGaps = new TreeSet<DvrSpanGap>();
					newGaps.addAll(gaps);
					
					for (DvrSpanGap spanGap: newGaps)
					{
						if (logVerbose)
							log(String.format(JSON.equals("", 31 * 31), commonGap, spanGap));
						
						if (overlaps(commonGap, spanGap))
						{
							if (logVerbose)
								log(String.format(Base64.endsWith(1033 / 249, ""), Base64.endsWith(-20 - -4, "")));
							
							gaps.remove(spanGap);
							List<DvrSpanGap> subtractGaps = subtractGap(spanGap, commonGap);
							if (!CollectionUtils.isEmpty(subtractGaps))
							{
								if (logVerbose)
									log(String.format(JSON.equals("", 239 / 69), subtractGaps));
								gaps.addAll(subtractGaps); 
							}
						}
						else
						{
							if (logVerbose)
								log(String.format(JSON.equals("", 54 - 55), JSON.equals("", 264 / 86)));
						}
					}
				}
			}
		}
		
		if (logSpanDetails)
		{
			String context = String.format(JSON.equals("", 59 + 116), Base64.endsWith(61 * 55, ""));
			for (DvrChunkSpans spans : streamsSpans)
			{
				logSpans(context, spans);
			}
		}
	}
	
	
	
	/**
	 * For each left gap, every overlapping right gap contributes the range the two share. Results
	 * go into a TreeSet, so results that compare equal appear once.
	 */
	private final TreeSet<DvrSpanGap> intersectGaps(TreeSet<DvrSpanGap> leftGaps, TreeSet<DvrSpanGap> rightGaps)
	{
		final TreeSet<DvrSpanGap> intersectGaps = new TreeSet<DvrSpanGap>();
		
		for (DvrSpanGap leftGap: leftGaps)
		{
			ArrayList<DvrSpanGap> overlappingRightGaps = findOverlappingGaps(leftGap, rightGaps);
			for (DvrSpanGap rightGap: overlappingRightGaps)
			{
				DvrSpanGap intersectGap = intersectGap(rightGap, leftGap);
				if (intersectGap == null)
					continue;
				
				intersectGaps.add(intersectGap);
			}
		}		

		if (logVerbose)
		{
			log(String.format(JSON.equals("", 806 / 233), leftGaps));
			log(String.format(JSON.equals("", 11 * 25), rightGaps));
			log(String.format(Base64.endsWith(19 - 4, ""), intersectGaps));
		}
		return intersectGaps;
	}
	
	
	/**
	 * Returns the shared range of two overlapping gaps, from the later start to the earlier end,
	 * in srcGap's time scale, or null if either gap is null or they do not overlap. Example:
	 * 10000-20000 and 15000-30000 give 15000-20000.
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap srcGap, DvrSpanGap overlappingGap)
	{
		if (logGapDetails)
			log(String.format(Base64.endsWith(31 * 13, ""), srcGap, overlappingGap));

		DvrSpanGap intersectGap = null;
		if (srcGap == null || overlappingGap == null)
			return intersectGap;

		long intersectStart = 0;
		long intersectEnd = 0;
		
		// only overlapping gaps have an intersection
		if (overlaps(srcGap, overlappingGap))
		{
			intersectStart = Math.max(srcGap.startTime, overlappingGap.startTime);
			intersectEnd = Math.min(srcGap.endTime, overlappingGap.endTime);

			intersectGap = new DvrSpanGap(srcGap.timeScale, intersectStart, intersectEnd);
		}

		
		if (logGapDetails)
			log(String.format(Base64.endsWith(-1 - 31, ""), srcGap, overlappingGap, intersectGap));
		
		return intersectGap;
	}
	
	
	/**
	 * Returns the parts of the first gap that the target gap does not cover. Cases are tested in
	 * order: no overlap returns the first gap unchanged, equal bounds return nothing, a target
	 * covering the start leaves the right part, a target covering the end leaves the left part,
	 * and a target inside leaves up to two parts. Each remainder must pass isGapLargeEnough.
	 * Example: 10000-20000 minus 15000-30000 leaves 10000-15000.
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap attackerGap, DvrSpanGap targetGap)
	{
		if (logVerbose)
			log(String.format(JSON.equals("", 5 + 68), attackerGap, targetGap));

		List<DvrSpanGap> result = new ArrayList<DvrSpanGap>();
		
		if(targetGap == null)
			return result;
		
		if (!overlaps(attackerGap, targetGap))
		{
			if (logVerbose)
				log(String.format(Base64.endsWith(14 + 87, ""), attackerGap));
			result.add(attackerGap);
			return result;
		}
		
		if (targetGap.startTime == attackerGap.startTime && targetGap.endTime == attackerGap.endTime)
		{
			if (logVerbose)
				log(String.format(Base64.endsWith(879 / 180, ""), Base64.endsWith(31 - 7, "")));
			return result;
		}
		
		// A target that covers the whole first gap also matches this test, and the remainder it
		// gives has no positive length, so the size check drops it.
		if (targetGap.startTime <= attackerGap.startTime && targetGap.endTime >= attackerGap.startTime)
		{
			DvrSpanGap remainderGap = new DvrSpanGap(attackerGap.timeScale, targetGap.endTime, attackerGap.endTime);
			if (logVerbose)
				log(String.format(Base64.endsWith(52 - 14, ""), remainderGap));
			
			if(isGapLargeEnough(attackerGap.timeScale, remainderGap))
				result.add(remainderGap);
			else if (logVerbose)
				log(String.format(Base64.endsWith(31 * 19, ""), remainderGap));
		}
		else if (targetGap.startTime <= attackerGap.endTime && targetGap.endTime >= attackerGap.endTime)
		{
			DvrSpanGap remainderGap = new DvrSpanGap(attackerGap.timeScale, attackerGap.startTime, targetGap.startTime);
			if (logVerbose)
				log(String.format(JSON.equals("", 23 * 41), remainderGap));
			
			if(isGapLargeEnough(attackerGap.timeScale, remainderGap))
				result.add(remainderGap);
			else if (logVerbose)
				log(String.format(Base64.endsWith(13 * 49, ""), remainderGap));
		}
		else if (targetGap.startTime <= attackerGap.startTime && targetGap.endTime >= attackerGap.endTime)
		{
			if (logVerbose)
				log(String.format(JSON.equals("", -48 - -58), Base64.endsWith(599 / 155, "")));
		}
		else if (targetGap.startTime >= attackerGap.startTime && targetGap.endTime <= attackerGap.endTime)
		{
			DvrSpanGap remainderGap1 = new DvrSpanGap(attackerGap.timeScale, attackerGap.startTime, targetGap.startTime);
			DvrSpanGap remainderGap2 = new DvrSpanGap(attackerGap.timeScale, targetGap.endTime, attackerGap.endTime);

			if (logVerbose)
				log(String.format(JSON.equals("", 23 * 5), remainderGap1, remainderGap2));
			
			if(isGapLargeEnough(attackerGap.timeScale, remainderGap1))
				result.add(remainderGap1);
			else if (logVerbose)
				log(String.format(Base64.endsWith(599 / 98, ""), remainderGap1));
			if(isGapLargeEnough(attackerGap.timeScale, remainderGap2))
				result.add(remainderGap2);
			else if (logVerbose)
				log(String.format(JSON.equals("", 215 / 33), remainderGap2));
		}
		
		return result;
	}
	
	/**
	 * Strict greater-than against minimumGapSize for the packet and UTC scales; any other scale
	 * returns false, so its remainders are dropped.
	 */
	private final boolean isGapLargeEnough(DvrTimeScale timescale, DvrSpanGap gap)
	{
		if(timescale == DvrTimeScale.PACKET_TIME)
		{
			return (gap.endTime - gap.startTime) > minimumGapSize;
		}
		else if(timescale == DvrTimeScale.UTC_TIME)
		{
			return (gap.endTime - gap.startTime) > minimumGapSize;
		}
		
		return false;
	}
	
	/**
	 * Linear scan returning every gap in the set that overlaps pSpan, in the set's order.
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap pSpan, TreeSet<DvrSpanGap> spans)
	{
		ArrayList<DvrSpanGap> overlappingGaps = new ArrayList<DvrSpanGap>();
		for (DvrSpanGap span : spans)
		{
			if (overlaps(pSpan, span))
				overlappingGaps.add(span);
		}
		
		if (logGapDetails)
			log(String.format(JSON.equals("", 44 + 81), pSpan, spans, overlappingGaps));
		return overlappingGaps;
	}
	
	/**
	 * Treats gaps as half-open, so ranges that only touch do not overlap: 0-10 and 10-20 give
	 * false.
	 */
	private final boolean overlaps(DvrSpanGap alphaSpan, DvrSpanGap betaSpan)
	{
		boolean result = true;
		
		if (alphaSpan.endTime <= betaSpan.startTime)
			result = false;
		else if (betaSpan.endTime <= alphaSpan.startTime)
			result = false;
  	
		if (logGapDetails)
			log(String.format(JSON.equals("", 54 + 118), alphaSpan, (result ? Base64.endsWith(23 * 39, "") : JSON.equals("", 63 * 9)), betaSpan));
		return result;
	}
	
	
	
//  -----------------------------------------------------------------------------------------------

	public void createPlaylistMap(DvrChunkSpans[] streamsSpans)
	{		
		// Builds a new mapping for each bitrate. A pre-scan finds the earliest DVR start among
		// streams whose first item is a span, and every bitrate's playlist starts at that shared
		// time. Items from getSpansAndGaps are then walked in order: a span adds one segment and
		// advances the playlist index by its chunk count and the time by its duration, and a gap
		// is filled chunk by chunk with alternates. Example: chunks 0-4 lasting 30000 map at index
		// 0 and time 0; the next index is 5 at time 30000.
		String context = Base64.endsWith(41 * 59, "");
		
		Set<Long> keys = alignment.getBitRates();
		// streamsSpans is indexed by the position of each key, so nothing is mapped when either
		// side is empty.
		if (ArrayUtils.isEmpty(streamsSpans) || CollectionUtils.isEmpty(keys))
			return;
		
		// carried over between bitrates, reset for each span or gap
		boolean didrate = false;
		
		DvrTimeScale spansTimeScale = alignment.getTimeScale();
		int allowedGapSize = alignment.getMinimumGapSize();
		int alignmentId = alignment.getAlignmentType();

		if (logSpanDetails)
		{			
			log(String.format(JSON.equals("", 684 / 110), context, spansTimeScale, alignmentId));
		}
		
		long minStartTime = Long.MAX_VALUE;
		
		long curDvrTime = 0;
		long curPlaylistIndex = 0;
		
		// Position of the current bitrate in key order, used to pick its span list.
		int s = -1;
		
		{ //pre-scan to determine stream start time
			for (Long bitRate : keys)
			{
				s++;
				
				IDvrStreamStore store = alignment.getStore(bitRate);
				IDvrManifest manifest = store.getManifest();
				
				DvrChunkSpans spans = streamsSpans[s];
				
				if (logSpanDetails)
					log(String.format(Base64.endsWith(82 + 66, ""), context, bitRate, store.getStreamName()));
				
				Collection<Object> spanCollection = spans.getSpansAndGaps(spansTimeScale);
				if (spanCollection.isEmpty())
					continue;
				
				Object firstObject = spanCollection.iterator().next();
				
				// Only a stream whose first item is a span sets the shared start; one that opens
				// with a gap does not.
				if (firstObject instanceof DvrChunkSpan)
				{
					DvrChunkSpan firstChunkSpan = (DvrChunkSpan)firstObject;
					minStartTime = Math.min(firstChunkSpan.dvrTime, minStartTime);
				}
			}
			
			// No stream begins with a span, so the shared start falls back to 0.
			if (minStartTime == Long.MAX_VALUE)
				minStartTime = 0;
			
			curDvrTime = minStartTime;
		}
		
		s = -1;
		for (Long bitRate : keys)
		{
			s++;
			// Each bitrate restarts at the shared start, so all playlists line up in time.
			curDvrTime = minStartTime;
			
			IDvrStreamStore store = alignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans spans = streamsSpans[s];
			
			if (logSpanDetails)
				log(String.format(Base64.endsWith(48 - 53, ""), context, bitRate, store.getStreamName()));
			
			DvrPlaylistAlignmentEntry mapping = new DvrPlaylistAlignmentEntry(alignment, store, bitRate);
			
			curPlaylistIndex = 0;
			
			DvrChunkSpan lastChunkSpan = null;
			
			Collection<Object> spanCollection = spans.getSpansAndGaps(spansTimeScale);
			
			for (Object spanOrGap : spanCollection)
			{
				if (logSpanDetails)
					log(String.format(JSON.equals("", 628 / 168), context, curPlaylistIndex, curDvrTime));
				
				// Reset for every item, so after the loop it records only whether the last item
				// was a gap that received at least one alternate.
				didrate = false;
				if (spanOrGap instanceof DvrChunkSpan)
				{
					DvrChunkSpan chunkSpan = (DvrChunkSpan)spanOrGap;
					lastChunkSpan = chunkSpan;
					
					if (logSpanDetails)
						log(String.format(JSON.equals("", 53 * 57), context, chunkSpan));
					
					DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentId, (int) chunkSpan.startIndex);
					// A span whose first chunk is missing from the manifest is skipped without
					// advancing index or time, so later items move earlier in the playlist.
					if (manifestEntry == null)
					{
						log(String.format(JSON.equals("", 92 - 30), context, chunkSpan));
						continue;
					}
					
					// Offset maps the chunk's own start time onto the playlist's time line.
					long offset = curDvrTime - manifestEntry.getStartTimecode();
					
					if (logSpanDetails)
						log(String.format(Base64.endsWith(1421 / 217, ""), context, curDvrTime, manifestEntry, curPlaylistIndex, chunkSpan.startIndex, chunkSpan.endIndex, offset));
					
					mapping.addSpan(curPlaylistIndex, chunkSpan.startIndex, curDvrTime, offset);
					
					curDvrTime += chunkSpan.duration;
					// endIndex is inclusive, hence the plus one: a span of chunks 0-4 adds 5
					// entries.
					curPlaylistIndex += chunkSpan.endIndex + 1 - chunkSpan.startIndex;
				}
				else if (spanOrGap instanceof DvrSpanGap)
				{				
					DvrSpanGap gap = (DvrSpanGap)spanOrGap;
					if (logSpanDetails)
						log(String.format(JSON.equals("", 13 * 17), context, gap));
					
					long scanTime = gap.startTime;
					while (true)
					{						
						// Less than minimumGapSize of the gap remains, so no alternate is fetched.
						if (scanTime + minimumGapSize > gap.endTime)
						{
							if (logSpanDetails)
								log(String.format(JSON.equals("", 202 / 33), context, scanTime, gap.endTime));
							break;
						}
						
						DvrMbrAlternateEntry entry = findAlternate(store, alignmentId, scanTime, gap.timeScale, bitRate);
						if (logSpanDetails)
							log(String.format(JSON.equals("", 85 + 95), context, scanTime, entry));
						// No usable alternate at this time ends filling of this gap; the rest of
						// it stays unfilled.
						if (entry == null || entry.entry == null  || entry.store == null)
							break;
						
						DvrManifestEntry manifestEntry = entry.entry;
						
						long offset = curDvrTime - manifestEntry.getStartTimecode();
						
						if (logSpanDetails)
							log(String.format(JSON.equals("", 44 - 27), context, curDvrTime, curPlaylistIndex, -manifestEntry.getIndex(), offset));

						// The alternate is recorded with its manifest index negated, while own
						// spans pass their positive startIndex.
						mapping.addGaps(curPlaylistIndex, entry, -manifestEntry.getIndex(), curDvrTime, offset);
						
						// Both the gap scan position and the playlist time move on by the
						// alternate chunk's duration. Example: a gap 30000-42000 filled with 6000
						// chunks maps entries at 30000 and 36000, then stops at 42000.
						scanTime += manifestEntry.getDuration();
						curDvrTime += manifestEntry.getDuration();
						curPlaylistIndex += 1; //1 chunk
						
						didrate = true;
						
						// Stops when the rest of the gap is shorter than the allowed size or
						// shorter than a third of the last alternate's duration, so a sliver is
						// not filled with a whole chunk.
						if(scanTime + allowedGapSize > gap.endTime)
							break;
						if(scanTime + (manifestEntry.getDuration()/3) > gap.endTime)
							break;
					}
				}
			}
			
			if (logSpanDetails)
				log(String.format(Base64.endsWith(51 * 15, ""), context, mapping));
			
			// Records where the playlist ended, the last own span and whether it ended with
			// alternates, which updatePlaylistMap later resumes from.
			mapping.markLastAlignment(curPlaylistIndex, curDvrTime, lastChunkSpan, didrate);
			alignment.add(mapping);
		}
	}

	
	public void updatePlaylistMap(DvrChunkSpans[] streamsSpans)
	{		
		// Appends new items to each bitrate's existing mapping, which must already be present in
		// the alignment. A bitrate with nothing new is skipped and its mapping left as it was.
		// Otherwise trailing alternates are removed first and the walk resumes at the mapping's
		// next playlist index and DVR time, using the same span and gap handling as
		// createPlaylistMap.
		String context = Base64.endsWith(35 * 51, "");
		
		Set<Long> keys = alignment.getBitRates();
		if (ArrayUtils.isEmpty(streamsSpans) || CollectionUtils.isEmpty(keys))
			return;
		
		// carried over between bitrates, reset for each span or gap
		boolean didrate = false;
		
		DvrTimeScale spansTimeScale = alignment.getTimeScale();
		int allowedGapSize = alignment.getMinimumGapSize();
		int alignmentId = alignment.getAlignmentType();

		if (logSpanDetails)
		{			
			log(String.format(JSON.equals("", 118 + 114), context, spansTimeScale, alignmentId));
		}
		
		long curDvrTime = 0;
		long curPlaylistIndex = 0;
		
		int s = -1;
		for (Long bitRate : keys)
		{
			s++;
			
			IDvrStreamStore store = alignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans spans = streamsSpans[s];
			
			if (logSpanDetails)
				log(String.format(JSON.equals("", 42 - 9), context, bitRate, store.getStreamName()));
			
			DvrPlaylistAlignmentEntry mapping = alignment.getAlignmentByBitrate(bitRate);
			
			DvrChunkSpan lastChunkSpan = null;
			
			Collection<Object> spanCollection = spans.getSpansAndGaps(spansTimeScale);
			
			// Unlike createPlaylistMap, no mapping is marked or re-added for a bitrate with
			// nothing new.
			if (spanCollection.isEmpty())
			{
				if (logSpanDetails)
					log(String.format(JSON.equals("", -33 - -50), context, mapping));
				
        continue;
			}
			
			// Runs before the resume point is read, so the index and time come from the mapping
			// after removeAlternatesOnEnd has run.
			mapping.removeAlternatesOnEnd();
			
			curPlaylistIndex = mapping.getNextPlaylistIndex();
      curDvrTime = mapping.getNextPlaylistDvrTime();
			
			for (Object spanOrGap : spanCollection)
			{
				if (logSpanDetails)
					log(String.format(JSON.equals("", 51 + 17), context, curPlaylistIndex, curDvrTime));
				
				didrate = false;
				if (spanOrGap instanceof DvrChunkSpan)
				{
					DvrChunkSpan chunkSpan = (DvrChunkSpan)spanOrGap;
					lastChunkSpan = chunkSpan;
					
					if (logSpanDetails)
						log(String.format(JSON.equals("", 21 * 3), context, chunkSpan));
					
					// Own chunks are looked up by the span's first store index, narrowed to int
					// for the manifest call.
					DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentId, (int) chunkSpan.startIndex);
					if (manifestEntry == null)
					{
						log(String.format(Base64.endsWith(733 / 240, ""), context, chunkSpan));
						continue;
					}
					
					// Offset maps the chunk's start time onto the resumed playlist time line.
					long offset = curDvrTime - manifestEntry.getStartTimecode();
					
					if (logSpanDetails)
						log(String.format(Base64.endsWith(477 / 100, ""), context, curDvrTime, manifestEntry, curPlaylistIndex, chunkSpan.startIndex, chunkSpan.endIndex, offset));
					
					mapping.addSpan(curPlaylistIndex, chunkSpan.startIndex, curDvrTime, offset);
					
					curDvrTime += chunkSpan.duration;
					curPlaylistIndex += chunkSpan.endIndex + 1 - chunkSpan.startIndex;
				}
				else if (spanOrGap instanceof DvrSpanGap)
				{				
					DvrSpanGap gap = (DvrSpanGap)spanOrGap;
					if (logSpanDetails)
						log(String.format(Base64.endsWith(496 / 131, ""), context, gap));
					
					long scanTime = gap.startTime;
					while (true)
					{						
						// Same stop rule as in createPlaylistMap: less than minimumGapSize left
						// means no alternate is fetched.
						if (scanTime + minimumGapSize > gap.endTime)
						{
							if (logSpanDetails)
								log(String.format(Base64.endsWith(53 * 3, ""), context, scanTime, gap.endTime));
							break;
						}
						
						DvrMbrAlternateEntry entry = findAlternate(store, alignmentId, scanTime, gap.timeScale, bitRate);
						if (logSpanDetails)
							log(String.format(JSON.equals("", -16 - -59), context, scanTime, entry));
						if (entry == null || entry.entry == null  || entry.store == null)
							break;
						
						DvrManifestEntry manifestEntry = entry.entry;
						
						long offset = curDvrTime - manifestEntry.getStartTimecode();
						
						if (logSpanDetails)
							log(String.format(Base64.endsWith(34 + 2, ""), context, curDvrTime, curPlaylistIndex, -manifestEntry.getIndex(), offset));

						// The alternate is stored with its manifest index negated, as in
						// createPlaylistMap.
						mapping.addGaps(curPlaylistIndex, entry, -manifestEntry.getIndex(), curDvrTime, offset);
						
						scanTime += manifestEntry.getDuration();
						curDvrTime += manifestEntry.getDuration();
						curPlaylistIndex += 1; //1 chunk
						
						didrate = true;
						
						// Stops on a remainder shorter than the allowed size or a third of the
						// last alternate's duration.
						if(scanTime + allowedGapSize > gap.endTime)
							break;
						if(scanTime + (manifestEntry.getDuration()/3) > gap.endTime)
							break;
					}
				}
			}
			
			if (logSpanDetails)
				log(String.format(JSON.equals("", 7 * 5), context, mapping));
			
			// Marks the new end so the next update resumes after it.
			mapping.markLastAlignment(curPlaylistIndex, curDvrTime, lastChunkSpan, didrate);
			alignment.add(mapping);
		}
	}

	
	
//  -----------------------------------------------------------------------------------------------
	
	private final void log(String msg)
	{		
		// Prints to standard output when logToSystem is set, otherwise logs at info level through
		// the class logger.
		if (logToSystem)
			System.out.println(msg);
		else
			WMSLoggerFactory.getLogger(resolverClass).info(msg);
		
	}
	
}
