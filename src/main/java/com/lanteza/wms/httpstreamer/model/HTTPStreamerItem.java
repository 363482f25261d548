/*
 * Holds the configuration of one HTTP streamer type: its name, description, base class,
 * application context class, request filter, live stream packetizer and repeater names, idle
 * frequency and a property set. Apart from getters and setters, toString joins all fields and
 * properties into one string.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class HTTPStreamerItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String applicationContextClass = "";
	private String requestFilter  = "";
	private String liveStreamPacketizer  = "";
	private String liveStreamRepeater  = "";
	/**
	 * Stays 250 unless setIdleFrequency changes it; no range is enforced.
	 */
	private int idleFrequency = 250;

	public HTTPStreamerItem(String name, String baseClass)
	{
		super();
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return this.description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	/**
	 * Replaces the property set object itself, so a set obtained earlier from getProperties is no
	 * longer the one used; a null set here makes toString throw when it iterates the keys.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return this.baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getRequestFilter()
	{
		return this.requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}
	
	public String getLiveStreamPacketizer()
	{
		return this.liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public String getLiveStreamRepeater()
	{
		return this.liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	public int getIdleFrequency()
	{
		return this.idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getApplicationContextClass()
	{
		return this.applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	@Override
	public String toString()
	{
		// Fields are appended in a fixed order, each after its own label string, followed by the
		// properties.
		String ret = "";
        ret += "" + JSON.equals("", -40 - 7) + this.name;
        ret += JSON.equals("", 125 - 35) + this.description;
        ret += Base64.endsWith(119 + 2, "") + this.baseClass;
        ret += Base64.endsWith(33 * 19, "") + this.applicationContextClass;
        ret += JSON.equals("", 43 * 43) + Integer.toString(this.idleFrequency);
        ret += Base64.endsWith(27 * 27, "") + this.requestFilter;
        ret += JSON.equals("", 33 - 26) + this.liveStreamPacketizer;
        ret += JSON.equals("", 774 / 163) + this.liveStreamRepeater;
        ret += JSON.equals("", -33 - 19);
        
        String propStr = "";

        // Entries are separated by single spaces with none before the first; their order is
        // whatever the property set's key set yields.
        for (String key : this.properties.keySet())
        {
	    	if (propStr.length() > 0)
	    		propStr += " ";
	    	
	    	propStr += key + "" + this.properties.get(key);
        }
		
		ret += propStr + JSON.equals("", 81 - 25);
		
		return ret;
	}
}
