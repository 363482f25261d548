/*
 * Describes one VOD timed-text provider: its name, source type, description, the name of the class
 * that implements it, the file extensions it handles, the output types it produces, and free-form
 * properties. The list setters copy an array into a new list, while the getters return the live
 * lists. Nothing is synchronized.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class VODTimedTextProviderItem
{
	private static final Class<VODTimedTextProviderItem> logClass = VODTimedTextProviderItem.class;
	private String name = null;
	private String sourceType = null;
	private String description = "";
	/**
	 * Kept only as a class-name string here; nothing in this class loads it.
	 */
	private String baseClass = null;
	private ArrayList<String> fileExtensions = new ArrayList<String>();
	private ArrayList<String> outputTypes = new ArrayList<String>();
	private WMSProperties properties = new WMSProperties();

	public VODTimedTextProviderItem(String name, String sourceType, String baseClass)
	{
		this.name = name;
		this.sourceType = sourceType;
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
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
		return this.properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setOutputTypes(String[] arr)
	{
		// A null or empty array leaves the existing list untouched, so outputTypes cannot be
		// cleared this way. Otherwise the list is replaced, keeping order and duplicates:
		// {"a","a"} gives [a, a].
		if (ArrayUtils.isEmpty(arr))
			return;
		this.outputTypes = new ArrayList<String>();
		for (String str : arr)
		{
			this.outputTypes.add(str);
		}
	}

	public List<String> getOutputTypes()
	{
		// Returns the live list, so callers can add to it without going through the setter.
		return this.outputTypes;
	}

	public void setFileExtensions(String[] arr)
	{
		// Same rule as setOutputTypes: a null or empty array is ignored and the current list
		// stays.
		if (ArrayUtils.isEmpty(arr))
			return;

		this.fileExtensions = new ArrayList<String>();
		for (String str : arr)
		{
			this.fileExtensions.add(str);
		}
	}

	public List<String> getFileExtensions()
	{
		return this.fileExtensions;
	}

	public String getSourceType()
	{
		return sourceType;
	}

	/**
	 * Writes sourceType, the value getSourceType returns; the constructor also sets it.
	 */
	public void setType(String sourceType)
	{
		this.sourceType = sourceType;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.equals("", 35 * 3), JSON.equals("", -8 - 39), this.name, this.sourceType, this.baseClass, StringUtils.toStringList(this.outputTypes), StringUtils.toStringList(this.fileExtensions),
				StringUtils.toStringList(this.properties));
	}

}
