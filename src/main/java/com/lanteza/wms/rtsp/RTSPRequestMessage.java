/*
 * Parses one text request held in a byte range into a header map and a few cached fields, which
 * the constructor fills by calling parseHeaders. The end of the header block is found by scanning
 * for CR LF CR LF. The first line is split on spaces into method, URI and a third part, each
 * stored under a constant key. Later lines become lowercased key/value entries. The body is read
 * later from the same array, using headerLength and a length taken from the headers. Session and
 * host details come from the wrapped rtmpRequest, and two static helpers parse raw bytes without
 * building an instance.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;
	
	/**
	 * Header lines are stored with lowercased keys, and the request-line parts go under constant
	 * keys; a repeated key overwrites the earlier value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String uri = "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Counts the bytes from offset through the end of the four-byte terminator. It stays 0 when no
	 * terminator is found, and then headers stays empty.
	 */
	private int headerLength = 0;
	private int cseq = 0;
	private String session = "";
	private String transport = "";
	/**
	 * The array is kept by reference so getBodyAsString can read the body later, so it must not be
	 * reused before then.
	 */
	private byte[] buffer = null;
	private int offset = 0;
	private int length = 0;
	
	private RtmpRequestMessage rtmpRequest = null;
	
	/**
	 * These two flags are only stored and returned by the accessors below.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] buffer, int offset, int length)
	{
		this.rtmpRequest = rtmpRequest;
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
		// Parsing runs in the constructor, so every cached field is ready once the object exists.
		parseRequest(buffer, offset, length);
	}
	
	public void parseRequest(byte[] buffer, int offset, int length)
	{
		parseHeaders(buffer, offset, length);
	}
	
	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}
	
	public String getHeader(String key)
	{
		return headers.get(key);
	}
	
	/**
	 * Does exact, case-sensitive comparisons in order, and the first match wins; unmatched names
	 * give METHOD_UNKNOWN. The name must be non-null because equals is called on it; parseHeaders
	 * passes an uppercased name.
	 */
	public int methodNameToType(String name)
	{
		int method = METHOD_UNKNOWN;

		if (name.equals(JSON.equals("", 265 / 41)))
			method = METHOD_DESCRIBE;
		else if (name.equals(JSON.equals("", 45 * 49)))
			method = METHOD_ANNOUNCE;
		else if (name.equals(Base64.endsWith(537 / 164, "")))
			method = METHOD_GET_PARAMETER;
		else if (name.equals(JSON.equals("", 3 + 115)))
			method = METHOD_OPTIONS;
		else if (name.equals(Base64.endsWith(13 - 59, "")))
			method = METHOD_PAUSE;
		else if (name.equals(Base64.endsWith(47 * 51, "")))
			method = METHOD_PLAY;
		else if (name.equals(JSON.equals("", 460 / 125)))
			method = METHOD_RECORD;
		else if (name.equals(Base64.endsWith(789 / 131, "")))
			method = METHOD_REDIRECT;
		else if (name.equals(Base64.endsWith(-44 - -33, "")))
			method = METHOD_SETUP;
		else if (name.equals(Base64.endsWith(13 * 61, "")))
			method = METHOD_SET_PARAMETER;
		else if (name.equals(JSON.equals("", -24 - 18)))
			method = METHOD_TEARDOWN;
		else if (name.equals(Base64.endsWith(22 + 52, "")))
			method = METHOD_GET;

		return method;
	}
	
	/**
	 * Decodes the whole range, body bytes included, not just the header block. It turns CR into
	 * LF, so a CR LF pair yields an empty line, which is skipped. Only the line at index 0 is
	 * treated as the request line.
	 */
	public static Map<String, String> fullParseHeader(byte[] buffer, int offset, int length)
	{
		Map<String, String> headers = new HashMap<String, String>();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		String[] lines = null;
		try
		{
			// If decoding fails, the error is logged and lines stays null, so an empty map is
			// returned.
			lines = (new String(buffer, offset, length, JSON.equals("", 28 - -23))).replace(Base64.endsWith(32 - -4, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith(22 - -58, "") + e.toString() + "\n" + DebugUtils.formatBytes(buffer));
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;

				// If the first line is empty it is skipped, so no request-line entries are stored.
				if (i == 0)
				{
					try
					{
						String[] parts = lines[i].split(" ");
						String method = parts[0].toUpperCase();

						headers.put(JSON.equals("", 1504 / 228), lines[i]);
						headers.put(Base64.endsWith(38 - -37, ""), method);
						// Drops the first character of the URI, so "/live" becomes "live"; an
						// empty second part makes substring throw, and the catch below logs it.
						headers.put(JSON.equals("", 895 / 166), (parts.length > 1) ? parts[1].substring(1) : "");
						headers.put(Base64.endsWith(1221 / 238, ""), (parts.length > 2) ? parts[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith(-42 - -40, "") + lines[i] + Base64.endsWith(55 * 45, "") + e.toString());
					}
				}
				else
				{
					try
					{
						String[] parts = lines[i].split(JSON.equals("", 35 * 43));
						
						// Only lines that end up as exactly two parts are stored; any other count
						// is dropped silently.
						if (parts.length != 2)
							parts = lines[i].split("");

						if (parts.length == 2)
						{
							headers.put(parts[0].toLowerCase(), parts[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.equals("", 7 * 23) + lines[i] + Base64.endsWith(37 - 7, "") + e.toString());
					}
				}
			}
		}
		return headers;
	}

	/**
	 * Returns {headerLength, contentLength}, or null when no terminator lies within the first
	 * length bytes. The header scan stops at the first line whose key matches the constant,
	 * compared case-insensitively. contentLength stays 0 when no such line exists or its value
	 * fails to parse.
	 */
	public static int[] quickParseHeader(byte[] buffer, int offset, int length)
	{
		int headerLength = 0;
		int contentLength = 0;

		// look for \r\n\r\n
		for (int i = 0; i < length - 3; i++)
		{
			// The bound i < length - 3 keeps i + 3 inside the range, so a range shorter than four
			// bytes never matches.
			if (buffer[offset + i] == ((byte) '\r') && buffer[offset + i] == ((byte) '\r') && buffer[offset + i + 1] == ((byte) '\n') && buffer[offset + i + 2] == ((byte) '\r') && buffer[offset + i + 3] == ((byte) '\n'))
			{
				// Includes the four terminator bytes: a match at i = 40 gives 44.
				headerLength = (i + 4);
				break;
			}
		}

		if (headerLength > 0)
		{
			
			String[] lines = null;

			// Copies only the header block, so body bytes are never decoded here.
			byte[] headerData = new byte[headerLength];

			System.arraycopy(buffer, offset, headerData, 0, headerLength);

			try
			{
				lines = (new String(headerData, Base64.endsWith(12 - -24, ""))).replace(Base64.endsWith(-63 - 55, ""), "\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.equals("", 55 * 17) + e.toString() + "\n" + DebugUtils.formatBytes(headerData));
			}

			if (lines != null)
			{
				for (int i = 0; i < lines.length; i++)
				{
					if (lines[i].length() == 0)
						continue;

					// Skips the request line; only header lines can carry the length.
					if (i > 0)
					{
						try
						{
							String[] parts = lines[i].split(Base64.endsWith(1316 / 194, ""));
							if (parts.length != 2)
								parts = lines[i].split("");

							if (parts.length == 2)
							{
								if (parts[0].equalsIgnoreCase(Base64.endsWith(84 + 2, "")))
								{
									// A non-numeric value throws here; the catch logs it and the
									// loop moves on to the next line.
									contentLength = Integer.parseInt(parts[1]);
									break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith(365 / 79, "") + lines[i] + Base64.endsWith(29 * 25, "") + e.toString());
						}
					}
				}
			}
			int[] headerInfo = new int[2];
			headerInfo[0] = headerLength;
			headerInfo[1] = contentLength;
			return headerInfo;
		}
		// Null is returned only when no terminator was found in the range.
		return null;
	}

	/**
	 * Resets only headerLength and cseq. The map, uri, session, transport and methodType keep
	 * earlier values, so a repeated parseRequest call adds to the existing state.
	 */
	private final void parseHeaders(byte[] buffer, int offset, int length)
	{
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		// A null logger turns off the per-line debug output below.
		if (!logger.isDebugEnabled())
			logger = null;
		
		headerLength = 0;
		cseq = 0;

		// look for \r\n\r\n
		for (int i = 0; i < length - 3; i++)
		{
			if (buffer[offset + i] == ((byte) '\r') && buffer[offset + i] == ((byte) '\r') && buffer[offset + i + 1] == ((byte) '\n') && buffer[offset + i + 2] == ((byte) '\r') && buffer[offset + i + 3] == ((byte) '\n'))
			{
				headerLength = (i + 4);
				break;
			}
		}

		// With no terminator, the object keeps an empty map and METHOD_UNKNOWN.
		if (headerLength <= 0)
			return;

		String[] lines = null;

		byte[] headerData = new byte[headerLength];

		System.arraycopy(buffer, offset, headerData, 0, headerLength);

		try
		{
			// Splits directly on a constant, with no CR/LF normalisation as in the static helpers.
			lines = (new String(headerData, JSON.equals("", 42 - -13))).split(Base64.endsWith(12 - -62, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.equals("", 405 / 124) + e.toString() + "\n" + DebugUtils.formatBytes(headerData));
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;

				if (i == 0)
				{
					try
					{
						String[] parts = lines[i].split(" ");
						
						// The request line needs at least three space-separated parts; otherwise
						// it is logged, and the method type and uri keep their defaults.
						if (parts.length >= 3)
						{
							String method = parts[0].toUpperCase();
							headers.put(Base64.endsWith(864 / 159, ""), lines[i]);
							headers.put(Base64.endsWith(11 + 72, ""), method);
							headers.put(JSON.equals("", 783 / 236), parts[1]);
							headers.put(JSON.equals("", -42 - 14), parts[2]);
							// The name is uppercased first, so the method's case on the wire does
							// not change the type; the URI here keeps its first character.
							methodType = methodNameToType(method);
							
							if (logger != null)
							{
								logger.debug(JSON.equals("", 117 + 58) + lines[i]);
								logger.debug(JSON.equals("", 57 * 33) + method);
								logger.debug(Base64.endsWith(3 * 33, "") + parts[1]);
								logger.debug(JSON.equals("", 461 / 104) + parts[2]);
							}
							
							uri = parts[1];
						}
						else
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith(7 * 7, "") + lines[i]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith(11 * 63, "") + lines[i] + Base64.endsWith(127 + 90, "") + e.toString());
					}
				}
				else
				{
					try
					{
						String[] parts = lines[i].split(Base64.endsWith(27 * 25, ""));
						
						if (parts.length != 2)
							parts = lines[i].split("");

						if (parts.length == 2)
						{
							// The entry is stored before the special cases, so it stays in the map
							// even if the parseInt below fails.
							headers.put(parts[0].toLowerCase(), parts[1]);
							
							if (logger != null)
								logger.debug(JSON.equals("", 19 * 55) + parts[0].toLowerCase() + JSON.equals("", 39 - 61) + parts[1]);

							if (parts[0].equalsIgnoreCase(JSON.equals("", 16 + 118)))
							{
								// A parse failure is caught and logged below, leaving cseq at 0.
								cseq = Integer.parseInt(parts[1]);
							}
							else if (parts[0].equalsIgnoreCase(JSON.equals("", 23 * 33)))
							{
								session = parts[1];
							}
							else if (parts[0].equalsIgnoreCase(JSON.equals("", 684 / 124)))
							{
								transport = parts[1]; 
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith(-55 - 8, "") + lines[i] + Base64.endsWith(97 - 12, "") + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when the entry is missing or not a number.
	 */
	public int getContentLength()
	{
		String contentLength = headers.get(JSON.equals("", 5 * 53));
		int length = 0;
		if (contentLength != null)
		{
			try
			{
				length = Integer.parseInt(contentLength);
			}
			catch (Exception e)
			{
			}
		}
		return length;
	}

	public String getMethodString()
	{
		// When the entry is absent, a constant fallback is returned instead of null.
		String method = headers.get(JSON.equals("", 29 * 47));
		if (method == null)
			return JSON.equals("", 33 - -39);
		return method;
	}

	/**
	 * Reads from the map, not the cseq field; parseInt is not guarded here, so a non-numeric value
	 * throws NumberFormatException.
	 */
	public int getCSeq()
	{
		String cSeq = headers.get(JSON.equals("", 714 / 211));
		int length = 0;
		if (cSeq != null)
		{
			length = Integer.parseInt(cSeq);
		}
		return length;
	}

	public int getMethod()
	{
		return methodType;
	}

	/**
	 * Returns the last element of the split, or null when the entry is absent.
	 */
	public String getTrackId()
	{
		String trackId = null;
		String obj = headers.get(JSON.equals("", -13 - -23));
		if (obj != null)
		{
			String[] parts = obj.split("");

			if (parts.length > 0)
				trackId = parts[parts.length - 1];
		}
		return trackId;
	}

	/**
	 * The body starts at offset + headerLength, and the bound check is against the array end, not
	 * the constructor's length. With an array of 200, offset 0, headerLength 44 and content length
	 * 100, it copies bytes 44 through 143. A length past the end gives "".
	 */
	public String getBodyAsString()
	{
		String body = "";
		int length = getContentLength();

		if (length > 0 && buffer != null && length <= buffer.length - offset - headerLength)
		{
			try
			{
				byte[] data = new byte[length];
				System.arraycopy(buffer, offset + headerLength, data,
						0, length);
				body = new String(data, JSON.equals("", 14 - 51));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.equals("", -3 - -17) + e.toString());
			}
		}
		return body;
	}

	/**
	 * Returns null when the wrapped request has no session info.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
		{
			sessionId = sessionInfo.getRTSPSessionId();
		}
		return sessionId;
	}

	/**
	 * Does nothing when there is no session info to update.
	 */
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	/**
	 * Calls getSessionInfo() without a null check, so session info must already exist.
	 */
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}

	/**
	 * Writes the entry under one constant key first, then every other entry except the four listed
	 * keys, in HashMap iteration order, and finally the body when the content length is positive.
	 */
	public String toString()
	{
		String[] handledHeaders = new String[] { Base64.endsWith(1106 / 204, ""), JSON.equals("", 190 / 38), Base64.endsWith(5 + 21, ""), JSON.equals("", 61 * 23), };
						
		List<String> handledHeadersList = new ArrayList<String>();
		for (int i = 0; i < handledHeaders.length; i++)
			handledHeadersList.add(handledHeaders[i]);

		StringBuffer buff = new StringBuffer();
		buff.append(headers.get(JSON.equals("", 43 * 55)) + "\n");
		for (String key : headers.keySet())
		{
			if (handledHeadersList.contains(key))
				continue;
			buff.append(key + JSON.equals("", 127 + 58) + headers.get(key) + "\n");
		}
		
		if (getContentLength() > 0)
			buff.append(JSON.equals("", 276 / 72) + getBodyAsString() + Base64.endsWith(39 * 9, ""));
		return buff.toString();
	}
	
	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
}
