package com.lanteza.wms.dvr;

import java.util.Map;

/**
 * The entries of one channel (chunk type) of a DVR manifest, by index and by time.
 */
public interface IDvrChannelManifest
{
	public Map<Integer, DvrManifestEntry> getIndexMap();

	public DvrManifestEntry getLastRecordedEntry();

	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long beforeTime, boolean includeStartTime);
}
