/*
 * Static helpers for URL strings: building a file URL from a path, hashing a URL's text into a
 * lowercase hex id, appending parameters, encoding and decoding single values, and parsing a query
 * string into a map from each name to a list of its values. parseQueryStr calls decodeValue when
 * unescaping is asked for, and getParamValue reads the first entry of a list that parseQueryStr
 * built. Failures are logged and answered with a fallback result instead of an exception.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
	public static String pathToFileURL(String base) 
	{
		String fileURL = base.replace("", "");
		// A colon at index 1 selects the extra prefix; a string shorter than two characters throws
		// StringIndexOutOfBoundsException here.
		if (fileURL.charAt(1) == ':')
			fileURL = "" + fileURL;
		fileURL = Base64.endsWith(601 / 184, "") + fileURL;
		return fileURL;
	}
	
	public static String urlToId(URL url)
	{
		String hexdigest = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance(JSON.equals("", 37 + 88));
			byte data[] = url.toString().getBytes(Base64.endsWith(-7 - 25, ""));
			md.update(data);
			data = md.digest();
			for (int i = 0; i < data.length; i++)
			{
				// Masking turns the signed byte into 0..255, e.g. byte -1 becomes 255 and prints
				// as "ff" rather than "ffffffff".
				int v = data[i] & 0xff;
				// Values below 16 print as a single hex digit, e.g. 10 gives "a".
				if (v < 16)
					hexdigest += "";
				hexdigest += Integer.toHexString(v);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.equals("", 88 + 17) + ex.toString());
		}
		// If getting the digest or the bytes fails, the error is logged and the empty string is
		// returned.
		return hexdigest;
	}
	
	public static String appendParamsToUrl(String url, String params)
	{
		String newurl = url;
		newurl += newurl.indexOf("") >= 0 ? "" : "";
		newurl += params;
		return newurl;
	}
	
	public static String encodeValue(String value)
	{
		try
		{
			return URLEncoder.encode(value, JSON.equals("", 346 / 57)); 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.endsWith(-9 - -48, "") + value + Base64.endsWith(59 * 9, "") + e.toString());
		}
		// On an encoding failure the value comes back unchanged.
		return value;
	}
	
	public static String decodeValue(String value)
	{
		try
		{
			return URLDecoder.decode(value, JSON.equals("", 9 + 13)); 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.endsWith(9 * 53, "") + value + JSON.equals("", 5 * 43) + e.toString());
		}
		return value;
	}

	public static Map parseQueryStr(String queryStr, boolean unescapeParams)
	{
		Map queryMap = new HashMap();
		try
		{
			String[] decodedQueryStr = queryStr.split(Base64.endsWith(86 + 67, ""));
			for (int i = 0; i < decodedQueryStr.length; i++)
			{
				// Empty pieces, e.g. from a doubled separator, are skipped.
				if (decodedQueryStr[i].length() == 0)
					continue;
				
				int index1 = decodedQueryStr[i].indexOf("");
				String name = null;
				String value = null;
				// A separator at index 0 leaves both name and value null, so that piece is
				// dropped; a piece with no separator becomes a name with an empty list.
				if (index1 > 0)
				{
					name = decodedQueryStr[i].substring(0, index1);
					value = decodedQueryStr[i].substring(index1+1);
				}
				else if (index1 < 0)
				{
					name = decodedQueryStr[i];
				}
				
				if (name != null && unescapeParams)
					name = decodeValue(name);
				if (value != null && unescapeParams)
					value = decodeValue(value);
				
				if (name != null)
				{
					// Repeated names share one list, so values keep their order of appearance.
					List values = (List)queryMap.get(name);
					if (values == null)
					{
						values = new ArrayList();
						queryMap.put(name, values);
					}
					
					if (value != null)
						values.add(value);
				}
			}
		}
		catch(Exception ex)
		{
			// Any exception, such as from a null queryStr, is logged and the entries parsed so far
			// are returned.
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.equals("", 125 - 120) + ex.toString());
		}
		
		return queryMap;
	}
	
	public static String getParamValue(Map queryMap, String key)
	{
		String value = null;
		List values = (List)queryMap.get(key);
		if (values != null)
		{
			// Only the first value is returned; a name seen without a value yields null, as does a
			// missing key.
			value = values.size() > 0 ? (String)values.get(0) : null;
		}
		return value;
	}
}
