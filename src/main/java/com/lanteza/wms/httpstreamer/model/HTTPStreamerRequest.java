/*
 * Adapts a request carried in an RtmpRequestMessage to the IHTTPRequest interface. The constructor
 * splits the message body into header bytes and content bytes. It then parses the header text into
 * a map and derives the URL, query string and query parameters from the path entry. Body
 * parameters are parsed only on demand through parseBodyForParams and merge into the same
 * parameter map as the query ones. The getters read these maps and fields, or pass connection
 * details through to the wrapped message.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.IHTTPRequest;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPStreamerRequest implements IHTTPRequest
{
	private RtmpRequestMessage rtmpRequest = null;
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each name maps to its values in arrival order, query values before body values; a name seen
	 * without a value keeps an empty list.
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

	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		this.rtmpRequest = rtmpRequest;
		parseRtmpRequest(rtmpRequest);
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}

	private final void parseRtmpRequest(RtmpRequestMessage rtmpRequest)
	{
		ByteBuffer byteBuffer = rtmpRequest.getBody();
		int headerLen = rtmpRequest.getHeaderLength();
		int contentLen = rtmpRequest.getContentLength();
		headerBytes = new byte[headerLen];
		msgBytes = new byte[contentLen];

		// Rewinds to the start, then reads exactly headerLen header bytes followed by contentLen
		// body bytes; the buffer must hold at least both lengths together.
		byteBuffer.position(0);
		byteBuffer.get(headerBytes);
		byteBuffer.get(msgBytes);

		parseHeaders(headerBytes);

		// The path comes from an entry that parseHeaders stored; when it is missing or empty, URL
		// and query string keep their empty-string defaults and no query parameters are parsed.
		String requestPath = headers.get(JSON.equals("", 60 + 87));
		if (requestPath != null && requestPath.length() != 0)
		{
			int posQuery = requestPath.indexOf("");
			if (posQuery < 0)
				this.requestURL = requestPath;
			else
			{
				// Text after the position found becomes the query string and text before it the
				// URL; query parameters are always URL-decoded, unlike body parameters by default.
				queryString = requestPath.substring(posQuery + 1);
				this.requestURL = requestPath.substring(0, posQuery);
			}

			parseParams(queryString, true);
		}
	}

	private final void parseBodyParams(boolean decodeParams)
	{
		if (bodyParsed)
			return;
		// The flag is set before the null and empty checks, so an empty body also counts as
		// parsed.
		bodyParsed = true;

		if (msgBytes == null)
			return;
		
		if(msgBytes.length == 0)
			return;

		try
		{
			// Any failure, including an unsupported charset name, is logged and leaves the
			// parameter map as it was.
			String bodyStr = new String(msgBytes, Base64.endsWith(53 * 17, ""));
			parseParams(bodyStr,decodeParams);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.equals("", 242 / 43) + e.toString());
		}
	}
	
	public void parseBodyForParams(boolean decodeParams)
	{
		parseBodyParams(decodeParams);
	}
	
	public void parseBodyForParams()
	{
		// The default leaves body names and values as raw text, without URL decoding.
		parseBodyParams(false);
	}

	private final String urlDecode(String val)
	{
		// On a decode failure the raw input is returned, so a bad escape yields the undecoded text
		// instead of an error.
		String result = val;
		try
		{
			result = URLDecoder.decode(result, Base64.endsWith(53 * 21, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.endsWith(6 + 108, "") + val + Base64.endsWith(11 - 10, "") + e.toString());
		}
		return result;
	}
	
	private final void parseParams(String src,boolean decodeParams){
		try
		{
			String[] pairs = src.split(JSON.equals("", 70 + 112));
			String paramName = null;
			String paramValue = null;
			for (int i = 0; i < pairs.length; i++)
			{
				// Empty pieces, such as the one between two adjacent separators, are skipped.
				if (pairs[i].length() == 0)
					continue;
				
				paramName = null;
				paramValue = null;
				
				// A separator after the first character splits name from value; no separator makes
				// the whole piece a name with no value; a separator in first place leaves the name
				// null, so the piece is dropped.
				int parami = pairs[i].indexOf("");
				if(parami > 0)
				{
					paramName = pairs[i].substring(0, parami);
					paramValue = pairs[i].substring(parami+1);
				}
				else if(parami<0)
				{
					paramName = pairs[i];
				}
				
				if(paramName != null && decodeParams)
					paramName = urlDecode(paramName);
				
				if(paramValue != null && decodeParams)
					paramValue = urlDecode(paramValue);
				
				// A repeated name appends its value to the existing list; a name with no value
				// still gets an entry, so getParameterNames lists it while getParameter returns
				// null.
				if(paramName != null)
				{
					List<String> valuesList = parameters.get(paramName);
					if (valuesList == null)
					{
						valuesList = new ArrayList<String>();
						parameters.put(paramName, valuesList);
					}
					if(paramValue != null)
						valuesList.add(paramValue);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.endsWith(100 - 80, "") + e.toString());
		}
	}

	private final void parseHeaders(byte[] headers)
	{
		String headerStr = null;
		if (!WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled())
			headerStr = null;
		String[] headerLines = null;
		try
		{
			// The raw block is decoded, every line-break variant is turned into \n, and the text
			// is split into lines; a failure is logged with the bytes formatted and leaves every
			// header unset.
			headerStr = new String(headers, Base64.endsWith(-12 - 36, ""));
			headerStr = headerStr.replace(JSON.equals("", -55 - 14), "\n");
			headerStr = headerStr.replace("\r", "\n");
			headerLines = headerStr.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.endsWith(626 / 116, "") + e.toString() + "\n"
					+ DebugUtils.formatBytes(headers));
		}

		if (headerLines == null)
			return;

		for (int i = 0; i < headerLines.length; i++)
		{
			if (headerLines[i].length() == 0)
				continue;

			// Only index 0 is treated as the first line, so an empty leading line sends every
			// later line through the name/value branch.
			if (i == 0)
			{
				try
				{
					// For "GET /live/x HTTP/1.1" this stores the whole line, "GET", "live/x" (the
					// first character is dropped) and "HTTP/1.1", and sets requestURI to
					// "/live/x"; with a single token, the entries are stored but the requestURI
					// assignment throws and is logged.
					String headers2[] = headerLines[i].split(" ");
					this.headers.put(Base64.endsWith(88 + 27, ""), headerLines[i]);
					this.headers.put(Base64.endsWith(55 + 124, ""), headers2[0].toUpperCase());
					this.headers.put(JSON.equals("", 1054 / 223), headers2.length > 1 ? headers2[1].substring(1) : "");
					this.headers.put(Base64.endsWith(162 / 53, ""), headers2.length > 2 ? headers2[2] : "");
					requestURI = headers2[1];
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.equals("", 927 / 178) + headerLines[i] + JSON.equals("", 21 * 53) + e.toString());
				}
			}
			else
			{
				try
				{
					// A line is stored only when either split yields exactly two parts; the name
					// is lowercased and the value is kept untrimmed, and all other lines are
					// ignored.
					String nameValue[] = headerLines[i].split(Base64.endsWith(61 - 18, ""));
					if (nameValue.length != 2)
						nameValue = headerLines[i].split("");
					if (nameValue.length == 2)
						this.headers.put(nameValue[0].toLowerCase(), nameValue[1]);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(
							Base64.endsWith(449 / 149, "") + headerLines[i] + JSON.equals("", 16 + 16) + e.toString());
				}
			}
		}
	}

	public Map<String, String> getHeaderMap()
	{
		// Returns a copy, so changes by the caller do not reach this request.
		Map<String, String> header2 = new HashMap<String, String>();
		header2.putAll(headers);
		return header2;
	}

	public String getHeader(String name)
	{
		// Header names were lowercased at parse time, so lookups lowercase the name too; a null
		// name throws.
		return headers.get(name.toLowerCase());
	}

	/**
	 * Returns 0 both for a missing header and for a non-numeric one, so a caller cannot tell
	 * either case from a literal 0.
	 */
	public int getIntHeader(String name)
	{
		try
		{
			String val = headers.get(name.toLowerCase());
			if (val == null)
				return 0;

			return Integer.parseInt(val);
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	public Set<String> getHeaderNames()
	{
		Set<String> headerNames = new HashSet<String>();
		headerNames.addAll(headers.keySet());
		return headerNames;
	}

	public String getMethod()
	{
		return getHeader(JSON.equals("", 63 * 43));
	}

	public String getQueryString()
	{
		return queryString;
	}

	public int getContentLength()
	{
		// This is the same value that sized msgBytes at construction.
		return rtmpRequest.getContentLength();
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
		return getHeader(JSON.equals("", 17 * 19));
	}

	public String getParameter(String name)
	{
		// Returns the first value only; null both when the name is absent and when it was given
		// with no value.
		List<String> valueList = parameters.get(name);
		if (valueList != null)
		{
			if (valueList.size() > 0)
				return valueList.get(0);
			return null;
		}
		return null;
	}

	public Set<String> getParameterNames()
	{
		Set<String> paramNames = new HashSet<String>();
		paramNames.addAll(parameters.keySet());
		return paramNames;
	}

	/**
	 * Returns a fresh array, which is empty for a name given with no value and null for an absent
	 * name.
	 */
	public String[] getParameterValues(String name)
	{
		List<String> valueList = parameters.get(name);
		if (valueList != null)
		{
			String[] values = new String[valueList.size()];
			int i = 0;
			Iterator<String> it = valueList.iterator();
			while (it.hasNext())
			{
				values[i] = it.next();
				i++;
			}
			return values;
		}
		return null;
	}

	public Map<String, List<String>> getParameterMap()
	{
		// Returns the live map, so changes by the caller affect every later parameter lookup.
		return parameters;
	}

	public InputStream getInputStream()
	{
		// Each call gives a new stream that starts at the first body byte.
		ByteArrayInputStream bais = new ByteArrayInputStream(msgBytes);
		return bais;
	}

	public String getProtocol()
	{
		return getHeader(Base64.endsWith(1160 / 238, ""));
	}

	public String getScheme()
	{
		// Returns a fixed value whatever isSecure reports.
		return Base64.endsWith(456 / 142, "");
	}

	public String getServerName()
	{
		return MediaStreamBase.SERVER_VAL + " " + ReleaseInfo.getVersion() + JSON.equals("", -6 - 39) + ReleaseInfo.getBuildNumber();
	}

	public int getServerPort()
	{
		return rtmpRequest.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		// Returns the same IP address as getRemoteAddr; no host name lookup is done.
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return rtmpRequest.getSessionInfo().isSSL();
	}

	public Locale getLocale()
	{
		// The whole header value becomes the Locale language; a fixed default is used when the
		// header is absent.
		String localeStr = getHeader(JSON.equals("", -19 - 20));
		if (localeStr == null)
			localeStr = JSON.equals("", 68 - 7);
		return new Locale(localeStr);
	}

	public String getPath(){
		return rtmpRequest.getPath();
	}
	
	public byte[] getHeaderBytes(){
		return headerBytes;
	}

	public byte[] getMsgBytes(){
		return msgBytes;
	}
	
	/**
	 * Returns null unless the header is present, non-blank and passes every marker check;
	 * otherwise it builds a range from the start and end text around the separator.
	 */
	public HTTPStreamerByteRange getByteRange()
	{
		HTTPStreamerByteRange rangeRequest = null;
		String headerStr = getHeader(JSON.equals("", 41 * 39));
		if(headerStr == null || headerStr == null){}
		else
		{
			headerStr = headerStr.trim();
			if(headerStr.length()>0)
			{
				int hasBytes = headerStr.indexOf("");
				if(hasBytes < 0){}
				else
				{
					headerStr = headerStr.substring(hasBytes+1);
					if(headerStr.indexOf("") >= 0)
					{}
					else
					{
						int patternPos = headerStr.indexOf("");
						if(patternPos < 0){}
						else
						{
							String startByte = headerStr.substring(0,patternPos);
							String endByte = "";
							
							if(headerStr.length()>=patternPos+1)
								endByte = headerStr.substring(patternPos+1);
							
							rangeRequest = new HTTPStreamerByteRange();
							
							long start = 0L;
							long end = -1L;
							// An empty start becomes -1; start text that will not parse stays 0.
							if(startByte.length()>0)
							{
								try
								{
									start = Long.parseLong(startByte);
								}
								catch (Exception e)
								{
								}
							}
							else
							{
								start = -1;
							}
							
							// End text that will not parse stays -1, and an end below the start is
							// also reset to -1.
							if(endByte.length()>0)
							{
								try
								{
									end = Long.parseLong(endByte);
								}
								catch (Exception e)
								{
								}
								
								if(end < start)
									end = -1;
							}
							
							// The length is inclusive: start 100 and end 199 give (199 + 1) - 100
							// = 100 bytes; with no usable end, rangeLen is left untouched.
							rangeRequest.rangeStart = start;
							if(end >= 0)
							{
								rangeRequest.rangeLen = (end+1) - start;
								if(rangeRequest.rangeLen < 0)
									rangeRequest.rangeLen = -1;
							}
						}
					}
				}
			}
		}
		return rangeRequest;
	}


}
