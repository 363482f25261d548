package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkInterceptorFactory
{
	private static final Class<DvrChunkInterceptorFactory> selfClass = DvrChunkInterceptorFactory.class;

	/**
	 * @return a new interceptor of the named class initialized for the store, or null if it can't be created
	 */
	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkInterceptorDelegate interceptor = null;
		try
		{
			Object instance = Class.forName(className).newInstance();
			if (!(instance instanceof IDvrChunkInterceptorDelegate))
			{
				WMSLoggerFactory.getLogger(selfClass).error("DvrChunkInterceptorFactory.createInstance: " + className + " is not an IDvrChunkInterceptorDelegate");
				instance = null;
			}
			interceptor = (IDvrChunkInterceptorDelegate)instance;
			if (interceptor != null)
				interceptor.init(store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error("DvrChunkInterceptorFactory.createInstance: " + e.toString());
		}
		return interceptor;
	}
}
