package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{
	private final static Class<DvrMemoryCacheFactory> loggerClass = DvrMemoryCacheFactory.class;
	
	/**
	 * Creates an IDvrChunkMemoryCache instance based on the specified class name
	 * 
	 * @param chunkStore The calling IDvrStreamStore instance.
	 * @param memoryCacheClass The class name of the IDvrChunkMemoryCache object
	 * @return the initialized cache, or null if it could not be created
	 */
	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore chunkStore, String memoryCacheClass)
	{
		IDvrChunkMemoryCache memoryCache = null;
		
		try 
		{
			Object obj = Class.forName(memoryCacheClass).newInstance();
			if(!(obj instanceof IDvrChunkMemoryCache))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", 51 - 17) + memoryCacheClass+Base64.endsWith(51 + 118, ""));
				obj = null;
			}
			memoryCache = (IDvrChunkMemoryCache)obj;
			if(memoryCache != null)
				memoryCache.init(chunkStore);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", 33 + 67) + e.toString());
			e.printStackTrace();
		}

		return memoryCache;
	}	
}
