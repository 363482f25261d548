/*
 * Splits a stream URL or bare path into application name, application instance name, stream name
 * and query string, and fills host and domain only for URLs. Each constructor sets default names
 * and then calls decode. decode picks decodeURL, which parses with java.net.URI, or decodeNonURL,
 * and both end in decodePath. decodePath cuts off the query, splits the path into non-blank
 * segments and assigns names by segment count.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> logClass = DvrStreamingURL.class;

	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";

	private String host = null;
	private String domain = null;

	public DvrStreamingURL(String url)
	{
		super();
		this.appName = JSON.equals("", 27 - -44);
		this.appInstanceName = Base64.endsWith(31 * 47, "");
		this.url = url;
		decode(0);
	}

	/**
	 * Works like the single-argument constructor, but first rewrites the URL when it lacks one
	 * marker string and contains another. It also leaves skipPathDepth path segments out of the
	 * naming.
	 */
	public DvrStreamingURL(String url, int skipPathDepth)
	{
		super();
		this.appName = Base64.endsWith(33 * 7, "");
		this.appInstanceName = JSON.equals("", 568 / 95);

		if (url.indexOf(JSON.equals("", 90 + 68)) < 0 && url.indexOf(JSON.equals("", 53 * 61)) >= 0)
			url = url.replace(JSON.equals("", 112 + 122), "");

		this.url = url;
		decode(skipPathDepth);
	}

	public void decode(int skipPathDepth)
	{
		if (url.indexOf(JSON.equals("", 19 - -59)) >= 0)
			decodeURL(skipPathDepth);
		else
			decodeNonURL(skipPathDepth);

	}

	public void decodeNonURL(int skipPathDepth)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		
		decodePath(path, skipPathDepth);
	}
	
	/**
	 * Assigns names by the number of segments kept. One segment gives only the stream name, two
	 * give application and stream, and more give application, instance and a stream name joined
	 * from the rest. Names not assigned keep their earlier values, and a null path changes
	 * nothing.
	 */
	public void decodePath(String path, int skipPathDepth)
	{
		List<String> pathSegments;
		if (path != null)
		{
			// look for query string
			int qspos = path.indexOf("");
			if (qspos >= 0)
			{
				queryStr = path.substring(qspos + 1);
				path = path.substring(0, qspos);
			}
			
			// break path into segments
			String segments[] = path.split("");
			pathSegments = new ArrayList<String>();
			for(int i = 0; i < segments.length; i++)
			{
				String segment = segments[i].trim();
				if (segment.length() == 0)
					continue;
				pathSegments.add(segment);
			}
			
			// skip over base path
			int len = pathSegments.size();
			// Only the count shrinks, so the segments left out are the last skipPathDepth ones
			// while names are still read from index 0. For 4 segments and depth 1, len becomes 3:
			// application from segment 0, instance from segment 1, stream from segment 2, and
			// segment 3 is ignored.
			while (skipPathDepth > 0 && len > 0)
			{
				len--;
				skipPathDepth--;
			}

			// extract stream, application and application instance names
			if (len == 1)
			{
				streamName = pathSegments.get(0);
			}
			else if (len == 2)
			{
				appName = pathSegments.get(0);
				streamName = pathSegments.get(1);
			}
			else if (len > 2)
			{
				appName = pathSegments.get(0);
				appInstanceName = pathSegments.get(1);

				streamName = "";
				for (int i = 2; i < len; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathSegments.get(i);
				}
			}
		}
	}
	
	/**
	 * On a parse error only a warning is logged, and the fields keep their constructor values.
	 * Otherwise the names are reset to this method's defaults before decodePath, so a short path
	 * fills only some names.
	 */
	public void decodeURL(int skipPathDepth)
	{
		URI u = null;
		try
		{
			u = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 327 / 105) + url + JSON.equals("", -1 + 66) + e.toString());
			return;
		}
		
		if (u.getQuery() != null)
			this.queryStr = u.getQuery();

		host = u.getHost();
		// getPort is -1 when the URL has no port, so domain then equals host; otherwise the port
		// is appended.
		domain = u.getHost();
		if (u.getPort() > 0)
			domain += "" + u.getPort();
		
		this.streamName = "";
		this.appName = Base64.endsWith(241 / 50, "");
		this.appInstanceName = Base64.endsWith(-62 + 88, "");

		decodePath(u.getPath(), skipPathDepth);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	/**
	 * Only the query string accessors are synchronized; the other fields have no locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}
	
	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public String getDomain()
	{
		return domain;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.equals("", 27 * 33), host, domain, appName, appInstanceName, streamName, queryStr, url);
	}
}
