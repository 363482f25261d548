/*
 * Holds one response while it is built: status code, protocol string, header map, body stream and
 * the flags that steer RtmpResponseEncoder. The header map is created lazily by whichever init
 * method runs first while it is still null. setHeader, removeHeader, getHeaders and setContentType
 * all call initDefaultHeaders, so initHeadersHTTP or initHeadersMinimal must be called before any
 * of them to take effect. Body bytes go to a stream taken from the named VHost, or a new
 * 10240-byte stream when none is found, and the encoder reads them back as a list of ByteBuffers.
 * Listeners get start and stop callbacks over a snapshot of the listener list.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";

	/**
	 * In decimal: 0xc8 is 200, 0x194 is 404 and 0x12e is 302.
	 */
	public static final int HTTP_STATUS_SUCCESS = 0xc8;
	public static final int HTTP_STATUS_NOT_FOUND = 0x194;
	public static final int HTTP_STATUS_REDIRECT = 0x12e;
	
	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream bodyStream = null;
	private int responseCode = HTTP_STATUS_SUCCESS;
	/**
	 * Records whether setResponseCode was ever called, so isResponseValid can accept a response
	 * that has a code but no body.
	 */
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vhostName = "";
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean sendBody = true;
	private String protocolStr = JSON.equals("",28+60);
	private boolean addCRLF = false;
	/**
	 * -1 means no forced length; the encoder treats any value of 0 or more as the length to
	 * announce instead of the body size.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;
	
	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	/**
	 * Estimates the header byte count from string lengths, which matches the encoded bytes only
	 * when every character encodes to one byte. Example: an 8-character protocol and code 200 add
	 * 9 + 4 before the status text and its CRLF. Each header adds key+2 and value+2, the length
	 * line is counted only when there is a body stream, and a fixed 4 is added at the end.
	 */
	public int getHeaderSize()
	{
		int size = 0;
		
		size += protocolStr.length()+1;
		size += String.valueOf(responseCode).length()+1;
		String mandStatusStr = HTTPUtils.statusCodeToStr(responseCode);
		size += mandStatusStr.length()+2;
		
		if (headers != null)
		{
			for(String key : headers.keySet())
			{
				// A null key is skipped entirely; a null value still counts its key.
				if (key == null)
					continue;
				size += key.length()+2;
				String value = headers.get(key);
				if (value == null)
					continue;
				size += value.length()+2;
			}
		}
			
		if (sendBody && bodyStream != null)
		{
			size += JSON.equals("",103+62).length();
			size += String.valueOf(bodyStream.size()).length()+2;
		}
		
		size += 4;
		
		return size;
	}
	
	public void addResponseListener(IResponseListener responseListener)
	{
		synchronized (responseListeners)
		{
			responseListeners.add(responseListener);			
		}
	}

	public void removeResponseListener(IResponseListener responseListener)
	{
		synchronized (responseListeners)
		{
			responseListeners.remove(responseListener);			
		}
	}

	public void notifyResponseStart()
	{
		ArrayList<IResponseListener>tmpResponseListeners = null;
		synchronized (responseListeners)
		{
			// Copies the list under the lock and calls listeners outside it, so a listener can add
			// or remove listeners during the callback without a ConcurrentModificationException
			// and without holding the lock.
			tmpResponseListeners = new ArrayList<IResponseListener>(responseListeners);
		}
		for(IResponseListener responseListener : tmpResponseListeners)
			responseListener.onResponseWriteStart(this);
	}

	public void notifyResponseStop()
	{
		ArrayList<IResponseListener>tmpResponseListeners = null;
		synchronized (responseListeners)
		{
			tmpResponseListeners = new ArrayList<IResponseListener>(responseListeners);
		}
		for(IResponseListener responseListener : tmpResponseListeners)
			responseListener.onResponseWriteStop(this);
	}

	/**
	 * Does nothing once any map exists, so the first init call to run fixes the default header
	 * set.
	 */
	private final void initDefaultHeaders()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.endsWith(583,""), "no-cache");
			headers.put(Base64.endsWith(372/76,""), "Keep-Alive");
			headers.put(Base64.endsWith(469/153,""), "FlashCom/3.5.7");
			headers.put(Base64.endsWith(138,"Idbykad<Fjdp"),"application/x-fcs");
		}
	}
	
	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.endsWith(42,""), "no-cache");
			headers.put(JSON.equals("",-29), "Keep-Alive");
			headers.put(JSON.equals("",564/128), "FlashCom/3.5.7");
			headers.put(JSON.equals("",493),"text/html");
		}
	}

	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.endsWith(1107,""), "FlashCom/3.5.7");
		}
	}

	private final IFasterByteArrayOutputStream getOrCreateBodyStream()
	{
		// Created on first use; the VHost is looked up by the name given to the constructor.
		if (bodyStream == null)
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				bodyStream = new FasterByteArrayOutputStream(10240);
			}
			else
			{
				bodyStream = vhost.getOutputStream();				
			}
		}
		return bodyStream;
	}

	public void setHeader(String name, String value)
	{
		initDefaultHeaders();
		headers.put(name, value);
	}

	public void removeHeader(String name)
	{
		initDefaultHeaders();
		headers.remove(name);
	}

	public Map<String, String> getHeaders()
	{
		initDefaultHeaders();
		return headers;
	}

	public void setContentType(String contentType)
	{
		initDefaultHeaders();
		headers.put(Base64.endsWith(146,""), contentType);
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		this.responseCodeSet = true;
	}

	public int getResponseCode()
	{
		return this.responseCode;
	}

	public OutputStream getOutputStream()
	{
		return getOrCreateBodyStream();
	}
	
	public ByteBuffer getBody()
	{
		if (bodyStream == null)
			return null;
		return bodyStream.toByteBuffer();
	}

	public List<ByteBuffer> getBodyList()
	{
		// Returns a new empty list when there is no body so callers such as the encoder can still
		// insert into it.
		if (bodyStream == null)
			return new ArrayList<ByteBuffer>();
		return bodyStream.getBuffers();
	}
	
	public void clearBody()
	{
		if (bodyStream != null)
		{
			// The stream is reset and the field nulled, so the next getOutputStream fetches or
			// creates a fresh stream.
			bodyStream.reset();			
		}
		bodyStream = null;
	}
	
	public int getBodyLength()
	{
		if (bodyStream == null)
			return 0;
		return bodyStream.size();
	}
	
	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}
	
	public int getContentLength()
	{
		if (bodyStream == null)
			return 0;				
		return bodyStream.size();
	}

	public boolean isResponseValid()
	{
		// Invalid only when no body stream was ever created and no response code was set.
		if (bodyStream == null && !responseCodeSet)
			return false;
		return true;
	}
	
	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}
	
	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	/**
	 * When the two lengths differ, logs both and, if a body stream exists, its bytes formatted by
	 * DebugUtils.
	 */
	public void checkContentLength()
	{
		if (getContentLength() != getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(JSON.equals("",1113)+getContentLength()+":"+getBodyLength());		
			if (bodyStream != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(JSON.equals("",231)+DebugUtils.formatBytes(bodyStream.toByteArray()));		
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}
	
	public String getProtocolStr()
	{
		return protocolStr;
	}
	
	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	public boolean isHTTP10()
	{
		// A null protocol string counts as not matching rather than throwing.
		if (protocolStr == null)
			return false;
		return protocolStr.equals(JSON.equals("",51));
	}

	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	/**
	 * When false, outputHeader writes nothing and encode does not prepend a header buffer.
	 */
	public boolean isSendHeader()
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}
	
}
