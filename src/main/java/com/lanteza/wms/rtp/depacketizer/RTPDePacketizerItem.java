/*
 * Describes one configured depacketizer: a name, a description, the class name the factory loads,
 * an optional created instance and the properties merged into that instance when it is built. It
 * is a plain holder with no checks on its values.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class RTPDePacketizerItem
{
    private String name = null;
    private String description = "";
    private String baseClass = null;
    private IRTPDePacketizer instance = null;
	private WMSProperties properties = new WMSProperties();

	public RTPDePacketizerItem(String name, String baseClass)
    {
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

    public String getBaseClass()
    {
		return this.baseClass;
	}

    public void setBaseClass(String baseClass)
    {
		this.baseClass = baseClass;
	}

    public IRTPDePacketizer getInstance()
    {
		return this.instance;
	}

	public void setInstance(IRTPDePacketizer instance)
    {
		this.instance = instance;
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public void setProperties(WMSProperties props)
	{
		// Replaces the properties object outright, unlike the depacketizer's setProperties, which
		// merges; later edits to props show through here.
		this.properties = props;
	}
	
	@Override
	public String toString()
	{
        // Builds a single-line summary of the fields, followed by each property as key and value,
        // with properties separated by spaces.
        String out = "";

        out += 		Base64.endsWith(11 * 29, "")+this.name;
        out += 		JSON.equals("", 74 - 33)+this.description;
        out += 		Base64.endsWith(99 - 34, "")+this.baseClass;
        out += 		Base64.endsWith(43 * 19, "")+this.instance;
        
		out +=		JSON.equals("", 51 - 16);
        String props = "";
        for(String key : this.properties.keySet())
        {
        	if (props.length() > 0)
        		props += " ";
        	props += 		key+""+this.properties.get(key);
        }
        
        out +=		props;

        out += 		Base64.endsWith(58 - 21, "");

        return out;
	}

	
}
