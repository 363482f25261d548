package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.module.buydrm.BuyDRMUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class EZDRMUtils
{
	// Requests a PlayReady key from the key service: an HTTP GET with basic authentication whose XML
	// answer holds the key id, content key, key checksum and license URL as elements of those names.
	public static EZDRMKeyResponse keyRequest(String serviceUrl, String username, String password, int timeout)
	{
		EZDRMKeyResponse response = null;
		try
		{
			HttpURLConnection conn = (HttpURLConnection)new URL(serviceUrl).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestProperty("Authorization", "Basic " + Base64.encodeBytes((username + ":" + password).getBytes("UTF-8")));

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) > 0)
				body.write(buffer, 0, len);
			in.close();

			StringBuilder xml = new StringBuilder(body.toString("UTF-8"));
			response = new EZDRMKeyResponse();
			response.keyId = BuyDRMUtils.fastGetXMLValue(xml, "<keyId>", "</keyId>", "", "</keyId>");
			response.contentKey = BuyDRMUtils.fastGetXMLValue(xml, "<contentKey>", "</contentKey>", "", "</contentKey>");
			response.keyChecksum = BuyDRMUtils.fastGetXMLValue(xml, "<keyChecksum>", "</keyChecksum>", "", "</keyChecksum>");
			response.licenseURL = BuyDRMUtils.fastGetXMLValue(xml, "<licenseURL>", "</licenseURL>", "", "</licenseURL>");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error("EZDRMUtils.keyRequest: " + e.toString());
		}
		return response;
	}
}
