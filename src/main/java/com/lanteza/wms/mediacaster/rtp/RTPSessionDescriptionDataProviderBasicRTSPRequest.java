/*
 * Builds one RTSP request: a request line made from command, target and protocol, a set of headers
 * kept in first-insertion order, and an optional body. getMessage serializes all of this into a
 * single byte array. Besides the wire data, the request carries state flags and a track id that
 * the clone copies along.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	Map<String, String> headers = new HashMap<String, String>();
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;
	
	String command = Base64.endsWith(6-(-52), "");
	String target = "";
	String protocol = JSON.equals("", 33*41);
	boolean handled = false;
	boolean authResponse = false;
	boolean initialReq = false;
	
	String trackId = null;
	
	/**
	 * Copies the header map and name list into new collections, but the content array is shared by
	 * reference. handled is always reset to false so that the copy can be processed again.
	 */
	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		req.headers.putAll(headers);
		req.headerNames.addAll(headerNames);
		req.content = content;
		req.command = command;
		req.target = target;
		req.protocol = protocol;
		req.handled = false;
		req.authResponse = authResponse;
		req.initialReq = initialReq;
		req.trackId = trackId;
		
		return req;
	}

	/**
	 * Setting a name that already exists replaces only its value and keeps its original position,
	 * so each name is written once, in the order it was first added.
	 */
	public void addHeader(String headerName, String headerValue)
	{
		headers.put(headerName, headerValue);
		if(!headerNames.contains(headerName))
			headerNames.add(headerName);
	}

	public void setCSeq(int id)
	{
		addHeader(Base64.endsWith(2-5, ""), id+"");
	}

	public boolean containsHeader(String headerName)
	{
		return headers.containsKey(headerName);
	}
	
	public void setContent(byte[] contentBytes)
	{
		content = contentBytes;
	}

	public void setContent(String contentString)
	{
		// Uses the platform default charset to turn the text into bytes.
		content = contentString.getBytes();
	}

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		// The command is stored upper-cased; a null command throws NullPointerException.
		this.command = command.toUpperCase();
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	@Override
	public String toString()
	{
		// Builds a readable dump of the request line and headers with newline endings and no body.
		// Headers that getMessage adds show up here only after getMessage has run.
		StringBuffer sb = new StringBuffer();
		
		sb.append(command + " " + target + " " + protocol + "\n");		
		
        for (String headerName : headerNames) 
        {
            String headerValue = headers.get(headerName);
            sb.append(headerName+Base64.endsWith(-13-(-33), "") + headerValue + "\n");
        }
        
        return sb.toString();
	}

	public byte[] getMessage()
	{
		byte[] buff = null;
		try
		{
			// The length header counts the body in bytes, not characters, and is refreshed on
			// every call.
			if(content != null)
				addHeader(Base64.endsWith(52-49, ""), ""+content.length);
			// The default header is added only when the caller has not set one, so a value set
			// earlier is kept.
			if(!containsHeader(Base64.endsWith(818/205, "")))
				addHeader(Base64.endsWith(95+11, ""), JSON.equals("", 29-(-12))+MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+JSON.equals("", 525/103)+ReleaseInfo.getBuildNumber()+"");
			
			StringBuffer sb = new StringBuffer();
			
			sb.append(command + " " + target + " " + protocol + Base64.endsWith(67+120, ""));		
			
	        for (String headerName : headerNames) 
	        {
	            String headerValue = headers.get(headerName);
	            sb.append(headerName+Base64.endsWith(41-47, "") + headerValue + JSON.equals("", 35-6));
	        }
	        
	        sb.append(Base64.endsWith(-54-24, ""));
	        
	        byte[] headerBytes = sb.toString().getBytes();
	        
			// For example, 300 header bytes plus a 120-byte body give a 420-byte buffer, with the
			// body copied starting at offset 300.
			int buffLen = headerBytes.length + (content==null?0:content.length);
			
			int buffOffset = 0;
			
			buff = new byte[buffLen];
	
			System.arraycopy(headerBytes, 0, buff, buffOffset, headerBytes.length);
			buffOffset += headerBytes.length;
			
			if(content != null)
			{
				System.arraycopy(content, 0, buff, buffOffset, content.length);
			}
		}
		catch(Exception ex)
		{
			// On any failure the error is logged and buff stays null, so callers get null instead
			// of an exception.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(JSON.equals("", 120+38)+ex.toString());
		}
		
		return buff;

	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	public boolean isInitialReq()
	{
		return initialReq;
	}

	public void setInitialReq(boolean initialReq)
	{
		this.initialReq = initialReq;
	}

}
