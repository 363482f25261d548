/*
 * One caption cue from startTime to endTime that carries either text or binary data tagged with a
 * BINARY_TYPE_ value, plus an optional id, style and region references, and a property set. The id
 * and the properties reference are read and written under lock, which getLock exposes so callers
 * can share that critical section. Times, text, data and the style and region references are not
 * guarded.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextEntry
{
	private static final Class<TimedTextEntry> ownerClass = TimedTextEntry.class;
	
	public static final int BINARY_TYPE_NONE = 0;
	public static final int BINARY_TYPE_CEA608 = 1;
	
	protected long startTime;
	protected long endTime = -1;
	protected String text = null;
	protected byte binaryData[];
	protected int binaryType;
	protected String id = null;
	protected String styleRef = null;
	protected String regionRef = null;
	protected WMSProperties properties = new WMSProperties();
	protected Object lock = new Object();

	/**
	 * Text cues leave binaryData null and binaryType 0, which equals BINARY_TYPE_NONE.
	 */
	public TimedTextEntry(long startTime, long endTime, String text)
	{
		super();
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
	}

	/**
	 * Binary cues leave text null, so getSampleSize reports 0 for them. The array is stored as
	 * passed, so later changes by the caller show through.
	 */
	public TimedTextEntry(long startTime, long endTime, int binaryType, byte[] binaryData)
	{
		super();
		this.startTime = startTime;
		this.endTime = endTime;
		this.binaryData = binaryData;
		this.binaryType = binaryType;
	}

	

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}



	public String getText()
	{
		return text;
	}

	public int getBinaryType()
	{
		return binaryType;
	}

	public byte[] getBinaryData()
	{
		return binaryData;
	}

	public String getStyleRef()
	{
		return styleRef;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}

	public String getRegionRef()
	{
		return regionRef;
	}

	public void setRegionRef(String regionRef)
	{
		this.regionRef = regionRef;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * The lock covers only reading the reference. The returned WMSProperties object is shared, and
	 * callers change it outside the lock.
	 */
	public WMSProperties getProperties()
	{
		WMSProperties resultProperties = null;
		synchronized(lock)
		{
			resultProperties = properties;
		}
		return resultProperties;
	}
	
	public String getId()
	{
		String resultId = null;
		synchronized(lock)
		{
			resultId = this.id;
		}
		return resultId;
	}

	public void setId(String id)
	{
		synchronized(lock)
		{
			this.id = id;
		}
	}

	
	/**
	 * Counts text characters, not encoded bytes, and binary data is not counted.
	 */
	public long getSampleSize() {
		if (text != null)
			return (long)text.length();
		
		return 0L;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(51 * 5, ""), new Object[] {Base64.endsWith(515 / 159, ""), Long.valueOf(this.startTime), Long.valueOf(this.endTime), this.styleRef, this.regionRef, Integer.valueOf(this.binaryType), this.text});
	}	
}
