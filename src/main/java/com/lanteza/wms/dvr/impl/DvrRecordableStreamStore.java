/*
 * Stream store that can both record and play. It keeps chunk files in a DVR file system under a
 * container path built from the application context and the normalised stream name. An optional
 * interceptor, loaded in init, can refuse chunks before the base store sees them. Storage is set
 * up once and lazily: the file system and manifest writer are created together, and createManifest
 * passes that writer to a persisted manifest. Purging deletes each chunk file in the given entries
 * and then asks the writer to purge the manifests of every container those entries touched.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRecordableStreamStore> selfClass = DvrRecordableStreamStore.class;
	/**
	 * Guards initializeStorageSystem so that the file system and manifest writer are created at
	 * most once per store.
	 */
	protected boolean storageSystemInitialized;
	protected String streamContainer;
	/**
	 * Stays null unless init finds a configured class name, and also when the factory returns
	 * null.
	 */
	private IDvrChunkInterceptorDelegate chunkInterceptor = null;
	
	public DvrRecordableStreamStore(IDvrStreamManager manager, String streamName)
	{
		super(manager, streamName);
		super.canRecord = true;
		super.canPlay = true;
		// The container path is fixed here, so renaming the stream later does not move where its
		// chunks are stored.
		this.streamContainer = this.initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
	}
	
	@Override
	public DvrChunkStorageInfo storeChunks(int videoChunkType, DvrPacketHolder videoPackets, int audioChunkType, DvrPacketHolder audioPackets, int dataChunkType, DvrPacketHolder dataPackets)
	{
		// A veto skips the base store completely and returns storage info marked with -1.
		if(chunkInterceptor != null && !chunkInterceptor.shouldStoreChunk(videoChunkType, videoPackets, audioChunkType, audioPackets, dataChunkType, dataPackets))
		{
			return new DvrChunkStorageInfo(-1L);
		}
		else
		{
			return super.storeChunks(videoChunkType, videoPackets, audioChunkType, audioPackets, dataChunkType, dataPackets);
		}
	}
	
	@Override
	public void init()
	{
		super.init();
		// A missing or empty property leaves chunkInterceptor null, so every chunk goes to the
		// base store.
		String chunkInterceptorClass = super.properties.getPropertyStr(Base64.endsWith(47 - -20, ""), "");
		if(!StringUtils.isEmpty(chunkInterceptorClass))
		{
			chunkInterceptor =  DvrChunkInterceptorFactory.createInstance(this, chunkInterceptorClass);
		}
	}
	
	
	protected void initializeStorageSystem()
	{
		if (!storageSystemInitialized)
		{
			IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();
			
			super.fileSystem = DvrFileSystemFactory.createInstance(appInstance, super.dvrManager.getDvrFileSystemClass(), super.dvrManager.getDvrStorageDir(), this.streamContainer);
				
			super.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, super.manifestPersisterClass,  super.fileSystem, this);
	
			// Creates the storage area only when it is absent.
			if(!super.fileSystem.doesFileSystemExist())
			{
				if(!super.fileSystem.createFileSystem())
				{
					// A failed creation is only logged; the flag below is still set, so creation
					// is not tried again on later calls.
					String errorStr = String.format(Base64.endsWith(115 - 86, ""), Base64.endsWith(32 + 30, ""), this.getContextStr(), super.fileSystem);

					WMSLoggerFactory.getLogger(selfClass).error(errorStr);
				}
			}
			
			storageSystemInitialized = true;
		}
	}	
	
	protected void stopIfMaximumRecordingReached()
	{
		// Recorded duration is read for track type 9 when the stream has video and 8 otherwise.
		// Nothing happens before a manifest exists.
		int pt = 8;
		
		if (this.hasVideo())
			pt = 9;
		
		if (super.manifest == null)
			return;
		
		final long recordedDuration = super.manifest.getRecordedDuration(pt);
		
		// A limit of zero or less disables the check. Example: a limit of 3600 stops recording
		// once the recorded duration exceeds 3,960,000.
		if ((super.maxRecordingLengthSeconds > 0) && (recordedDuration > super.maxRecordingLengthSeconds * 1000 * 1.1)) //10% longer than requested
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.endsWith(25 * 43, ""),  this.getContextStr(), super.maxRecordingLengthSeconds));

			this.stopRecording();
		}

	}	
	
	protected void initPurgeController()
	{
		// Can leave purgeController null when the configured class fails to load or has the wrong
		// type.
		super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
	}
	
	protected String initStreamContainer(IApplicationInstance appInstance, String streamName)
	{
		final String dvrStreamName = normalizeStreamName(streamName);

		return appInstance.getContextStr() + IDvrFileSystem.separator + dvrStreamName;
	}	
	
	/**
	 * Reads the chunk from the relative path stored in the manifest entry's artifact.
	 */
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk chunk = null;
		
		final DvrChunkArtifact artifact = chunkEntry.getDvrArtifact();
		
		final String relativePath = artifact.getPath();
			
		chunk = DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(), relativePath);
		
		return chunk;
	}
	
	public void createManifest() 
	{
		super.manifest = new DvrPersistedManifest(this, super.manifestWriter);
		super.manifest.initialize();
		super.isManifestLoaded = true;
	}
	
	/**
	 * A null collection is ignored; the sorted set collapses duplicate containers.
	 */
	protected void getUniqueContainerSet(final SortedSet<String> containers, final Collection<DvrManifestEntry> entries)
	{
		if(entries == null)
			return;
		
		Iterator<DvrManifestEntry> it = entries.iterator();
		
		while(it.hasNext())
		{
			DvrManifestEntry entry = it.next();
			this.addUniqueContainer(containers, entry);
		}
	}
	
	protected void addUniqueContainer(final SortedSet<String> containers, final DvrManifestEntry entry)
	{
		// Only chunk entries that have an artifact contribute a container.
		if(entry != null && entry instanceof DvrManifestChunkEntry)
		{
			DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) entry;
			DvrChunkArtifact chunkArtifact = chunkEntry.getDvrArtifact();
			
			if(chunkArtifact != null)
			{
				containers.add(chunkArtifact.container);
			}
		}
	}
	
	protected void removeArtifacts(final Collection<DvrManifestEntry> entries)
	{	
		// Does nothing with no entries or no file system.
		if(entries == null || entries.isEmpty() || super.fileSystem == null)
			return;
		
		final Iterator<DvrManifestEntry> it = entries.iterator();
		

		final SortedSet<String> containers = new TreeSet<String>();
		
		// Containers are gathered before any file is deleted, so the manifests are purged once per
		// container after every chunk file is gone.
		this.getUniqueContainerSet(containers, entries);
		
		while(it.hasNext())
		{
			final DvrManifestEntry entry = it.next();
			
			// Skips null entries and entries that are not chunk entries, since only those have
			// files to delete.
			if(entry == null || !(entry instanceof DvrManifestChunkEntry))
				continue;
			
			final DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) entry; 
			final DvrChunkArtifact chunkArt = chunkEntry.getDvrArtifact();
			final String relativePath = chunkArt.getPath();
			
			super.fileSystem.delete(relativePath);
			
		}
		
		super.manifestWriter.purgeIndividualManifests(containers);
	}
	
}
