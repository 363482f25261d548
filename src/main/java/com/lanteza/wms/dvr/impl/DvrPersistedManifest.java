package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

/**
 * The manifest of a recordable store: held in memory and written to the store's file system by its
 * IDvrManifestPersister, entry by entry as they are added, and the main manifest as the store's state changes.
 */
public class DvrPersistedManifest extends DvrManifestBase
{
	protected IDvrManifestPersister persister;

	public DvrPersistedManifest(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		super();
		this.persister = persister;
		setContextStr(store.getContextStr());
	}

	@Override
	public void initialize()
	{
		if (persister != null)
			persister.persistMainManifest(false);
	}

	@Override
	public void refreshManifest()
	{
		if (persister != null && !isManifestRefreshDisabled)
			persister.persistMainManifest(true);
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> manifestEntryList)
	{
		super.addToManifest(manifestEntryList);
		if (persister != null)
			persister.persistManifestRecord(manifestEntryList);
	}

	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup location)
	{
		List<DvrManifestEntry> purged = super.purgeEntries(location);
		// the main manifest holds the time of the last purge
		refreshManifest();
		return purged;
	}
}
