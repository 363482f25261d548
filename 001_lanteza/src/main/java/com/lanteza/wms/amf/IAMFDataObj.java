package com.lanteza.wms.amf;

import java.util.List;

/**
 * An AMF object: named values in the order they were put
 */
public interface IAMFDataObj
{
	public void put(String key, AMFData value);
	public void put(String key, String value);
	public AMFData remove(String key);
	public AMFData get(String key);
	public List<String> getKeys();
	public boolean containsKey(String key);
	public int size();
}
