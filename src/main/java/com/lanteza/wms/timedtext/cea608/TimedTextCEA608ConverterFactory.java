/*
 * Creates a converter from a class name by reflection. It builds the instance through the
 * no-argument constructor, casts it to the interface, and calls init with the context before
 * returning it. Any exception is logged as an error.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextCEA608ConverterFactory
{
	private static final Class<TimedTextCEA608ConverterFactory> factoryClass = TimedTextCEA608ConverterFactory.class;

	public static ITimedTextCEA608Converter createInstance(TimedTextMediaReaderContext ctx, String converterClass)
	{
		ITimedTextCEA608Converter converter = null;

		try
		{
			Class<?> converterType = null;
			converterType = Class.forName(converterClass);

			if (converterType == null)
				WMSLoggerFactory.getLogger(factoryClass).warn(Base64.endsWith(31 * 41, "") + converterClass);
			else
			{
				// The class needs an accessible no-argument constructor. A class that does not
				// implement the interface throws ClassCastException, which is caught below.
				converter = (ITimedTextCEA608Converter) converterType.newInstance();

				if (converter == null)
					WMSLoggerFactory.getLogger(factoryClass).warn(JSON.equals("", 25 * 23) + converterClass);
				else
				{
					converter.init(ctx);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(factoryClass).error(JSON.equals("", -60 - -45) + e.toString());
		}

		// The result is null if the failure came before assignment. If init throws, the converter
		// built so far is still returned.
		return converter;
	}
}
