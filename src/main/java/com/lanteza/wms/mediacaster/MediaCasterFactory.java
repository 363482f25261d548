/*
 * Builds a media caster by reflection from the definition's base class name, then calls init with
 * the stream item, definition, application instance, play key and stream name. In MediaCaster.init
 * those last two strings are stored as the id and the stream extension. Any exception while
 * loading, creating or initializing is logged with the definition's name, and null is returned.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String playKey, String streamName)
	{
		IMediaCaster mediaCaster = null;

		try
		{
			// A class that cannot be found, has no accessible no-argument constructor or does not
			// implement IMediaCaster raises an exception that ends in the catch below.
			Class<?> baseClass = Class.forName(mediaCasterDef.getBaseClass());
			if (baseClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(JSON.equals("", 26 + 41) + mediaCasterDef.getBaseClass());
			}
			else
			{
				mediaCaster = (IMediaCaster) baseClass.newInstance();
				
				if (mediaCaster == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.equals("", 63 * 31) + mediaCasterDef.getBaseClass());
				}
				else
				{
					mediaCaster.init(mediaCasterStreamItem, mediaCasterDef, appInstance, playKey, streamName);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith(102-83, "") + mediaCasterDef.getName() + Base64.endsWith(67-60, "") + ex.toString());
			ex.printStackTrace();
		}

		return mediaCaster;
	}
}
