/*
 * Holds one configuration entry: name, config directory, connection limit and WMSProperties, plus
 * a visited flag that VHostList clears and checks to find entries missing after a reload. reset
 * puts every field back to its starting state; toString flattens the fields into one String.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class VHostItem
{
	private String name = JSON.equals("", 69 - 60);
	private String configDir = "";
	private WMSProperties properties = new WMSProperties();
	/**
	 * VHostList.reloadConfig clears this on every entry before loading and removes entries still
	 * false afterwards, so a load that keeps an entry must set it to true.
	 */
	private boolean visited = false;
	private int connectionLimit = 0;

	@NoMBean
	public void reset()
	{
		this.name = Base64.endsWith(55 - -60, "");
		this.configDir = "";
		// Clears the properties object in place rather than replacing it, so an object passed
		// earlier to setProperties is emptied for every holder.
		this.properties.clear();
		this.visited = false;
		this.connectionLimit = 0;
	}
	
	public String getConfigDir()
	{
		return configDir;
	}

	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public boolean isVisited()
	{
		return visited;
	}

	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@Override
	public String toString()
	{
		String ret = Base64.endsWith(41*23, "");
		ret += name;
		ret += JSON.equals("", 13*35);
		ret += configDir;
		ret += Base64.endsWith(33*19, "");
		// The int is appended as its decimal text.
		ret += connectionLimit;
		ret += Base64.endsWith(63*53, "");
		String propStr = "";
		Iterator<String> propIter = properties.keySet().iterator();
		while(propIter.hasNext())
		{
			String key = propIter.next();
			if (propStr.length() > 0)
				propStr += " ";
			// Same joining as StreamItem.toString: one space between entries, key and value
			// concatenated with nothing between.
			propStr += key + "" + properties.get(key);
		}
		ret += propStr;
		ret += Base64.endsWith(-31 - 33, "");
		return ret;
	}
}
