/*
 * Builds a timed-text provider by reflection from the class name in a VODTimedTextProviderItem,
 * creates it with its no-argument constructor and calls init with the item's name, the item, the
 * media reader and the context. Any failure is logged and yields null, so callers must check the
 * result; failures include an unknown class, a class that is not an IVODTimedTextProvider, or a
 * constructor error.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

public class VODTimedTextProviderFactory {

	private static final Class<VODTimedTextProviderFactory> logClass = VODTimedTextProviderFactory.class;
	
	public static IVODTimedTextProvider createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, VODTimedTextProviderItem timedTextProviderItem)
	{
		IVODTimedTextProvider timedTextProvider = null;
		
		try
		{
			String timedTextProviderName = timedTextProviderItem.getName();
			String timedTextProviderClass = timedTextProviderItem.getBaseClass();
			
			Class<?> providerClass = Class.forName(timedTextProviderClass);
			if (providerClass == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 49 - 38) + timedTextProviderClass);
			}
			else 
			{
				timedTextProvider = (IVODTimedTextProvider) providerClass.newInstance();
				if (timedTextProvider == null) 
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 6 - 19) + timedTextProviderClass);
				} 
				else
				{
					// init runs before the provider is returned, so it already holds its item,
					// reader and context when the first lookup arrives.
					timedTextProvider.init(timedTextProviderName, timedTextProviderItem, mediaReader, ctx);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(96 - 67, "") + ex.toString());
		}
		
		return timedTextProvider;
	}

}
