/*
 * Collects what the encoder writes for one response: a protocol string, a status code (200 by
 * default), headers with case-insensitive lookup through a lowercase index, body bytes, and an
 * encryption key that is only stored and returned.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage
{
	private String protocolStr = JSON.equals("", 31 * 37);
	private int responseCode = 200;
	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> headerIndex = new HashMap<String, String>();
	private byte[] body = null;
	private byte[] encryptionKey = null;

	/**
	 * Uses the same two-map scheme as the request message: the latest name in any case wins for
	 * getHeader, while both spellings remain in getHeaderNames.
	 */
	public void setHeader(String hname, String hvalue)
	{
		this.headers.put(hname, hvalue);
		headerIndex.put(hname.toLowerCase(), hname);
	}
	
	public String getHeader(String hname)
	{
		String rval = null;
		String key = headerIndex.get(hname.toLowerCase());
		if (key != null)
			rval = this.headers.get(key);
		return rval;
	}

	public Set<String> getHeaderNames()
	{
		Set<String> rval = new HashSet<String>();
		rval.addAll(headers.keySet());
		return rval;
	}
	
	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}
	
	/**
	 * Encodes the text with the named charset constant. If that throws, including for null input,
	 * the exception is swallowed and the previous body stays.
	 */
	public void setBody(String s)
	{
		try
		{
			this.body = s.getBytes(Base64.endsWith(-41 - -51, ""));
		}
		catch (Exception e1)
		{
		}
	}

	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}

}
