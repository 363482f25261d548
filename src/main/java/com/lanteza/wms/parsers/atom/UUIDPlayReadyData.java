/*
 * Holds a record count, flags, a reserved value, a length and raw data; of these, only data can be
 * reached from outside the class.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

public class UUIDPlayReadyData
{
	private int version = 0;
	private int recordCount = 0;
	private int flags = 0;
	private int reserved = 0;
	private int length = 0;
	public byte[] data;
	
	public UUIDPlayReadyData(int version, int recordCount, int flags, int reserved, int length, byte[] data)
	{
		this.version = version;
		this.recordCount = recordCount;
		this.flags = flags;
		this.reserved = reserved;
		this.length = length;
		this.data = data;
	}
	
	public String toString()
	{
		// The four header fields after version are printed with a short byte dump; version is
		// stored but not included in the output.
		return String.format(JSON.equals("", 19-23), recordCount, flags, reserved, length, DebugUtils.formatBytesShort(data));
	}
}
