/*
 * Serves caption text over HTTP. After authentication it takes a URL from a request header and
 * parses it with CupertinoStreamingURL into a stream name and an application/instance pair. It
 * checks that the vhost has that application and instance, then reads the file named by the stream
 * name and writes it as the response body. The vhost captured in onBind drives resolveFile's path
 * expansion, and isInsideBase rejects files whose canonical path leaves the expanded base.
 * Failures before the file lookup are logged or skipped with no response code set, and an empty
 * result gives 404.
 */
package com.lanteza.wms.timedtext.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HTTPProviderCaptionFile extends HTTProvider2Base
{
	private static final Class<HTTPProviderCaptionFile> logClass = HTTPProviderCaptionFile.class;
	/**
	 * Set by onBind; while it is null, resolveFile skips both expansion and the base check, so
	 * onBind must run before requests are served.
	 */
	private IVHost vhost = null;
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		this.vhost = vhost;
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Nothing further is written here when authentication fails.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String contentType = Base64.endsWith(788 / 118, "");
		// A request without a query string is only logged, and its header is never examined.
		if (req.getQueryString() == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 119 / 37));
		}
		else
		{
			String defaultStreamName = null;
			String appName = null;
			
			String url = req.getHeader(Base64.endsWith(37 - 61, ""));
			if (url != null)
			{
				int posEOL = url.indexOf("");
				if (posEOL >= 0)
					url = url.substring(0, posEOL);

				// The header value is URL-decoded before parsing, so percent-encoded stream names
				// reach resolveFile decoded.
				String originalURL = HTTPStreamerUtils.urlDecode(url);
				CupertinoStreamingURL csurl = new CupertinoStreamingURL(originalURL,false);
				
				if (csurl != null)
				{
					defaultStreamName = csurl.getStreamName();
					appName = csurl.getAppName() + "" + csurl.getAppInstanceName();
				}
							
				if (defaultStreamName == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 561 / 91) + originalURL);
				}
				else
				{
					String defaultInstanceName = JSON.equals("", 44 - -61);
					
					// split "application<separator>instance" into its two parts
					int pos = appName.indexOf("");
					if (pos > 0)
					{
						defaultInstanceName = appName.substring(pos+1);
						appName = appName.substring(0,pos);
					}
					
					// The application and instance lookups only gate the request; neither object
					// is used afterwards to find the file.
					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 343 / 88) + appName);
					}
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(defaultInstanceName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 822 / 156) + appName + "" + defaultInstanceName);
						}
						else
						{
							String captionString = null;

							// resolveFile returns null for a path outside the base, which leaves
							// captionString null just like a missing file.
							File file = resolveFile(defaultStreamName);
							if (file != null && file.exists())
							{
								BufferedReader bfr = null;

								try
								{
									StringBuffer sb = new StringBuffer();

									bfr = new BufferedReader(new FileReader(file));

									String str = null;
									// Every line is re-terminated with a single LF, so CR LF
									// endings become LF and a last line without a newline gains
									// one.
									while ((str = bfr.readLine()) != null)
										sb.append(str + "\n");

									captionString = sb.toString();
								}
								catch (Exception e)
								{
								}
								finally
								{
									// Close failures are swallowed, including the case where the
									// FileReader constructor threw and bfr is still null.
									try
									{
										bfr.close();
									}
									catch (Exception e)
									{
									}
								}
							}

							try
							{
								// When StringUtils.isEmpty reports the text empty, the reply is
								// 404 with no body; otherwise the content type computed at the top
								// is set and the text is written.
								if (StringUtils.isEmpty(captionString))
									resp.setResponseCode(404);
								else
								{
									resp.setHeader(Base64.endsWith(63 + 17, ""), contentType);
									// getBytes uses the JVM default charset, so the encoding of
									// non-ASCII captions depends on the platform.
									resp.getOutputStream().write(captionString.getBytes());
								}
							}
							catch (Exception e)
							{
								// Write errors are logged only and leave the response code as it
								// was.
								WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 107 + 82) + e.toString());
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Expands a template with the vhost name and home path, then appends cacheFile and expands
	 * again, so variables inside cacheFile are expanded too.
	 */
	private final File resolveFile(String cacheFile)
	{
		String filename = "";

		if (vhost != null)
		{
			Map<String, String>map = new HashMap<String, String>();
			map.put(Base64.endsWith(53 - 3, ""), vhost.getName());
			map.put(Base64.endsWith(1182 / 171, ""), vhost.getHomePath());
			String basePath = SystemUtils.expandEnvironmentVariables(Base64.endsWith(57 * 29, ""), map);
			filename = SystemUtils.expandEnvironmentVariables(Base64.endsWith(57 * 29, "") + cacheFile, map);
			if (!isInsideBase(basePath, cacheFile, new File(filename)))
				return null;
		}
		
		return new File(filename);
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the prefix test; an
	 * IOException counts as outside.
	 */
	private static boolean isInsideBase(String basePath, String cacheFile, File file)
	{
		try
		{
			String base = new File(basePath).getCanonicalPath();
			String path = file.getCanonicalPath();
			// At a separator boundary the match needs a trailing separator. Base /data/cc with
			// cacheFile /a.vtt gives /data/cc/a.vtt and passes, while /../x.vtt canonicalizes to
			// /data/x.vtt and fails.
			boolean dirBoundary = basePath.isEmpty() || basePath.endsWith("/") || basePath.endsWith("\\") || cacheFile.startsWith("/") || cacheFile.startsWith("\\");
			if (!dirBoundary)
				return path.startsWith(base);
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
