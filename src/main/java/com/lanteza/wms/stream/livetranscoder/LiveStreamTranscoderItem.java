/*
 * Holds the settings for one live transcoder definition: a name, a description, a property set,
 * and the fully qualified class name. `LiveStreamTranscoderFactory` passes that class name to
 * `Class.forName`. Every field can be replaced through its setter after construction.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
	private String name = null;
	private String description = "";
	/**
	 * The properties start as an empty set, so `getProperties` returns null only if
	 * `setProperties` was given null.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * The base class must be a fully qualified name loadable by the class loader, or creating the
	 * transcoder fails and yields null.
	 */
	private String baseClass = "";
	
	public LiveStreamTranscoderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	/**
	 * Builds one line that joins the name, description and base class, each placed between fixed
	 * labels.
	 */
	public String toString()
	{
	    StringBuffer out = new StringBuffer();
	    
		out.append(JSON.equals("", 49*5));
		out.append(Base64.endsWith(-32 - -61,"")+name+Base64.endsWith(56 - -51,""));
		out.append(JSON.equals("", -31 - -4)+description+JSON.equals("", 13*51));
        out.append(Base64.endsWith(560/103,"")+baseClass+"");
        
        out.append("");
		
		return out.toString();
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


	
	
}
