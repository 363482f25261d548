package com.lanteza.wms.dvr;

import java.util.List;

/**
 * Notified when a DVR store adds chunks or purges them.
 */
public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamStore store);

	public void postChunkAdded(IDvrStreamStore store);

	public void preChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup removalRanges);

	public void postChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup removalRanges, List<DvrManifestEntry> purgeList);
}
