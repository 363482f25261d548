/*
 * Creates the DVR file system named by className through reflection and initialises it with the
 * application plus the storage and stream store directories. A class that is not an IDvrFileSystem
 * is logged and gives null. Any exception while loading, building or initialising is also logged
 * and gives null, so callers must check the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> logClass = DvrFileSystemFactory.class;

	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String className, String storageDir, String streamStoreDir)
	{
		IDvrFileSystem fs = null;
		
		try
		{
			Class<?> cls = Class.forName(className);
			Object obj = cls.newInstance();
			
			if (!(obj instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(26 - -15, "") + className + JSON.equals("", 36 - -38));
				obj = null;
			}
			
			fs = (IDvrFileSystem) obj;
			
			if (fs != null)
				fs.init(appInstance, storageDir, streamStoreDir);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 91 - 62) + e.toString());
			e.printStackTrace();
		}
		
		return fs;
	}

}
