/*
 * Sets up a live stream buffer for HTTP repeating whose receiver is chosen at run time. init
 * installs a placeholder receiver. initLiveStreamRepeating later follows the application instance
 * and virtual host to the packetizer definition named by the id. It loads the receiver class that
 * definition names by reflection and puts the new instance in the inherited liveReceiver field.
 * Any failed step ends the method early, leaving the placeholder or earlier receiver in place.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	public MediaStreamHTTPStreamerRepeaterBuffer()
	{
		super();
	}
	
	public void init(MediaStreamMap streamMap, int streamid, WMSProperties props)
	{
		// The placeholder is assigned before the superclass init runs, so liveReceiver holds an
		// object from the start, even if repeating is never set up.
		liveReceiver = new NullLiveReceiver();
		super.init(streamMap, streamid, props);
	}

	@Override
	public void initLiveStreamRepeating(String streamName, String liveStreamPacketizerId)
	{
		super.initLiveStreamRepeating(streamName, liveStreamPacketizerId);

		try
		{
			IApplicationInstance appInstance = getStreams().getAppInstance();
			// A missing application instance, virtual host or packetizer list ends the method
			// silently, unlike the later checks, which log.
			if (appInstance == null)
				return;

			IVHost vhost = appInstance.getVHost();
			if (vhost == null)
				return;
			
			LiveStreamPacketizerList livePacketizerList = vhost.getLiveStreamPacketizerList();
			if (livePacketizerList == null)
				return;
			
			LiveStreamPacketizerItem livePacketizerDef = livePacketizerList.getLiveStreamPacketizerDef(liveStreamPacketizerId);
			if (livePacketizerDef == null)
			{
				// props for stream packetizer not found
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.equals("", 1362 / 230) + liveStreamPacketizerId);
				return;
			}
						
			String receiverClass = livePacketizerDef.getLiveRepeaterReceiverClass();
			if (receiverClass == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.endsWith(687 / 160, "") + receiverClass);
				return;
			}	
			else
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(JSON.equals("", 3 + 29) + receiverClass);				
			}

			ILiveReceiver receiver = null;		
			try
			{
				Class<?> logClass = Class.forName(receiverClass);
				if (logClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.endsWith(20 + 16, "") + receiverClass);
					return;
				}
				
				// The class needs a public no-argument constructor and must implement
				// ILiveReceiver. Otherwise the exception is logged below and receiver stays null,
				// which the next check catches.
				receiver = (ILiveReceiver)logClass.newInstance();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(JSON.equals("", 1 - -61) + e.toString());
			}

			if (receiver == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.endsWith(62 + 112, "") + receiverClass);
				return;
			}
			
			// The field is set before receiver.init is called with this buffer. If init throws,
			// the outer catch logs it but the new receiver stays installed.
			super.liveReceiver = receiver;
			receiver.init(this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.endsWith(-55 - 36, "") + e.toString());
		}
	}
}
