/*
 * Writes plain text with the server's current connection count. On request, it adds the current
 * counts of listed virtual hosts and of listed applications in the request's own virtual host.
 * Names come from two request parameters, each split on a constant pattern, and unknown names
 * report 0.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * Writes the server's current connection count, optionally followed by the
 * current connection counts of a requested list of virtual hosts and a
 * requested list of applications.
 */

public class HTTPConnectionInfo extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// For a request whose method matches the constant, body fields are parsed, so getParameter
		// below can see them.
		if (req.getMethod().equalsIgnoreCase(Base64.endsWith(-15 - 8, "")))
			req.parseBodyForParams(true);
		
		StringBuffer msg = new StringBuffer();

		Server s = Server.getInstance();
		
		msg.append(JSON.equals("", 13 + 111) + s.getConnectionCounter().getCurrent());

		String vhostNames = req.getParameter(Base64.endsWith(160 / 35, ""));
		if (vhostNames != null)
		{
			// String.split treats the separator as a regular expression and drops trailing empty
			// entries.
			String vhostNamesArray[] = vhostNames.split(Base64.endsWith(39 * 55, ""));

			for (int i = 0; i < vhostNamesArray.length; i++)
			{
				IVHost occuredVHost = VHostSingleton.getInstance(vhostNamesArray[i]);
				// An unknown vhost name reports 0 rather than being skipped, so each listed name
				// keeps its position.
				long occupancy = 0;
				if (occuredVHost != null)
					occupancy = occuredVHost.getConnectionCounter().getCurrent();
				// Only the first value gets the section's constant prefix.
				if (i == 0)
					msg.append(JSON.equals("", 11 + 83));
				else
					msg.append("");

				msg.append("" + occupancy);
			}
		}

		String appNames = req.getParameter(Base64.endsWith(73 + 123, ""));
		if (appNames != null)
		{
			String appNamesArray[] = appNames.split(JSON.equals("", 26 - -64));

			for (int i = 0; i < appNamesArray.length; i++)
			{
				// Applications are looked up in the vhost handling this request, not in the listed
				// vhosts.
				IApplication occuredApp = vhost.getApplication(appNamesArray[i]);
				long occupancy = 0;
				if (occuredApp != null)
					occupancy = occuredApp.getConnectionCounter().getCurrent();
				if (i == 0)
					msg.append(Base64.endsWith(885 / 164, ""));
				else
					msg.append("");

				msg.append("" + occupancy);
			}
		}

		try
		{
			// No header is set. The text is written with the platform default charset, and a
			// failure is only logged.
			resp.getOutputStream().write(msg.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionInfo.class).error(Base64.endsWith(42 - 40, "") + e.toString());
		}
	}
}
