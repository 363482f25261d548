package com.lanteza.wms.dvr;

import java.util.List;

/**
 * The manifest of a DVR store: the entries of each of its channels (8 audio, 9 video, 18 data, 0 onMetadata,
 * 999 codecs, 998 time map), looked up by channel type.
 */
public interface IDvrManifest
{
	public void initialize();

	/**
	 * Called when the state of the store changed, so that a persisted manifest can write it out again
	 */
	public void refreshManifest();

	public void addToManifest(List<DvrManifestEntry> manifestEntryList);

	public void importManifest(IDvrManifest manifest, boolean persist);

	public byte[] serialize(boolean skipEntries);

	public void deserialize(byte[] bytes);

	public DvrManifestEntryRangeGroup getEntriesToPurge(long purgeTime);

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup location);

	public boolean hasVideo();

	public boolean hasAudio();

	public boolean hasData();

	public boolean hasOnMetadata();

	public DvrChannelManifest getManifestChannel(int type);

	public IDvrTimeMap getTimeMap();

	public long getDvrTime(int type);

	public int getNextChunkIndex();

	public int getNextCodecIndex();

	public int getNextMetadataIndex();

	public int getNextTimeMapIndex();

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime);

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey);

	public DvrManifestEntry getFirstEntry(int type);

	public DvrManifestEntry getLastRecordedEntry(int type);

	public long getClosestStartTime(int type, long timecode);

	public long getRecordedDuration(int type);

	public long expandStartTime(int type, long startTime);

	public long expandEndTime(int type, long endTime);

	public int getNumberLiveEntries(int type, long timecode);

	public int getNumberRecordedEntries(int type, long startTime, long endTime);

	public List<DvrManifestEntry> getLiveEntries(int type, long timecode);

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long timecode, int limit);

	public List<DvrManifestEntry> getRecordedEntries(int type);

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime);

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime);

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit);
}
