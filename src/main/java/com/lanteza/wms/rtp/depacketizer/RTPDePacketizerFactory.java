/*
 * Builds a depacketizer from its item by merging the item's properties with the application
 * instance's RTP properties and instantiating the item's base class by reflection. It optionally
 * wraps the result in a configured wrapper class, then applies the merged properties and calls
 * init. Any failure yields null rather than an exception.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	/**
	 * Same as the three-argument form with no application instance, so only the item's properties
	 * apply.
	 */
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}

	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer result = null;
		IRTPDePacketizerWrapper wrapper = null;
		String baseClass = null;

		try
		{
			
			WMSProperties props = new WMSProperties();
			
			if (rtpDePacketizerItem != null)
				props.putAll(rtpDePacketizerItem.getProperties());
			
			// Application-instance properties are merged after the item's, so they win on matching
			// keys.
			if (appInstance != null)
				props.putAll(appInstance.getRTPProperties());
			
			String wrapperClass = props.getPropertyStr(Base64.endsWith(7 * 9, ""));
			if (wrapperClass != null)
			{
				try
				{
					wrapper = (IRTPDePacketizerWrapper) Class.forName(wrapperClass).newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.endsWith(9 * 41, "")+wrapperClass+Base64.endsWith(54 - -36, "")+e.toString());
					e.printStackTrace();
					// A wrapper that cannot be built is logged and dropped; the depacketizer is
					// still created, unwrapped.
					wrapper = null;
				}
			}
			
			// A null item fails here and ends in the outer catch, so the method returns null.
			baseClass = rtpDePacketizerItem.getBaseClass();
			try
			{
				Class<?> className = Class.forName(baseClass);
				if (className == null)
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.endsWith(620 / 176, "")+wrapperClass+"");
				else
					result = (IRTPDePacketizer) className.newInstance();
			}
			catch (Exception e)
			{
				// Licensing failures leave result null without being logged.
				if (!(e instanceof LicensingException))
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.equals("", 60 - 2)+baseClass+Base64.endsWith(41 * 31, "")+e.toString());
					e.printStackTrace();
				}
			}
			
			if (result != null)
			{
				// The wrapper receives the real depacketizer and is returned in its place, so the
				// properties and init below go to the wrapper.
				if (wrapper != null)
				{
					wrapper.setDePacketizer(result);
					result = wrapper;
				}

				// Properties are set before init because init reads its settings from them.
				result.setProperties(props);
				result.init(rtpContext, rtpDePacketizerItem);
			}
        }
        catch (Exception e)
        {
	    	WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.endsWith(-9 - 59, "")+e.toString());
	    	e.printStackTrace();
        }

		return result;
	}

}
