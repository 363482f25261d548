/*
 * Names one timed-text type and carries its string properties, passing each property call through
 * to a WMSProperties instance; nothing here is synchronized.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextTypeItem
{
	private static final Class<TimedTextTypeItem> logClass = TimedTextTypeItem.class;
	private String name = null;
	private WMSProperties properties = new WMSProperties();

	public TimedTextTypeItem(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String key, String value)
	{
		this.properties.setProperty(key, value);
	}

	public void clearProperty(String key)
	{
		this.properties.remove(key);
	}

	public String getProperty(String key)
	{
		return this.properties.getPropertyStr(key);
	}

	public WMSProperties getProperties()
	{
		// Returns the backing object, so changes made through it are visible to getProperty and
		// clearProperty.
		return this.properties;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(1485 / 237, ""), Base64.endsWith(1092 / 162, ""), this.name);
	}

}
