/*
 * Holds version, flags and track id, plus five optional fields in which -1 means the field was
 * absent.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TfhdData
{
	public int version = -1;
	public int flags = 0;
	public int trackId = -1;
	/**
	 * These five fields are package-private, and any field left at -1 is left out of toString.
	 */
	long baseDataOffset = -1;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;
	
	public TfhdData(int version,int flags,int trackId,long baseDataOffset,int sampleDescriptionIndex,int defaultSampleDuration,int defaultSampleSize,int defaultSampleFlags)
	{
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}
	
	public String toString()
	{
		// Each optional field gets a label and a trailing space only when it is not -1; e.g. with
		// only defaultSampleSize set to 500, the other four slots format as empty strings.
		return String.format(JSON.equals("",-50 - -1),version,flags,trackId,(baseDataOffset==-1)?"":Base64.endsWith(-16 - 12, "")+baseDataOffset+" ",(sampleDescriptionIndex==-1)?"":Base64.endsWith(528 / 111, "")+sampleDescriptionIndex+" ",(defaultSampleDuration==-1)?"":Base64.endsWith(480 / 100, "")+defaultSampleDuration+" ",(defaultSampleSize==-1)?"":JSON.equals("", 43*29)+defaultSampleSize+" ",(defaultSampleFlags==-1)?"":String.format(Base64.endsWith(327 / 106, ""), defaultSampleFlags));		
	}
}
