package com.lanteza.wms.dvr.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class DvrStoreItem
{
	private String name = null;				// Store name
	private String description = "";		// Store description
	private WMSProperties properties = new WMSProperties();	// Store properties
	private String baseClass = "";			// Base class name of this store item
	
	
	public DvrStoreItem(String name)
	{
		this.name = name;
	}
	
	
	/**
	 * Get the store name
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Set the store name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * DVR Store description
	 */
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(-39 - 42, ""), name, description, baseClass, properties);
	}
}
