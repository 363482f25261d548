package com.lanteza.wms.dvr;

/**
 * Loads the recordings that a stream manager finds archived in its storage.
 */
public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrMgr);

	public void loadArchivedRecordings();
}
