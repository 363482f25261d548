/*
 * Adapts an RtmpResponseMessage to the IHTTPResponse interface, and each method forwards to the
 * wrapped message, which holds all header, status, length and send-flag state.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPStreamerResponse implements IHTTPResponse
{
	private RtmpResponseMessage rtmpResponse = null;

	public HTTPStreamerResponse(RtmpResponseMessage rtmpResponse)
	{
		this.rtmpResponse = rtmpResponse;
		// Runs once per wrapper, before any header can be set through it.
		this.rtmpResponse.initHeadersMinimal();
	}

	public OutputStream getOutputStream()
	{
		return rtmpResponse.getOutputStream();
	}

	public boolean containsHeader(String header)
	{
		// Names are matched exactly as given, whereas the request side lowercases them.
		return rtmpResponse.getHeaders().containsKey(header);
	}

	public void setHeader(String name, String value)
	{
		rtmpResponse.setHeader(name, value);
	}

	public void removeHeader(String name)
	{
		rtmpResponse.removeHeader(name);
	}

	public void setIntHeader(String name, int value)
	{
		rtmpResponse.setHeader(name, value + "");
	}

	public Map<String, String> getHeaders()
	{
		return rtmpResponse.getHeaders();
	}

	public String getHeader(String name)
	{
		return rtmpResponse.getHeaders().get(name);
	}

	public void setResponseCode(int code)
	{
		rtmpResponse.setResponseCode(code);
	}

	/**
	 * Returns 0 for a missing header and for a non-numeric one alike.
	 */
	public int getIntHeader(String name)
	{
		try
		{
			String val = rtmpResponse.getHeaders().get(name);
			if (val == null)
				return 0;

			return Integer.parseInt(val);
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	public int getHeaderSize()
	{
		return rtmpResponse.getHeaderSize();
	}
	
	public void setContentLength(long length)
	{
		// This setter and setForcedContentLength both write the same forced content length.
		rtmpResponse.setForcedContentLength(length);
	}
	
	public void setProtocolStr(String protocolStr)
	{
		rtmpResponse.setProtocolStr(protocolStr);
	}
	
	public void setSendHeader(boolean sendHeader)
	{
		rtmpResponse.setSendHeader(sendHeader);
	}

	public boolean isSendHeader()
	{
		return rtmpResponse.isSendHeader();
	}
	
	public void setSendBody(boolean sendBody)
	{
		rtmpResponse.setSendBody(sendBody);
	}
	
	public boolean isSendBody()
	{
		return rtmpResponse.isSendBody();
	}

	public void setForcedContentLength(int length)
	{
		rtmpResponse.setForcedContentLength(length);
	}
	
	public long getForcedContentLength()
	{
		return rtmpResponse.getForcedContentLength();
	}

}
