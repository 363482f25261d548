/*
 * One per-sample entry of four ints, each -1 by default, formatted in the order duration, size,
 * sample flags, ctts.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class TrunDataRecord
{
	public int duration = -1;
	public int size = -1;
	public int sampleFlags = -1;
	public int ctts = -1;
	
	public TrunDataRecord(int duration,int size, int sampleFlags, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}
	
	public String toString()
	{
		return String.format(JSON.equals("", -35 - 61),duration,size,sampleFlags,ctts);
	}

}
