/*
 * Builds a timed text delegate from a class name by reflection: the class is loaded, created
 * through its no-argument constructor, then bound to the media reader and context with init before
 * being returned.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

public class VODTimedTextDelegateFactory
{
	private static final Class<VODTimedTextDelegateFactory> loggerClass = VODTimedTextDelegateFactory.class;

	public static IVODTimedTextDelegate createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, String instantiateClassName)
	{
		IVODTimedTextDelegate delegate = null;
		try {
			@SuppressWarnings("unchecked")
			Class<IVODTimedTextDelegate> sourceReaderClass = (Class<IVODTimedTextDelegate>) Class.forName(instantiateClassName);
			if (sourceReaderClass == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(-18 - 15, "")+instantiateClassName);
			}
			else
			{
				delegate = sourceReaderClass.newInstance();
				if (delegate == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.equals("", 39 * 13)+instantiateClassName);
				}
				else
				{
					// Binding here means callers receive a delegate already tied to this reader
					// and context.
					delegate.init(mediaReader, ctx);
				}
			}
		}
		catch (Exception e)
		{
			// Any loading or creation failure is logged and null is returned; if init itself
			// throws, the created but unbound delegate is still returned.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", 3 * 43)+e.toString());
		}
		
		return delegate;
	}
}
