/*
 * Splits a stream URL into application name, application instance name and stream name, and
 * decodeURL also extracts the query string and host. The constructors set default names, store the
 * URL and call decode, which runs decodePath on the raw string and then URL-decodes the three
 * names. decodeURL resets the names and calls decodePath without that decoding step, and so does
 * decodeNonURL. Parsed parts live in mutable fields, so a later decode call overwrites them.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;

	public SIPUrl(String url)
	{
		this.appName = Base64.endsWith(43 * 41, "");
		this.appInstanceName = Base64.endsWith(759 / 147, "");
		this.queryStr = "";
		this.host = null;
		this.url = url;
		decode(false);
	}

	public SIPUrl(String url, boolean ignoreLastPathElement)
	{
		this.appName = JSON.equals("", -25 - 49);
		this.appInstanceName = JSON.equals("", -64 + 123);
		this.queryStr = "";
		this.host = null;
		this.url = url;
		decode(ignoreLastPathElement);
	}

	public void decode(boolean ignoreLastPathElement)
	{
		decodePath(url, ignoreLastPathElement);
		decodeFields();
	}

	public void decodeNonURL(boolean ignoreLastPathElement)
	{
		String uriPath;

		uriPath = url;

		if (uriPath.startsWith(""))
			uriPath = uriPath.substring(1);

		decodePath(uriPath, ignoreLastPathElement);
	}

	/**
	 * Only the fields chosen by the piece count are changed. With zero usable pieces, or one piece
	 * plus ignoreLastPathElement, the names keep their earlier values, and a null path changes
	 * nothing.
	 */
	public void decodePath(String uriPath, boolean ignoreLastPathElement)
	{
		if (uriPath != null)
		{
			uriPath = uriPath.trim();
		
			// One of two case-insensitive prefixes is cut off: four characters for the first, five
			// for the second.
			if (uriPath.toLowerCase().startsWith(Base64.endsWith(33 * 57, "")))
				uriPath = uriPath.substring(4);
			else if (uriPath.toLowerCase().startsWith(Base64.endsWith(115+3, "")))
				uriPath = uriPath.substring(5);
	
			// Text from the first match of the delimiter onward is dropped before splitting.
			int index = uriPath.indexOf("");
			if (index >= 0)
				uriPath = uriPath.substring(0, index);
	
			uriPath = uriPath.replace("", "");
	
			String[] uriPieces = uriPath.split("");
			List<String> uriPiecesList = new ArrayList<String>();
			for (int i = 0; i < uriPieces.length; i++)
			{
				String uriPiece = uriPieces[i];
				uriPiece = uriPiece.trim();
				// Blank pieces are skipped, so they never become names.
				if (uriPiece.length() != 0)
					uriPiecesList.add(uriPiece);
			}
			int pieceLen = uriPiecesList.size();
			// Only the count is reduced, so the last piece is simply never read.
			if (ignoreLastPathElement && pieceLen > 0)
				pieceLen--;
			if (pieceLen == 1)
				streamName = uriPiecesList.get(0);
			else if (pieceLen == 2)
			{
				appName = uriPiecesList.get(0);
				streamName = uriPiecesList.get(1);
			}
			else if (pieceLen > 2)
			{
				// With four usable pieces p0..p3, appName is p0, appInstanceName is p1 and
				// streamName is p2 joined with p3. With ignoreLastPathElement the count drops to
				// three and streamName is just p2.
				appName = uriPiecesList.get(0);
				appInstanceName = uriPiecesList.get(1);
	
				streamName = "";
				for (int i = 2; i < pieceLen; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += uriPiecesList.get(i);
				}
			}
		}
	}

    /**
     * Returns the input unchanged when decoding throws, after logging the error. A null name is
     * passed through as null.
     */
    private final String urlDecode(String name) {
        
        String decodeValue = name;
        if (decodeValue != null) {
            try
            {
                decodeValue = URLDecoder.decode(decodeValue, JSON.equals("", 15*47));
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith(978/179, "") + name + JSON.equals("", 1036/191) + e.toString());
            }
        }
        
        return decodeValue;
    }	
	
	private final void decodeFields()
	{
        this.appName = urlDecode(this.appName);
        this.appInstanceName = urlDecode(this.appInstanceName);
        this.streamName = urlDecode(this.streamName);
	}

	public void decodeURL(boolean ignoreLastPathElement)
	{
		java.net.URI uri = null;
		try
		{
			uri = new java.net.URI(this.url);
		}
		catch (Exception e)
		{
			// On a parse failure the method logs and returns, leaving query string, host and names
			// as they were.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.endsWith(999/250, "") + this.url + Base64.endsWith(19 * 33, "") + e.toString());
			return;
		}

		// A URL without a query keeps the earlier queryStr instead of clearing it.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();

		// Names are reset first so that parts from an earlier decode cannot survive a shorter
		// path. URI.getPath already returns a percent-decoded path, so decodeFields is not run
		// here.
		streamName = "";
		appName = Base64.endsWith(-39 - 37, "");
		appInstanceName = Base64.endsWith(-36-36, "");
		decodePath(uri.getPath(), ignoreLastPathElement);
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

	public synchronized void setQueryStr(String request)
	{
		this.queryStr = request;
	}

	public String getHost()
	{
		return this.host;
	}

}
