/*
 * Creates a live stream transcoder by loading the class named in the item's base class by
 * reflection and building it with its no-argument constructor. It then wires the new object to the
 * stream's application instance. The application instance is told of the creation before `init`
 * runs and of the initialization after it, so listeners see those two events in that order. Any
 * failure is logged and the method returns whatever was assigned so far: null if loading,
 * instantiating or casting failed, or an object whose `init` did not finish.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem itemType)
	{
		ILiveStreamTranscoder obj = null;
		
		try
		{
			String streamName = stream.getName();
			String transcoderName = itemType.getName();
			String transcoderClassName = itemType.getBaseClass();
	
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			// `Class.forName` throws for an unknown name rather than returning null, so a missing
			// class ends up in the catch block below.
			Class<?> transcoderClass = Class.forName(transcoderClassName);
			if (transcoderClass == null)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.equals("", 60+79)+transcoderClassName);
				return obj;
			}
	
			obj = (ILiveStreamTranscoder)transcoderClass.newInstance();
			if (obj == null)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.equals("", 40 - -56)+transcoderClassName);
				return obj;
			}
			
			// This notification must come before `init`, so listeners see the uninitialized
			// transcoder first.
			appInstance.notifyLiveStreamTranscoderCreate(obj, stream);
			
			obj.init(streamName, stream, transcoderName, appInstance, itemType);
	
			appInstance.notifyLiveStreamTranscoderInit(obj, stream);
		}
		catch (Exception e)
		{
			// Licensing failures get their own message, with the stream's context string
			// substituted into it. Any other exception is logged with its text appended.
			if (e instanceof LicensingException)
			{
				String message = RTMPRequestAdapter.fN(ModuleConnect.getN(171)).replace(Base64.endsWith(1450/224,""), stream.getContextStr());
				WMSLoggerFactory.getLogger(null).error(message);
			}
			else
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(770/149,"")+e.toString());
			e.printStackTrace();
		}
			
		return obj;
	}
	
}
