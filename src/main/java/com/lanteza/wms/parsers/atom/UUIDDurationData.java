/*
 * Holds a duration and a start time, both 0 by default; toString prints the start time first, then
 * the duration.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class UUIDDurationData
{
	public long duration = 0;
	public long startTime = 0;
	
	public UUIDDurationData(long duration,long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}
	
	public String toString()
	{
		return String.format(JSON.equals("", 1257/194), startTime, duration);		
	}
}
