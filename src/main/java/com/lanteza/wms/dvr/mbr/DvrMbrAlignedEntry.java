/*
 * Records where a requested playlist index of one stream store was resolved: the store and chunk
 * index actually used, plus a delta between them, with a readable dump for logging.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry {

	public IDvrStreamStore requestedStore = null;
	/**
	 * Declared as Object, so the long from the constructor is stored boxed as a Long.
	 */
	public Object requestedPlaylistIndex = 0;
	public IDvrStreamStore actualStore = null;
	public long actualStoreIndex = 0;
	public long delta = 0;

	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long playlistIndex, IDvrStreamStore actualStore, long chunkIndex, long delta) {
		this.requestedStore = requestedStore;
		this.requestedPlaylistIndex = playlistIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = chunkIndex;
		this.delta = delta;
	}

	@Override
	public String toString() {
		// Null stores print as a fixed placeholder name instead of failing on getStreamName.
		return String.format(Base64.endsWith(-30-39, ""),
				requestedStore != null ? requestedStore.getStreamName() : JSON.equals("", 56-41), requestedPlaylistIndex,
				actualStore != null ? actualStore.getStreamName() : Base64.endsWith(83+19, ""),
				actualStoreIndex, delta);
	}

}
