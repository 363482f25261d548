package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one deserialization: the encoding being read (0 = AMF0, 3 = AMF3), the AMF0 and AMF3 reference
 * tables, and the header of an AMF3 object or array that its constructor is to read on
 */
public class AMFDataContextDeserialize
{
	/**
	 * Traits of an AMF3 object
	 */
	static class Traits
	{
		String className = null;
		boolean dynamic = false;
		List<String> sealedNames = new ArrayList<String>();
	}

	private int objectEncoding = 0;
	private List<AMFData> amf0Objects = new ArrayList<AMFData>();
	private List<AMFData> amf3Objects = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<Traits> traits = new ArrayList<Traits>();
	private boolean intDataSet = false;
	private int intData = 0;

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * Each switch from AMF0 to AMF3 starts new AMF3 reference tables
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		if (this.objectEncoding == 0 && objectEncoding != 0)
		{
			amf3Objects.clear();
			strings.clear();
			traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	/**
	 * Adds an object to the reference table of the encoding being read
	 */
	public void addObject(AMFData obj)
	{
		if (isAMF0())
			amf0Objects.add(obj);
		else
			amf3Objects.add(obj);
	}

	public AMFData getObject(int index)
	{
		return isAMF0() ? amf0Objects.get(index) : amf3Objects.get(index);
	}

	void addString(String str)
	{
		strings.add(str);
	}

	String getString(int index)
	{
		return strings.get(index);
	}

	void addTraits(Traits objTraits)
	{
		traits.add(objTraits);
	}

	Traits getTraits(int index)
	{
		return traits.get(index);
	}

	public void setIntData(int intData)
	{
		this.intData = intData;
		this.intDataSet = true;
	}

	public boolean isIntData()
	{
		return intDataSet;
	}

	public int clearIntData()
	{
		intDataSet = false;
		return intData;
	}
}
