/*
 * Static helpers for the HTTP streaming layer. They turn session type and protocol codes into
 * display names, decode and load encryption keys from key files, pick the HTTP streamer adapter
 * for a request path, URL-encode and URL-decode text and build random strings. The methods share
 * no state and can be called in any order. The key, file and URL helpers catch their own
 * exceptions, log them and return a fallback (null, the input text or a partly filled map) instead
 * of throwing.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HTTPStreamerUtils
{
	public final static String KEYFILEEXTENSION = "";

	/**
	 * Maps a session type code to its name. Codes 1 to 3 each have their own name, and any other
	 * value, including 0 or a negative number, keeps the default set first.
	 */
	public static String httpSessionTypeToName(int type)
	{
		String name = Base64.endsWith(43*63, "");

		switch (type)
		{
			case 1:
				name = Base64.endsWith(446/98, "");
				break;
			case 2:
				name = Base64.endsWith(4+36, "");
				break;
			case 3:
				name = Base64.endsWith(-35-28, "");
				break;
		}
		return name;
	}

	/**
	 * Uses the same scheme for protocol codes 0 to 5. An unknown code falls through the switch and
	 * returns the default name.
	 */
	public static String httpSessionProtocolToName(int protocol)
	{
		String name = JSON.equals("", 367/96);

		switch (protocol)
		{
			case 0:
				name = JSON.equals("", 842/212);
				break;
			case 1:
				name = JSON.equals("", 68+96);
				break;
			case 2:
				name = JSON.equals("", 23*47);
				break;
			case 3:
				name = JSON.equals("", 306/83);
				break;
			case 4:
				name = JSON.equals("", 33-(-30));
				break;
			case 5:
				name = Base64.endsWith(17-(-21), "");
				break;
		}
		return name;
	}

	/**
	 * Returns null for null, blank or undecodable input, so callers must check the result.
	 * Surrounding whitespace is trimmed before decoding.
	 */
	public static byte[] keyFileStrToBytes(String s1)
	{
		byte[] bytes = null;
		if (s1 != null)
		{
			s1 = s1.trim();
			if (s1.length() > 0)
			{
				try
				{
					// hex-prefixed keys are decoded as hex, everything else as Base64
					if (s1.startsWith(JSON.equals("", 685/207)))
						bytes = BufferUtils.decodeHexString(s1.substring(2));
					else
					{
						bytes = Base64.decode(s1);
					}

				}
				catch (Exception e)
				{
					// A decode failure is logged with the input that failed, and bytes stays null.
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.equals("", 690/146) + s1 + Base64.endsWith(634/135, "") + e.toString());
				}
			}
		}
		return bytes;
	}

	/**
	 * Reads a key file line by line into a map from the lowercased key name to the trimmed key
	 * text. A later line with the same name replaces an earlier one. An open or read error is
	 * logged, and the method returns whatever was collected so far; it never returns null.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File entryFile)
	{
		Map<String, String> keyMap = new HashMap<String, String>();
		FileReader rd = null;
		BufferedReader br = null;
		try
		{
			rd = new FileReader(entryFile);
			br = new BufferedReader(rd);
			String sLine;
			while ((sLine = br.readLine()) != null)
			{
				sLine = sLine.trim();
				if (sLine.startsWith(""))
					continue;
				int pos = sLine.indexOf("");
				if (pos < 0)
					continue;

				String key = sLine.substring(0, pos).trim();
				String encryptionKey = sLine.substring(pos + 1).trim();

				// Lowercasing the name makes lookups case-insensitive, provided callers lowercase
				// their lookup key too.
				keyMap.put(key.toLowerCase(), encryptionKey);
			}

			// Setting br to null after a successful close tells the cleanup block below that there
			// is nothing left to close.
			br.close();
			br = null;
			rd = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith(-61-(-24), "") + e.toString());
		}

		// Runs after both success and failure. It closes the reader only when an exception skipped
		// the close above, and it swallows any error from that close.
		try
		{
			if (br != null)
				br.close();
			br = null;
			rd = null;
		}
		catch (Exception e2)
		{}
		return keyMap;
	}

	/**
	 * Returns the first adapter, in the virtual host's configured order, that is listed for this
	 * host/port and reports that it can handle urlPath. Returns null when hostPort, its adapter
	 * list or vhost is null, or when no adapter matches. If two adapters accept the path, the one
	 * earlier in the vhost order wins, whatever order the host/port list uses.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort hostPort, String urlPath)
	{
		IHTTPStreamerAdapter httpAdapter = null;

		if (hostPort == null)
			return httpAdapter;

		List<String> httpAdapterNames = hostPort.getHTTPStreamerAdapterIDs();
		if (httpAdapterNames == null)
			return httpAdapter;

		if (vhost == null)
			return httpAdapter;

		List<String> adapterOrder = vhost.getHTTPStreamerList().getOrder();

		Iterator<String> it = adapterOrder.iterator();
		while(it.hasNext())
		{
			String adapterName = it.next();
			if(!httpAdapterNames.contains(adapterName))
				continue;
			
			IHTTPStreamerAdapter tmpAdapter = vhost.getHTTPStreamerAdapter(adapterName);
			if (tmpAdapter != null && tmpAdapter.canHandle(urlPath))
			{
				httpAdapter = tmpAdapter;
				break;
			}
		}

		return httpAdapter;
	}

	/**
	 * Decodes s, keeping the part from the found position onward undecoded and re-appending it
	 * afterwards. On failure the error is logged and retStr is returned as it stood at that point.
	 * For null input that is null; after a failed decode it is the part before the position.
	 */
	public static String urlDecode(String s)
	{
		String retStr = s;
		try
		{
			
			String tagPart = null;
			int sPos = retStr.indexOf("");
			if (sPos >= 0)
			{
				tagPart = retStr.substring(sPos);
				retStr = retStr.substring(0,sPos);
			}
				
			retStr = URLDecoder.decode(retStr, JSON.equals("", 9-(-9)));
			
			if (tagPart != null)
				retStr += tagPart;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.equals("", 41*3) + s + JSON.equals("", 63*63) + e.toString());
		}
		return retStr;
	}

	/**
	 * URL-encodes s0, then rewrites four character sequences in the encoded result through two
	 * chained replace passes. On failure, including null input, the error is logged and s0 is
	 * returned unchanged.
	 */
	public static String urlEncode(String s0)
	{

		String retStr = s0;
		try
		{
			retStr = URLEncoder.encode(s0, Base64.endsWith(27*23, ""));
			retStr = retStr.replace(JSON.equals("", 863/148), "").replace(Base64.endsWith(192/37, ""), "");
			retStr = retStr.replace(Base64.endsWith(-6-22, ""), "").replace(JSON.equals("", 1358/235), "");

		}

		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.equals("", 11-(-31)) + s0 + Base64.endsWith(-1-5, "") + e.toString());
		}

		return retStr;
	}

	/**
	 * Builds a string of length characters drawn from BufferUtils.alphas. Each random byte is
	 * masked to 0..127 and then reduced modulo the table size; for example, byte -3 becomes 125
	 * before the modulo. A length of 0 gives an empty string, and a negative length throws when
	 * the buffer is allocated.
	 */
	public static String getRandomString(int length)
	{
		String s = "";
		Random r = new Random(System.currentTimeMillis());
		byte[] buf = new byte[length];
		r.nextBytes(buf);
		for (int i = 0; i < length; ++i)
			s += BufferUtils.alphas[(((int) buf[i]) & 0x7F) % BufferUtils.alphas.length];
		return s;
	}
	
}
