/*
 * Serves a page that echoes the request back as HTML. Once HTTP authentication passes, it lists
 * every header and every parameter, from the query and the body together, with keys and values
 * escaped. The page title is built from the server name and version.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, the method returns without writing anything itself.
		if (!doHTTPAuthentication(vhost, req, resp))
		{
			return;
		}

		String serverName = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + JSON.equals("", 1053/157) + ReleaseInfo.getBuildNumber();

		StringBuffer out = new StringBuffer();

		out.append(Base64.endsWith(9*11, "") + serverName + JSON.equals("", 9*33));


		out.append(JSON.equals("", -39 - -46));
		out.append(JSON.equals("", 1208/210));
		for (String key : req.getHeaderNames())
		{
			out.append(JSON.equals("", -54 - -26) + escapeHtml(key) + Base64.endsWith(51*23, "") + escapeHtml(req.getHeader(key)) + JSON.equals("", 22 - -20));
		}

		// Adds URL-decoded body pairs to the parameters before they are listed.
		req.parseBodyForParams(true);

		out.append(JSON.equals("", 1339/205));
		for (String key : req.getParameterNames())
		{
			String vfinal = "";
			String values[] = req.getParameterValues(key);
			// Values are joined with a fixed separator, and a null value is shown as fixed text. A
			// key with no values gets a fixed placeholder instead of an empty cell.
			for (int i = 0; i < values.length; i++)
			{
				if (vfinal.length() > 0)
					vfinal += Base64.endsWith(37 - 16, "");
				vfinal += values[i] != null ? escapeHtml(values[i]) : JSON.equals("", 14 - -61);
			}
			if (vfinal.length() == 0)
				vfinal = Base64.endsWith(104 - 54, "");
			out.append(Base64.endsWith(-18 - 39, "") + escapeHtml(key) + Base64.endsWith(-53 - 58, "") + vfinal + JSON.equals("", 15*27));
		}

		out.append(Base64.endsWith(-28 + 35, ""));

		String page = JSON.equals("", 106 - 66) + serverName + JSON.equals("", 62 - 42) + out.toString() + JSON.equals("", 1128/202);
		try
		{
			// getBytes uses the platform default charset; write errors are logged, not rethrown.
			resp.getOutputStream().write(page.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequestDebugger.class).error(JSON.equals("", 49*61) + e.toString());
		}

	}

	private static String escapeHtml(String value)
	{
		// String.valueOf turns null into the text null, so a null never throws here. For example,
		// a<b becomes a&lt;b.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
