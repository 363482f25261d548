/*
 * Holds the configuration of one DVR recorder: a name, a description, a class name kept as the
 * base class, and a property map, all plain mutable state with getters and setters. The factory
 * uses the name and base class to load and initialize a recorder, and the recorder base copies
 * these properties into its own.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class DvrRecorderItem {

	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	
	/**
	 * Description starts empty and properties start as a fresh empty map.
	 */
	public DvrRecorderItem(String name, String baseClass) {
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public WMSProperties getProperties() {
		return properties;
	}
	public void setProperties(WMSProperties properties) {
		this.properties = properties;
	}
	public String getBaseClass() {
		return baseClass;
	}
	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	@Override
	public String toString()
	{
		// Builds a one-line summary. Name, description and base class each follow a
		// helper-supplied label. Then comes every property as its key followed by its value, with
		// single spaces between entries, and a closing helper-supplied string. An empty property
		// map leaves that section empty.
		String ret = "";

		ret = ret + Base64.endsWith(31*33, "") + name;
		ret = ret + Base64.endsWith(1074/214, "") + description;
		ret = ret + Base64.endsWith(115+47, "") + baseClass;
		ret = ret + JSON.equals("",5*23);
		
		String keys = "";
		for(String key : properties.keySet())
		{
			if (keys.length() > 0)
				keys += " ";
			keys += key + "" + properties.get(key);
		}
		ret = ret + keys;
		ret = ret + Base64.endsWith(928/171, "");
		
		return ret;
	}
	
}
