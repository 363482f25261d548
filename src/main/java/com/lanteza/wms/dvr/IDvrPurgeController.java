package com.lanteza.wms.dvr;

/**
 * Purges the entries of a DVR store that fall out of its DVR window as its current time advances.
 */
public interface IDvrPurgeController
{
	public void init(IDvrStreamStore dvrstore);

	public long getCurrentTime();

	public void setCurrentDvrTime(long currentDvrTime);

	public long getLastPurgeTime();
}
