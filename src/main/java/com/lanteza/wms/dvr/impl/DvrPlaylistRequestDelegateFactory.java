/*
 * Creates a playlist request delegate by reflection from a configured class name. It returns null,
 * after logging an error, when the class cannot be loaded or instantiated, or when it is not a
 * DvrBasePlaylistRequestDelegate.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{

	private static final Class<DvrPlaylistRequestDelegateFactory> selfClass = DvrPlaylistRequestDelegateFactory.class;

	/**
	 * Class.newInstance needs an accessible no-argument constructor; any failure is caught,
	 * logged, and leaves the result null.
	 */
	public static DvrBasePlaylistRequestDelegate createInstance(String className)
	{
		DvrBasePlaylistRequestDelegate controller = null;
		
		try
		{
			Class<?> cl = Class.forName(className);			
			Object instance = cl.newInstance();
						
			// On a type mismatch the instance is set to null, so the cast below succeeds and the
			// method returns null.
			if ( !(instance instanceof DvrBasePlaylistRequestDelegate) )
			{
				WMSLoggerFactory.getLogger(selfClass).error(Base64.endsWith(19 * 19, "") + className + Base64.endsWith(15 * 31, ""));
				instance = null;
			}

			controller = (DvrBasePlaylistRequestDelegate)instance;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.endsWith(57 + 94, "")+e.toString());
		}

		return(controller);
	}
	
}
