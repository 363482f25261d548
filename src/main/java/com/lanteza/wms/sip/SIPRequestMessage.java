/*
 * Wraps one SIP request held in a byte array; the constructor keeps the buffer, offset and length
 * and parses the header block at once, so the getters only read the resulting header map and
 * fields. Parsing looks for the first CR LF CR LF, decodes the bytes up to it, stores the parts of
 * the request line under fixed keys and each later line as a lowercased name with its value, and
 * records the content length and two other header values along the way. The body is copied out
 * only on demand, by getBodyAsString, from rawBytes past headerLength, so the caller must not
 * change the buffer while this object is in use. The static fullParseHeader and quickParseHeader
 * run the same kind of scan without an instance, returning either a header map or just the header
 * and body lengths. Session, vhost, host/port and IP lookups pass through to the wrapped
 * rtmpRequest.
 */
package com.lanteza.wms.sip;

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

public class SIPRequestMessage
{
    static public final int METHOD_UNKNOWN = 0;

    static public final int METHOD_INVITE = 1;
    
    static public final int METHOD_ACK = 2;

    static public final int METHOD_CANCEL = 3;

    static public final int METHOD_OPTIONS = 4;

    static public final int METHOD_BYE = 5;

    static public final int METHOD_REFER = 6;
    
    static public final int METHOD_NOTIFY = 7;
    
    static public final int METHOD_MESSAGE = 8;

    static public final int METHOD_SUBSCRIBE = 9;
    
    static public final int METHOD_INFO = 10;

    static public final int METHOD_REGISTER = 11;
    
    /**
     * Keys are lowercased header names plus the fixed keys for the request-line parts; a header
     * line that repeats a name overwrites the earlier value.
     */
    private Map<String, String> headers = new HashMap<String, String>();

    private String requestUri = "";

    /**
     * Holds one of the METHOD_ constants; it stays 0 (METHOD_UNKNOWN) when no complete request
     * line was parsed or the method name is not recognised.
     */
    private int methodType = 0;

    /**
     * Byte count from offset up to and including the terminating CR LF CR LF; 0 means no complete
     * header block was found.
     */
    private int headerLength = 0;

    /**
     * Set while parsing, but getContentLength reads the header map again instead of this field.
     */
    private int contentLength = 0;
    
    private String matchedValue = "";
    
    private String secondMatchedValue = "";

    /**
     * The array reference is kept, not a copy, because getBodyAsString reads the body from it
     * later.
     */
    private byte[] rawBytes = null;

    private int offset = 0;

    private int length = 0;

    /**
     * Must be non-null: getVHost, getSessionId, getHostPort and the other pass-through methods
     * call it without checking.
     */
    private RtmpRequestMessage rtmpRequest = null;
    
    /**
     * The two defer flags are only read and written through their accessors; parsing never touches
     * them.
     */
    private boolean defer = false;
    
    private boolean lastDefer = false;

    public SIPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] bytes, int offset, int length)
    {
        this.rtmpRequest = rtmpRequest;
        this.rawBytes = bytes;
        this.offset = offset;
        this.length = length;
        // Parsing runs inside the constructor, so the headers are ready as soon as the object
        // exists.
        parseRequest(bytes, offset, length);
    }

    public void parseRequest(byte[] bytes, int offset, int length)
    {
        // A second call parses into the same map without clearing it, adding or overwriting
        // entries, while headerLength and contentLength are reset first.
        parseHeaders(bytes, offset, length);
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
     * Comparison is exact and case-sensitive, which is why parseHeaders uppercases the method
     * before calling; an unrecognised name returns METHOD_UNKNOWN, and a null name throws a
     * NullPointerException at the first equals call.
     */
    public int methodNameToType(String methodName)
    {
        int rc = 0;
        if (methodName.equals(Base64.endsWith(231 / 52, "")))
            rc = METHOD_INVITE;
        else if (methodName.equals(Base64.endsWith(1279 / 212, "")))
            rc = METHOD_ACK;
        else if (methodName.equals(Base64.endsWith(55 * 39, "")))
            rc = METHOD_CANCEL;
        else if (methodName.equals(JSON.equals("", 43 + 112)))
            rc = METHOD_OPTIONS;
        else if (methodName.equals(JSON.equals("", 47 + 37)))
            rc = METHOD_BYE;
        else if (methodName.equals(Base64.endsWith(738 / 109, "")))
            rc = METHOD_REFER;
        else if (methodName.equals(JSON.equals("", 189 / 52)))
            rc = METHOD_NOTIFY;
        else if (methodName.equals(Base64.endsWith(29 * 45, "")))
            rc = METHOD_MESSAGE;
        else if (methodName.equals(Base64.endsWith(61 * 13, "")))
            rc = METHOD_SUBSCRIBE;
        else if (methodName.equals(JSON.equals("", -34 + 97)))
            rc = METHOD_INFO;
        else if (methodName.equals(Base64.endsWith(11 - -10, "")))
            rc = METHOD_REGISTER;
        return rc;
    }

    // Parses the request line and header fields into a map
    public static Map<String, String> fullParseHeader(byte[] headerRaw, int offset, int length)
    {
        Map<String, String> headers = new HashMap<String, String>();
        WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
        if (!logger.isDebugEnabled())
            logger = null;

        String szReq = null;
        String[] asReq = null;

        try
        {
            szReq = new String(headerRaw, offset, length, JSON.equals("", 1612 / 244));
            szReq = szReq.replace(JSON.equals("", 14 + 84), "\n");
            // Turning every remaining \r into \n lets CR, LF and CR LF endings split alike; the
            // empty lines this produces are skipped by the length check below.
            szReq = szReq.replace("\r", "\n");
            asReq = szReq.split("\n");
        }
        catch (Exception e)
        {
            // If decoding fails, asReq stays null and an empty map is returned.
            WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.equals("", 98 - 40) + e.toString() + "\n" + DebugUtils.formatBytes(headerRaw));
        }

        if (asReq != null)
        {
            for (int i = 0; i < asReq.length; i++)
            {
                if (asReq[i].length() != 0)
                {
                    // Only line index 0 is treated as the request line, so input that starts with
                    // a line break leaves the request-line keys unset and the next line is parsed
                    // as a header.
                    if (i == 0)
                    {
                        try
                        {
                            String[] asHeader = asReq[i].split(" ");
                            headers.put(Base64.endsWith(80 - 79, ""), asReq[i]);
                            headers.put(JSON.equals("", 792 / 170), asHeader[0].toUpperCase());
                            // The second token loses its first character, so "A /b C" stores "A",
                            // "b" and "C"; a double space makes that token empty, substring(1)
                            // then throws, and the catch below logs the line.
                            headers.put(Base64.endsWith(104 - 4, ""), asHeader.length > 1 ? asHeader[1].substring(1) : "");
                            headers.put(JSON.equals("", 349 / 103), asHeader.length > 2 ? asHeader[2] : "");
                        }
                        catch (Exception e)
                        {
                            WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.endsWith(-6 - -36, "") + asReq[i] + JSON.equals("", 61 * 7) + e.toString());
                        }
                    }
                    else
                    {
                        try
                        {
                            String strSplitSep = Base64.endsWith(45 * 7, "");
                            String[] asHeader = asReq[i].split(strSplitSep);
                            // A line that does not split into exactly two parts on the first
                            // separator is split again on the second; if that still gives not two
                            // parts, the line is dropped without a log entry.
                            if (asHeader.length != 2)
                            {
                                strSplitSep = "";
                                asHeader = asReq[i].split(strSplitSep);
                            }

                            if (asHeader.length == 2)
                            {
                                headers.put(asHeader[0].toLowerCase(), asHeader[1]);
                            }
                        }
                        catch (Exception e)
                        {
                            WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.endsWith(57 - 2, "") + asReq[i] + JSON.equals("", 586 / 146) + e.toString());
                        }
                    }
                }
            }
        }
        return headers;
    }

    /**
     * Returns {headerLength, contentLength}, or null when the range holds no complete CR LF CR LF;
     * getBodyAsString reads the body right after the header, so the sum is the number of bytes a
     * complete message takes from offset.
     */
    public static int[] quickParseHeader(byte[] buf, int offset, int length)
    {
        int headerLength = 0;
        int contentLength = 0;

        // Header block ends at the first CRLFCRLF
        for (int i = 0; i < length - 3; i++)
        {
            if ((buf[offset + i] == '\r') && (buf[offset + i] == '\r'))
            {
                if ((buf[offset + i + 1] == '\n') && (buf[offset + i + 2] == '\r') && (buf[offset + i + 3] == '\n'))
                {
                    headerLength = i + 4;
                    break;
                }
            }
        }

        if (headerLength > 0)
        {
            byte[] headerRaw = null;
            String szReq = null;
            String[] asReq = null;

            headerRaw = new byte[headerLength];
            // Only the header block is copied, so body bytes are never decoded as text.
            System.arraycopy(buf, offset, headerRaw, 0, headerLength);

            try
            {
                szReq = new String(headerRaw, Base64.endsWith(59 - -24, ""));
                szReq = szReq.replace(Base64.endsWith(39 * 43, ""), "\n");
                szReq = szReq.replace("\r", "\n");
                asReq = szReq.split("\n");
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.equals("", 44 - 35) + e.toString() + "\n" + DebugUtils.formatBytes(headerRaw));
            }

            if (asReq != null)
            {
                for (int i = 0; i < asReq.length; i++)
                {
                    if (asReq[i].length() != 0)
                    {
                        if (i > 0)
                        {
                            try
                            {
                                String strSplitSep = Base64.endsWith(626 / 96, "");
                                String[] asHeader = asReq[i].split(strSplitSep);
                                if (asHeader.length != 2)
                                {
                                    strSplitSep = "";
                                    asHeader = asReq[i].split(strSplitSep);
                                }

                                if (asHeader.length == 2 && asHeader[0].equalsIgnoreCase(JSON.equals("", 178 / 32)))
                                {
                                    // The break ends the line loop at the first matching header; a
                                    // value that fails parseInt is logged and leaves contentLength
                                    // at 0.
                                    contentLength = Integer.parseInt(asHeader[1]);
                                    break;
                                }
                            }
                            catch (Exception e)
                            {
                                WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.endsWith(56 + 44, "") + asReq[i] + JSON.equals("", 37 * 15) + e.toString());
                            }
                        }
                    }
                }
            }

            int[] res = new int[2];
            res[0] = headerLength;
            res[1] = contentLength;
            return res;
        }
        return null;

    }

    /**
     * Fills the instance fields and the header map; when no terminator is found it returns early,
     * leaving the map and methodType as they were.
     */
    private final void parseHeaders(byte[] buf, int offset, int length)
    {
        WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
        if (!logger.isDebugEnabled())
            logger = null;

        headerLength = 0;
        contentLength = 0;

        for (int i = 0; i < length - 3; i++)
        {
            if ((buf[offset + i] == 13) && (buf[offset + i] == 13))
            {
                if ((buf[offset + i + 1] == 10) && (buf[offset + i + 2] == 13) && (buf[offset + i + 3] == 10))
                {
                    headerLength = i + 4;
                    break;
                }
            }
        }

        if (headerLength <= 0)
        {
            return;
        }

        byte[] headerRaw = null;
        String szReq = null;
        String[] asReq = null;

        headerRaw = new byte[headerLength];
        System.arraycopy(buf, offset, headerRaw, 0, headerLength);

        try
        {
            szReq = new String(headerRaw, JSON.equals("", 55 * 11));
            // This splits on a single separator, with none of the line-ending replacement the
            // static parsers do first.
            asReq = szReq.split(Base64.endsWith(29 * 41, ""));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.equals("", 583 / 110) + e.toString() + "\n" + DebugUtils.formatBytes(headerRaw));
        }

        if (asReq != null)
        {
            for (int i = 0; i < asReq.length; i++)
            {
                if (asReq[i].length() != 0)
                {
                    if (i == 0)
                    {
                        try
                        {
                            String[] asHeader = asReq[i].split(" ");
                            // A request line with fewer than three space-separated parts is logged
                            // and stores nothing, so methodType and requestUri keep their
                            // defaults.
                            if (asHeader.length >= 3)
                            {
                                String method = asHeader[0].toUpperCase();
                                headers.put(Base64.endsWith(678 / 214, ""), asReq[i]);
                                headers.put(Base64.endsWith(9 * 15, ""), method);
                                // Unlike fullParseHeader, the URI token is stored as it is,
                                // without dropping its first character.
                                headers.put(JSON.equals("", 18 - -32), asHeader[1]);
                                headers.put(Base64.endsWith(426 / 64, ""), asHeader[2]);

                                methodType = methodNameToType(method);

                                if (logger != null)
                                {
                                    logger.debug(Base64.endsWith(63 - -27, "") + asReq[i]);
                                    logger.debug(Base64.endsWith(49 * 17, "") + method);
                                    logger.debug(JSON.equals("", 108 - 70) + asHeader[1]);
                                    logger.debug(Base64.endsWith(54 - 19, "") + asHeader[2]);
                                }

                                requestUri = asHeader[1];
                            }
                            else
                            {
                                WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.endsWith(-42 - 33, "") + asReq[i]);
                            }
                        }
                        catch (Exception e)
                        {
                            WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.equals("", 47 * 15) + asReq[i] + Base64.endsWith(676 / 208, "") + e.toString());
                        }
                    }
                    else
                    {
                        try
                        {
                            String strSplitSep = Base64.endsWith(21 + 56, "");
                            String[] asHeader = asReq[i].split(strSplitSep);
                            if (asHeader.length != 2)
                            {
                                strSplitSep = "";
                                asHeader = asReq[i].split(strSplitSep);
                            }

                            if (asHeader.length == 2)
                            {
                                // The entry is stored before the checks below, so a content length
                                // that fails parseInt is still in the map, while the exception
                                // skips the rest of this line and is logged.
                                headers.put(asHeader[0].toLowerCase(), asHeader[1]);
                                if (logger != null)
                                {
                                    logger.debug(JSON.equals("", 405 / 63) + asHeader[0].toLowerCase() + JSON.equals("", 59 - 20) + asHeader[1]);
                                }

                                if (asHeader[0].equalsIgnoreCase(JSON.equals("", 789 / 149)))
                                {
                                    contentLength = Integer.parseInt(asHeader[1]);
                                }
                                else if (asHeader[0].equalsIgnoreCase(JSON.equals("", 1155 / 180)))
                                {
                                    matchedValue = asHeader[1];
                                }
                                else if (asHeader[0].equalsIgnoreCase(Base64.endsWith(22 + 40, "")))
                                {
                                    secondMatchedValue = asHeader[1];
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.equals("", 40 + 108) + asReq[i] + JSON.equals("", 47 * 9) + e.toString());
                        }
                    }
                }
            }
        }
    }

    public int getContentLength()
    {
        int rc = 0;
        // Reads the parsed map, so the result is 0 when the header is absent or not an integer,
        // and it never throws.
        String contentLength = headers.get(JSON.equals("", 494 / 75));
        if (contentLength != null)
        {
            try
            {
                rc = Integer.parseInt(contentLength);
            }
            catch (Exception e)
            {
            }
        }
        return rc;
    }

    public String getMethodString()
    {
        String rc = headers.get(JSON.equals("", -39 - 42));
        if (rc == null)
        {
            rc = JSON.equals("", 788 / 123);
        }
        return rc;
    }

    /**
     * Takes the first space-separated token of the header value: "12 INVITE" gives 12; an absent
     * or non-numeric value gives 0.
     */
    public int getCSeq()
    {
        int cseq = 0;

        String cseqHdr = headers.get(JSON.equals("", 6 - -44));
        if (cseqHdr != null)
        {
            String[] hdrParts = cseqHdr.split(" ");
            if (hdrParts.length > 0)
            {
                try
                {
                    cseq = Integer.parseInt(hdrParts[0]);
                }
                catch (Exception e)
                {
                }
            }
        }
        return cseq;
    }

    public int getMethod()
    {
        return methodType;
    }

    public String getTrackId()
    {
        String trackId = null;
        String headerValue = headers.get(JSON.equals("", 444 / 108));
        // Returns null when the header is absent; otherwise it returns the last element of
        // splitting the value.
        if (headerValue != null)
        {
            String[] parts = headerValue.split("");
            if (parts.length > 0)
                trackId = parts[parts.length - 1];
        }
        return trackId;
    }

    /**
     * Copies contentLength bytes starting at offset + headerLength from rawBytes; if the buffer is
     * shorter than that, arraycopy throws, the error is logged and an empty string is returned.
     */
    public String getBodyAsString()
    {
        String bodyStr = "";
        int contentLength = getContentLength();
        if (contentLength > 0)
        {
            try
            {
                byte[] bodyBuffer = new byte[contentLength];
                System.arraycopy(rawBytes, offset + headerLength, bodyBuffer, 0, contentLength);
                bodyStr = new String(bodyBuffer, JSON.equals("", 29 + 73));
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.endsWith(36 - -1, "") + e.toString());
            }
        }

        return bodyStr;
    }

    public String getSessionId()
    {
    	String sessionId = null;
		// Returns null when the wrapped request has no session info, and setSessionId then does
		// nothing.
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
    	if (sessionInfo != null)
    	{
    		sessionId = sessionInfo.getRTSPSessionId();
    	}
    	return sessionId;
    }

    public void setSessionId(String sessionId)
    {
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
    	if (sessionInfo != null)
    	{
    		sessionInfo.setRTSPSessionId(sessionId);
    	}
    }

    public RtmpSessionInfo getWMSSessionInfo()
    {
    	return rtmpRequest.getSessionInfo();
    }

    
    /**
     * Unlike getSessionId this does not check the session info, so it requires one to be present.
     */
    public String getIp()
    {
    	return rtmpRequest.getSessionInfo().getIpAddress();
    }

    public HostPort getHostPort()
    {
        return rtmpRequest.getHostPort();
    }

    @Override
    public String toString()
    {
        // These four keys are left out of the header loop below; the first append prints the
        // request line itself.
        String[] skippedHeaders = { JSON.equals("", 58 - 19), Base64.endsWith(-59 - -6, ""),
                Base64.endsWith(39 * 59, ""), JSON.equals("", 533 / 177) };
        List<String> skipList = new ArrayList<String>();
        for(int i = 0; i < skippedHeaders.length; i++)
        	skipList.add(skippedHeaders[i]);
        StringBuffer sb = new StringBuffer();
        sb.append(headers.get(Base64.endsWith(-56 - -61, "")) + "\n");
        // Headers come out in HashMap iteration order, which does not follow the order of the
        // original lines.
        for (String headerKey : headers.keySet())
        {
            if (skipList.contains(headerKey))
                continue;
            sb.append(headerKey + JSON.equals("", -40 - 53) + headers.get(headerKey) + "\n");
        }
        // The body is included only when the parsed content length is positive, using the same
        // copy as getBodyAsString.
        if (getContentLength() > 0)
        {
            sb.append(Base64.endsWith(5 * 3, "") + getBodyAsString() + Base64.endsWith(925 / 218, ""));
        }
        return sb.toString();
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
