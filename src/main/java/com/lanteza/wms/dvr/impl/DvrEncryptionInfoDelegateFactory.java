package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> selfClass = DvrEncryptionInfoDelegateFactory.class;

	/**
	 * @return a new delegate of the named class, or null if it can't be created or isn't a DvrBaseEncryptionInfoDelegate
	 */
	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		DvrBaseEncryptionInfoDelegate delegate = null;
		try
		{
			Object instance = Class.forName(className).newInstance();
			if (!(instance instanceof DvrBaseEncryptionInfoDelegate))
			{
				WMSLoggerFactory.getLogger(selfClass).error("DvrEncryptionInfoDelegateFactory.createInstance: " + className + " is not a DvrBaseEncryptionInfoDelegate");
				instance = null;
			}
			delegate = (DvrBaseEncryptionInfoDelegate)instance;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error("DvrEncryptionInfoDelegateFactory.createInstance: " + e.toString());
		}
		return delegate;
	}
}
