package com.lanteza.wms.dvr;

import java.util.List;

/**
 * The time mappings of a DVR stream, and the conversions between DVR, packet and UTC time.
 */
public interface IDvrTimeMap extends IDvrChannelManifest
{
	public List<TimeMapRecord> getTimeMap();

	/**
	 * @return the entries of the time map (DvrManifestTimeMapEntry) from the start to the end index
	 */
	@SuppressWarnings("rawtypes")
	public List getRecordedEntriesInRange(int startIndex, int endIndex);

	public List<DvrManifestTimeMapEntry> getTimeMapEntries();

	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startIndex);

	public long utcToDvr(long utcTime);

	public long ptToDvr(long packetTime);

	public long dvrToUtc(long dvrTime);

	public long dvrToPt(long dvrTime);

	public long toDvr(long value, IDvrConstants.DvrTimeScale scale);

	public boolean containsTime(long timestamp, IDvrConstants.DvrTimeScale timestampType);
}
