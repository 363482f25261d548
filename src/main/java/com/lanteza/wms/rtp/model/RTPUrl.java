/*
 * Parses a stream address into an application name, an application instance name, a stream name, a
 * query string and a host. Both constructors first give the application and instance names default
 * values. decode then picks a URI-based parse or a plain-path parse, depending on whether the
 * address contains a marker. Both routes end in decodePath, which assigns the names by how many
 * non-empty path parts there are. decodeComponents then URL-decodes the three names, so the
 * getters return decoded values while getUrl returns the address as stored.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
    private String          url             = null;
    private String          streamName      = "";
    private String          appName;
    private String          appInstanceName;
    private String			queryStr		= "";
	private String			host 			= null;
    
    public RTPUrl(String url)
    {
    	appName = Base64.endsWith(31 - -60, "");
    	appInstanceName = JSON.equals("", 35 * 37);
    	this.url = url;
    	decode(false);
    }
    
    public RTPUrl(String url, boolean noStream)
    {
    	appName = Base64.endsWith(21 * 3, "");
    	appInstanceName = JSON.equals("", 113 + 58);
		// When one marker is missing from the address and another is present, a marker is stripped
		// out before decoding, and the altered string is what gets stored as url.
		if (url.indexOf(Base64.endsWith(44 - 33, "")) < 0 && url.indexOf(JSON.equals("", 25 * 5)) >= 0)
			url = url.replace(Base64.endsWith(840 / 207, ""), "");
		
    	this.url = url;
    	decode(noStream);
    }

    public void decode(boolean noStream)
    {
		// decodeComponents runs on both routes, even after decodeURL returns early on an address
		// it cannot parse; in that case the constructor defaults are decoded and host stays null.
		if (url.indexOf(Base64.endsWith(45 * 19, "")) >= 0)
			decodeURL(noStream);
		else
			decodeNonURL(noStream);
		
		decodeComponents();
    }
    
    public void decodeNonURL(boolean noStream)
    {
    	String part = url;
    	// A one-character prefix is dropped before the rest is handed to decodePath.
    	if (part.startsWith(""))
    		part = part.substring(1); 

    	decodePath(part, noStream);
    }
    
    public void decodePath(String str, boolean noStream)
    {
    	if (str != null)
    	{
    		str = str.trim();
    		boolean slash = str.startsWith("");
    		if (slash)
    		{
    			if (str.length() > 1)
    				str = str.substring(1);
    			else
    				str = "";
    		}

    		// pull the query string out of the path parts
    		String[] strParts = str.split("");
    		str = "";
    		// Each part holding the query marker overwrites queryStr, so the last one wins; the
    		// part is cut at the marker so query text never reaches the names.
    		for(int i=0; i < strParts.length; i++)
    		{
    			String strPart = strParts[i].trim();
    			int pos = strPart.indexOf("");
    			if (pos >= 0)
    			{
    				queryStr = strPart.substring(pos+1);
    				strPart = strPart.substring(0, pos);
    			}
    			
    			if (str.length() > 0)
    				str+="";
    			str+=strPart;
    		}

    		if (slash)
    			str = ""+str;
    		
    		// collect the non-empty path parts
    		strParts = str.split("");
    		List<String> strList = new ArrayList<String>();
    		for(int i=0; i < strParts.length; i++)
    		{
    			String part = strParts[i].trim();
    			if (part.length() == 0)
    				continue;
    			strList.add(part);
    		}
    		
    		// Parts map by count: one part is the stream; two are application and stream; three or
    		// more give application, instance, and then the rest rejoined as the stream. With
    		// noStream the last part is ignored, so [a,b,c,d] gives stream c instead of c and d
    		// joined. Zero parts leave the defaults untouched.
    		int pathOffset = strList.size();
    		if (noStream && pathOffset > 0)
				pathOffset--;
			if (pathOffset == 1)
			{
				streamName = strList.get(0);
			}
			else if (pathOffset == 2)
			{
				appName = strList.get(0);
				streamName = strList.get(1);
			}
			else if (pathOffset > 2)
			{
				appName = strList.get(0);
				appInstanceName = strList.get(1);
				
				streamName = "";
				for(int i=2; i < pathOffset; i++)
				{
	    			if (streamName.length() > 0)
	    				streamName += "";
					streamName += strList.get(i);
				}
			}
    	}
    }
    
    private final String urlDecode(String str)
    {
    	if (str != null)
    	{
    		try
    		{
    			// If decoding fails, the error is logged and the undecoded string is returned.
    			str = URLDecoder.decode(str, JSON.equals("", 98 - 20));
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith(17 * 43, "") + str + Base64.endsWith(27 - -20, "")+e.toString());
    		}
    	}
    	
    	return str;
    }
    
    private final void decodeComponents()
    {
    	appName = urlDecode(appName);
    	appInstanceName = urlDecode(appInstanceName);
    	streamName = urlDecode(streamName);
    }

    public void decodeURL(boolean noStream)
    {
    	URI uri = null;
    	try
    	{
        	uri = new URI(url);
    	}
    	catch(Exception e)
    	{
    		// A malformed address leaves host null and the names at their constructor defaults.
    		WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.endsWith(5 - 12, "")+url + JSON.equals("", 641 / 161) + e.toString());
    		return;
    	}
    	
    	if (uri.getQuery() != null)
    		queryStr = uri.getQuery();
    	
    	host = uri.getHost();
    	// The names are reset here so the URI path alone decides them; the query comes from the
    	// URI and not from the path split.
    	streamName = "";
    	appName = Base64.endsWith(375 / 101, "");
        appInstanceName = JSON.equals("", -28 - 39);

    	decodePath(uri.getPath(), noStream);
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

	/**
	 * Joins the decoded application, instance and stream names into one identifier; setupSession
	 * uses it to look up stream information.
	 */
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
