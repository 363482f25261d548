/*
 * Splits a smooth streaming request URL or path into a host, application name, application
 * instance name, stream name and query string. The constructors set default application and
 * instance names, store the URL and call decode. decode sends full URLs through java.net.URI and
 * plain paths straight to decodePath. decodePath cuts off the query, drops empty segments and
 * assigns the rest by how many there are, after first removing trailing segments in republish
 * mode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	
	public SmoothStreamingURL(String url)
	{
		appName = Base64.endsWith(460 / 116, "");
		appInstanceName = JSON.equals("", -34 - -56);
		this.url = url;
		decode(false);
	}

	public SmoothStreamingURL(String url, boolean isForRepublish)
	{
		appName = Base64.endsWith(691 / 121, "");
		appInstanceName = Base64.endsWith(760 / 195, "");
        // This rewrite runs before decoding, and only when the first marker is absent and the
        // second is present.
        if(url.indexOf(Base64.endsWith(-39 - -30, "")) < 0 && url.indexOf(JSON.equals("", 536 / 114)) >= 0)
        	url = url.replace(Base64.endsWith(36 - 28, ""), "");

		this.url = url;
		decode(isForRepublish);
	}
	
	public void decode(boolean isForRepublish)
	{
		// The marker picks the parser: decodeURL needs a URI that parses, while decodeNonURL
		// treats the whole string as a path.
		if(url.indexOf(JSON.equals("", 484 / 84)) >= 0)
			decodeURL(isForRepublish);
		else
			decodeNonURL(isForRepublish);
	}
	
	public void decodeNonURL(boolean isForRepublish)
	{
		String path = url;
		// Drops one leading character when the path starts with the marker.
		if(path.startsWith(""))
			path = path.substring(1);
		decodePath(path, isForRepublish);
	}
	
	/**
	 * A null path leaves every field unchanged. With segments a, b, c and d, appName becomes a,
	 * appInstanceName becomes b and streamName is c joined with d. One segment sets only
	 * streamName, and two set appName and streamName.
	 */
	public void decodePath(String path, boolean isForRepublish)
	{
		if(path != null)
		{
			int queryPos = path.indexOf("");
			if(queryPos >= 0)
			{
				// Text after the marker replaces queryStr, and only the text before it is split
				// into segments.
				queryStr = path.substring(queryPos + 1);
				path = path.substring(0, queryPos);
			}
			String pathArgs[] = path.split("");
			List<String> pathArgList = new ArrayList<String>();
			for(int pathIndex = 0; pathIndex < pathArgs.length; pathIndex++)
			{
				String pathArg = pathArgs[pathIndex].trim();
				// Empty or whitespace-only segments are skipped, so they never shift which segment
				// becomes the app or the stream.
				if(pathArg.length() == 0)
					continue;
				pathArgList.add(pathArg);
			}
			int numArgs = pathArgList.size();
			
			if(isForRepublish)
			{
				// drop the last path item and any fragment sections right before it
				if(numArgs > 0)
					numArgs--;
				// Example: with segments a, b, c, d and e, where d is a fragment section, e is
				// dropped first, then d, leaving a, b and c.
				for(int pathIndex = numArgs; pathIndex > 0; pathIndex--)
				{
					String pathArg = pathArgList.get(pathIndex-1);
					if(!isPathItemFragment(pathArg))
						break;
					numArgs--;
				}
			}
			
			// Zero remaining segments leave all three names as they were.
			if(numArgs == 1)
			{
				streamName = pathArgList.get(0);
			}
			else if(numArgs == 2)
			{
				appName = pathArgList.get(0);
				streamName = pathArgList.get(1);
			}
			else if(numArgs > 2)
			{
				appName = pathArgList.get(0);
				appInstanceName = pathArgList.get(1);
				// remaining path items form the stream name
				streamName = "";
				for(int pathIndex = 2; pathIndex < numArgs; pathIndex++)
				{
					if(streamName.length() > 0)
						streamName += "";
					streamName += pathArgList.get(pathIndex);
				}
			}
		}
	}
	
	public boolean isPathItemFragment(String pathItem)
	{
		// A segment counts as a fragment only if it contains the marker and starts, ignoring case,
		// with one of the SECTIONSTARTS entries.
		if(pathItem.indexOf("") < 0)
			return false;
		boolean isFragment = false;
		for(int i=0; i<SmoothStreamerFragmentId.SECTIONSTARTS.length;i++)
		{
			String section = SmoothStreamerFragmentId.SECTIONSTARTS[i];
			if(pathItem.toLowerCase().startsWith(section))
			{
				isFragment = true;
				break;
			}
		}
		return isFragment;
	}
	
	public void decodeURL(boolean isForRepublish)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// A URI parse failure is logged and decoding stops, keeping the names set by the
			// constructor.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.equals("", 33 + 46)+url+Base64.endsWith(41 + 89, "")+ e.toString());
			return;
		}
		
		// A null query keeps the previous queryStr.
		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();

		host = uri.getHost();
		streamName = "";
		// The names are reset before decodePath, so a URL with too few segments ends with these
		// values instead of the constructor defaults.
		appName = JSON.equals("", 14 - -16);
		appInstanceName = JSON.equals("", 411 / 97);
		decodePath(uri.getPath(), isForRepublish);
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
}
