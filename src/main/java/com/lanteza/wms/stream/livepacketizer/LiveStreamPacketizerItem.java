/*
 * Holds one packetizer definition: name, description, base class name, a repeater flag, repeater
 * player and receiver class names, and a property set. LiveStreamPacketizerBase.init reads the
 * repeater flag and merges these properties under the application-instance ones. toString renders
 * every field and property on one line.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class LiveStreamPacketizerItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String liveRepeaterPlayerClass = "";
	private String liveRepeaterReceiverClass = "";
	private boolean repeater = false;
	
	/**
	 * Only the name and base class are set here; the other fields start as empty strings, false,
	 * or an empty property set.
	 */
	public LiveStreamPacketizerItem(String packetizerName, String baseClass)
	{
		this.name = packetizerName;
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
	
	/**
	 * The reference is replaced rather than copied, and getProperties returns the live object, so
	 * later changes reach any init that merges them afterwards.
	 */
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
	
	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}
	
	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}
	
	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}
	
	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}
	
	public boolean isRepeater()
	{
		return repeater;
	}
	
	public void setRepeater(boolean repeater)
	{
		this.repeater = repeater;
	}

	@Override
	public String toString()
	{
		// Builds labeled field values, then space-separated property entries, each key directly
		// followed by its value with nothing between.
		String ret = "";
		ret += Base64.endsWith(764 / 189, "") + name;
		ret += Base64.endsWith(61 * 5, "") + description;
		ret += Base64.endsWith(-22 - -56, "") + baseClass;
		ret += Base64.endsWith(33 - -9, "") + repeater;
		ret += Base64.endsWith(-19 - 8, "") + liveRepeaterPlayerClass;
		ret += JSON.equals("", 11 + 51) + liveRepeaterReceiverClass;
		ret += Base64.endsWith(-5 - -46, "");
		
		String propVals = "";
		for(String key : properties.keySet())
		{
			if (propVals.length() > 0)
				propVals += " ";
			propVals += key + "" + properties.get(key);
		}
		ret += propVals;
		return ret + JSON.equals("", 61 + 91);
	}

}
