/*
 * Maps playlist positions across DVR stores recorded at different bit rates so that a request
 * against one rendition resolves to the store, store index and time shift that actually hold the
 * data. The constructor pairs bit rates with stores, registers this object as a recording listener
 * on each store, copies the DVR properties of the first store that has an application instance,
 * and picks the time scale. Alignment entries arrive through add(), which files the same object
 * under its stream name and its bit rate. A lookup by index or time first tries the requested
 * stream's own entry. If that entry reports an alternative or its manifest lacks the mapped entry,
 * the lookup asks the subclass's recalculateAlignment to rebuild and then searches lower bit rates
 * nearest-first, then higher ones. recalculateHighwater picks a full or partial rebuild and runs
 * on every lookup by time and on every time reset.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Subclasses supply recalculateAlignment, which is expected to refresh the entries held in the two
 * alignment maps.
 */
public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment {
	
	private static final Class<DvrMbrPlaylistAlignmentBase> loggerClass = DvrMbrPlaylistAlignmentBase.class;
	
	/**
	 * Gap thresholds handed out by getMinimumGapSize, packet-time or UTC depending on timeScale;
	 * the constructor lets DVR properties override both.
	 */
	protected int minimumPacketTimeGapSize = 100;
	protected int minimumUtcTimeGapSize = 750;

	/**
	 * Filled only by add(); looked up by the requested store's stream name.
	 */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();
	/**
	 * Holds the same entries keyed by bit rate, so iteration runs in ascending bit rate, which the
	 * before/after searches rely on; a second entry with an equal bit rate replaces the first here
	 * but not in streamMap.
	 */
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
	/**
	 * Passed as the type argument to the store and manifest lookups; the constructor lowers it to
	 * 8 as soon as one store has no video.
	 */
	protected int alignmentType = 9; 
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	protected String id;
	
	protected boolean doDebug = false;
	protected boolean doAlignmentResolutionDebug = false;
	protected WMSProperties properties = new WMSProperties();
	
	
	/**
	 * The two lists are paired by position, so orderedStores must have at least as many items as
	 * orderedBitRates; a repeated bit rate keeps the store paired last.
	 */
	public DvrMbrPlaylistAlignmentBase(List<Long> orderedBitRates, List<IDvrStreamStore> orderedStores) {
		int i = 0;
		for(Long bitrate : orderedBitRates) {
			this.orderedStores.put(bitrate, orderedStores.get(i++));
		}
		// The id is computed from the stores in ascending bit-rate order, because orderedStores is
		// a TreeMap.
		this.id = DvrMbrAlignmentManager.getInstance().determineId(this.orderedStores.values());
		
		for(IDvrStreamStore store : orderedStores) {
			store.getDvrManager().addDvrRecordingListener(this);
		}
		
		IApplicationInstance apply = null;
		for(IDvrStreamStore store : orderedStores) {
			// Only the first non-null application instance is used for properties; the video check
			// still visits every store.
			if(apply == null) apply = store.getAppInstance();
			if(!store.hasVideo())
				this.alignmentType = 8;
		}
		if(apply != null) {
			WMSProperties wmsprop = apply.getDvrProperties();
			this.properties.putAll(wmsprop);
		}
		// Each property lookup falls back to the field's current value, so the defaults above stay
		// in force when a key is absent.
		this.minimumPacketTimeGapSize = this.properties.getPropertyInt(JSON.equals("", 1543 / 235), this.minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize = this.properties.getPropertyInt(JSON.equals("", -55 - 30), this.minimumUtcTimeGapSize);
		// This is read before doDebug is loaded, so its default is false.
		this.doAlignmentResolutionDebug = this.properties.getPropertyBoolean(Base64.endsWith(34 - 18, ""), this.doDebug);
		this.doDebug = this.properties.getPropertyBoolean(JSON.equals("", 41 * 29), this.doDebug);
		// UTC alignment is forced only when this property is true; otherwise DvrMbrUtils chooses
		// from the stores themselves.
		boolean useUtcAlignment = this.properties.getPropertyBoolean(JSON.equals("", 745 / 120), false);
		if(useUtcAlignment) {
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}else{
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(orderedStores);
		}
		
	}
	
	public WMSProperties getProperties() {return properties;}

	public synchronized void add(DvrPlaylistAlignmentEntry playlistAlignmentEntry) {
		this.streamMap.put(playlistAlignmentEntry.getStreamName(), playlistAlignmentEntry);
		this.sortedMap.put(playlistAlignmentEntry.getBitRate(), playlistAlignmentEntry);
	}

	public synchronized DvrPlaylistAlignmentEntry get(String streamName) {
		return this.streamMap.get(streamName);
	}
	
	public synchronized int size() {
		return this.streamMap.size();
	}

	/**
	 * Walks entries in ascending bit rate and stops at the store's stream, giving every lower
	 * rendition; if the stream has no entry, all entries are returned.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store) {
		List<DvrPlaylistAlignmentEntry> alignments = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry alignment : this.sortedMap.values()) {
			if (alignment.getStreamName().equals(store.getStreamName()))
				break;
			alignments.add(alignment);
		}

		return alignments;
	}

	/**
	 * Returns entries after the store's stream in ascending bit rate; if the stream has no entry,
	 * the list is empty.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store) {
		boolean found = false;
		List<DvrPlaylistAlignmentEntry> alignments = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry alignment : this.sortedMap.values()) {
			if (alignment.getStreamName().equals(store.getStreamName())) {
				found = true;
				continue;
			}

			if (found)
				alignments.add(alignment);
		}

		return alignments;
	}

	/**
	 * Requires add() to have registered an entry under the store's stream name, since the result
	 * comes straight from that entry.
	 */
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index) {
		if(this.doDebug) {
			synchronized (this) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.equals("", 254 / 60), store.getStreamName(), index));
				for (DvrPlaylistAlignmentEntry alignment : this.sortedMap.values()) {
					logStoreManifest(alignment.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(86 + 14, "") + alignment);
				}
			}
		}

		DvrPlaylistAlignmentEntry alignment = this.get(store.getStreamName());
		return alignment.getPlaylistIndex(index);
	}

	/**
	 * startTime carries a store index here, not a time; if the stream has no entry, the result
	 * keeps the requested index with no corrected store and a zero shift.
	 */
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index) {
		long startTime = index;
		long timeShift = 0;
		IDvrStreamStore correctedStore = null;

		if(this.doDebug) {
			synchronized (this) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.equals("", 41 + 79), store.getStreamName(), index));
				for (DvrPlaylistAlignmentEntry alignment : this.sortedMap.values()) {
					logStoreManifest(alignment.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.equals("", 103 - 73) + alignment);
				}
			}
		}
		// A partial rebuild runs first when the index lies beyond an entry's last playlist index,
		// so the lookups below see fresh mappings.
		this.recalculateIfMissingEntry(index);

		DvrPlaylistAlignmentEntry alignment = this.get(store.getStreamName());
		if(alignment != null) {
			boolean mustSearch = alignment.hasAlternative(index);
			if(!mustSearch) {
				startTime = alignment.getStoreIndex(index);
				timeShift = alignment.getStoreDelta(index);
				correctedStore = store;
				// A negative mapped index skips the manifest check, and the result then keeps this
				// store with that negative index.
				if(startTime >= 0) {
					DvrManifestEntry entry = correctedStore.getRecordedEntryByIndex(this.alignmentType, (int)startTime);
					if(entry == null) {
						if(this.doDebug)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.equals("", 33 - 35), index, store.getStreamName(), startTime));
						// The mapped entry is gone from the manifest, so alignment is partially
						// rebuilt and the fields are reset before the cross-rendition search.
						mustSearch = true;
						this.recalculateAlignment(false);
						startTime = -1;
						timeShift = 0;
						correctedStore = null;
					}
					
				}
			}

			if(mustSearch) {
				// Tries the nearest lower bit rate first, then higher ones, and takes the first
				// entry that holds the index.
				DvrPlaylistAlignmentEntry bestAlignment = this.findAlignmentByIndex(store, index);
				if(bestAlignment != null) {
					correctedStore = bestAlignment.getStore();
					startTime = bestAlignment.getStoreIndex(index);
					timeShift = bestAlignment.getStoreDelta(index);

					DvrManifestEntry entry = correctedStore.getRecordedEntryByIndex(this.alignmentType, (int)startTime);
					if(this.doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(59 * 57, ""), index, correctedStore, startTime, timeShift, entry));
					// Even a matching alternative yields no store when its manifest lacks the
					// mapped index, leaving startTime -1 and a zero shift.
					if(entry == null) {
						correctedStore = null;
						startTime = -1;
						timeShift = 0;
					}
				}else {
					if(this.doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(31 * 63, ""), store, index));
				}
			}
		}

		DvrMbrAlignedEntry dvrAlignedEntry = new DvrMbrAlignedEntry(store, index, correctedStore, startTime, timeShift);
		if(this.doAlignmentResolutionDebug || this.doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.equals("", 76 + 28), store.getStreamName(), index, dvrAlignedEntry));	
		return dvrAlignedEntry;
	}

	/**
	 * index stays -1 and the shift stays zero when the stream has no entry, because startTime is
	 * still the requested time.
	 */
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time) {
		long startTime = time;
		int index = -1;
		IDvrStreamStore correctedStore = null;

		if(this.doDebug) {
			synchronized (this) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.equals("", 101 + 118), store.getStreamName(), time));
				for (DvrPlaylistAlignmentEntry alignment : this.sortedMap.values()) {
					logStoreManifest(alignment.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.equals("", 71 + 89) + alignment);
				}
			}
		}
		this.recalculateHighwater();

		DvrPlaylistAlignmentEntry alignment = this.get(store.getStreamName());
		if(alignment != null) {
			boolean mustSearch = alignment.hasAlternativeByTime(time);
			if(!mustSearch) {
				startTime = alignment.getStoreAdjustedTime(time);
				DvrManifestEntry entry = store.getRecordedEntryByTime(this.alignmentType, startTime);
				if(entry == null) {
					// Allows a near miss: if the adjusted time is 10000 and the closest start time
					// is 10320, the 320 difference is under 500, so the entry at 10320 is used,
					// while startTime stays 10000.
					long correctedTime = store.getClosestStartTime(this.alignmentType, startTime);
					long timeDiff = Math.abs(correctedTime-startTime);
					if(timeDiff < 500)
						entry = store.getRecordedEntryByTime(this.alignmentType, correctedTime);
				}

				if(entry != null) {
					correctedStore = store;
					index = entry.getIndex();
				}else {
					if(this.doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.equals("", 13 * 13), time, store.getStreamName(), startTime));
					mustSearch = true;
					// No entry near the adjusted time, so alignment is partially rebuilt and the
					// other renditions are searched.
					this.recalculateAlignment(false);
					correctedStore = null;
				}
			}

			if(mustSearch) {
				DvrPlaylistAlignmentEntry bestAlignment = this.findAlignmentByTime(store, time);
				if(bestAlignment != null) {
					startTime = bestAlignment.getStoreAdjustedTime(time);
					correctedStore = bestAlignment.getStore();
					DvrManifestEntry entry = correctedStore.getRecordedEntryByTime(this.alignmentType, startTime);
					if(entry == null) {
						correctedStore = null;
						index = -1;
					}else{
						index = entry.getIndex();
					}
					if(this.doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(-50 - 4, ""), time, correctedStore, startTime, entry));
				}else {
					if(this.doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.equals("", 457 / 81), store, time));
				}
			}
		}

		// The shift is the requested time minus the store-adjusted time: a request for 60000 that
		// maps to 59800 carries 200.
		DvrMbrAlignedEntry dvrAlignedEntry = new DvrMbrAlignedEntry(store, time, correctedStore, index, (time-startTime));
		if(this.doAlignmentResolutionDebug || this.doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(87 + 82, ""), store.getStreamName(), time, dvrAlignedEntry));	
		return dvrAlignedEntry;
	}

	/**
	 * Runs only in debug mode and always reads channel 9, whatever alignmentType is.
	 */
	private final void logStoreManifest(IDvrStreamStore store) {
		if(this.doDebug) {
			DvrChannelManifest manifest = store.getManifest().getManifestChannel(9);
			DvrManifestEntry firstEntry = manifest.getFirstEntry();
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry();

			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.equals("", -43 - -57), store.getStreamName(), firstEntry.getIndex(), lastEntry.getIndex(), firstEntry, lastEntry));
		}
	}

	/**
	 * recalculateFull is never set, so a detected gap always triggers a partial rebuild.
	 */
	private final void recalculateIfMissingEntry(long index) {
		boolean gapDetected = false;
		boolean recalculateFull = false;

		DvrPlaylistAlignmentEntry[] entries;
		synchronized (this) {
			// Copies the entries under the lock so the per-entry checks below run without holding
			// this object's monitor.
			entries = this.sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}

		if (entries.length > 1) {
			for (DvrPlaylistAlignmentEntry alignment : entries) {
				// A gap means the index is past an entry's last playlist index and that entry
				// cannot resolve it; a single entry never counts.
				if (index > alignment.getLastPlaylistIndex() && !alignment.hasEntry(index)) {
					gapDetected = true;
					break;
				}
			}
		}

		if (gapDetected)
			this.recalculateAlignment(recalculateFull);
	}

	/**
	 * A full rebuild takes precedence; the partial check runs only when no full rebuild is needed.
	 */
	public void recalculateHighwater() {
		if (this.needsFullRebuild())
			this.recalculateAlignment(true);
		else if (this.needsRecalculated())
			this.recalculateAlignment(false);
	}

	public abstract void recalculateAlignment(boolean isFullRecalculation);	

	/**
	 * Fewer than two entries never need recalculating.
	 */
	public boolean needsRecalculated() {
		boolean needsRecalculation = false;
		boolean isChanging = false;
		DvrPlaylistAlignmentEntry[] entries;

		synchronized (this) {
			entries = this.sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if (entries.length <= 1)
				return false;
		}

		for (int i = 0; i < entries.length; i++) {
			DvrPlaylistAlignmentEntry aEntry = entries[i];
			// isChanging and needsRecalculation stay set once set, so a gap-ended entry and a
			// drift over 500 from different entries still return true together.
			if (aEntry.endedOnGap())
				isChanging = true;
			long aDiff = aEntry.getDeltaSinceLastAlignment(this.alignmentType);

			if (Math.abs(aDiff) > 500)
				needsRecalculation = true;
			if (isChanging && needsRecalculation)
				return true;

			for (int j = i + 1; j < entries.length; j++) {
				DvrPlaylistAlignmentEntry bEntry = entries[j];
				long bDiff = bEntry.getDeltaSinceLastAlignment(this.alignmentType);

				// Any pair drifting apart by more than 100 also forces a rebuild: deltas of 40 and
				// 180 differ by 140.
				if (Math.abs(aDiff - bDiff) > 100)
					return true;
			}
		}

		return false;
	}

	/**
	 * A full rebuild is needed once some entry's last alignment point no longer resolves in its
	 * store's manifest.
	 */
	public boolean needsFullRebuild() {
		DvrPlaylistAlignmentEntry[] entries;

		synchronized (this) {
			entries = this.sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if (entries.length <= 1)
				return false;
		}

		for (int i = 0; i < entries.length; i++) {
			DvrPlaylistAlignmentEntry alignment = entries[i];
			long index = alignment.getLastAlignmentStoreIndex();

			try {
				DvrManifestEntry entry = alignment.getStore().getManifest().getManifestChannel(this.alignmentType).getRecordedEntryByIndex((int)index);
				if (entry == null)
					return true;
			} catch (Exception e) {
			}
		}

		return false;
	}

	/**
	 * Lower bit rates are reversed so the nearest lower rendition is tried first; higher ones are
	 * tried in ascending order only when none below matches.
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentByIndex(IDvrStreamStore store, long index) {
		DvrPlaylistAlignmentEntry correctedAlignment = null;

		// move backwards
		List<DvrPlaylistAlignmentEntry> alignmentsBefore = this.getAlignmentsBefore(store);
		if (!alignmentsBefore.isEmpty()) {
			// check back
			Collections.reverse(alignmentsBefore);
			correctedAlignment = this.findEntryByIndex(index, alignmentsBefore);
		}

		if (correctedAlignment == null) {
			// else go forward
			List<DvrPlaylistAlignmentEntry> alignmentsAfter = this.getAlignmentsAfter(store);
			if (!alignmentsAfter.isEmpty()) {
				correctedAlignment = this.findEntryByIndex(index, alignmentsAfter);
			}

		}

		return correctedAlignment;
	}

	private final DvrPlaylistAlignmentEntry findAlignmentByTime(IDvrStreamStore store, long time) {
		DvrPlaylistAlignmentEntry correctedAlignment = null;

		// move backwards
		List<DvrPlaylistAlignmentEntry> alignmentsBefore = this.getAlignmentsBefore(store);
		if (!alignmentsBefore.isEmpty()) {
			// check back
			Collections.reverse(alignmentsBefore);
			correctedAlignment = this.findEntryByTime(time, alignmentsBefore);
		}

		if (correctedAlignment == null) {
			// else go forward
			List<DvrPlaylistAlignmentEntry> alignmentsAfter = this.getAlignmentsAfter(store);
			if (!alignmentsAfter.isEmpty()) {
				correctedAlignment = this.findEntryByTime(time, alignmentsAfter);
			}
		}

		return correctedAlignment;
	}

	/**
	 * Returns the first entry in list order that holds the time, or null.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByTime(long time, List<DvrPlaylistAlignmentEntry> alignments) {
		DvrPlaylistAlignmentEntry correctedAlignment = null;
		for (DvrPlaylistAlignmentEntry corrected : alignments) {
			if (corrected.hasEntryByTime(time)) {
				correctedAlignment = corrected;
				break;
			}
		}
		return correctedAlignment;
	}

	/**
	 * Returns the first entry in list order that holds the index, or null.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByIndex(long index, List<DvrPlaylistAlignmentEntry> alignments) {
		DvrPlaylistAlignmentEntry correctedAlignment = null;
		for (DvrPlaylistAlignmentEntry corrected : alignments) {
			if (corrected.hasEntry(index)) {
				correctedAlignment = corrected;
				break;
			}
		}
		return correctedAlignment;
	}

	/**
	 * Recording state changes are ignored; only timeReset triggers alignment work.
	 */
	@Override
	public void recordingReset(IDvrStreamStore store) {}

	@Override
	public void recordingStopped(IDvrStreamStore store) {}

	@Override
	public void recordingStarted(IDvrStreamStore store) {}

	@Override
	public void recordingPaused(IDvrStreamStore store) {}

	@Override
	public void recordingResumed(IDvrStreamStore store) {}

	@Override
	public void timeReset(IDvrStreamStore store, long timecode, long wallclock, TimeMapRecord timeMapRecord) {
		this.recalculateHighwater();
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public int getAlignmentType() {
		return this.alignmentType;
	}
	
	/**
	 * Returns the map's live key view, which reflects later changes to orderedStores.
	 */
	@Override
	public synchronized Set<Long> getBitRates() {
		return this.orderedStores.keySet();
	}
	
	@Override
	public synchronized Set<Long> getLowerBitRates(Long bitRate) {
		// headMap excludes bitRate itself; copying into a TreeSet detaches the result from the
		// map.
		SortedMap<Long,IDvrStreamStore> storeSubMap = this.orderedStores.headMap(bitRate);
		Set<Long> bitrateSet = storeSubMap.keySet();
		Set<Long> newbitrateSet = new TreeSet<Long>();
		newbitrateSet.addAll(bitrateSet);
		return newbitrateSet;
	}
	
	@Override
	public synchronized Set<Long> getHigherBitRates(Long bitRate) {
		// tailMap includes bitRate, so it is removed from the copy to leave only strictly higher
		// rates.
		SortedMap<Long,IDvrStreamStore> storeSubMap = this.orderedStores.tailMap(bitRate);
		Set<Long> bitrateSet = storeSubMap.keySet();
		Set<Long> newbitrateSet = new TreeSet<Long>();
		newbitrateSet.addAll(bitrateSet);
		newbitrateSet.remove(bitRate);
		return newbitrateSet;
	}
	
	@Override
	public synchronized IDvrStreamStore getStore(Long bitRate) {
		return this.orderedStores.get(bitRate);
	}
	
	@Override
	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitrate) {
		return this.sortedMap.get(bitrate);
	}

	@Override
	public IDvrConstants.DvrTimeScale getTimeScale() {
		return this.timeScale;
	}
	
	@Override
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale) {
		this.timeScale = timeScale;
	}

	/**
	 * The threshold follows the current time scale, which setTimeScale can change after
	 * construction.
	 */
	@Override
	public int getMinimumGapSize() {
		if(this.timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return this.minimumUtcTimeGapSize;
		else
			return this.minimumPacketTimeGapSize;
	}
}
