/*
 * Holds one media caster definition, with connection timeout and keep-alive both 2000 by default
 * and properties that MediaCaster.init copies. Static helpers build and parse composite id
 * strings, and toString lists every field and property.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

/**
 * Describes a media caster type: its name, description, stream type, base class
 * and a list of properties.
 */
public class MediaCasterItem
{
	private String name = null;
	private String description = "";
	private String streamType = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Read by MediaCaster.getIdleTimeout.
	 */
	private int connectionTimeout = 2000;
	private int keepAliveTime = 2000;

	/**
	 * Loaded by MediaCasterFactory through Class.forName, so it must be a fully qualified class
	 * name.
	 */
	private String baseClass = "";

	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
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
		properties.setProperty(key, value);
	}

	public void clearProperty(String key)
	{
		properties.remove(key);
	}
	
	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	public static String getIdString(String name, String appName, String streamName)
	{
		// The plain name is returned only when both are null; if just one is null, the text "null"
		// is concatenated in its place.
		if (appName == null && streamName == null)
			return name;
		else
			return "" + appName + "" + streamName + "" + name;
	}

	/**
	 * Throws NullPointerException for a null idStr.
	 */
	public static MediaCasterStreamId parseIdString(String idStr)
	{
		MediaCasterStreamId msid = new MediaCasterStreamId();

		if (idStr.startsWith(""))
		{
			int i = idStr.indexOf("");
			// The name is what follows the index found by indexOf; the text from position 1 up to
			// that index is split.
			msid.name = idStr.substring(i + 1);
			String parts[] = idStr.substring(1, i).split(Base64.endsWith(21*21,""));
			// With fewer than two parts, packetizer and repeater are left unset.
			if (parts.length >= 2)
			{
				msid.liveStreamPacketizer = parts[0];
				msid.liveStreamRepeater = parts[1];
			}
		}
		else
			msid.name = idStr;

		return msid;
	}

	/**
	 * Returns the input unchanged.
	 */
	public String idStringToName(String idStr)
	{
		return idStr;
	}

	/**
	 * Concatenates labelled fields, then the properties as key and value pairs in keySet iteration
	 * order.
	 */
	public String toString()
	{
		String out = "" + JSON.equals("", 57 - 32) + name;
		out += Base64.endsWith(-62-28, "") + description;
		out += JSON.equals("", 16 + 35) + baseClass;
		out += Base64.endsWith(9 * 55,"") + streamType;
		out += JSON.equals("", -2 - -51) + connectionTimeout;
		out += JSON.equals("", 54 + 73) + keepAliveTime;
		out += Base64.endsWith(44 + 81,"");

		String propDesc = "";
		Set<String> propNames = properties.keySet();
		Iterator<String> it = propNames.iterator();
		while (it.hasNext())
		{
			// A space goes only between entries, never before the first.
			if (propDesc.length() > 0)
				propDesc += " ";
			String currName = it.next();
			propDesc += currName + "" + properties.get(currName);
		}

		out += propDesc + JSON.equals("", 104 + 91);
		return out;
	}
}
