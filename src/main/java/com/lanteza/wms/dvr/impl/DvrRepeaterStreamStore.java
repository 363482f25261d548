/*
 * A DVR stream store that can play but not record. The constructor fixes its capability flags. The
 * storage, purge, chunk-retrieval and artifact-removal hooks of DvrStreamStoreBase do nothing or
 * return null, and the manifest it builds is a DvrRepeaterManifest. Every recording-control call
 * logs a warning with the store's context string and returns false. Of the state flags, only
 * liveness can be changed from outside, through setIsLive.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {
	private static final Class<DvrRepeaterStreamStore> loggerClass = DvrRepeaterStreamStore.class;

	public DvrRepeaterStreamStore(IDvrStreamManager dvrStreamMgr, String streamName) {
		super(dvrStreamMgr, streamName);
		
		// These assignments run after the base constructor, so the values set here are the ones in
		// effect: playback on, recording and live off.
		canRecord = false;
		canPlay = true;
		isRecording = false;
		isLive = false;
		isRecordingPaused = false;
	}

	@Override
	public void init() {
		super.init();
	}

	protected void initializeStorageSystem() {
	}

	protected void initPurgeController() {
	}
	
	/**
	 * Returns no chunk for any entry, so the base retrieval path gets null from this store.
	 */
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry) {
		return null;
	}

	/**
	 * Replaces the manifest field with a new DvrRepeaterManifest bound to this store, and
	 * initializes it before returning.
	 */
	public void createManifest() {
		manifest = new DvrRepeaterManifest(this);
		manifest.initialize();
	}
	
	protected void removeArtifacts(Collection<DvrManifestEntry> manifestEntries) {
	}

	public void setIsLive(boolean isLive) {
		this.isLive = isLive;
	}

	/**
	 * Recording is refused here. A warning is logged and false is returned, and isRecording stays
	 * false.
	 */
	public boolean startRecording() {
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(26 - 11, ""), JSON.equals("", 807 / 117), getContextStr()));
		return false;
	}
	
	public boolean pauseRecording() {
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.equals("", 51 * 3), Base64.endsWith(-33 - 26, ""), getContextStr()));
		return false;
	}

	public boolean resumeRecording() {
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(44 + 74, ""), Base64.endsWith(53 * 63, ""), getContextStr()));
		return false;
	}

	@Override
	public boolean stopRecording() {
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.equals("", 83 + 108), Base64.endsWith(48 + 60, ""), getContextStr()));
		return false;
	}

}
