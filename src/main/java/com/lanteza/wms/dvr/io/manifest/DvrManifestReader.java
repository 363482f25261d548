/*
 * Rebuilds the in-memory DVR manifest from storage. loadManifestFromFileSystem first reads the
 * primary manifest, then reads entry holders for each container the file system lists. Each holder
 * is converted by its type into a chunk, metadata, codec or time-map entry, and each container's
 * batch is added to the manifest. Entries before a stored minimum time are then purged.
 * setVerifyArtifactExistenceOnLoad must be called before loading to take effect, and the getters
 * return the results of the last load.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader
{
	private static final Class<DvrManifestReader> loggerClass = DvrManifestReader.class;
	private IDvrFileSystem fileSystem;
	private IApplicationInstance appInstance;
	/**
	 * Starts as an empty manifest so getManifest never returns null before a load; each load
	 * replaces it.
	 */
	private IDvrManifest manifest = new DvrInternalManifest();
	private DvrManifestHolder mainManifestInfo = null;
	/**
	 * When true, chunk and metadata entries whose artifact file is missing are dropped during
	 * load.
	 */
	private boolean verifyArtifactExistenceOnLoad = true;
	
	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifestInfo;
	}
	
	public void setVerifyArtifactExistenceOnLoad(boolean v)
	{
		verifyArtifactExistenceOnLoad = v;
	}

	/**
	 * Resets state first so results of earlier loads never mix in. Returns true only when every
	 * step finishes; after an exception the manifest may still hold the containers added before
	 * it.
	 */
	public boolean loadManifestFromFileSystem()
	{
		boolean retv = false;
		
		manifest = new DvrInternalManifest();
		mainManifestInfo = null;
		
		try
		{
			// 1. read the main manifest file
			DvrPrimaryManifestParser primaryManifestParser = new DvrPrimaryManifestParser(appInstance, fileSystem);
			mainManifestInfo = primaryManifestParser.retrieveManifest();
			// Without primary manifest info nothing else is loaded, and the manifest stays empty.
			if (mainManifestInfo == null)
				return retv;
			
			// 2. read each container and the contained artifact(s)
			DvrManifestContainerParser manifestContainerParser = new DvrManifestContainerParser(appInstance, fileSystem);
			
			String[] containerNames = fileSystem.listContainers();
			if(containerNames != null && containerNames.length>0)
			{
				List<DvrEntryHolder> holderList = null;
	
				for (int i = 0; i < containerNames.length; i++)
				{
					String containerName = containerNames[i];
					MediaCodecInfoAudio acodec = null;
					MediaCodecInfoVideo vcodec = null;
	
					// 3. each directory correspond to container, the containers contain actual artifacts
					holderList = manifestContainerParser.retrieveContainerManifest(containerName);
					// An unreadable container is skipped, and the remaining containers still load.
					if (holderList == null)
						continue;
	
					DvrManifestEntry entry;
					DvrChunkArtifact artifact;
					List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		
					// we create the artifacts in memory
					// create DVREntry for each artifact
					for(DvrEntryHolder h : holderList)
					{
						// Reset for each holder so a skipped or unknown type cannot re-add the
						// previous holder's entry.
						entry = null;
						acodec = null;
						vcodec = null;
						switch (h.type)
						{
							// Types 8, 9 and 18 all become chunk entries backed by a file
							// artifact; continue here leaves the holder loop and skips the add.
							case 8:
							case 9:
							case 18:
							{
								if (verifyArtifactExistenceOnLoad && !doesArtifactExist(containerName, h.path))
									continue;
								
								artifact = new DvrChunkArtifact(containerName, h.path, h.size);
								entry = new DvrManifestChunkEntry(h.type, h.index, h.start, h.stop, h.packetTime, h.utcTime, artifact);
								
								// Encryption info is attached only when the holder carries an
								// encryption string.
								if (h.encBase64 != null)
								{
									DvrEncryptionInfoHolder encInfo = new DvrEncryptionInfoHolder();
									encInfo.deserializeBase64(h.encBase64);
									((DvrManifestChunkEntry)entry).setEncryptions(encInfo);
								}
								
								break;
							}
							case 0:
							{
								if (verifyArtifactExistenceOnLoad && !doesArtifactExist(containerName, h.path))
									continue;
								
								artifact = new DvrChunkArtifact(containerName, h.path, h.size);
								byte[] b = Base64.decode(h.metadata);
								entry = new DvrManifestOnMetadataEntry(h.index, h.start, h.packetTime, h.utcTime, artifact, b);
								break;
							}
							// Codec entries reference no file, so they skip the existence check;
							// an empty or absent codec string leaves that codec null.
							case 999:
							{
								byte[] b = Base64.decode(h.audioCodec);
								if(b!=null && b.length>0)
								{
									acodec = new MediaCodecInfoAudio();
									acodec.deserialize(b, 0, b.length);
								}
								
								b = Base64.decode(h.videoCodec);
								if(b!=null && b.length>0)
								{
									vcodec = new MediaCodecInfoVideo();
									vcodec.deserialize(b, 0, b.length);
								}
								
								entry = new DvrManifestCodecEntry(h.index, h.start, h.packetTime, h.utcTime, acodec, vcodec);
								break;
							}
							case 998:
							{
								TimeMapRecord timeMapRecord = new TimeMapRecord(h.dvrTime, h.packetTime, h.utcTime, h.name );
								entry = new DvrManifestTimeMapEntry(h.index, h.chunkIndex, h.start, h.packetTime, h.utcTime, timeMapRecord);
								break;
							}
							// Unknown types are logged with the whole holder and not added,
							// because entry stays null.
							default:
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(
										Base64.endsWith(
												45 * 19,
												"") + h);
							}
						}
						
						if (entry != null)
							entryList.add(entry);
					}
		
					// Adds each container's entries as one batch, in the order the file system
					// lists containers.
					manifest.addToManifest(entryList);
				}
			}
		  
			
			// trim the purged range
			long minTime = mainManifestInfo.getPropertyLong(
					JSON.equals(
							"",
							11 * 57), 0);
			
			
			// Purging needs both stored times to be positive and more than 10000 apart. For
			// example, 50000 and 55000 differ by 5000, so nothing is purged; 50000 and 70000
			// differ by 20000, so entries are purged.
			if (minTime > 0)
			{
				long nowTime = mainManifestInfo.getPropertyLong(
						JSON.equals(
								"",
								118 + 68),
						0);
				if (nowTime > 0 && Math.abs(nowTime - minTime) > 10000)
				{
					DvrManifestEntryRangeGroup dveRegions = manifest.getEntriesToPurge(minTime);
					manifest.purgeEntries(dveRegions);
				}
			}
			retv = true;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(
					JSON.equals("", 11 - 3), 
					Base64.endsWith(
							118 + 75,
							"")), e);
			e.printStackTrace();
		}

		return retv;
	}
	
	/**
	 * With no file system this returns false, so with verification on every chunk and metadata
	 * entry is dropped.
	 */
	protected boolean doesArtifactExist(String containerName, String path)
	{
		boolean retv = false;
		if (fileSystem != null)
			retv = fileSystem.exists(containerName, path);
		
		return retv;
	}
	
	

}
