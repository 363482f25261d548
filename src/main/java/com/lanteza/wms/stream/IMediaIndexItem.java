package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

public interface IMediaIndexItem
{
	public String getChecksum();
	public void setChecksum(IRandomAccessReader reader);
	public long getExtent();
	public boolean isHitEnd();
	public long getLastAccessed();
	public void setLastAccessed(long lastAccessed);
	public IMediaIndexItem clone();
}
