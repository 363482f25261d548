package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A DvrChannelManifest that provides access to the stream's DvrManifestTimeMapEntries and time conversions.
 *
 */
public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap {

	private final static Class<DvrTimeMap> logClass = DvrTimeMap.class;
	
	/**
	 * Constructor
	 */
	public DvrTimeMap() {
		super(998, false, 1, 0);
	}

	/**
	 * Return a list of the TimeMap records for the stream
	 * @return a list of the TimeMap records for the stream
	 */
	@Override
	public List<TimeMapRecord> getTimeMap() {
		List<TimeMapRecord> list = new ArrayList<TimeMapRecord>();
		synchronized(this) {
			try {
				Collection<DvrManifestEntry> entries = getRecordedIndexMap().values();
				Iterator<DvrManifestEntry> iter = entries.iterator();
				while(iter.hasNext())
				{
					// only time map entries are collected
					DvrManifestEntry manifestEntry = iter.next();
					if (manifestEntry instanceof DvrManifestTimeMapEntry) {
						DvrManifestTimeMapEntry timemapEntry = (DvrManifestTimeMapEntry) manifestEntry;
						list.add(timemapEntry.getTimeMapping());
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(3*43, ""), Base64.endsWith(49*21, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		
		}
		return list;
	}
	
	/**
	 * Return a list of the current DvrManifestTimeMapEntry records
	 * @return a list of the current DvrManifestTimeMapEntry records
	 */
	@Override
	public List<DvrManifestTimeMapEntry> getTimeMapEntries() {
		List<DvrManifestTimeMapEntry> list = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized(this) {
			try {
				Collection<DvrManifestEntry> entries = getRecordedIndexMap().values();
				Iterator<DvrManifestEntry> iter = entries.iterator();
				while(iter.hasNext())
				{
					// only time map entries are collected
					DvrManifestEntry manifestEntry = iter.next();
					if (manifestEntry instanceof DvrManifestTimeMapEntry) {
						DvrManifestTimeMapEntry timemapEntry = (DvrManifestTimeMapEntry) manifestEntry;
						list.add(timemapEntry);
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 1246/203), Base64.endsWith(64+39, ""), contextStr, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Get all DvrManifestTimeMapEntry records from the specified time onwards.
	 * @param startIndex the first entry to include in the list.
	 * @return the collection of DvrManifestTimeMapEntry objects.
	 */
	@Override
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startIndex) {
		List<DvrManifestTimeMapEntry> list = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized(this) {
			try {
				Collection<DvrManifestEntry> entries = getRecordedTimeMapTail(startIndex, true).values();
				Iterator<DvrManifestEntry> iter = entries.iterator();
				while(iter.hasNext())
				{
					// only time map entries are collected
					DvrManifestEntry manifestEntry = iter.next();
					if (manifestEntry instanceof DvrManifestTimeMapEntry) {
						DvrManifestTimeMapEntry timemapEntry = (DvrManifestTimeMapEntry) manifestEntry;
						list.add(timemapEntry);
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 602/134), JSON.equals("", 18- -25), contextStr, type, startIndex, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Get all DvrManifestTimeMapEntry records for a specific DVR time range.
	 * @param startIndex the first entry to include in the list.
	 * @param endIndex the end of the range (exclusive).
	 * @return the collection of DvrManifestTimeMapEntry objects.
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startIndex,long endIndex) {
		List<DvrManifestTimeMapEntry> list = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized(this) {
			try {
				Collection<DvrManifestEntry> entries = getRecordedTimeSubMap(startIndex, true, endIndex, false).values();
				Iterator<DvrManifestEntry> iter = entries.iterator();
				while(iter.hasNext())
				{
					// only time map entries are collected
					DvrManifestEntry manifestEntry = iter.next();
					if (manifestEntry instanceof DvrManifestTimeMapEntry) {
						DvrManifestTimeMapEntry timemapEntry = (DvrManifestTimeMapEntry) manifestEntry;
						list.add(timemapEntry);
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 37*29), Base64.endsWith(658/159, ""), contextStr, type, startIndex, endIndex, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Maps a UTC timecode to the corresponding DVR time.
	 * @param utcTime the UTC timecode.
	 * @return the DVR time corresponding to the UTC timecode.
	 */
	@Override
	public long utcToDvr(long utcTime) {
		long dvrTime = -1;
		TimeMapRecord timeMapping = getTimeMappingByUtc(utcTime);
		
		if(timeMapping!=null) {
			long diff = utcTime - timeMapping.utcTimecode;
			dvrTime = timeMapping.dvrTime + diff;
		}
		return dvrTime;
	}

	@Override
	public long toDvr(long value, IDvrConstants.DvrTimeScale scale) {
		
		if(scale == IDvrConstants.DvrTimeScale.UTC_TIME) {
			return utcToDvr(value);		
		}
		else if(scale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
			return ptToDvr(value);		
		}
		return value;
	}
	
	/**
	 * Maps a packet timecode to the corresponding DVR time.
	 * 
	 * @param packetTime the packet timecode.
	 * @return the DVR time corresponding to the packet timecode.
	 */
	@Override
	public long ptToDvr(long packetTime) {
		long dvrTime = -1;
		TimeMapRecord timeMapping = getTimeMappingByPacketTime(packetTime);
		
		if(timeMapping!=null) {
			long diff = packetTime - timeMapping.packetTimecode;
			dvrTime = timeMapping.dvrTime + diff;
		}
		return dvrTime;
	}
	
	/**
	 * Maps a DVR timecode to the corresponding  UTC Timecode.
	 * 
	 * @param dvrTime the DVR timecode.
	 * @return the UTC time corresponding to the DVR timecode.
	 */
	@Override
	public long dvrToUtc(long dvrTime) {
		long utcTime = -1;
		TimeMapRecord timeMapping = getTimeMappingByDvrTime(dvrTime);
		
		if(timeMapping!=null) {
			long diff = dvrTime - timeMapping.dvrTime;
			utcTime = timeMapping.utcTimecode + diff;		
		}
		
		return utcTime;
	}
	
	@Override
	public boolean containsTime(long timestamp, IDvrConstants.DvrTimeScale timestampType) {
		TimeMapRecord record = getTimeMapping(timestamp, timestampType);

		return record != null;
	}
	
	/**
	 * Maps a DVR timecode to the corresponding packet timecode.
	 * 
	 * @param dvrTime the DVR timecode.
	 * @return the packet time corresponding to the DVR timecode.
	 */
	@Override
	public long dvrToPt(long dvrTime) {
		long packetTime = -1;
		TimeMapRecord timeMapping = getTimeMappingByDvrTime(dvrTime);
		
		if(timeMapping!=null) {
			long diff = dvrTime - timeMapping.dvrTime;
			packetTime = timeMapping.packetTimecode + diff;		
		}
		
		return packetTime;
	}
	
	/**
	 * Retrieves the {@linkplain TimeMapRecord} for the specific DVR time just before time specified
	 * 
	 * @param dvrTime the DVR time.
	 * @return the mapping corresponding to the DVR timecode.
	 */
	protected TimeMapRecord getTimeMappingByDvrTime(long dvrTime) {
		DvrManifestTimeMapEntry entry = (DvrManifestTimeMapEntry) getRecordedEntryStartingBeforeTime(dvrTime, true);
		return entry.getTimeMapping();
	}
	
	protected TimeMapRecord getTimeMapping(long timestamp, IDvrConstants.DvrTimeScale timestampType) {
		TimeMapRecord timeMapping = null;
		
		if(timestampType==IDvrConstants.DvrTimeScale.DVR_TIME) {
			timeMapping = getTimeMappingByDvrTime(timestamp);
		}
		else if(timestampType==IDvrConstants.DvrTimeScale.PACKET_TIME ) {
			timeMapping = getTimeMappingByPacketTime(timestamp);
		}
		else if(timestampType==IDvrConstants.DvrTimeScale.UTC_TIME) {
			timeMapping = getTimeMappingByUtc(timestamp);
		}
		
		return timeMapping;
	}
	
	/**
	 * Retrieves the {@linkplain TimeMapRecord} for the specific packet timecode time just before time specified
	 * 
	 * @param packetTime the packet timecode time.
	 * @return the mapping corresponding to the packet timecode.
	 */
	protected TimeMapRecord getTimeMappingByPacketTime(long packetTime) {		
		TimeMapRecord prev = null;
		for(DvrManifestEntry record : this.getRecordedEntries()) {
			if(record instanceof DvrManifestTimeMapEntry) {
				TimeMapRecord timeMapping = ((DvrManifestTimeMapEntry)record).getTimeMapping();
				if(timeMapping.getPacketTimecode()>packetTime) {
					break;
				}
				
				prev = timeMapping;
			}
		}
	
		return prev;
	}
	
	/**
	 * Retrieves the {@linkplain TimeMapRecord} for the specific UTC time just before time specified
	 * 
	 * @param utcTime the utc time.
	 * @return the mapping corresponding to the UTC timecode.
	 */
	protected TimeMapRecord getTimeMappingByUtc(long utcTime) {
		
		TimeMapRecord prev = null;
		
		for(DvrManifestEntry record : this.getRecordedEntries()) {
			if(record instanceof DvrManifestTimeMapEntry) {
				TimeMapRecord timeMapping = ((DvrManifestTimeMapEntry)record).getTimeMapping();
				if(timeMapping.getUtcTimecode()>utcTime) {
					break;
				}
				
				prev = timeMapping;
			}
		}
		
		return prev;
	}


}
