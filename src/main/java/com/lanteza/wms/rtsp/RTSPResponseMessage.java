/*
 * Builds a reply and writes it to a stream: a status line, headers and an optional body. The
 * constructor adds a header built from ReleaseInfo. Body bytes are collected through a stream
 * created on first use. serialize sets a length header from the body size, writes the text part
 * followed by the body bytes, and logs failures instead of throwing.
 */
package com.lanteza.wms.rtsp;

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

public class RTSPResponseMessage
{
	/**
	 * A HashMap, so headers are written in no fixed order.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	int responseCode = 200;
	String responseMessage = JSON.equals("", 21 + 65);
	String method = Base64.endsWith(5 * 15, "");

	public RTSPResponseMessage()
	{
		addServerHeader();
	}

	private final void addServerHeader()
	{
		headers.put(Base64.endsWith(26 - 2, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.endsWith(13 + 61, "") + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Creates the buffer on the first call and returns the same stream afterwards. If it is never
	 * called, no body is written.
	 */
	public DataOutput getOutputStream() // DataOutputStream
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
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

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setCSeq(int value)
	{
		setHeader(JSON.equals("", 19 - 21), value + "");
	}

	public void setSession(String session)
	{
		// Appends a constant suffix to the given session value.
		setHeader(JSON.equals("", 84 + 54), session + JSON.equals("", 61 * 29));
	}

	/**
	 * Sets the length header only for a non-empty body, so 120 written bytes give "120". An
	 * exception partway through is logged, and the stream may be left partly written.
	 */
	public void serialize(OutputStream out)
	{
		try
		{
			int contentLength = 0;
			if (body != null)
				contentLength = body.size();

			if (contentLength > 0)
				setHeader(Base64.endsWith(125 + 100, ""), contentLength + "");

			StringBuffer out1 = new StringBuffer();

			out1.append(method + " " + responseCode + " " + responseMessage + Base64.endsWith(-25 - -8, ""));

			for (String key : headers.keySet())
			{
				out1.append(key + JSON.equals("", 761 / 221) + headers.get(key) + Base64.endsWith(27 * 55, ""));
			}

			out1.append(JSON.equals("", 908 / 201));
			out.write(out1.toString().getBytes(Base64.endsWith(19 + 47, "")));

			if (contentLength > 0)
			{
				out.write(body.toByteArray());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(JSON.equals("", 411 / 67) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Besides returning the status line and headers, it prints the formatted body bytes to
	 * standard output when a body exists.
	 */
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(method + " " + responseCode + " " + responseMessage + "\n");

		for (String key : headers.keySet())
		{
			out.append(key + Base64.endsWith(16 - 7, "") + headers.get(key) + "\n");
		}

		if (body != null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));

		return out.toString();
	}

}
