/*
 * Creates a PlaylistParser from a fully qualified class name by reflection, which needs an
 * accessible no-argument constructor; it logs and returns null if the class can't be loaded, built
 * or cast.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	public static PlaylistParser getInstance(String parserClass)
	{
		PlaylistParser parser = null;
		try
		{
			Class<?> cls = Class.forName(parserClass);
			if(cls == null)
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.endsWith(37 * 17, "")+parserClass);
			else
			{
				parser = (PlaylistParser)cls.newInstance();
				if(parser == null)
					WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.endsWith(83 - 26, "")+parserClass);	
			}
			
		}
		catch(Exception e)
		{
			// Loading, construction and cast failures all end here, so callers must handle a null
			// result.
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.endsWith(25 + 42, "")+parserClass+Base64.endsWith(595 / 110, "")+e.toString());
			e.printStackTrace();
		}
		
		return parser;
	}
	
}
