package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> selfClass = DvrChunkUtcDelegateFactory.class;

	/**
	 * @return a new delegate of the named class initialized for the store, or null if it can't be created
	 */
	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkUtcDelegate delegate = null;
		try
		{
			Object instance = Class.forName(className).newInstance();
			if (!(instance instanceof IDvrChunkUtcDelegate))
			{
				WMSLoggerFactory.getLogger(selfClass).error("DvrChunkUtcDelegateFactory.createInstance: " + className + " is not an IDvrChunkUtcDelegate");
				instance = null;
			}
			delegate = (IDvrChunkUtcDelegate)instance;
			if (delegate != null)
				delegate.init(store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error("DvrChunkUtcDelegateFactory.createInstance: " + e.toString());
		}
		return delegate;
	}
}
