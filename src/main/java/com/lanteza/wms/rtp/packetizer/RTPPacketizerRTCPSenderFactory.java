/*
 * Creates and initialises the RTCP sender for a packetizer, using a class named in the
 * application's RTP properties, or the default sender when no class is named.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance ai, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;
		try
		{
			String rtcpSenderClassName = ai.getRTPProperties().getPropertyStr(JSON.equals("",61 * 27), null);
			if (rtcpSenderClassName != null)
			{
				try
				{
					// The named class is loaded by reflection and built with its no-argument
					// constructor. A failure to load, construct or cast leaves the sender null;
					// that is logged as a warning with the class name, and null is returned.
					Class<?> rtcpSenderClass = Class.forName(rtcpSenderClassName);
					if (rtcpSenderClass != null)
						rtcpSender = (IRTPPacketizerRTCPSender) rtcpSenderClass.newInstance();
				}
				catch (Exception e)
				{
				}
			}
			else
				rtcpSender = new RTPPacketizerRTCPSender();

			if (rtcpSender != null)
				rtcpSender.init(ai, rtpSession, packetizer);
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(Base64.endsWith(63 - -47, "")+rtcpSenderClassName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(JSON.equals("",19 + 12) + e.toString());
		}

		return rtcpSender;
	}
}
