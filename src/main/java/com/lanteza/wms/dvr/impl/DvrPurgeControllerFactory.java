/*
 * Creates a purge controller by reflection from a class name and initialises it with the given
 * stream store. It returns null, after logging an error, when loading, instantiation or the type
 * check fails.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPurgeControllerFactory
{
	
	private static final Class<DvrPurgeControllerFactory> selfClass = DvrPurgeControllerFactory.class;

	public static IDvrPurgeController createInstance(IDvrStreamStore dvrstore,
			String className)
	{
		IDvrPurgeController controller = null;
		
		try
		{
			Class<?> cl = Class.forName(className);			
			Object instance = cl.newInstance();
			
			
			// A class that does not implement IDvrPurgeController is logged and then treated as
			// null rather than raising a ClassCastException.
			if ( !(instance instanceof IDvrPurgeController) )
			{
				WMSLoggerFactory.getLogger(selfClass).error(JSON.equals("", -9 + 15)+className+JSON.equals("",15*5));
				instance = null;
			}

			controller = (IDvrPurgeController)instance;
			
			// init runs only on a valid instance, so callers receive either null or a controller
			// already bound to dvrstore.
			if(controller != null)
			controller.init(dvrstore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.endsWith(63 * 7, "") + e.toString());
			e.printStackTrace();
		}

		return(controller);
	}

}
