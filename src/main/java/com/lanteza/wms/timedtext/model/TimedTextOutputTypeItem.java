/*
 * Describes one output type by name, timed text type and base interface, with a string property
 * set used through setProperty, getProperty and clearProperty. No method is synchronized.
 * getProperties returns the live set, so changes made through it are seen by the three property
 * methods.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextOutputTypeItem
{
	private static final Class<TimedTextOutputTypeItem> ownerClass = TimedTextOutputTypeItem.class;
	
	private String name = null;
	private String timedTextType = null;
	private String baseInterface = null;
	private WMSProperties properties = new WMSProperties();
	
	public TimedTextOutputTypeItem(String name, String timedTextType, String baseInterface)
	{
		super();
		this.name = name;
		this.timedTextType = timedTextType;
		this.baseInterface = baseInterface;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTimedTextType()
	{
		return timedTextType;
	}

	public void setTimedTextType(String timedTextType)
	{
		this.timedTextType = timedTextType;
	}

	public String getBaseInterface()
	{
		return baseInterface;
	}

	public void setBaseInterface(String baseInterface)
	{
		this.baseInterface = baseInterface;
	}
	
	
	/**
	 * Writes into the same WMSProperties that getProperties hands out. getProperty reads back
	 * through getPropertyStr, and clearProperty removes the name outright rather than storing an
	 * empty value.
	 */
	public void setProperty(String name, String value)
	{
		this.properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		this.properties.remove(name);
	}

	public String getProperty(String name)
	{
		return this.properties.getPropertyStr(name);
	}
	
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.equals("", 18 - -4), new Object[] {JSON.equals("", 789 / 220), name, timedTextType, baseInterface});
	}
}
