package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

/**
 * Decides which version of a DVR stream is recorded into or played, and what happens to archived versions.
 */
public interface IDvrStreamVersionHandler
{
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String appInstanceName);

	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String appInstanceName);

	public boolean handleArchivedStream(IDvrStreamManager streamManager, String appInstanceName, String versionedStreamName, SortedSet<Integer> archivedVersions, DvrManifestHolder archivedManifest);

	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore dvrStreamStore);
}
