package com.lanteza.wms.amf;

/**
 * An AMF object: named values in the order they were put
 */
public interface IAMFDataObj
{
	public void put(String key, AMFData value);
	public void put(String key, String value);
	public AMFData remove(String key);
	public AMFData get(String key);
}
