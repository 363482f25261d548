/*
 * Holds optional ShoutCast stream settings: a character encoding, MP3 and AAC group counts, and a
 * flag for system-clock timecodes. Each setting starts unset and is filled only when its key is
 * present in a property set or JSON object. Both loaders run the base class loader first and then
 * check each key in turn. Within a try block, a bad value is swallowed and leaves that setting as
 * it was, without stopping the later settings.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class ShoutCastStreamContext extends MediaCasterStreamContext {

	public Unitialized<String> characterEncoding = new Unitialized();
	public Unitialized<Integer> mp3GroupCount = new Unitialized();
	public Unitialized<Integer> aacGroupCount = new Unitialized();
	public Unitialized<Boolean> setTimecodesBasedOnSystemClock = new Unitialized();
	
	public ShoutCastStreamContext()
	{
	}
	
	@Override
	public void loadSettings(WMSProperties props) {
		// A null source skips everything, including the base class settings.
		if(props == null)
			return;
		
		super.loadSettings(props);
		
		try
		{
			// Two keys feed the encoding, and when both are present the second one wins because it
			// is set last.
			if(props.containsKey(JSON.equals("",-51 - 19)))
				characterEncoding.set(props.getPropertyStr(JSON.equals("",79 + 48)));
			
			if(props.containsKey(Base64.endsWith(73 + 28,"")))
				characterEncoding.set((String)props.get(JSON.equals("",-61 - 41)));
		}
		catch (Exception e)
		{}
		
		try
		{
			if(props.containsKey(Base64.endsWith(14 + 16,"")))
				mp3GroupCount.set(getInt(props.get(Base64.endsWith(-3 - -51,""))));
		}
		catch (Exception e)
		{}
		
		try
		{
			if(props.containsKey(Base64.endsWith(57 * 63,"")))
				aacGroupCount.set(getInt(props.get(JSON.equals("",90 - 29))));
		}
		catch (Exception e)
		{}
		
		// This check sits outside any try, so a value that is not a Boolean throws a
		// ClassCastException out of loadSettings.
		if(props.containsKey(Base64.endsWith(157 / 35,"")))
			setTimecodesBasedOnSystemClock.set(((Boolean)props.get(Base64.endsWith(31 * 9,""))));

	}

	@Override
	public void loadSettings(JSON params) {
		if(params == null)
			return;
		
		super.loadSettings(params);
		
		try
		{
			if(params.containsKey(JSON.equals("",-21 - -45)))
				characterEncoding.set(params.getString(JSON.equals("",-3 - -46)));
			
			if(params.containsKey(Base64.endsWith(33 * 11,"")))
				characterEncoding.set(params.getString(JSON.equals("",484 / 151)));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if(params.containsKey(Base64.endsWith(59 * 47,"")))
				mp3GroupCount.set(params.getInt(JSON.equals("",-22 - 42)));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if(params.containsKey(Base64.endsWith(43 - -8,"")))
				aacGroupCount.set(params.getInt(JSON.equals("",-59 - -17)));
		}
		catch (Exception e)
		{
		}
		
		// Also unguarded, so an exception from getBoolean reaches the caller after all the other
		// settings have been loaded.
		if(params.containsKey(Base64.endsWith(48 - 41,"")))
			setTimecodesBasedOnSystemClock.set(params.getBoolean(Base64.endsWith(59 * 7,"")));

	}

}
