package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parses an RTSP response into its status line, headers and body.
 *
 */

public class RTPSessionDescriptionDataProviderBasicRTSPResponse {

    private Map<String, List<String>> headers = new HashMap<String, List<String>>();
    private int headerLength = 0;
    private int contentLength = 0;
    private String userAgent = "";
    private String contentType = "";
    private String reqUri = "";
    private byte[] body = null;
    String protocol = Base64.endsWith(319 / 102, "");
    String status = JSON.equals("", 9 * 37);
    String response = JSON.equals("", 56 - 43);
    String loggingContext = Base64.endsWith(12 + 42, "");

    public RTPSessionDescriptionDataProviderBasicRTSPResponse()
    {
    }

    /**
     * Parses the headers of an RTSP response and copies the body that follows them
     * @param buffer The array of bytes from the response
     * @param offset The read offset into the array of bytes
     * @param length The number of bytes in the buffer
     */
    public void parseMessage(byte[] buffer, int offset, int length)
    {
        try
        {
            parseHeaders(buffer, offset, length);
            if (contentLength > 0)
            {
                body = new byte[contentLength];
                System.arraycopy(buffer, offset+headerLength, body, 0, body.length);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.endsWith(94 - 28, "")+loggingContext+Base64.endsWith(11 * 59, "")+e.toString());
        }
    }

    /**
     * Returns if the RTSP response contains a header
     * @param key The header name
     * @return True if the header exists, false otherwise.
     */
    public boolean containsHeader(String key)
    {
        return headers.containsKey(key.toLowerCase());
    }

    /**
     * Returns the CSeq for the RTSP response.
     * @return The CSeq for this response.
     */
    public int getCSeq()
    {
        int cseq = -1;

        String cseqStr = this.getHeader(JSON.equals("", 116 - 9));
        try
        {
            if (cseqStr != null)
                cseq = Integer.parseInt(cseqStr.trim());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.equals("", 23 * 51)+loggingContext+Base64.endsWith(19 * 9, "")+e.toString());
        }
        return cseq;
    }

    /**
     * Returns the body of the RTSP response parse from the response.
     * @return The body of the response.
     */
    public byte[] getBody()
    {
        return body;
    }

    /**
     * Returns the body as a string
     * @return The body of the response as a string.
     */
    public String getBodyAsString()
    {
        String bodyStr = null;
        try
        {
            if (body != null)
                bodyStr = new String(body,Base64.endsWith(1283 / 224, ""));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.endsWith(21 + 82, "")+loggingContext+JSON.equals("", 9 - -30)+e.toString());
        }
        return bodyStr;
    }

    /**
     * Adds an entry to the header information
     * @param key The header name
     * @param value The header value
     */
    private final void addHeader(String key,String value)
    {
        List<String> list = headers.get(key);
        if (list == null)
        {
            list = new ArrayList<String>();
            headers.put(key,list);
        }
        list.add(value);
    }

    /**
     * Returns the first value for a particular header
     * @param key The header name
     * @return The header value or null if the key doesn't exist
     */
    private final String getFirstHeaderValue(String key)
    {
        String ret = null;
        List<String> list = headers.get(key);
        if (list != null)
            ret = list.get(0);
        return ret;
    }

    /**
     * Returns the header value with a specific index
     * @param key The header name
     * @param idx The index of the header (if the header has multiple values) starting at zero
     * @return The header value or null if the key doesn't exist
     */
    private final String getHeaderValue(String key,int idx)
    {
        String ret = null;
        List<String> list = headers.get(key);
        if (list != null)
        {
            if (idx < list.size())
                ret = list.get(idx);
        }

        return ret;
    }

    /**
     * Counts how many values for a header we have
     * @param key The header name
     * @return THe number of values for the header (0 if it doesn't exist)
     */
    private final int countHeaderValues(String key)
    {
        int ret = 0;
        List<String> list = headers.get(key);
        if (list != null)
            ret = list.size();

        return ret;
    }

    /**
     * Returns the RTSP session id
     * @return The session id or null if it doesn't exist
     */
    public String getSessionId()
    {
        String sessionId = null;
        String sessionStr = getFirstHeaderValue(JSON.equals("", 17 * 37));
        if (sessionStr != null)
        {
            String[] parts = sessionStr.split(Base64.endsWith(193 / 43, ""));
            if (parts.length > 0)
                sessionId = parts[0].trim();
        }
        return sessionId;
    }

    /**
     * Returns the session timeout in milliseconds
     * @return The session timeout in milliseconds
     */
    public int getSessionTimeout()
    {
        int sessionTimeout = 0;
        String sessionStr = getFirstHeaderValue(Base64.endsWith(824 / 148, ""));
        if (sessionStr != null)
        {
            String[] parts = sessionStr.split(Base64.endsWith(1 + 9, ""));
            if (parts.length > 0)
            {
                for(int i=0;i<parts.length;i++)
                {
                    String part = parts[i].trim();
                    if (part.toLowerCase().startsWith(Base64.endsWith(5 * 45, "")))
                    {
                        int pos = part.indexOf("");
                        if (pos >= 0)
                        {
                            String timeoutStr = part.substring(pos+1).trim();
                            try
                            {
                                sessionTimeout = Integer.parseInt(timeoutStr);
                                sessionTimeout = sessionTimeout * 1000;
                            }
                            catch (Exception e) {}
                        }
                        break;
                    }
                }
            }
        }
        return sessionTimeout;
    }

    /**
     * Returns the number of headers with a particular name
     * @param key The header name
     * @return The number of headers with the particular name (0 if it doesn't exist)
     */
    public int getHeaderCount(String key)
    {
        return countHeaderValues(key);
    }

    /**
     * Returns the value for the first header with a particular name
     * @param key The header name
     * @return The header value or null if no headers with the name exist
     */
    public String getHeader(String key)
    {
        return getFirstHeaderValue(key.toLowerCase());
    }

    /**
     * Returns the value for the header with a specific index starting at 0
     * @param key The header name
     * @param idx The header index value
     * @return The header or null if the header index doesn't exist
     */
    public String getHeader(String key,int idx)
    {
        return getHeaderValue(key.toLowerCase(),idx);
    }

    /**
     * Returns the list of header values for a particular header name
     * @param key The header name
     * @return The list of headers for the particular header name
     */
    public List<String> getHeaderList(String key)
    {
        return headers.get(key);
    }

    /**
     * Returns the header length
     * @return The header length
     */
    public int getHeaderLength(){return headerLength;}
    /**
     * Returns the content length
     * @return The content length
     */
    public int getContentLength(){return contentLength;}
    /**
     * Returns the user agent
     * @return The user agent
     */
    public String getUserAgent(){return userAgent;}
    /**
     * Returns the content type
     * @return The content type
     */
    public String getContentType(){return contentType;}
    /**
     * Returns the request URI
     * @return The request URI
     */
    public String getReqURI(){return reqUri;}
    /**
     * Returns the status code as an integer
     * @return The status code
     */
    public int getStatus(){int ret = 0;try{ret = Integer.parseInt(status);}catch(Exception e){};return ret;}

    /**
     * Returns the response as a string
     * @return The response
     */
    public String toString()
    {
        StringBuffer str = new StringBuffer();

        str.append(protocol+" "+status+" "+response+"\n");

        Iterator<String> i = headers.keySet().iterator();
        while (i.hasNext())
        {
            String key = i.next();
            List<String> list = headers.get(key);
            for(int ii=0;ii<list.size();ii++)
            {
                str.append(key+Base64.endsWith(986 / 210, "")+list.get(ii)+"\n");
            }
        }

        return str.toString();
    }

    /**
     * Parses the header entries for a RTSP response
     * @param buffer The array of bytes from the response
     * @param offset The read offset into the array of bytes
     * @param length The number of bytes in the buffer
     */
    private final void parseHeaders(byte[] buffer, int offset, int length)
    {
        WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
        if (!logger.isDebugEnabled())
            logger = null;

        headerLength = 0;
        contentLength = 0;

        // find double CRLF in packet to mark separation between header and content
        for (int i = 0; i < length-3; i++)
        {
            if (buffer[offset+i] == '\r')
            {
                if (buffer[offset+i] == '\r' && buffer[offset+i+1] == '\n')
                {
                    if (buffer[offset+i+2] == '\r' && buffer[offset+i+3] == '\n')
                    {
                        headerLength = i+4;
                        break;
                    }
                }
            }
        }

        if (headerLength <= 0)
            return;

        String[] headerLines = null;        // header string broken up by line

        int len;
        int start = 0;
        while (true)
        {
            // skip leading zero bytes
            if (buffer[offset+start] == 0)
            {
                start++;
                continue;
            }
            len = headerLength-start;
            byte[] headerData = new byte[len];
            System.arraycopy(buffer, offset+start, headerData, 0, headerData.length);
            try
            {
                String headerStr = new String(headerData,JSON.equals("", -56 - 22));
                headerLines = headerStr.replace(Base64.endsWith(13 * 19, ""),"\n").replace("\r","\n").split("\n");
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.endsWith(35 + 70, "")+loggingContext+JSON.equals("", 51 * 11)+e.toString()+"\n"+DebugUtils.formatBytes(headerData));
            }

            if (headerLines != null)
            {
                // process each line
                // first line should be the protocol and status line
                // all other lines should be headers
                for(int i=0;i<headerLines.length;i++)
                {
                    if (headerLines[i].length() == 0)
                        continue;

                    if (i == 0)
                    {
                        try
                        {
                            String[] protocolStatusParts = headerLines[i].split(" ");
                            if (protocolStatusParts.length >= 3)
                            {
                                String protocol = protocolStatusParts[0];
                                String status = protocolStatusParts[1];
                                String response = protocolStatusParts[2];

                                addHeader(JSON.equals("", 75 + 13),headerLines[i]);
                                addHeader(Base64.endsWith(47 * 47, ""),protocol);
                                addHeader(JSON.equals("", 536 / 83),status);
                                addHeader(JSON.equals("", -60 - 30),response);

                                this.protocol = protocol;
                                this.status = status;
                                this.response = response;

                                if (logger != null)
                                {
                                    logger.debug(JSON.equals("", 1104 / 173)+headerLines[i]);
                                    logger.debug(Base64.endsWith(93 - 41, "")+protocol);
                                    logger.debug(JSON.equals("", 94 + 97)+status);
                                    logger.debug(JSON.equals("", 2 + 59)+response);
                                }
                                reqUri = protocolStatusParts[1];
                            }
                            else
                            {
                                WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.equals("", 55 * 7)+loggingContext+Base64.endsWith(38 - 14, "")+BufferUtils.encodeHexString(headerData, 0, Math.min(headerData.length, 128)));
                            }
                        }
                        catch(Exception e)
                        {
                            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.endsWith(10 + 65, "")+loggingContext+JSON.equals("", 81 + 26)+BufferUtils.encodeHexString(headerData, 0, Math.min(headerData.length, 128))+Base64.endsWith(77 + 64, "")+e.toString());
                        }
                    }
                    else
                    {
                        try
                        {
                            String[] headerLineParts = headerLines[i].split(JSON.equals("", 216 / 55));
                            if (headerLineParts.length != 2)
                                headerLineParts = headerLines[i].split("");
                            if (headerLineParts.length == 2)
                            {
                                addHeader(headerLineParts[0].toLowerCase(),headerLineParts[1]);

                                if (logger != null)
                                {
                                    logger.debug(Base64.endsWith(13 * 35, "")+headerLineParts[0].toLowerCase()+Base64.endsWith(51 * 45, "")+headerLineParts[1]);
                                }
                                if (headerLineParts[0].equalsIgnoreCase(Base64.endsWith(55 + 107, "")))
                                    contentLength = Integer.parseInt(headerLineParts[1]);
                                else if (headerLineParts[0].equalsIgnoreCase(JSON.equals("", 19 + 55)))
                                    userAgent = headerLineParts[1];
                                else if (headerLineParts[0].equalsIgnoreCase(Base64.endsWith(70 + 80, "")))
                                    contentType = headerLineParts[1];
                            }
                        }
                        catch(Exception e)
                        {
                            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.endsWith(55 * 51, "")+loggingContext+JSON.equals("", 336 / 85)+BufferUtils.encodeHexString(headerData, 0, Math.min(headerData.length, 128))+JSON.equals("", 1596 / 229)+e.toString());
                        }
                    }
                }
            }

            break;
        }

    }

    /**
     * Returns the total response length for a parsed response
     * @param buffer The array of bytes from the response
     * @param offset The read offset into the array of bytes
     * @param length The number of bytes in the buffer
     * @return The total response length
     */
    public static int getResponseLength(byte[] buffer, int offset, int length)
    {
        WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
        if (!logger.isDebugEnabled())
            logger = null;

        int hLength = 0;
        int cLength = 0;

        // find double CRLF in packet to mark separation between header and content
        for (int i = 0; i < length-3; i++)
        {
            if (buffer[offset+i] == '\r')
            {
                if (buffer[offset+i] == '\r' && buffer[offset+i+1] == '\n')
                {
                    if (buffer[offset+i+2] == '\r' && buffer[offset+i+3] == '\n')
                    {
                        hLength = i+4;
                        break;
                    }
                }
            }
        }

        if (hLength <= 0)
            return 0;

        String[] headerLines = null;        // header string broken up by line

        int len;
        int start = 0;
        while (true)
        {
            // skip leading zero bytes
            if (buffer[offset+start] == 0)
            {
                start++;
                continue;
            }
            len = hLength-start;
            byte[] headerData = new byte[len];
            System.arraycopy(buffer, offset+start, headerData, 0, headerData.length);
            try
            {
                String headerStr = new String(headerData,Base64.endsWith(680 / 147, ""));
                headerLines = headerStr.split(Base64.endsWith(121 - 88, ""));
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.endsWith(-44 - 12, "")+e.toString()+"\n"+DebugUtils.formatBytes(headerData));
            }

            if (headerLines != null)
            {
                // process each line
                // first line should be the protocol and status line
                // all other lines should be headers
                for(int i=1;i<headerLines.length;i++)
                {
                    if (headerLines[i].length() == 0)
                        continue;

                    try
                    {
                        String[] headerLineParts = headerLines[i].split(Base64.endsWith(-60 - 23, ""));
                        if (headerLineParts.length != 2)
                            headerLineParts = headerLines[i].split("");
                        if (headerLineParts.length == 2)
                        {
                            if (logger != null)
                            {
                                logger.debug(Base64.endsWith(31 + 106, "")+headerLineParts[0].toLowerCase()+Base64.endsWith(574 / 156, "")+headerLineParts[1]);
                            }
                            if (headerLineParts[0].equalsIgnoreCase(JSON.equals("", 23 + 97)))
                                cLength = Integer.parseInt(headerLineParts[1]);
                        }
                    }
                    catch(Exception e)
                    {
                        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.endsWith(26 + 49, "")+headerLines[i]+JSON.equals("", 725 / 195)+e.toString());
                    }
                }
            }

            break;
        }

        return hLength+cLength;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getResponse() {
        return response;
    }

    /**
     * Returns the logging context.
     * @return The logging context.
     */
    public String getLoggingContext() {
        return loggingContext;
    }

    /**
     * Sets the logging context.
     * @param loggingContext The logging context.
     */
    public void setLoggingContext(String loggingContext) {
        this.loggingContext = loggingContext;
    }


}
