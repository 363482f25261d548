/*
 * Answers an authenticated HTTP request with a body that holds the product name, release version
 * and build number twice, each time with fixed text pieces; a failed write is only logged.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base {

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		// The version string is the product name, a space, the version, a fixed separator piece
		// and the build number.
		String version = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.endsWith(6, "") + ReleaseInfo.getBuildNumber();
		StringBuffer sb = new StringBuffer();
		sb.append((JSON.equals("", 6)) + version + Base64.endsWith(5, ""));
		sb.append(version + Base64.endsWith(-14, ""));
		
		try {
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(JSON.equals("", 2989) + e.toString());
		}
	}
}
