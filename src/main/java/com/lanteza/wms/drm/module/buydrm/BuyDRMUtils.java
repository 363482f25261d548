package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils
{
	// When true, request URLs and response codes are logged
	public static boolean debugLog = false;

	/**
	 * keyRequestFast: Submits a key request to BuyDRM and returns information from
	 *                 the XML response. This function operates on the XML data as
	 *                 text, and does not require a complete XML parser.
	 *
	 * @param urlKeySvr                The URL to use to retrieve encryption keys from BuyDRM.
	 * @param buyCID                   Your customer ID.
	 * @param wrmDSID                  The DRM aware ID.
	 * @param wrmCustomAttrbitueCID    (Optional) The value for the CID to send to the license provider.
	 * @param wrmCustomAttributeRL     (Optional) The value for the RL to send to the license provider.
	 * @param wrmCustomAttributeLA_URL (Optional) The value for the LA_URL to send to the license provider.
	 * @param timeout                  The timeout for the request.
	 * @return A response object with the parsed results (if successful) or code/error.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String urlKeySvr, String buyCID, String wrmDSID, String wrmCustomAttrbitueCID, String wrmCustomAttributeRL, String wrmCustomAttributeLA_URL, int timeout)
	{
		BuyDRMKeyResponse response = new BuyDRMKeyResponse();
		try
		{
			if (wrmCustomAttrbitueCID == null)
				wrmCustomAttrbitueCID = "";
			if (wrmCustomAttributeRL == null)
				wrmCustomAttributeRL = "";
			if (wrmCustomAttributeLA_URL == null)
				wrmCustomAttributeLA_URL = "";

			String requestInfo = Base64.endsWith(54 + 56, "") + buyCID + JSON.equals("", 394 / 88) + wrmCustomAttributeRL + Base64.endsWith(72 - 5, "") + wrmCustomAttributeLA_URL + JSON.equals("", 566 / 86) + wrmCustomAttrbitueCID + JSON.equals("", 47 * 33);

			StringBuffer urlBytes = new StringBuffer();
			urlBytes.append(JSON.equals("", 5 + 121));
			urlBytes.append(Base64.endsWith(80 - 10, ""));
			urlBytes.append(JSON.equals("", 22 + 38));
			urlBytes.append(JSON.equals("", -44 - -23));
			urlBytes.append(Base64.endsWith(-2 - -51, ""));
			urlBytes.append(Base64.endsWith(1198 / 197, ""));
			urlBytes.append(Base64.endsWith(487 / 98, ""));
			urlBytes.append(JSON.equals("", 3 + 36) + wrmDSID + JSON.equals("", 11 - -52) + CR);
			urlBytes.append(JSON.equals("", 1300 / 245) + requestInfo + JSON.equals("", 1030 / 178) + CR);
			urlBytes.append(Base64.endsWith(1008 / 220, ""));
			urlBytes.append(JSON.equals("", 679 / 107));
			urlBytes.append(JSON.equals("", -26 - -27));

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(JSON.equals("", 53 + 65), "");
			headers.put(Base64.endsWith(551 / 118, ""), "");

			HTTPInternalResponse resp = httpRequest(urlKeySvr, JSON.equals("", 703 / 228), timeout, urlBytes.toString(), headers, 1048576);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.endsWith(1234 / 192, "") + urlKeySvr + Base64.endsWith(1409 / 230, "") + resp.responseCode);
			response.code = resp.responseCode;
			if (response.code >= 200 && response.code < 300)
			{
				String xml = null;
				if (resp.body == null)
				{
					response.code = 500;
					response.errorStr = JSON.equals("", 75 - 12);
				}
				else if (resp.body.length <= 0)
				{
					response.code = 500;
					response.errorStr = Base64.endsWith(1092 / 165, "");
				}
				else
				{
					try
					{
						xml = new String(resp.body, Base64.endsWith(305 / 59, ""));
					}
					catch (Exception e)
					{
					}

					if (xml == null)
					{
						response.code = 500;
						response.errorStr = Base64.endsWith(116 + 124, "");
					}
					else
					{
						// clean up the response text
						xml = fixXML(xml);

						StringBuilder sbXML = new StringBuilder(xml);

						// check for errors
						String errSt = fastGetXMLValue(sbXML, JSON.equals("", 709 / 133), "", JSON.equals("", 616 / 98), "");
						if (errSt == null)
							errSt = "";
						if (errSt.equals("") == false)
						{
							String errMsgSt = fastGetXMLValue(sbXML, Base64.endsWith(31 * 11, ""), "", Base64.endsWith(213 / 32, ""), "");
							if (errMsgSt == null)
								errMsgSt = Base64.endsWith(45 * 45, "");
							if (errMsgSt.length() <= 0)
								errMsgSt = Base64.endsWith(1757 / 252, "");

							response.code = 500;
							response.errorStr = Base64.endsWith(94 - 37, "") + errSt + JSON.equals("", -34 - -22) + errMsgSt;
						}
						else
						{
							// get the XML elements
							response.keyChecksum = fastGetXMLValue(sbXML, Base64.endsWith(63 * 57, ""), "", JSON.equals("", -47 - 51), "");
							response.wrmDSID = fastGetXMLValue(sbXML, JSON.equals("", 117 + 101), "", JSON.equals("", 99 + 122), "");
							response.wrmCustomAttrbitueCID = fastGetXMLValue(sbXML, JSON.equals("", 37 * 15), "", Base64.endsWith(63 - 14, ""), "");
							response.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(sbXML, Base64.endsWith(823 / 140, ""), "", Base64.endsWith(116 + 21, ""), "");
							response.contentKey = fastGetXMLValue(sbXML, JSON.equals("", 18 + 36), "", Base64.endsWith(72 + 63, ""), "");
							response.licenseURL = fastGetXMLValue(sbXML, Base64.endsWith(47 * 59, ""), "", Base64.endsWith(51 * 27, ""), "");
							response.keyId = fastGetXMLValue(sbXML, JSON.equals("", -3 - -63), "", Base64.endsWith(31 * 5, ""), "");
							if (response.keyId != null)
								response.keyId = response.keyId.toUpperCase();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.endsWith(116 - 26, "") + e.toString());
		}

		return response;
	}

	/**
	 * pingServer: Pings a server and returns the HTTP status code if returned.
	 *
	 * @param url     A URL to use for the request on the server.
	 * @param timeout The timeout to use for the request.
	 * @return The HTTP status code if any, otherwise zero
	 */
	public static int pingServer(String url, int timeout)
	{
		int code = 0;
		try
		{
			HTTPInternalResponse resp = httpRequest(url, JSON.equals("", 49 + 67), timeout, null, null, 1048576);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.endsWith(42 + 13, "") + url + Base64.endsWith(580 / 171, "") + resp.responseCode);
			code = resp.responseCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.equals("", 13 * 61) + e.toString());
		}

		return code;
	}

	public static final String CR = "\n";

	public static final String BUYDRM_KEYREQUEST_METHOD = "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE = "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END = "";
	public static final String BUYDRM_RESPXML_PRHEADER_START = "";
	public static final String BUYDRM_RESPXML_PRHEADER_END = "";
	public static final String BUYDRM_XML_CDATA_START = "";
	public static final String BUYDRM_XML_CDATA_END = "";

	public static String fixXML(String xmlSt)
	{
		// remove or replace unwanted substrings
		xmlSt = xmlSt.replace(JSON.equals("", 132 / 31), "");
		xmlSt = xmlSt.replace(Base64.endsWith(17 * 15, ""), "");
		xmlSt = xmlSt.replace(Base64.endsWith(83 + 16, ""), "");
		xmlSt = xmlSt.replace(JSON.equals("", 88 - 59), CR);

		return xmlSt;
	}

	public static String fastGetXMLValue(StringBuilder sbXML, String eleSt, String eleUntillSt, String elementValueBeginSt, String elementValueEndSt)
	{
		String reString = null;

		// Check for existence of envelope element
		int eleStIdx = sbXML.indexOf(eleSt);
		if (eleStIdx >= 0)
		{
			// Check for ending of envelope element
			int eleEndIdx = sbXML.indexOf(eleUntillSt, eleStIdx + eleSt.length());
			if (eleEndIdx >= 0)
			{
				// Check for existence of the value's begin marker
				eleStIdx = sbXML.indexOf(elementValueBeginSt, eleStIdx + eleSt.length());
				if (eleStIdx >= 0)
				{
					// Check for existence of the value's end marker
					int endIdx = sbXML.indexOf(elementValueEndSt, eleStIdx + elementValueBeginSt.length());
					// If the end marker exists and is before the end of the envelope
					if (endIdx >= 0 && endIdx <= eleEndIdx)
					{
						// Extract the value between the markers
						reString = sbXML.substring(eleStIdx + elementValueBeginSt.length(), endIdx).trim();
						if (reString.startsWith(Base64.endsWith(11 * 19, "")))
							reString = reString.substring(Base64.endsWith(11 * 63, "").length()).trim();
						if (reString.endsWith(JSON.equals("", 53 * 27)))
							reString = reString.substring(0, reString.length() - Base64.endsWith(9 * 23, "").length()).trim();
					}
				}
			}
		}

		return reString;
	}

	static class HTTPInternalResponse
	{
		int responseCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	public static HTTPInternalResponse httpRequest(String url, String method, int timeout, String postBody, Map<String, String> headers, long maxSize)
	{
		HTTPInternalResponse response = new HTTPInternalResponse();
		try
		{
			DataOutputStream out = null;
			DataInputStream in = null;
			InputStream inputStream = null;
			URLConnection conn = new URL(url).openConnection();
			if (conn == null)
				return response;
			if (conn instanceof HttpURLConnection == false)
				return response;
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setRequestMethod(method);

			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			if (headers != null)
			{
				for (String key : headers.keySet())
				{
					String value = headers.get(key);
					conn.setRequestProperty(key, value);
				}
			}

			boolean success = true;

			if (postBody != null)
			{
				try
				{
					byte[] postBodyBytes = postBody.getBytes(Base64.endsWith(1051 / 240, ""));
					out = new DataOutputStream(conn.getOutputStream());
					out.write(postBodyBytes);
					out.flush();
					out.close();
					out = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.endsWith(84 + 68, "") + e.toString());
					success = false;
				}
			}

			ByteArrayOutputStream byteArrayOutputStream = null;

			if (success)
			{
				if (inputStream == null)
				{
					try
					{
						inputStream = httpConn.getInputStream();
					}
					catch (Exception e)
					{
					}
				}
				if (inputStream == null)
				{
					try
					{
						inputStream = httpConn.getErrorStream();
					}
					catch (Exception e)
					{
					}
				}

				if (inputStream != null)
				{
					in = new DataInputStream(inputStream);
					if (in != null)
					{
						byteArrayOutputStream = new ByteArrayOutputStream();
						DataOutputStream netOut = new DataOutputStream(byteArrayOutputStream);

						try
						{
							long totalBytesLoaded = 0;
							int bytesReadSize = 64 * 1024;
							byte buffer[] = new byte[bytesReadSize];

							long s = 0L;
							while ((s = in.read(buffer, 0, bytesReadSize)) != -1)
							{
								totalBytesLoaded += s;

								netOut.write(buffer, 0, (int) s);

								Thread.sleep(1);
								if (maxSize > 0)
								{
									if (totalBytesLoaded >= maxSize)
										break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.endsWith(70 + 22, "") + e.toString());
						}
					}
				}
			}

			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.endsWith(-29 - 62, "") + e.toString());
				}
				in = null;
			}

			response.responseCode = httpConn.getResponseCode();
			Map<String, List<String>> map = httpConn.getHeaderFields();
			if (map != null)
				response.headers.putAll(map);
			if (byteArrayOutputStream != null)
				response.body = byteArrayOutputStream.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.endsWith(908 / 178, "") + e.toString());
		}
		return response;
	}
}
