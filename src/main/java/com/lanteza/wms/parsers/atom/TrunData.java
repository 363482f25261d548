/*
 * Holds version and flags, an optional data offset and first-sample flags (-1 when absent), and a
 * list of per-sample records.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
	
	public TrunData(int version,int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records)
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		// Copies the given records into this object's own list, so later changes to the caller's
		// list are not seen here; a null list makes addAll throw.
		this.records.addAll(records);
	}
	
	public String toString()
	{
		int numRecords = records.size();
		String strTmp = String.format(JSON.equals("", 850 / 207),version,flags,numRecords,(dataOffset==-1)?"":JSON.equals("", 122-71)+dataOffset+" ",(firstSampleFlags==-1)?"":String.format(JSON.equals("", 447 / 127), firstSampleFlags));
		// Appends each record's text after the header text, each one followed by a separator
		// string.
		for(int i=0;i<numRecords;i++)
			strTmp += records.get(i).toString()+Base64.endsWith(42 - 43, "");
		return strTmp;
	}
}
