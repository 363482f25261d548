package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Notified of the life cycle of the DVR stores of a stream manager.
 */
public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamStore dvrStreamStore);

	public void dvrStreamStoreInit(IDvrStreamStore dvrStreamStore);

	public void dvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore);

	public void dvrStreamStorageLoaded(IDvrStreamManager dvrStreamManager, IDvrStreamStore dvrStreamStore);

	public void dvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem dvrFileSystem, boolean syncOnly);
}
