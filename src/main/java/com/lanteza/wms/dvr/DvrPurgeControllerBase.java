package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Purges the entries of a DVR store that fall out of its DVR window (getDvrStorageWindowSeconds, 0 keeps
 * everything) as the store's current DVR time advances.
 */
public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
	private static final Class<DvrPurgeControllerBase> loggerClass = DvrPurgeControllerBase.class;
	// how much DVR time passes between two purges
	protected static final long PURGE_INTERVAL = 10000;

	protected IDvrStreamStore dvrStore = null;
	// length of the DVR window in milliseconds
	protected long dvrWindowSize = 0;
	// latest DVR time stored
	protected long currentDvrTime = 0;
	// DVR time at which the last purge ran
	protected long lastDvrTimePurgeOccurred = 0;
	// DVR time before which the last purge removed the entries
	protected long lastPurgeTime = 0;
	// DVR time at which the next purge runs
	protected long nextPurgeTime = 0;

	public void init(IDvrStreamStore dvrstore)
	{
		this.dvrStore = dvrstore;
		this.dvrWindowSize = dvrstore.getDvrStorageWindowSeconds() * 1000L;
	}

	public long getCurrentTime()
	{
		return currentDvrTime;
	}

	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	public void setCurrentDvrTime(long currentDvrTime)
	{
		this.currentDvrTime = currentDvrTime;
		if (dvrWindowSize > 0 && currentDvrTime >= nextPurgeTime)
			purge();
	}

	/**
	 * Purge the entries that end before the start of the DVR window, through the stream manager so that
	 * repeater edges purge them too.
	 */
	protected void purge()
	{
		long purgeTime = currentDvrTime - dvrWindowSize;
		nextPurgeTime = currentDvrTime + PURGE_INTERVAL;
		if (purgeTime <= lastPurgeTime)
			return;

		IDvrManifest manifest = dvrStore.getManifest();
		if (manifest == null)
			return;

		lastPurgeTime = purgeTime;
		lastDvrTimePurgeOccurred = currentDvrTime;
		DvrManifestEntryRangeGroup rangeGroup = manifest.getEntriesToPurge(purgeTime);
		if (rangeGroup == null || rangeGroup.isEmpty())
			return;

		WMSLoggerFactory.getLogger(loggerClass).debug("DvrPurgeControllerBase.purge[" + dvrStore.getContextStr() + "]: " + purgeTime + " " + rangeGroup);
		dvrStore.getDvrManager().purgeManifestEntries(dvrStore.getStreamName(), rangeGroup);
	}
}
