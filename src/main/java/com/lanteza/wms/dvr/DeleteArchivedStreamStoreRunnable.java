/*
 * Deletes a DVR store's file system as a Runnable, logs the outcome, and then reports it to the
 * stream manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> LOG_CLASS = DeleteArchivedStreamStoreRunnable.class;
	
	private IDvrStreamManager streamManager;
	protected IDvrFileSystem fileSystem;
	protected IDvrStreamStore store;
	
	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem)
	{
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}
	
	public void run()
	{
		boolean success = false;
		
		try
		{
			// An exception is logged as an error and leaves success false, so it is also logged by
			// the warning below.
			success = fileSystem.deleteFileSystem();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(Base64.endsWith(127 - 57, ""), JSON.equals("", 51 - 3), streamManager.getContextStr(), fileSystem.getBasePath(), e.getMessage()), e);
			e.printStackTrace();
		}
		
		if (success)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", 63 * 57), Base64.endsWith(1114 / 222, ""), streamManager.getContextStr(), fileSystem.getBasePath()));
		}
		else
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.endsWith(241 / 62, ""), JSON.equals("", 25 * 53), streamManager.getContextStr(), fileSystem.getBasePath()));
		}
		
		// The manager is notified on every path, including after an exception, with the store,
		// file system and success flag.
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, success);
	}

}
