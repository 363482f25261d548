package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

/**
 * Writes the manifest of a DVR store to its file system: the main manifest and the manifest of each container.
 */
public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store);

	public void persistMainManifest(boolean overwrite);

	public void persistManifestRecord(List<DvrManifestEntry> manifestRecord);

	public void purgeIndividualManifests(SortedSet<String> containerNames);
}
