package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public interface IDvrStreamManager extends ILiveStreamPacketizer {
	
	/**
	 * Retrieves context string.
	 * @return the context string
	 */
	public String getContextStr();
	
	/**
	 * Retrieve the stream base name
	 * @return the base name for the stream
	 */
	public String getStreamBaseName();

	public IApplicationInstance getApplicationInstance();

	
	/**
	 * Retrieves the packetizer name
	 * @return the packetizer name
	 */
	public String getPacketizerName();
	
	/**
	 * Create an array of all stream stores that have been found for this manager and stream.
	 * Note that the array includes that one stream store that may be currently recording.
	 * @return an array of all stream stores.
	 */
	public List<IDvrStreamStore> getStreamStores();
	
	/**
	 * Retrieve the stream store instance corresponding to the specified version.
	 * NULL is returned if there is no stream store corresponding to the specified version.
	 * @param version the desired version.
	 * @return the stream store instance corresponding to the specified version.
	 */
	public IDvrStreamStore getStreamStore(String version);
	
	/**
	 * Returns the highest versioned stream store available. Does not
	 * guarantee that it's readable.
	 * @return the highest versioned stream store
	 */
	public IDvrStreamStore getHighestVersionedStore();

	/**
	 * Retrieve the current number of chunks of data that are available for streaming.
	 * @return the current number of chunks of data that are available for streaming
	 */
	public int getMinimumAvailableChunks();
	
	/**
	 * Set the state of the recording stream store.
	 * This method is for internal use only.  It should only be called within the thread that builds the dvr store (thread space).
	 * @param dvrStreamStore the new state of the recording stream store
	 */
	public void setRecordingStreamStore(IDvrStreamStore dvrStreamStore);
	
	/**
	 * Retrieve the store instance for the active recording.
	 * @return the store instance for the active recording.
	 */
	public IDvrStreamStore getRecordingStreamStore();
	
	/**
	 * Sets the current default stream store for use after the stream has fully recorded or live recording has stopped.
	 * Only updates the default pointer, does not affect any object's access to stores
	 * 
	 * @param streamingStore the new default stream store.
	 */
	public void setDefaultStreamingStore(IDvrStreamStore streamingStore);
	
	/**
	 * Gets the current default stream store for use after the stream has fully recorded or live recording has stopped.
	 * 
	 * @return the default stream store.
	 */
	public IDvrStreamStore getDefaultStreamingStore();


	
	/**
	 * Retrieves the number of seconds that are to be a part of the DVR window.
	 * @return the number of seconds that are to be a part of the DVR window
	 */
	public int getDvrStorageWindowSeconds();
	
	/**
	 * Retrieves the base directory where the DVR content should be stored
	 * @return the base directory where the DVR content should be stored
	 */
	public String getDvrStorageDir();
	
	/**
	 * Retrieve the file system classname.
	 * @return the file system classname.
	 */
	public String getDvrFileSystemClass();
	
	/**
	 * Retrieve the configured archive strategy name.
	 * @return the configured archive strategy name.
	 */
	public String getArchiveStrategy();
	
	/**
	 * Retrieves the shared secret used for encryption when used in conjunction with edge stream repeaters.
	 * @return the shared secret used for encryption when used in conjunction with edge stream repeaters.
	 */
	public String getEncryptionRepeaterSharedSecret();


	/**
	 * Retrieves the encryption information delegate
	 * @return the encryption information delegate
	 */
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	
	/**
	 * Retrieves the configured IDvrStreamVersionHandler implementation.
	 * @return The configured IDvrStreamVersionHandler implementation.
	 */
	public IDvrStreamVersionHandler getStreamVersionHandler();
	
	/**
	 * Sets the IDvrStreamVersionHandler implementation.
	 * @param handler - the implementation of IDvrStreamVersionHandler to set.
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler handler);
	
	/**
	 * This method is invoked when the stream has been reset.
	 */
	public void resetStream();
	
	/**
	 * 
	 * @return true if this stream manager can record a live stream, false otherwise.
	 */
	public boolean canRecord();
	
	/**
	 * Determines whether this stream manager is actively recording a live stream.
	 * @return true if this stream manager is actively recording a live stream.
	 */
	public boolean isRecording();
	public boolean isRecordingPaused();
	
	/**
	 * Starts recording for the active recording versions.
	 * Should be called within the DVR thread space.
	 * @return the recording that was started
	 */
	public IDvrStreamStore startRecording();
	
	/**
	 * Stops recording for the active recording versions.  Can only be called when live recording is active.
	 * Should be called within the DVR thread space.
	 * @return the recording that was stopped
	 */
	public IDvrStreamStore stopRecording();
	
	/**
	 * Pauses recording for the active recording versions.  Can only be called when a live recording is active and not already paused.
	 * Should be called within the DVR thread space.
	 *
	 *
	 * @return the recording to pause
	 */
	public IDvrStreamStore pauseRecording();

	/**
	 * Resumes recording for the active recording versions.  Can only be called when a live recording is active and is paused.
	 * Should be called within the DVR thread space.
	 * @return the recording to resume
	 */
	public IDvrStreamStore resumeRecording();

	
	/**
	 * Loads a stream store for playback with the specified manifest.
	 * @param version The requested version.
	 * @param manifest the manifest for the stream store.
	 * @return THe IDvrStreamStore implementation that was loaded for playback.
	 */
	public IDvrStreamStore loadArchivedStore(String version, DvrManifestHolder manifest);

	
	public void deleteArchivedStore(String version);
	
	/**
	 * Adds the specified manifest entries to the given channel manifest in the active store.
	 * Should be called within the DVR thread space.
	 * @param channel the manifest channel.
	 * @param entry the manifest entries to be added.
	 */
	public void addManifestEntries(String channel, List<DvrManifestEntry> entry);
	
	public void purgeManifestEntries(String channel, DvrManifestEntryRangeGroup rg);
	
	/**
	 * Stores the chunks for all active versions.
	 * @param headerType header type
	 * @param header the header holder
	 * @param metadataType metadata type
	 * @param metadata the metadata holder
	 * @param videoType video type
	 * @param video the video holder
	 * @return the DvrChunkStorageInfo from the most recently constructed object.
	 */
	public DvrChunkStorageInfo storeChunks(int headerType, DvrPacketHolder header, 
			int metadataType, DvrPacketHolder metadata, 
			int videoType, DvrPacketHolder video);
	
	/**
	 * save the most recent metadata since metadata can get out of alignment with the video
	 * @param metadataTimecode - the metadata timecode.  isn't always aligned with video timecodes
	 * @param epoch - the UTC timecode
	 * @param metadata - the new metadata
	 * @returns true if there was an update
	 */
	public boolean storeOnMetadata(long metadataTimecode, long epoch, AMFPacket metadata);
	/**
	 * Adds a DVR store listener to the registered listeners map.
	 * @param listener the listener to add.
	 */
	public void addDvrStoreListener(IDvrStoreListener listener);

	/**
	 * Removes a DVR store listener from the registered listeners map.
	 * @param listener the listener to remove.
	 */
	public void removeDvrStoreListener(IDvrStoreListener listener);

	/**
	 * Adds a DVR recording listener to the registered listeners map.
	 * @param listener the listener to add.
	 */
	public void addDvrRecordingListener(IDvrRecordingListener listener);

	/**
	 * Removes a DVR recording listener from the registered listeners map.
	 * @param listener the listener to remove.
	 */
	public void removeDvrRecordingListener(IDvrRecordingListener listener);


	/**
	 * Notifies the IDvrStoreListeners and IDvrRecordingListeners when a new stream store has been created
	 * indicating that a stream of the specified version is to be stored.  This method is only called for
	 * new stream recordings; not playback only.
	 * @param store the stream store that was created
	 */
	public void notifyDvrStreamStoreCreate(IDvrStreamStore store);
	
	/**
	 * Notifies the IDvrStoreListeners and IDvrRecordingListeners when a stream store has been initialized
	 * successfully and is ready to receive packets for recording or is ready to stream for playback.
	 * @param store the stream store that has been initialized
	 */
	public void notifyDvrStreamStoreInit(IDvrStreamStore store);
	
	/**
	 * Notifies IDvrStoreListeners & IDvrRecordingListeners when a stream store has been destroyed and the
	 * underlying stream store resources are being unloaded.
	 * @param store the stream store that has been destroyed.
	 */
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore store);

	/**
	 * Notifies IDvrStoreListeners when a stream store has been loaded.  ie The internal manifest has been
	 * loaded and the content can be replayed.  Does not guarantee existence of indexes, data files or
	 * streamable content (i.e. may not be fully initialized and ready for streaming).
	 * @param store the stream store that has been loaded.
	 */
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore store);

	/**
	 * Notifies IDvrStoreListeners when a stream store's storage has been deleted.
	 *
	 *
	 * @param store the stream store that has been destroyed.
	 * @param fileSystem the file system implementation used by the stream store.
	 * @param purge a flag indicating whether store content was purged due to request or archive rollover.
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean purge);

	/**
	 * Notifies event listeners that the time of the stream being recorded has been reset.
	 * After a time reset, subsequent packets timestamps will be (purposely) non-contiguous.
	 * @param store IDvrStreamStore instance that experienced the time reset.
	 * @param oldTime the originally requested time value
	 * @param newTime the time value after adjustment (if any).
	 * @param newTimeMapping the TimeMapRecord created as part of the reset.
	 */
	public void notifyTimeReset(IDvrStreamStore store, long oldTime, long newTime, TimeMapRecord newTimeMapping);

	/**
	 * get the metdata items to be sent for repeater connections.
	 * @param metadataItems Metadata items to be sent for repeater connections.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> metadataItems);
	
	/**
	 * get metadata items to be sent for repeater connections scrubbed to the time.
	 * @param metadataItems Metadata items to be sent for repeater connections.
	 * @param timeRequested0Based the relative time index to retrieve.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> metadataItems, long timeRequested0Based);
	
	/**
	 * set the initial manifest for the stream managers.
	 * @param initialVersionStarted the initial version started
	 * @param manifest the manifest
	 */
	public void initialManifest(String initialVersionStarted, IDvrManifest manifest);
	
	/**
	 * signals the end of the initial manifest for the stream managers.
	 * @param initialVersionStarted the initial version started
	 */
	public void initialManifestEnd(String initialVersionStarted);
	
	public void stateChange(String version, DvrStreamStoreState state);
	
	public void addRepeaterHeartBeatItem();

}
