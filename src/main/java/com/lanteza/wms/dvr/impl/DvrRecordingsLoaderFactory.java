/*
 * Builds a DVR recordings loader from a class name by reflection, using the class's no-argument
 * constructor. The object is kept only if it implements IDvrRecordingsLoader, and only then is it
 * initialized with the given stream manager.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> loggerClass = DvrRecordingsLoaderFactory.class;

	public static IDvrRecordingsLoader createInstance(IDvrStreamManager dvrStreamMgr, String className)
	{
		IDvrRecordingsLoader instance = null;
		
		try
		{
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof IDvrRecordingsLoader)
			{
				instance = (IDvrRecordingsLoader)obj;
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(897 / 190, "") + className + Base64.endsWith(-9 - -32, ""));
				instance = null;
			}
			
			if (instance != null)
				instance.init(dvrStreamMgr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(31 * 9, "") + e.toString());
			e.printStackTrace();
		}
		
		// Null is returned when the class cannot be loaded or created, or does not implement the
		// interface. If init throws, the exception is logged, but the instance assigned before the
		// call is still returned.
		return instance;
	}
	
}
