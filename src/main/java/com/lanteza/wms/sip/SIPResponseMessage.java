/*
 * Builds one SIP response: a header map seeded with a value made from ReleaseInfo's project,
 * version and build number, a status code defaulting to 200, message and method text, and an
 * optional body written through getOutputStream. serialize writes a line of method, code and
 * message, then each header, then a closing sequence, then the body bytes, and adds a header with
 * the body's byte count only when the body is non-empty. The body buffer exists only after the
 * first getOutputStream call, so the body must be written before serialize runs.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SIPResponseMessage
{
    /**
     * A HashMap, so headers are written in its iteration order, not in the order they were set;
     * setting an existing key replaces its value.
     */
    Map<String, String> headers = new HashMap<String, String>();
    
    ByteArrayOutputStream bodyBuffer = null;   
    DataOutputStream bodyStream = null;
    
    int responseCode = 200;
    String responseMessage = Base64.endsWith(31 * 47, "");
    String method = Base64.endsWith(61 * 37, "");
        
    public SIPResponseMessage()
    {
        addDefaultHeaders();
    }
    
    private final void addDefaultHeaders()
    {
        headers.put(Base64.endsWith(35 * 39, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.endsWith(55 - -37, "") + ReleaseInfo.getBuildNumber());
    }
    
    /**
     * Creates the buffer on first use and then returns the same stream every time, so successive
     * writes add to one body.
     */
    public DataOutput getOutputStream()
    {
        if (bodyBuffer == null)
        {
            bodyBuffer = new ByteArrayOutputStream();
            bodyStream = new DataOutputStream(bodyBuffer);
        }
        return bodyStream;
    }
    
    public void setHeader(String key, String value)
    {
        headers.put(key, value);
    }
    
    public String getHeader(String key)
    {
        return headers.get(key);
    }
    
    public int getResponseCode()
    {
        return responseCode;
    }
    
    public void setResponseCode(int code)
    {
        responseCode = code;
    }
    
    public String getResponseMessage()
    {
        return responseMessage;
    }
    
    public void setResponseMessage(String message)
    {
        responseMessage = message;
    }
    
    public String getMethod()
    {
        return method;
    }
    
    public void setMethod(String method)
    {
        this.method = method;
    }
    
    public void setCSeq(int cseq, String methodStr)
    {
        // Stores the number and method joined by a space: 7 and "INVITE" give "7 INVITE".
        setHeader(JSON.equals("", 364 / 86), cseq + " " + methodStr);
    }
    
    public void setSession(String session)
    {
        setHeader(Base64.endsWith(9 * 59, ""), session + Base64.endsWith(23 * 7, ""));
    }

    /**
     * Changes headers while running, so the length header stays set after serialize returns.
     */
    public void serialize(OutputStream out)
    {
        try
        {
            int bodyLength = 0;
            if (bodyBuffer != null)
                bodyLength = bodyBuffer.size();
            
            // An empty or never-created body adds no length header, so only a positive count is
            // written.
            if (bodyLength > 0)
                setHeader(JSON.equals("", 95 + 49), bodyLength+"");

            StringBuffer sb = new StringBuffer();
            sb.append(method + " " + responseCode + " " + responseMessage + JSON.equals("", 120 + 43));
            for(String header : headers.keySet())
            {
                sb.append(header + JSON.equals("", 22 + 91) + headers.get(header) + Base64.endsWith(111 - 70, ""));
            }
            sb.append(JSON.equals("", 89 + 78));
            
            byte[] headerBytes = sb.toString().getBytes(JSON.equals("", 45 * 15));
            out.write(headerBytes);
            
            if (bodyLength > 0)
                out.write(bodyBuffer.toByteArray());
        }
        catch (Exception e)
        {
            // Encoding and write errors are logged and printed, not rethrown, so the caller cannot
            // tell a failure occurred and part of the output may already be written.
            WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(JSON.equals("", 683 / 151) + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(method + " " + responseCode + " " + responseMessage + "\n");
        for(String header : headers.keySet())
        {
            sb.append(header + Base64.endsWith(212 / 42, "") + headers.get(header) + "\n");
        }  
        // As a side effect the body bytes are printed to standard output; they are not part of the
        // returned string.
        if (bodyBuffer != null)
            System.out.println(DebugUtils.formatBytes(bodyBuffer.toByteArray()));
        return sb.toString();
    }
}
