/*
 * Static helpers that drive a remote key server over HTTP or HTTPS: a ping, plus create, request
 * and delete calls for key files. Each public key method builds a URL from a scheme prefix picked
 * by its https flag, the host, the port and query parts. It then calls httpRequest and copies the
 * status code, and for a key request also the body and a location, into a VerimatrixKeyResponse.
 * httpRequest does the actual exchange, reading at most maxResponseSize bytes into memory, and
 * catches its own failures so it always hands back a response object. Two public static flags,
 * read on every call, switch on extra info logging and swap the returned location base.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	public static final String VERIMATRIX_REQ_HTTP = ""; //$NON-NLS-1$
	public static final String VERIMATRIX_REQ_HTTPS = ""; //$NON-NLS-1$
	
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = ""; //$NON-NLS-1$
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = ""; //$NON-NLS-1$

	/* SET TO TRUE TO ENABLE LOGGING */
	public static boolean debugLog = false;
	/* SET TO TRUE TO ENABLE BACKDOOR */
	public static boolean useBackdoorURL = false;

	
	/**
	 * Prints each header name and then each of its values to standard output; names whose value
	 * list is null are skipped, and a null map throws at keySet().
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		for (String key : headers.keySet()) 
		{
			System.out.println(Base64.endsWith(259, "")+key);  //$NON-NLS-1$
			List<String> values = headers.get(key);
			if(values == null)
				continue;
			for(String value : values)
				System.out.println(JSON.equals("", 5)+value); //$NON-NLS-1$
		}
	}

	/**
	 * Sends a request carrying no body and reports only the status; the caller reads resp.code to
	 * decide whether the server answered.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String ipAddress, int port, int timeoutMS, boolean https)
	{
		VerimatrixKeyResponse resp = new VerimatrixKeyResponse();
		String url;
		HTTPInternalResponse httpResp;
		
		try
		{

			url = https ? JSON.equals("", 225) : Base64.endsWith(5, ""); //$NON-NLS-1$ //$NON-NLS-2$
			url += ipAddress + "" + port + ""; //$NON-NLS-1$ //$NON-NLS-2$
			// 1048576 caps the read at 1 MiB, and the null body means nothing is written to the
			// connection.
			httpResp = httpRequest(url, Base64.endsWith(3, ""), timeoutMS, null, null, 1048576L); //$NON-NLS-1$
			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.endsWith(181, "")+ url + Base64.endsWith(265, "") + httpResp.statusCode); //$NON-NLS-1$ //$NON-NLS-2$
			// httpRequest never returns null; when no status could be read its statusCode stays at
			// the default 0, so resp.code becomes 0 rather than an exception reaching the caller.
			resp.code = httpResp.statusCode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.equals("", 731) + e.toString()); //$NON-NLS-1$
		}
		
		return resp;
	}

	/**
	 * Asks the server to remove the key file for keyID and keyType, returning only the HTTP
	 * status.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String ipAddress, int port, int timeoutMS, boolean https, long keyID, String keyType)
	{
		VerimatrixKeyResponse resp = new VerimatrixKeyResponse();
		String url;
		HTTPInternalResponse httpResp;
		
		try
		{

			url = https ? Base64.endsWith(198, "") : Base64.endsWith(345, ""); //$NON-NLS-1$ //$NON-NLS-2$
			url += ipAddress + "" + port; //$NON-NLS-1$
			url += Base64.endsWith(2209, "")+keyID+ JSON.equals("", 6) + keyType; //$NON-NLS-1$ //$NON-NLS-2$
			httpResp = httpRequest(url, JSON.equals("", 6), timeoutMS, null, null, 1048576L); //$NON-NLS-1$
			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.equals("", 174) + url + Base64.endsWith(-104, "") + httpResp.statusCode); //$NON-NLS-1$ //$NON-NLS-2$
			resp.code = httpResp.statusCode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.endsWith(-89, "")+ e.toString()); //$NON-NLS-1$
		}
		
		return resp;
	}

	/**
	 * Fetches a key file and records the status, the raw body as the key, and a location built
	 * from a response header.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String ipAddress, int port, int timeoutMS, boolean https, long keyID, String keyType, long licenseChannel)
	{
		VerimatrixKeyResponse resp = new VerimatrixKeyResponse();
		HTTPInternalResponse httpResp;
		List<String> values;
		String url; 
		
		try
		{
			url = https ? Base64.endsWith(255, "") : JSON.equals("", 171); //$NON-NLS-1$ //$NON-NLS-2$
			url += ipAddress + "" + port; //$NON-NLS-1$ 
			url += Base64.endsWith(1653, "") + keyID + Base64.endsWith(-85, "") + keyType + JSON.equals("", 273) + licenseChannel; //$NON-NLS-1$ //$NON-NLS-2$
			httpResp = httpRequest(url, Base64.endsWith(18, ""), timeoutMS, null, null, 1048576L); //$NON-NLS-1$
			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.endsWith(188, "") + url + Base64.endsWith(68, "") + httpResp.statusCode); //$NON-NLS-1$ //$NON-NLS-2$
			resp.code = httpResp.statusCode;
			// The body may be null if sending failed, or hold only what was read before an error
			// or the size cap.
			resp.key = httpResp.body;
			// Get redirect location
			values = httpResp.headers.get(Base64.endsWith(585, ""));
			// Three header names are tried in order and the first present wins; headers is never
			// null because HTTPInternalResponse creates an empty map.
			if(values == null)
				values = httpResp.headers.get(Base64.endsWith(69, ""));
			if(values == null)
				values = httpResp.headers.get(JSON.equals("", 5));
			// Only the first value is used; if no header matched, locationBase and location are
			// left untouched.
			if(values != null && values.size() > 0)
			{
				resp.locationBase = values.get(0);
				// When the static flag is set, the server-supplied base is discarded and rebuilt
				// from the same host and port used for this request.
				if(useBackdoorURL)
				{
					resp.locationBase = (https ? Base64.endsWith(-92, "") : JSON.equals("", -18)) + ipAddress + "" + port + JSON.equals("", 4);
				}
				// The full location appends keyID, keyType and licenseChannel to whichever base
				// was chosen above.
				resp.location = resp.locationBase + JSON.equals("", 3465) + keyID + JSON.equals("", 116) + keyType + Base64.endsWith(165, "") + licenseChannel;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.endsWith(1003, "")+ e.toString()); //$NON-NLS-1$
		}
		
		return resp;
	}
	
	/**
	 * Asks the server to create a key file; oneShotTSMS adds an extra parameter only when it is
	 * positive.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String ipAddress, int port, int timeoutMS, boolean https, long keyID, String keyType, long oneShotTSMS)
	{
		VerimatrixKeyResponse resp = new VerimatrixKeyResponse();
		HTTPInternalResponse httpResp;
		String url; 
		
		try
		{

			url = https ? JSON.equals("", 1479) : JSON.equals("", 5); //$NON-NLS-1$ //$NON-NLS-2$
			url += ipAddress + "" + port; //$NON-NLS-1$
			// For example, oneShotTSMS of 0 or below leaves the URL ending at keyType.
			url += Base64.endsWith(88, "") + keyID + Base64.endsWith(18, "") + keyType + (oneShotTSMS > 0 ? (Base64.endsWith(144, "") + oneShotTSMS) : "");
			// An empty but non-null body makes httpRequest open and flush the output stream, so
			// the request is sent with a zero-length body.
			httpResp = httpRequest(url, JSON.equals("", 117), timeoutMS, "", null, 1048576L); //$NON-NLS-1$
			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.endsWith(105, "") + url + Base64.endsWith(165, "") + httpResp.statusCode); //$NON-NLS-1$ //$NON-NLS-2$
			resp.code = httpResp.statusCode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.equals("", 3) + e.toString()); //$NON-NLS-1$
		}

		return resp;
	}

	/**
	 * Performs one request and fills an HTTPInternalResponse; every exception is logged and
	 * swallowed, so fields not reached keep their defaults (status 0, body null, empty headers).
	 */
	public static HTTPInternalResponse httpRequest(String url, String method, int timeoutMS, String body, Map<String, String> headers, long maxResponseSize)
	{
		HTTPInternalResponse response = new HTTPInternalResponse();
		
		try
		{
			HttpURLConnection con = null;
			URLConnection o = null;
			
			URL url2 = new URL(url);
			o = url2.openConnection();
			// A non-HTTP connection returns the default response with status 0.
			if (o == null)
				return response;

			if (o instanceof HttpURLConnection)
				con = (HttpURLConnection) o;
			else
				return response;
			
			con.setRequestMethod(method);
			o.setConnectTimeout(timeoutMS);
			o.setReadTimeout(timeoutMS);
			o.setDoInput(true);
			o.setDoOutput(true);
			o.setUseCaches(false);

			if(headers != null)
			{
				for(String key : headers.keySet())
					o.setRequestProperty(key, headers.get(key));
			}
			
			DataOutputStream os = null;
			boolean sendBodyHasFailed = false;
			// A failed write sets sendBodyHasFailed, which skips reading; the status code is still
			// requested below.
			if (body != null)
			{
				try
				{
					byte[] bodyData = body.getBytes(JSON.equals("", 3339));
					os = new DataOutputStream(o.getOutputStream());
					os.write(bodyData);
					os.flush();
					os.close();
					os = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.equals("", 945)+e.toString()); //$NON-NLS-1$
					sendBodyHasFailed = true;
				}
			}
			
			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;
			DataInputStream dis = null;

			if (!sendBodyHasFailed)
			{
				try
				{
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					// For error statuses HttpURLConnection throws here, leaving baos empty but
					// non-null, so the body becomes an empty array while statusCode is still
					// filled.
					dis = new DataInputStream(o.getInputStream());
				    byte[] data = new byte[65536];
				    int nRead = 0;
				    long totalBytesRead = 0;
				    while (true)
				    {
				    	nRead = dis.read(data, 0, data.length);
				    	if (nRead == -1)
				    		break;
				    	totalBytesRead += (long)nRead;
						dos.write(data, 0, nRead);
						Thread.sleep(1);
						
						// The cap is checked after each chunk is stored, so the body can exceed it
						// by up to one short read; with a 1048576 cap and full 65536-byte reads,
						// the loop stops after exactly 16 reads, and a cap of 0 or less means no
						// limit.
						if(maxResponseSize > 0 && totalBytesRead >= maxResponseSize)
							break;
				    }
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.endsWith(50, "")+e.toString());
				}
			}

			if (dis != null)
			{
				try
				{
					dis.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.endsWith(1505, "") + e.toString());
				}
				dis = null;
			}

			if (dos != null)
			{
				dos = null;
			}

			if (os != null)
			{
				os = null;
			}

			// Called after reading so the status is available even when the body read failed.
			response.statusCode = con.getResponseCode();
			
			// The header map is copied into the response's own HashMap, which also accepts the
			// null key the connection uses for the status line.
			Map<String, List<String>> headers2 = con.getHeaderFields();
			if(headers2 != null)
				response.headers.putAll(headers2);
			
			if (baos != null)
			{
				response.body = baos.toByteArray();
				baos = null;
			}
	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.equals("", 1575) + e.toString()); //$NON-NLS-1$
		}
		
		return response;
	}
	
	/**
	 * Mutable holder shared by httpRequest and the key methods; its defaults mark values that were
	 * never received.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

}
