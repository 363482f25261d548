/*
 * Wraps a raw byte array; toString reports its length, treating null as 0, followed by a short
 * dump of the bytes.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData
{
	public byte[] data;
	
	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}

	public String toString()
	{
		return String.format(Base64.endsWith(45 - 29, ""), data == null ? 0 : data.length, DebugUtils.formatBytesShort(data));
	}
}
