package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

/**
 * A single DVR recording (one version of a stream): its manifest, its chunks and its recording state.
 */
public interface IDvrStreamStore
{
	public void init();

	public void shutdown();

	public boolean hasVideo();

	public boolean hasAudio();

	public boolean hasData();

	public boolean hasOnMetadata();

	public boolean canRecord();

	public void setCanRecord(boolean canRecord);

	public boolean canPlay();

	public void setCanPlay(boolean canPlay);

	public boolean hasEncryption();

	public void setHasEncryption(boolean hasEncryption);

	public boolean isRecordingPaused();

	public boolean isRecording();

	public boolean isLive();

	public boolean isLoaded();

	public boolean startRecording();

	public boolean pauseRecording();

	public boolean resumeRecording();

	public boolean stopRecording();

	/**
	 * Reset the time mapping, so that recording continues after what is already stored
	 */
	public void reset();

	public DvrChunkStorageInfo storeChunks(int videoPacketDuration, DvrPacketHolder videoChunk,
			int audioPacketDuration, DvrPacketHolder audioChunk,
			int dataPacketDuration, DvrPacketHolder dataChunk);

	public boolean storeOnMetadata(long packetTime, long utcTime, AMFPacket metadataPacket);

	public DvrChunk getDvrChunkAtTime(int type, long dvrRequestedTime);

	public DvrChunk getDvrChunkNearTime(int type, long dvrRequestedTime, long maxSkewMS);

	public DvrChunk getDvrChunkByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByIndex(int chunkType, int chunkIndex);

	public DvrManifestEntry getRecordedEntryByTime(int chunkType, long dvrRequestedTime);

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int chunkType, long dvrRequestedTime, int limit);

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int chunkType, long dvrRequestedTime, int limit);

	public long getClosestStartTime(int chunkType, long dvrRequestedTime);

	public void purgeEntries(DvrManifestEntryRangeGroup location);

	public void addDvrChunkListener(IDvrStoreChunkListener l);

	public void removeDvrChunkListener(IDvrStoreChunkListener l);

	public String getStreamName();

	public String getContextStr();

	public DvrTimeMapper getTimeMapper();

	public IDvrPurgeController getPurgeController();

	public int getDvrStorageWindowSeconds();

	public IDvrChunker getChunker();

	public IDvrFileSystem getFileSystem();

	public WMSProperties getProperties();

	public IApplicationInstance getAppInstance();

	public IDvrManifest getManifest();

	public IDvrStreamManager getDvrManager();

	public void addManifestEntries(List<DvrManifestEntry> manifestEntryList);
}
