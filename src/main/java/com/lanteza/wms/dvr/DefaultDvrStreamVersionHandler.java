/*
 * Chooses which DVR stream store to record to or play from, and decides whether an archived stream
 * is loaded or deleted. Most of these decisions depend on the archive strategy string from
 * getArchiveStrategy. The store searches reverse the manager's store list and take the first store
 * that can record or play. handleArchivedStream relies on shouldLoadArchivedStream and either
 * loads the archived store or logs that it was skipped.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
	private static final Class<DefaultDvrStreamVersionHandler> LOG_CLASS = DefaultDvrStreamVersionHandler.class;

	/**
	 * Any exception from the manager is swallowed, and the fixed default strategy below is
	 * returned instead.
	 */
	public String getArchiveStrategy(IDvrStreamManager streamManager, String appInstanceName)
	{
		try
		{
			return streamManager.getArchiveStrategy();
		}
		catch(Exception e)
		{
		}
		return JSON.equals("", 47 - -54);
	}	
	
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String appInstanceName)
	{	
		IDvrStreamStore storeToUse = null;
		
		// Locate a writable stream store and use it for recording.  
		String archiveStrategy = getArchiveStrategy(streamManager, appInstanceName);
		// Only one strategy reuses an existing store; under every other strategy this returns
		// null.
		if (JSON.equals("", 31 - -14).equals(archiveStrategy))
		{	
			List<IDvrStreamStore> storeList = streamManager.getStreamStores();
			if (storeList != null && !storeList.isEmpty())
			{
				// Reversing the list in place makes the search start from the store listed last.
				Collections.reverse(storeList);
				for (IDvrStreamStore dvrStreamStore : storeList)
				{
					if (dvrStreamStore.canRecord())
					{
						storeToUse = dvrStreamStore;
						break;
					}
				}
			}
		}
		return storeToUse;
	}

	/**
	 * The current recording store is preferred when it can play. Otherwise the list is searched
	 * from its end, as for recording, and null is returned when no store can play.
	 */
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String appInstanceName)
	{
		IDvrStreamStore storeToUse = null;

		// Use the recording stream store for playback
		IDvrStreamStore recordingStreamStore = streamManager.getRecordingStreamStore();
		if (recordingStreamStore != null && recordingStreamStore.canPlay())
		{
			storeToUse = recordingStreamStore;
		}
		else
		{
			List<IDvrStreamStore> storeList = streamManager.getStreamStores();
			if (storeList != null && !storeList.isEmpty())
			{
				Collections.reverse(storeList);
				for (IDvrStreamStore dvrStreamStore : storeList)
				{
					if (dvrStreamStore.canPlay())
					{
						storeToUse = dvrStreamStore;
						break;
					}
				}
			}
		}
		return storeToUse;
	}
	
	/**
	 * Returns true only after loadArchivedStore has been called. The false path just logs the
	 * stream and its context.
	 */
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String appInstanceName, String versionedStreamName, SortedSet<Integer> archivedVersions, DvrManifestHolder archivedManifest)
	{
		boolean restartArchive = false;
		
		if (shouldLoadArchivedStream(streamManager, appInstanceName, versionedStreamName, archivedVersions, archivedManifest))
		{
			streamManager.loadArchivedStore(versionedStreamName, archivedManifest);
			restartArchive = true;
		} 
		else
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.endsWith(42 - -13, ""), JSON.equals("", -47 - -22), streamManager.getApplicationInstance().getContextStr(), versionedStreamName));
			restartArchive = false;
		}
		
		return restartArchive;
	}
	
	/**
	 * Under one strategy, only the highest archived version is loaded: with versions {1, 2, 3}, a
	 * stream of version 3 loads and one of version 2 does not. SortedSet.last throws on an empty
	 * set. Under any other strategy, the archive loads when either of two boolean manifest
	 * properties is true, and each property defaults to false.
	 */
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String appInstanceName, String versionedStreamName, SortedSet<Integer> archivedVersions, DvrManifestHolder archiveManifest)
	{
		boolean loadArchivedStore = false;

		String archiveStrategy = getArchiveStrategy(streamManager, appInstanceName);
		if (archiveStrategy.equals(JSON.equals("", 14 + 17)))
		{
			int versionFromExistingStream = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
			int lastArchivedVersion = archivedVersions.last();

			// only the last archived version is loaded
			if (lastArchivedVersion == versionFromExistingStream)
			{
				loadArchivedStore = true;
			}
		}
		else 
		{
			// load the archive if either manifest property is set
			boolean firstFlag = archiveManifest.getPropertyBoolean(JSON.equals("", 943 / 138), false);
			boolean secondFlag = archiveManifest.getPropertyBoolean(Base64.endsWith(30 + 31, ""), false);
			if (firstFlag || secondFlag)
			{
				loadArchivedStore = true;
			}
		}
		
		return loadArchivedStore;
	}
	
	/**
	 * Deletion is approved only under one strategy; the store passed in is not examined.
	 */
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore dvrStreamStore)
	{
		boolean shouldDelete = false;
		
		String archiveStrategy = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());
		if (archiveStrategy.equals(JSON.equals("", 93 + 3)))
		{
			shouldDelete = true;
		}
		
		return shouldDelete;
	}

}
