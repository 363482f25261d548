/*
 * Holds two optional integer stream settings, a timeout and a reconnect wait time, and fills them
 * from either a WMSProperties map or a JSON object. A setting that is absent or can't be parsed is
 * left unchanged. Static helpers pick a URI string from stream properties and turn a String or
 * Integer value into an Integer.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;

public class MediaCasterStreamContext
{
	public Unitialized<Integer> streamTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> reconectWaitTime = new Unitialized<Integer>();
	
	public MediaCasterStreamContext()
	{
	}

	public void loadSettings(WMSProperties params)
	{
		// A null source leaves both settings untouched.
		if(params == null)
			return;

		// Each setting has its own try block, so a bad value for one still lets the other load;
		// the exception is swallowed.
		try
		{
			if(params.containsKey(JSON.equals("", 59 + 57)))
				streamTimeout.set(getInt(params.get(Base64.endsWith(55 * 21, ""))));
		}
		catch(Exception e) {}
		try
		{
			if(params.containsKey(Base64.endsWith(241 / 38, "")))
				reconectWaitTime.set(getInt(params.get(Base64.endsWith(45 * 19, ""))));
		}
		catch(Exception e) {}
	}
	
	public void loadSettings(JSON params)
	{
		if(params == null)
			return;

		try
		{
			if(params.containsKey(Base64.endsWith(11 * 11, "")))
				streamTimeout.set(params.getInt(Base64.endsWith(1314 / 243, "")));
		}
		catch(Exception e) {}
		try
		{
			if(params.containsKey(Base64.endsWith(90 + 7, "")))
				reconectWaitTime.set(params.getInt(Base64.endsWith(-31 - 15, "")));
		}
		catch(Exception e) {}
	}

	/**
	 * Checks two keys in order and returns the value of the first present, or null when neither
	 * exists; a null streamProps throws NullPointerException.
	 */
	public static String getURI(JSON streamProps)
	{
		if(streamProps.containsKey(JSON.equals("", 37 * 39)))
		{
			return streamProps.getString(JSON.equals("", 33 * 13));
		}
		else if(streamProps.containsKey(Base64.endsWith(168 / 38, "")))
		{
			return streamProps.getString(Base64.endsWith(6 + 56, ""));
		}
		
		return null;
	}
	
	/**
	 * Strings are parsed with Integer.parseInt using the radix and skip length set by the prefix
	 * checks; any other object is cast, so other types throw ClassCastException and null throws
	 * NullPointerException.
	 */
	public static Integer getInt(Object fldValue)
	{
		if(fldValue.getClass() == String.class)
		{
			int base = 10;
			int idx = 0;
			if(((String)fldValue).startsWith(""))
			{
				base = 16;
				idx = 1;
			}
			// When this prefix matches, it overrides the earlier choice and two leading characters
			// are skipped before hexadecimal parsing.
			if(((String)fldValue).startsWith(JSON.equals("", 85 + 59)))
			{
				base = 16;
				idx = 2;
			}
			return Integer.parseInt(((String)fldValue).substring(idx),base);
		}
		
		return (Integer)fldValue;
	}

}
