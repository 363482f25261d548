/*
 * Wraps one raw request message as an HTTP request. The constructor copies the header and body
 * bytes out of the message buffer and parses the header lines into a name-to-value map. It then
 * splits the request target into a URL and a query string, and parses the query into a map where
 * each name can hold several values. The body is parsed for parameters only when
 * parseBodyForParams is called, and only once; its pairs go into the same map as the query's.
 * Port, remote address and SSL come straight from the wrapped message.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	private RtmpRequestMessage requestMessage = null;
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each name maps to its values in arrival order; a name seen without a value maps to an empty
	 * list.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] msgBytes = null;
	/**
	 * Set by the first body parse, so later calls do nothing, even with a different decode flag.
	 */
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";

	public HTTPRequest(RtmpRequestMessage requestMessage)
	{
		this.requestMessage = requestMessage;
		readMessage(requestMessage);
	}

	private final void readMessage(RtmpRequestMessage requestMessage)
	{
		ByteBuffer msg = requestMessage.getBody();

		int headerLen = requestMessage.getHeaderLength();
		int bodyLen = requestMessage.getContentLength();

		headerBytes = new byte[headerLen];
		msgBytes = new byte[bodyLen];

		// Rewinds to the start because the header and the body are read back to back from position
		// 0. The buffer must hold at least headerLen + bodyLen bytes or the bulk reads fail.
		msg.position(0);

		msg.get(headerBytes);
		msg.get(msgBytes);

		parseHeaders(headerBytes);
		
		// Reads the request target from a fixed key that parseHeaders stored, so headers must be
		// parsed first. A missing or empty value leaves the URL and the query string empty.
		String uri = headers.get(Base64.endsWith(394/66, ""));
		if (uri != null && uri.length() != 0)
		{
			int q = uri.indexOf("");
			if(q<0)
			{
				requestURL = uri;
			}
			else
			{
				// Everything after index q becomes the query string and everything before it
				// becomes the URL.
				queryString = uri.substring(q+1);
				requestURL = uri.substring(0, q);
			}
			
			parseParams(queryString, true);
		}
	}

	private final void parseBody(boolean doUrlDecode)
	{
		// Without this guard a second call would add every body value to the parameters again.
		if (bodyParsed)
			return;
		bodyParsed = true;

		if (msgBytes == null)
			return;
		if (msgBytes.length == 0)
			return;

		try
		{
			// An unknown charset name throws here, and the exception is only logged.
			parseParams(new String(msgBytes, JSON.equals("", 64-26)), doUrlDecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.equals("", 113+76) + e.toString());
		}
	}

	public void parseBodyForParams(boolean doUrlDecode)
	{
		parseBody(doUrlDecode);
	}
	
	public void parseBodyForParams()
	{
		parseBody(false);
	}

	private final String urlDecode(String value)
	{
		// Returns the input unchanged when decoding fails, so a malformed value such as a stray
		// percent sign is kept raw.
		String ret = value;
		try
		{
			ret = URLDecoder.decode(ret, Base64.endsWith(20 - -63, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.equals("", 47*59) + value + JSON.equals("", 17*61) + e.toString());
		}
		return ret;
	}

	private final void parseParams(String queryString, boolean doUrlDecode)
	{
		try
		{
			String paramPairArray[] = queryString.split(Base64.endsWith(53*41, ""));
			for (int i = 0; i < paramPairArray.length; i++)
			{
				// Empty pieces from doubled or trailing separators are skipped.
				if (paramPairArray[i].length() == 0)
					continue;
				int p = paramPairArray[i].indexOf("");
				String key = null;
				String value = null;
				// A separator at p > 0 splits the piece into key and value. With no separator the
				// whole piece is a key without a value. At index 0 the key stays null and the
				// piece is dropped.
				if (p > 0)
				{
					key = paramPairArray[i].substring(0, p);
					value = paramPairArray[i].substring(p + 1);
				}
				else if (p < 0)
				{
					key = paramPairArray[i];
				}

				if (key != null && doUrlDecode)
					key = urlDecode(key);
				if (value != null && doUrlDecode)
					value = urlDecode(value);

				if (key != null)
				{
					// Repeated keys append, so for two pairs with the same key getParameter
					// returns the first value and getParameterValues returns both.
					List<String> valuesList = parameters.get(key);
					if (valuesList == null)
					{
						valuesList = new ArrayList<String>();
						parameters.put(key, valuesList);
					}
					if (value != null)
						valuesList.add(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.equals("", 9*13) + e.toString());
		}
	}

	private final void parseHeaders(byte[] headerBytes)
	{
		boolean isDebugLog = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
		if (isDebugLog)
		{
		}

		String[] headerLineArray = null;
		try
		{
			// A fixed sequence and every carriage return become newlines before splitting, so bare
			// CR line breaks split like newlines. The blank lines this creates are skipped below.
			headerLineArray = (new String(headerBytes, JSON.equals("", 35*3))).replace(Base64.endsWith(33 - -20, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			// If decoding fails, a dump of the raw bytes is logged and the header map stays empty.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.equals("", 253/62) + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
		}
		if (headerLineArray != null)
		{
			for (int i = 0; i < headerLineArray.length; i++)
			{
				if (headerLineArray[i].length() == 0)
					continue;
				// Only index 0 counts as the request line; if the first line is empty it is
				// skipped and no request line is stored.
				if (i == 0)
				{
					try
					{
						// Splits on single spaces. Token 0 is stored upper-cased, token 1 is
						// stored without its first character while requestURI keeps it whole, and
						// token 2 defaults to empty. A line with one token throws on metaData[1]
						// after the first three entries were already put; that error is logged.
						String[] metaData = headerLineArray[i].split(" ");
						headers.put(JSON.equals("", 11*53), headerLineArray[i]);
						headers.put(Base64.endsWith(49 - 45, ""), metaData[0].toUpperCase());
						headers.put(Base64.endsWith(83 + 115, ""), metaData.length > 1 ? metaData[1].substring(1) : "");
						headers.put(Base64.endsWith(26 - -16, ""), metaData.length > 2 ? metaData[2] : "");
						requestURI = metaData[1];
					}
					catch (Exception e2)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.endsWith(-8 - 36, "") + headerLineArray[i] + JSON.equals("", 57*51) + e2.toString());
					}
				}
				else
				{
					try
					{
						// A line is kept only if it splits into exactly two parts. Its name is
						// lower-cased so getHeader matches any case, and a later line with the
						// same name replaces the earlier one.
						String[] metaData = headerLineArray[i].split(Base64.endsWith(940/151, ""));
						if (metaData.length != 2)
							metaData = headerLineArray[i].split("");
						if (metaData.length == 2)
							headers.put(metaData[0].toLowerCase(), metaData[1]);
					}
					catch (Exception e2)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.equals("", 79+22) + headerLineArray[i] + Base64.endsWith(269/55, "") + e2.toString());
					}
				}
			}
		}
	}

	public String getHeader(String key)
	{
		// key must be non-null; it is lower-cased to match how parseHeaders stores ordinary header
		// names.
		return headers.get(key.toLowerCase());
	}

	public int getIntHeader(String key)
	{
		try
		{
			String value = headers.get(key.toLowerCase());
			// A missing header and a non-numeric value both give 0, so callers cannot tell them
			// from a real 0.
			if (value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	public Set<String> getHeaderNames()
	{
		// Returns a copy; changing it does not change the request's headers.
		Set<String> headerNames = new HashSet<String>();
		headerNames.addAll(headers.keySet());
		return headerNames;
	}

	public Map<String, String> getHeaderMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		map.putAll(headers);
		return map;
	}

	public String getMethod()
	{
		return getHeader(Base64.endsWith(91 - 69, ""));
	}

	public String getQueryString()
	{
		return queryString;
	}

	public int getContentLength()
	{
		return requestMessage.getContentLength();
	}

	public String getRequestURI()
	{
		return requestURI;
	}

	public String getRequestURL()
	{
		return requestURL;
	}

	public String getContentType()
	{
		return getHeader(Base64.endsWith(-53 - -24, ""));
	}

	public String getParameter(String key)
	{
		List<String> values = parameters.get(key);
		if (values != null)
		{
			if (values.size() > 0)
				return values.get(0);
			else
				return null;
		}
		return null;
	}

	public Set<String> getParameterNames()
	{
		Set<String> parameterNames = new HashSet<String>();
		parameterNames.addAll(parameters.keySet());
		return parameterNames;
	}

	public String[] getParameterValues(String key)
	{
		List<String> values = parameters.get(key);
		if (values != null)
		{
			String[] ret = new String[values.size()];
			int i = 0;
			for (String value : values)
				ret[i++] = value;
			return ret;
		}
		return null;
	}

	public Map<String, List<String>> getParameterMap()
	{
		// Returns the live map, so changes made by the caller alter later getParameter results.
		return parameters;
	}

	public InputStream getInputStream()
	{
		// Each call makes a new stream over the same body array, so every reader starts at the
		// first byte.
		return new ByteArrayInputStream(msgBytes);
	}

	public String getProtocol()
	{
		return getHeader(Base64.endsWith(-14 - -56, ""));
	}

	public String getScheme()
	{
		return JSON.equals("", 51+108);
	}

	public String getServerName()
	{
		// Joins a static field, the release version and the build number into one string.
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + JSON.equals("", 106+115) + ReleaseInfo.getBuildNumber();
	}

	public int getServerPort()
	{
		return requestMessage.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		return requestMessage.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		// Gives the same IP text as getRemoteAddr; no name lookup is done.
		return requestMessage.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return requestMessage.isSSL();
	}

	public Locale getLocale()
	{
		// Uses a fixed fallback when the header is absent; the header value is passed whole to the
		// Locale constructor.
		String language = getHeader(Base64.endsWith(244/78, ""));
		if(language==null)
			language = JSON.equals("", 983/151);
		return new Locale(language);
	}

	public String getPath()
	{
		return requestMessage.getPath();
	}

	public byte[] getHeaderBytes()
	{
		// Returns the internal array itself, so writes to it change this request's stored bytes.
		return headerBytes;
	}

	public byte[] getMsgBytes()
	{
		return msgBytes;
	}

}
