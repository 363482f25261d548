/*
 * Sends one incoming request to the HTTP providers registered on its host port. The request and
 * response are wrapped once and shared by every provider tried.
 */
package com.lanteza.wms.http;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter
{
	/**
	 * Passes the request to the first HTTP provider of the host port that can handle its path.
	 */
	public static void service(RtmpRequestMessage rtmpReq, RtmpResponseMessage rtmpResp)
	{
		HostPort hostPort = rtmpReq.getHostPort();
		// With no host port or no provider list, nothing is written to the response.
		List httpProviders = hostPort == null?null:hostPort.getHttpProviders();
		if (httpProviders == null)
			return;

		HTTPRequest request = new HTTPRequest(rtmpReq);
		HTTPResponse response = new HTTPResponse(rtmpResp);

		String reqPath = rtmpReq.getPath();

		Iterator iterator = httpProviders.iterator();
		while (iterator.hasNext())
		{
			try
			{
				IHTTPProvider provider = (IHTTPProvider) iterator.next();
				if (provider == null)
					continue;

				boolean canHandle = true;

				// A provider that is not an IHTTPProvider2 cannot decline, so it takes any path.
				if (provider instanceof IHTTPProvider2)
					canHandle = ((IHTTPProvider2) provider).canHandle(reqPath);

				if (canHandle)
				{
					provider.onHTTPRequest(rtmpReq.getVHost(), request, response);
					// Stops after the first provider that handles the request. If a provider
					// throws, the error is logged and the loop moves on, so a later provider may
					// still run with the same response object.
					break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(JSON.equals("", 5*41) + e.toString());
				e.printStackTrace();
			}
		}
	}
}
