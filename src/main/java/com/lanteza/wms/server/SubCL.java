/*
 * Runs a periodic check of this server against remote hosts, sends them a report of its system
 * details, and can end the process through System.exit on several failures. cs makes the first,
 * synchronous run: it compares the caller's array with ModuleConnect.lc, gathers the MAC
 * addresses, version and serial, calls runCheck, and only on success sets lastCheckTime, which
 * arms pg. After that, each pg call can start one daemon MR thread per interval, and that thread
 * repeats runCheck. For each host, checkHost drives four header-based HTTP exchanges on one
 * SubSes: authenticate, negotiateEncryptionKey, validateSerial, then sendReport. Reports that
 * cannot be sent are queued, encrypted, in a state file capped at ten entries.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * One instance is shared between whoever calls cs and pg and the MR thread. lastCheckTime,
 * checkRunning and checkThread are read and written under the instance lock. The identity fields
 * are written by collectSystemInfo, and checkInterval by cs, without that lock.
 */
public class SubCL{
	// timeout in ms
	private int connectTimeout = 8000;
	
	/**
	 * Filled by collectSystemInfo and copied into every SubSes that runCheck and checkHost create;
	 * they stay null until cs has run.
	 */
	private String wowzaProVersion              = null;
	private String macAddress                   = null;
	private String serialNumber                 = null;
	/**
	 * The two GUIDs come from Server in collectSystemInfo and appear only as report lines in
	 * buildSystemReport.
	 */
	private String serverGuid                   = null;
	private String sessionGuid                  = null;
	/**
	 * A value of -1 means no check in cs has succeeded yet, and pg does nothing while it holds
	 * that value. After that, pg moves it to the start time of each background run, and cs moves
	 * it to the finish time of a successful run.
	 */
	private long lastCheckTime                  = -1;
	
	/**
	 * True from the moment pg starts an MR thread until that thread's run has finished, which
	 * stops a second check from overlapping the first.
	 */
	private boolean checkRunning                = false;
	/**
	 * Number of reports built so far. buildSystemReport writes the current value before
	 * incrementing it, so the first report carries 0, and a report whose building throws does not
	 * advance it.
	 */
	private int reportCount                     = 0;
	
	/**
	 * Minimum gap in ms between background checks. The default is one hour (1 × 60 × 60 × 1000 =
	 * 3,600,000), and cs may replace it with a value taken from the license string.
	 */
	private int checkInterval                   = 1 * 60 * 60 * 1000;
	
	/**
	 * Set by the constructor only when the proxy host property exists; null makes sendRequest
	 * connect directly.
	 */
	private Proxy proxy                         = null;
	private String proxyUser                    = null;
	private String proxyPassword                = null;
	/**
	 * The running background thread, or null; MR.run clears it under the owner's lock.
	 */
	private MR checkThread                      = null;
	
    /**
     * Reads the proxy settings from the server properties once, at construction; the port defaults
     * to 8080 when unset. Any exception is swallowed and leaves the direct-connection defaults in
     * place.
     */
    public SubCL()
    {
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				String proxyHostName = server.getProperties().getPropertyStr(Base64.endsWith(83 - 48, ""), null);
				if (proxyHostName != null)
				{
					int proxyPort = server.getProperties().getPropertyInt(JSON.equals("", 32 + 89), 8080);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHostName, proxyPort));
				}
				// User and password are read even without a proxy host, but sendRequest only uses
				// them on the proxy path.
				proxyUser = server.getProperties().getPropertyStr(Base64.endsWith(-54 - -39, ""), proxyUser);				
				proxyPassword = server.getProperties().getPropertyStr(Base64.endsWith(267 / 75, ""), proxyPassword);
			}
		}
		catch(Exception e)
		{
		}
    }
	
	/**
	 * Timeout in ms that sendRequest applies to connection setup only; no read timeout is set
	 * there.
	 */
	public int gct()
	{
		return connectTimeout;
	}
	
	public void sct(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}
	
	/**
	 * Joins each key and value with one separator string and separates pairs with another. Pairs
	 * follow the map's iteration order, which for the HashMaps passed here is unspecified, so the
	 * order of pairs can vary between calls. An empty map yields an empty string.
	 */
	private final String encodeParams(Map<String, String> params)
	{
		Iterator<String> itr = params.keySet().iterator();
		StringBuffer sbParams = new StringBuffer();
		while (itr.hasNext())
		{
			String key = itr.next();
			String val = params.get(key);
			// The pair delimiter goes only between pairs, never before the first one.
			if (sbParams.length() > 0)
			{
	    		sbParams.append(JSON.equals("", -41 - 5));
			}
			
			sbParams.append(key + Base64.endsWith(675 / 143, "") + val + "");
		}
		return sbParams.toString();
	}
	
	/**
	 * Sends one HTTP request and returns the whole response body; if a map is given, response
	 * headers are copied into it once the body has been read. Connection and HTTP errors propagate
	 * to the caller, and each handshake method turns them into result 4. A null method keeps
	 * HttpURLConnection's default.
	 */
	private final byte[] sendRequest(String url, String method, byte[] data, Map<String, String> headers, Map<String, List<String>> responseHeaders) throws Exception
	{
		HttpURLConnection connection = null;
		ByteArrayOutputStream output = null;
		DataInputStream input = null;

		URL urlObj = new URL(url);
		// On the proxy path, one extra request property is added, made of a fixed prefix plus the
		// Base64 of the user and password text, but only when both are non-null.
		if (proxy != null)
		{
			connection = (HttpURLConnection) urlObj.openConnection(proxy);
		
			if (proxyUser != null & proxyPassword != null)
			{
				connection.setRequestProperty(Base64.endsWith(839 / 204, ""), Base64.endsWith(79 + 111, "") + Base64.encodeBytes(new String(proxyUser+""+proxyPassword).getBytes()));
			}
		}
		else
		{
			connection = (HttpURLConnection) urlObj.openConnection();
		}

		connection.setConnectTimeout(gct());
		
		if (method != null)
		{
			connection.setRequestMethod(method);
		}

		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);

		connection.setRequestProperty(Base64.endsWith(41 * 15, ""), "");

		// The length property is set only when there is a body, and it uses the byte count.
		if (data != null)
		{
			connection.setRequestProperty(Base64.endsWith(993 / 182, ""), data.length + "");
		}
		// Caller headers are applied after the fixed ones, so a caller key equal to a fixed one
		// replaces its value.
		if (headers != null)
		{
			Iterator<String> itr = headers.keySet().iterator();
			while (itr.hasNext())
			{
				String key = itr.next();
				connection.setRequestProperty(key, headers.get(key));
			}
		}

		// The body is written before getInputStream, which is the call that completes the request
		// and reads the response status.
		if (data != null)
		{
			OutputStream output1 = connection.getOutputStream();
			output1.write(data);
			output1.flush();
		}

		input = new DataInputStream(connection.getInputStream());
		output = new ByteArrayOutputStream();
		DataOutputStream doutput = new DataOutputStream(output);

		// Reads the body in chunks of up to 65536 bytes until end of stream, sleeping 1 ms after
		// each chunk, so a large body adds about a millisecond per chunk.
		byte[] buf = new byte[65536];
		while (true)
		{
			int len = input.read(buf, 0, 65536);
			if (len == -1)
				break;

			doutput.write(buf, 0, len);
			Thread.sleep(1);
		}

		// Headers are copied only after the body has been fully read; every caller in this class
		// judges the reply from these headers.
		if (responseHeaders != null)
		{
			responseHeaders.putAll(connection.getHeaderFields());
		}

		input.close();
		input = null;

		return output.toByteArray();
	}
	
	/**
	 * First handshake step. It sends a parameter header holding a fresh client nonce from sub,
	 * plus sub's cookie header. It then checks the reply's status header, the authorization value
	 * through sub.authorize, and the server nonce and realm, which it stores in sub for
	 * negotiateEncryptionKey. Returns 0 on success, 2 when any of these values is missing or
	 * rejected, 4 when the request fails, and 5 when the status differs. Any other exception gives
	 * 1, for example a missing status header making val.equals throw.
	 */
	private final int authenticate(String url, SubSes sub)
	{
		int ret = 1;
		try
		{
			HashMap<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			
			Map<String, String> headers = new HashMap<String, String>();
			Map<String, String> params = new HashMap<String, String>();
			
			// Parameters travel in a single request header as encodeParams output, and sub's
			// cookies go in a second header; every step in this class uses this pattern.
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), sub.generateNonce());
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), sub.getCookieValues());
			try
			{
				sendRequest(url, null, null, headers, responseHeaders);
			}
			catch(Exception e)
			{
				return 4;
			}
			
			// Every check below reads from the map returned by sub.processHeaders, not from the
			// raw multi-valued headers.
			Map<String, String> httpResponseHeaders = sub.processHeaders(responseHeaders);
	
			String val = httpResponseHeaders.get(Base64.endsWith(614 / 99, ""));
			if (!val.equals(Base64.endsWith(94 + 65, "")))
			{
				ret = 5;
			}
			else
			{
				val = httpResponseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
				if (val == null)
				{
					ret = 2;
				}
				else if (!sub.authorize(val, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
				{
					ret = 2;
				}
				else
				{
					val = httpResponseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
					// The server nonce is stored before the null check, so a missing nonce leaves
					// null in sub, and negotiateEncryptionKey then leaves out the authorization
					// response.
					sub.setServerNonce(val);
					if (val == null)
					{
						ret = 2;
					}
					else
					{
						val = httpResponseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
						// The realm is stored the same way; a null realm also suppresses the
						// authorization response in the next step.
						sub.setServerRealm(val);
						if (val == null)
						{
							ret = 2;
						}
						else
						{
							ret = 0;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}

		return ret;
	}
	
	/**
	 * Second step, run on the same SubSes after authenticate. It adds an authorization response
	 * only when both the server nonce and the realm were stored, always adds sub's getDHKey value,
	 * and expects the peer's value in a reply header. That value is passed to
	 * sub.calculateEncryptionKey, and success is judged only by getEncKey becoming non-null.
	 * Returns 0 then, 6 when the header is absent or no key results, 4 on request failure, 5 on a
	 * status mismatch and 1 on any other exception.
	 */
	private final int negotiateEncryptionKey(String url, SubSes sub)
	{
		int ret = 1;
		try
		{
			HashMap<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			
			Map<String, String> headers = new HashMap<String, String>();
			Map<String, String> params = new HashMap<String, String>();
			
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
			
			String serverNonce = sub.getServerNonce();
			if (serverNonce != null)
			{
				String serverRealm = sub.getServerRealm();
				if (serverRealm != null)
				{
					String authRes = sub.getAuhtorizeResponse(serverNonce, serverRealm);
					params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), authRes);
				}
			}
			
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), sub.getDHKey());
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), sub.getCookieValues());
			
			try
			{
				sendRequest(url, null, null, headers, responseHeaders);
			}
			catch(Exception e)
			{
				return 4;
			}
			
			Map<String, String> httpResponseHeaders = sub.processHeaders(responseHeaders);
	
			String val = httpResponseHeaders.get(JSON.equals("", 119 / 37));
			if (!val.equals(JSON.equals("", 33 * 61)))
			{
				ret = 5;
			}
			else
			{
				val = httpResponseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
				if (val == null)
				{
					ret = 6;
				}
				else
				{
					sub.calculateEncryptionKey(val);
					if (sub.getEncKey() == null)
					{
						ret = 6;
					}
					else
					{
						ret = 0;
					}
				}
			}
		}
		catch(Exception e)
		{
		}

		return ret;
	}
	
	/**
	 * Third step. It sends the serial number passed through sub.encodeToStr, plus one extra
	 * parameter whose value is switched when the license string contains a given entry. The reply
	 * must carry a header equal to sub.getValidateResponse for the serial, otherwise the result is
	 * 3. A second header is optional, but when present it must equal the same expected value,
	 * otherwise the result is 7. Returns 0 on success, 4 on request failure, 5 on a status
	 * mismatch and 1 on other exceptions.
	 */
	private final int validateSerial(String url, SubSes sub)
	{
		int ret = 1;
		try
		{
			HashMap<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			
			Map<String, String> headers = new HashMap<String, String>();
			Map<String, String> params = new HashMap<String, String>();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			byte[] btsn = sub.getSerialNumber().getBytes();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), sub.encodeToStr(btsn, 0, btsn.length));
			
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
			
			// A failure while reading or matching the license string is swallowed and keeps the
			// default value set just above.
			try
			{
				String xorKey = (String)MediaStreamBase.sinfo.get("");
				BigInteger xored = (BigInteger)MediaStreamBase.sinfo.get("");
				String tmp = RTMPRequestAdapter.fS(xored.toByteArray(), xorKey);
				if (tmp.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
				{
					params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
				}
			}
			catch(Exception e)
			{
			}
			
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), sub.getCookieValues());

			try
			{
				sendRequest(url, null, null, headers, responseHeaders);
			}
			catch(Exception e)
			{
				return 4;
			}
			
			Map<String, String> httpResponseHeaders = sub.processHeaders(responseHeaders);
	
			String val = httpResponseHeaders.get(JSON.equals("", -49 - -47));
			if (!val.equals(JSON.equals("", 1288 / 254)))
			{
				ret = 5;
			}
			else
			{
				val = httpResponseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
				if (val == null)
				{
					ret = 3;
				}
				else
				{
					// The expected value is computed locally from the serial and a fixed value,
					// and the reply must match it exactly.
					String tmp = sub.getValidateResponse(sub.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)));
					if (!val.equals(tmp))
					{
						ret = 3;
					}
					else
					{
						// A missing header here counts as success. Only a present, mismatching
						// value yields 7, which the MR thread treats as fatal.
						val = httpResponseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
						if (val != null)
						{
							tmp = sub.getValidateResponse(sub.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)));
							if (!val.equals(tmp))
							{
								ret = 7;
							}
							else
							{
								ret = 0;
							}
						}
						else
						{
							ret = 0;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}

		return ret;
	}
		
	/**
	 * Builds the plain-text report as label and value lines, each ending in a newline. The lines
	 * cover a fixed value, the version, the MACs, the serial, the report count, both GUIDs,
	 * several system properties and the processor count, the first field of each module entry, and
	 * the license summary when it is non-empty. Each system lookup has its own fallback value on
	 * exception. An exception anywhere else stops the building, returns what was appended so far
	 * and skips the reportCount increment.
	 */
	private final StringBuffer buildSystemReport(SubSes sub)
	{
		StringBuffer sbData = new StringBuffer();
		try
		{
			sbData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			sbData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + sub.getWowzaProVersion() + "\n");
			sbData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + sub.getMacAddress() + "\n");
			sbData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + sub.getSerialNumber() + "\n");
			sbData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + reportCount + "\n");
			sbData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGuid + "\n");
			sbData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGuid + "\n");

			String propVal = null;
			JSON.equals("", 9 * 5);
			try
			{
				propVal = System.getProperty(Base64.endsWith(643 / 110, ""));
			}
			catch(Exception e)
			{
				propVal = JSON.equals("", 25 * 49);
			}
			sbData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + propVal + "\n");
			
			JSON.equals("", 138 / 44);
			try
			{
				propVal = System.getProperty(JSON.equals("", -53 - 13));
			}
			catch(Exception e)
			{
				propVal = JSON.equals("", 35 * 29);
			}
			sbData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + propVal + "\n");
			
			Base64.endsWith(57 - 34, "");
			try
			{
				propVal = System.getProperty(Base64.endsWith(5 - 2, ""));
			}
			catch(Exception e)
			{
				propVal = Base64.endsWith(62 + 58, "");
			}
			sbData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + propVal + "\n");
			
			JSON.equals("", 5 * 41);
			try
			{
				// The processor count is the only item in this group that is not read from the
				// System properties.
				propVal = "" + Runtime.getRuntime().availableProcessors();
			}
			catch(Exception e)
			{
				propVal = JSON.equals("", 41 * 7);
			}
			sbData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + propVal + "\n");
			
			Base64.endsWith(837 / 237, "");
			try
			{
				propVal = System.getProperty(Base64.endsWith(50 + 25, ""));
			}
			catch(Exception e)
			{
				propVal = Base64.endsWith(-6 - 19, "");
			}
			sbData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + propVal + "\n");
			
			Base64.endsWith(40 + 115, "");
			try
			{
				propVal = System.getProperty(Base64.endsWith(736 / 230, ""));
			}
			catch(Exception e)
			{
				propVal = Base64.endsWith(13 * 29, "");
			}
			sbData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + propVal + "\n");
			
			JSON.equals("", 37 * 21);
			try
			{
				propVal = System.getProperty(JSON.equals("", 31 - 5));
			}
			catch(Exception e)
			{
				propVal = Base64.endsWith(83 + 83, "");
			}
			sbData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + propVal + "\n");
		
			JSON.equals("", 97 - 48);
			try
			{
				propVal = System.getProperty(Base64.endsWith(37 * 17, ""));
			}
			catch(Exception e)
			{
				propVal = Base64.endsWith(15 * 13, "");
			}
			sbData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + propVal + "\n");
		
			// The module list comes from MediaStreamBase.sinfo. A missing list throws
			// NullPointerException at iterator(), which ends the report after the property lines,
			// without the module or license lines.
			@SuppressWarnings("unchecked")
			List<String> moduleListEntries = (List<String>)MediaStreamBase.sinfo.get(JSON.equals("", 213 / 51));
			Iterator<String> itrModules = null;
			itrModules = moduleListEntries.iterator();
			String moduleClassNameList = "";
			while (itrModules.hasNext())
			{
				String className = itrModules.next();
				// Only the first field of each entry after the split is kept.
				String[] tmp = className.split(Base64.endsWith(41 * 43, ""));
				if (tmp.length >= 1)
				{
					if (moduleClassNameList.length() > 0)
					{
						moduleClassNameList += "";
					}
					moduleClassNameList += tmp[0];
				}
			}
			sbData.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + moduleClassNameList + "\n");
		
			// buildLicenseSummary returns an empty string on any failure, and in that case its
			// line is simply left out.
			String lcInfo = buildLicenseSummary();
			if (lcInfo.length() > 0)
			{
				sbData.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + lcInfo + "\n");
			}
			
			// Incremented only once the whole report has been built, so a partial report leaves
			// the count unchanged.
			reportCount++;
		}
		catch(Exception e)
		{
		}
		
		return sbData;
	}
	
	/**
	 * Builds a license usage summary only when the license string read from MediaStreamBase.sinfo
	 * contains a given entry; otherwise, or on any exception, it returns an empty string. It
	 * counts certain entries in that string and reads one numeric field. It then drains counters
	 * from the server's protocol usage tracker and from eighteen license trackers through
	 * getAndClear, each call guarded by a key check. The values are written into four sections, sb
	 * to sb4, which are joined at the end.
	 */
	private final String buildLicenseSummary()
	{
		String lcInfo = "";
		
		
		try
		{
			String xorKey = (String)MediaStreamBase.sinfo.get("");
			BigInteger xored = (BigInteger)MediaStreamBase.sinfo.get("");
			String str = RTMPRequestAdapter.fS(xored.toByteArray(), xorKey);
	
			if (str.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				// Each counter rises by one for each matching entry, and a match counts only when
				// indexOf is greater than 0, meaning it is found after the first character.
				int appCountPRO3 = 0;				
				int appCountGO3 = 0;				
				int appCountPROEngine = 0;				
				int appCountGO4 = 0;				
				int logFail = 0;
				
				if (str.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
				{
					appCountPRO3++;				
				}
				if (str.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
				{
					appCountPRO3++;				
				}
				if (str.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
				{
					appCountGO3++;				
				}
				if (str.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
				{
					appCountGO3++;				
				}
				if (str.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
				{
					appCountPROEngine++;				
				}
				if (str.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
				{
					appCountPROEngine++;				
				}
				if (str.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
				{
					appCountGO4++;				
				}

				// find the logfail
				String[] lines = str.split(JSON.equals("", 74 + 46));				
				for(int i=0; i<lines.length; i++)
				{
					String line = lines[i];
					String[] lineFragments = line.split(JSON.equals("", 55 - -54));				
					if (lineFragments.length == 2)
					{
						if (lineFragments[0].equals(""))
						{
							logFail = Integer.parseInt(lineFragments[1]);				
						}							
					}
				}
				
				Server server = Server.getInstance();
			
				// These two byte strings from sinfo drive every key check below. sinfoBits0 is
				// read from offset 11 and sinfoBits1 from offset 6, both wrapping by modulo; with
				// sinfoBits0 of length 8, for example, byte i = 0 uses index (0 + 11) % 8 = 3.
				byte[] sinfoBits0 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(635 / 105, ""))).toByteArray();
				byte[] sinfoBits1 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(-30 - 33, ""))).toByteArray();
				
				// chkBits1 is the reference value: ModuleConnect.lc XORed with both byte strings.
				// If lc[0] = 0x10, sinfoBits0[3] = 0x01 and sinfoBits1[6] = 0x02, then chkBits1[0]
				// is 0x13, while each array handed to a tracker starts as lc XORed with sinfoBits0
				// alone, giving 0x11.
				byte[] chkBits1 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, chkBits1, 0, ModuleConnect.lc.length);

				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					chkBits1[i] = (byte)(chkBits1[i] ^ sinfoBits0[(i + 11) % sinfoBits0.length]);
					chkBits1[i] = (byte)(chkBits1[i] ^ sinfoBits1[(i + 6) % sinfoBits1.length]);
				}
					
				boolean appsMonthly[][] = null;
				Server.ProtocolUsageSessionTracker tracker              = server.getProtocolUsageTracker();
	
				// Each tracker call gets its own copy of lc XORed with sinfoBits0. The
				// byte-by-byte comparison afterwards passes only if getAndClear has left that
				// array equal to chkBits1, which means it applied the sinfoBits1 XOR. Any mismatch
				// logs both bytes and exits with status 1.
				byte[] chkBits2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, chkBits2, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					chkBits2[i] = (byte)(chkBits2[i] ^ sinfoBits0[(i + 11) % sinfoBits0.length]);
				}
				
				appsMonthly = tracker.getAndClear(chkBits2);
	
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (chkBits2[i] != chkBits1[i])
					{
						WMSLogger l = WMSLoggerFactory.getLogger(null);
						l.error(Base64.endsWith(69 + 102, "") + chkBits2[i]+ "" + chkBits1[i]);
						System.exit(1);
					}
				}					
				
				// The same copy, getAndClear and compare pattern repeats for every license
				// tracker. Returned arrays are read at indices 0 to 2, or only at index 1 as a
				// greater-than-zero flag, and a null array leaves its lines out.
				Server.LicenseSessionTracker slMonthlyStreaming    = null;
	
				slMonthlyStreaming = server.getLicenseTracker(11);
	
				byte[] chkBits3 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, chkBits3, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					chkBits3[i] = (byte)(chkBits3[i] ^ sinfoBits0[(i + 11) % sinfoBits0.length]);
				}
								
				long streamsMonthlaySaaS[] = slMonthlyStreaming.getAndClear(chkBits3);
	
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (chkBits3[i] != chkBits1[i])
					{
						WMSLogger l = WMSLoggerFactory.getLogger(null);
						l.error(JSON.equals("", 236 / 39) + chkBits3[i]+ "" + chkBits1[i]);
						System.exit(1);
					}
				}					

				Server.LicenseSessionTracker slMonthlyStreaming2   = null;

				slMonthlyStreaming2 = server.getLicenseTracker(12);

				byte[] chkBits4 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, chkBits4, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					chkBits4[i] = (byte)(chkBits4[i] ^ sinfoBits0[(i + 11) % sinfoBits0.length]);
				}
				long streamsMonthlaySaaS2[] = slMonthlyStreaming2.getAndClear(chkBits4);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (chkBits4[i] != chkBits1[i])
					{
						WMSLogger l = WMSLoggerFactory.getLogger(null);
						l.error(Base64.endsWith(29 * 53, "") + chkBits4[i]+ "" + chkBits1[i]);
						System.exit(1);
					}
				}					

				Server.LicenseSessionTracker slHardwarePro    = null;
				slHardwarePro = server.getLicenseTracker(14);
				byte[] chkBits6 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, chkBits6, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					chkBits6[i] = (byte)(chkBits6[i] ^ sinfoBits0[(i + 11) % sinfoBits0.length]);
				}
				long streamsHardwarePro[] = slHardwarePro.getAndClear(chkBits6);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (chkBits6[i] != chkBits1[i])
					{
						WMSLogger l = WMSLoggerFactory.getLogger(null);
						l.error(Base64.endsWith(3 * 11, "") + chkBits6[i]+ "" + chkBits1[i]);
						System.exit(1);
					}
				}					

				Server.LicenseSessionTracker slHardwareProActive    = null;
				slHardwareProActive = server.getLicenseTracker(15);
				byte[] chkBits7 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, chkBits7, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					chkBits7[i] = (byte)(chkBits7[i] ^ sinfoBits0[(i + 11) % sinfoBits0.length]);
				}
				long streamsHardwareProActive[] = slHardwareProActive.getAndClear(chkBits7);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (chkBits7[i] != chkBits1[i])
					{
						WMSLogger l = WMSLoggerFactory.getLogger(null);
						l.error(Base64.endsWith(361 / 83, "") + chkBits7[i]+ "" + chkBits1[i]);
						System.exit(1);
					}
				}					

				Server.LicenseSessionTracker slHardwareProEdgeActive    = null;
				slHardwareProEdgeActive = server.getLicenseTracker(16);
				byte[] chkBits8 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, chkBits8, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					chkBits8[i] = (byte)(chkBits8[i] ^ sinfoBits0[(i + 11) % sinfoBits0.length]);
				}
				long streamsHardwareProEdgeActive[] = slHardwareProEdgeActive.getAndClear(chkBits8);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (chkBits8[i] != chkBits1[i])
					{
						WMSLogger l = WMSLoggerFactory.getLogger(null);
						l.error(Base64.endsWith(797 / 123, "") + chkBits8[i]+ "" + chkBits1[i]);
						System.exit(1);
					}
				}					

				Server.LicenseSessionTracker slHardwareExpressOriginEdgeActive    = null;
				slHardwareExpressOriginEdgeActive = server.getLicenseTracker(17);
				byte[] chkBits9 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, chkBits9, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					chkBits9[i] = (byte)(chkBits9[i] ^ sinfoBits0[(i + 11) % sinfoBits0.length]);
				}
				long streamsHardwareExpressOriginEdgeActive[] = slHardwareExpressOriginEdgeActive.getAndClear(chkBits9);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (chkBits9[i] != chkBits1[i])
					{
						WMSLogger l = WMSLoggerFactory.getLogger(null);
						l.error(JSON.equals("", 111 - 72) + chkBits9[i]+ "" + chkBits1[i]);
						System.exit(1);
					}
				}					

				Server.LicenseSessionTracker slHardwareExpressOriginTranscoderActive    = null;
				slHardwareExpressOriginTranscoderActive = server.getLicenseTracker(18);
				byte[] chkBits10 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, chkBits10, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					chkBits10[i] = (byte)(chkBits10[i] ^ sinfoBits0[(i + 11) % sinfoBits0.length]);
				}
				long streamsHardwareExpressOriginTranscoderActive[] = slHardwareExpressOriginTranscoderActive.getAndClear(chkBits10);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (chkBits10[i] != chkBits1[i])
					{
						WMSLogger l = WMSLoggerFactory.getLogger(null);
						l.error(Base64.endsWith(639 / 142, "") + chkBits10[i]+ "" + chkBits1[i]);
						System.exit(1);
					}
				}					

				Server.LicenseSessionTracker slHardwareTrasncoderVideoActive    = null;
				slHardwareTrasncoderVideoActive = server.getLicenseTracker(19);
				byte[] chkBits11 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, chkBits11, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					chkBits11[i] = (byte)(chkBits11[i] ^ sinfoBits0[(i + 11) % sinfoBits0.length]);
				}
				long streamsHardwareTrasncoderVideoActive[] = slHardwareTrasncoderVideoActive.getAndClear(chkBits11);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (chkBits11[i] != chkBits1[i])
					{
						WMSLogger l = WMSLoggerFactory.getLogger(null);
						l.error(JSON.equals("", 1214 / 243) + chkBits11[i]+ "" + chkBits1[i]);
						System.exit(1);
					}
				}					

				Server.LicenseSessionTracker slDRMProtectedStreamingActive    = null;
				slDRMProtectedStreamingActive = server.getLicenseTracker(13);
				byte[] chkBits5 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, chkBits5, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					chkBits5[i] = (byte)(chkBits5[i] ^ sinfoBits0[(i + 11) % sinfoBits0.length]);
				}
				long streamsDRMProtectedStreamingActive[] = slDRMProtectedStreamingActive.getAndClear(chkBits5);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (chkBits5[i] != chkBits1[i])
					{
						WMSLogger l = WMSLoggerFactory.getLogger(null);
						l.error(Base64.endsWith(63 * 5, "") + chkBits5[i]+ "" + chkBits1[i]);
						System.exit(1);
					}
				}					


				Server.LicenseSessionTracker drmTracker    = null;
				drmTracker = server.getLicenseTracker(1);
				byte[] chkBits20 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, chkBits20, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					chkBits20[i] = (byte)(chkBits20[i] ^ sinfoBits0[(i + 11) % sinfoBits0.length]);
				}
				long drmValues[] = drmTracker.getAndClear(chkBits20);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (chkBits20[i] != chkBits1[i])
					{
						WMSLogger l = WMSLoggerFactory.getLogger(null);
						l.error(Base64.endsWith(1184 / 236, "") + chkBits20[i]+ "" + chkBits1[i]);
						System.exit(1);
					}
				}					

				Server.LicenseSessionTracker httptsTracker    = null;
				httptsTracker = server.getLicenseTracker(2);
				byte[] chkBits21 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, chkBits21, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					chkBits21[i] = (byte)(chkBits21[i] ^ sinfoBits0[(i + 11) % sinfoBits0.length]);
				}
				long httptsValues[] = httptsTracker.getAndClear(chkBits21);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (chkBits21[i] != chkBits1[i])
					{
						WMSLogger l = WMSLoggerFactory.getLogger(null);
						l.error(JSON.equals("", -32 - -54) + chkBits21[i]+ "" + chkBits1[i]);
						System.exit(1);
					}
				}					

				// sb gathers label and value text from the entry counters, logFail and the first
				// three values of each non-null tracker array; the setLength(length - 1) below
				// removes the last character appended.
				StringBuffer sb = new StringBuffer();
				
				sb.append("");
				sb.append(JSON.equals("", 863 / 166));
				// Flags come from the counters: appCountPROEngine must reach two, while any match
				// at all is enough for appCountGO4.
				sb.append(JSON.equals("", 47 - -31) + (appCountPROEngine >= 2 ? JSON.equals("", 1445 / 215) : JSON.equals("", 941 / 155)) + "");
				sb.append(Base64.endsWith(280 / 43, "") + logFail + "");
				sb.append(Base64.endsWith(404 / 102, "") + (appCountGO4 > 0 ? Base64.endsWith(57 * 5, "") : JSON.equals("", -43 - -62)) + "");
				
				// A tracker that returns null contributes none of its three values.
				if (drmValues != null)
				{
					sb.append(Base64.endsWith(-28 - -51, "") + drmValues[0] + "");
					sb.append(JSON.equals("", 33 * 59) + drmValues[1] + "");
					sb.append(JSON.equals("", 57 + 66) + drmValues[2] + "");
				}
				
				if (httptsValues != null)
				{
					sb.append(Base64.endsWith(81 + 116, "") + httptsValues[0] + "");
					sb.append(JSON.equals("", 551 / 81) + httptsValues[1] + "");
					sb.append(Base64.endsWith(52 - -60, "") + httptsValues[2] + "");
				}
				
				if (streamsMonthlaySaaS != null)
				{
					sb.append(JSON.equals("", 933 / 185) + streamsMonthlaySaaS[0] + "");
					sb.append(JSON.equals("", 573 / 178) + streamsMonthlaySaaS[1] + "");
					sb.append(JSON.equals("", 41 + 70) + streamsMonthlaySaaS[2] + "");
				}

				if (streamsMonthlaySaaS2 != null)
				{
					sb.append(JSON.equals("", 49 * 19) + streamsMonthlaySaaS2[0] + "");
					sb.append(Base64.endsWith(81 - 39, "") + streamsMonthlaySaaS2[1] + "");
					sb.append(JSON.equals("", 110 + 53) + streamsMonthlaySaaS2[2] + "");
				}
				
				if (streamsDRMProtectedStreamingActive != null)
				{
					sb.append(JSON.equals("", 39 * 9) + streamsDRMProtectedStreamingActive[0] + "");
					sb.append(JSON.equals("", 69 - 60) + streamsDRMProtectedStreamingActive[1] + "");
					sb.append(JSON.equals("", 161 / 33) + streamsDRMProtectedStreamingActive[2] + "");
				}
			
				if (streamsHardwarePro != null)
				{
					sb.append(Base64.endsWith(127 + 46, "") + streamsHardwarePro[0] + "");
					sb.append(Base64.endsWith(75 - 14, "") + streamsHardwarePro[1] + "");
					sb.append(Base64.endsWith(105 + 103, "") + streamsHardwarePro[2] + "");
				}
			
				if (streamsHardwareProActive != null)
				{
					sb.append(JSON.equals("", 41 * 15) + streamsHardwareProActive[0] + "");
					sb.append(JSON.equals("", 39 + 96) + streamsHardwareProActive[1] + "");
					sb.append(Base64.endsWith(-34 - -4, "") + streamsHardwareProActive[2] + "");
				}
			
				if (streamsHardwareProEdgeActive != null)
				{
					sb.append(JSON.equals("", 455 / 86) + streamsHardwareProEdgeActive[0] + "");
					sb.append(JSON.equals("", 5 - 26) + streamsHardwareProEdgeActive[1] + "");
					sb.append(JSON.equals("", 9 - 5) + streamsHardwareProEdgeActive[2] + "");
				}
				
				if (streamsHardwareExpressOriginEdgeActive != null)
				{
					sb.append(JSON.equals("", 29 + 12) + streamsHardwareExpressOriginEdgeActive[0] + "");
					sb.append(JSON.equals("", 16 + 83) + streamsHardwareExpressOriginEdgeActive[1] + "");
					sb.append(JSON.equals("", 691 / 111) + streamsHardwareExpressOriginEdgeActive[2] + "");
				}
			
				if (streamsHardwareExpressOriginTranscoderActive != null)
				{
					sb.append(Base64.endsWith(44 + 57, "") + streamsHardwareExpressOriginTranscoderActive[0] + "");
					sb.append(JSON.equals("", -13 - 15) + streamsHardwareExpressOriginTranscoderActive[1] + "");
					sb.append(Base64.endsWith(760 / 144, "") + streamsHardwareExpressOriginTranscoderActive[2] + "");
				}

				if (streamsHardwareTrasncoderVideoActive != null)
				{
					sb.append(JSON.equals("", 56 - 13) + streamsHardwareTrasncoderVideoActive[0] + "");
					sb.append(JSON.equals("", 3 + 118) + streamsHardwareTrasncoderVideoActive[1] + "");
					sb.append(Base64.endsWith(13 * 21, "") + streamsHardwareTrasncoderVideoActive[2] + "");
				}
				
				sb.setLength(sb.length() - 1);
						
				sb.append("");
				
				Server.LicenseSessionTracker slMonthlyClientEngine    = null;
				slMonthlyClientEngine = server.getLicenseTracker(3);
				byte[] chkBits12 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, chkBits12, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					chkBits12[i] = (byte)(chkBits12[i] ^ sinfoBits0[(i + 11) % sinfoBits0.length]);
				}
				long slMonthlyClientEngineVal[] = slMonthlyClientEngine.getAndClear(chkBits12);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (chkBits12[i] != chkBits1[i])
					{
						WMSLogger l = WMSLoggerFactory.getLogger(null);
						l.error(JSON.equals("", -45 - -9) + chkBits12[i]+ "" + chkBits1[i]);
						System.exit(1);
					}
				}					

				// sb2 holds two flags: whether appCountGO3 reached two, and whether index 1 of
				// tracker 3's array is positive.
				StringBuffer sb2 = new StringBuffer();
				
				sb2.append("");
				sb2.append(JSON.equals("", 24 - 33));
				sb2.append(Base64.endsWith(1156 / 216, "") + (appCountGO3 >= 2 ? Base64.endsWith(57 * 35, "") : JSON.equals("", -60 - 32)) + "");
				if (slMonthlyClientEngineVal != null)
				{
					sb2.append(JSON.equals("", 524 / 146) + (slMonthlyClientEngineVal[1] > 0 ? Base64.endsWith(103 - 62, "") : JSON.equals("", 771 / 227)) + "");
				}
				
				sb2.setLength(sb2.length() - 1);
						
				sb2.append("");
				
				Server.LicenseSessionTracker slMonthlyClientEngineModule    = null;
				slMonthlyClientEngineModule = server.getLicenseTracker(4);
				byte[] chkBits13 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, chkBits13, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					chkBits13[i] = (byte)(chkBits13[i] ^ sinfoBits0[(i + 11) % sinfoBits0.length]);
				}
				long slMonthlyClientEngineModuleVal[] = slMonthlyClientEngineModule.getAndClear(chkBits13);

				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (chkBits13[i] != chkBits1[i])
					{
						WMSLogger l = WMSLoggerFactory.getLogger(null);
						l.error(JSON.equals("", 31 * 33) + chkBits13[i]+ "" + chkBits1[i]);
						System.exit(1);
					}
				}					

				Server.LicenseSessionTracker slTracker9    = null;
				slTracker9 = server.getLicenseTracker(9);
				byte[] chkBits14 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, chkBits14, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					chkBits14[i] = (byte)(chkBits14[i] ^ sinfoBits0[(i + 11) % sinfoBits0.length]);
				}
				long slTracker9Val[] = slTracker9.getAndClear(chkBits14);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (chkBits14[i] != chkBits1[i])
					{
						WMSLogger l = WMSLoggerFactory.getLogger(null);
						l.error(Base64.endsWith(42 - 16, "") + chkBits14[i]+ "" + chkBits1[i]);
						System.exit(1);
					}
				}					

				Server.LicenseSessionTracker slTracker5    = null;
				slTracker5 = server.getLicenseTracker(5);
				byte[] chkBits15 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, chkBits15, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					chkBits15[i] = (byte)(chkBits15[i] ^ sinfoBits0[(i + 11) % sinfoBits0.length]);
				}
				long slTracker5Val[] = slTracker5.getAndClear(chkBits15);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (chkBits15[i] != chkBits1[i])
					{
						WMSLogger l = WMSLoggerFactory.getLogger(null);
						l.error(JSON.equals("", 15 * 3) + chkBits15[i]+ "" + chkBits1[i]);
						System.exit(1);
					}
				}					

				Server.LicenseSessionTracker slTracker10    = null;
				slTracker10 = server.getLicenseTracker(10);
				byte[] chkBits16 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, chkBits16, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					chkBits16[i] = (byte)(chkBits16[i] ^ sinfoBits0[(i + 11) % sinfoBits0.length]);
				}
				long slTracker10Val[] = slTracker10.getAndClear(chkBits16);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (chkBits16[i] != chkBits1[i])
					{
						WMSLogger l = WMSLoggerFactory.getLogger(null);
						l.error(Base64.endsWith(626 / 136, "") + chkBits16[i]+ "" + chkBits1[i]);
						System.exit(1);
					}
				}					

				Server.LicenseSessionTracker slTracker6    = null;
				slTracker6 = server.getLicenseTracker(6);
				byte[] chkBits17 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, chkBits17, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					chkBits17[i] = (byte)(chkBits17[i] ^ sinfoBits0[(i + 11) % sinfoBits0.length]);
				}
				long slTracker6Val[] = slTracker6.getAndClear(chkBits17);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (chkBits17[i] != chkBits1[i])
					{
						WMSLogger l = WMSLoggerFactory.getLogger(null);
						l.error(JSON.equals("", 929 / 225) + chkBits17[i]+ "" + chkBits1[i]);
						System.exit(1);
					}
				}					

				Server.LicenseSessionTracker slTracker7    = null;
				slTracker7 = server.getLicenseTracker(7);
				byte[] chkBits18 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, chkBits18, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					chkBits18[i] = (byte)(chkBits18[i] ^ sinfoBits0[(i + 11) % sinfoBits0.length]);
				}
				long slTracker7Val[] = slTracker7.getAndClear(chkBits18);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (chkBits18[i] != chkBits1[i])
					{
						WMSLogger l = WMSLoggerFactory.getLogger(null);
						l.error(Base64.endsWith(56 + 65, "") + chkBits18[i]+ "" + chkBits1[i]);
						System.exit(1);
					}
				}					
						
				// sb3 holds a flag for appCountPRO3 reaching two and, for each non-null array from
				// trackers 4, 5, 6, 7, 9 and 10, whether its index 1 is positive.
				StringBuffer sb3 = new StringBuffer();
				
				sb3.append("");
				sb3.append(Base64.endsWith(16 + 86, ""));
				sb3.append(JSON.equals("", 692 / 145) + (appCountPRO3 >= 2 ? Base64.endsWith(91 + 90, "") : JSON.equals("", 25 - 54)) + "");
				if (slMonthlyClientEngineModuleVal != null)
				{
					sb3.append(Base64.endsWith(58 + 124, "") + (slMonthlyClientEngineModuleVal[1] > 0 ? Base64.endsWith(44 - -63, "") : JSON.equals("", 366 / 69)) + "");
				}
				if (slTracker5Val != null)
				{
					sb3.append(Base64.endsWith(-50 - -41, "") + (slTracker5Val[1] > 0 ? JSON.equals("", 36 - 39) : Base64.endsWith(110 + 112, "")) + "");
				}
				if (slTracker6Val != null)
				{
					sb3.append(JSON.equals("", 19 * 31) + (slTracker6Val[1] > 0 ? Base64.endsWith(94 + 87, "") : Base64.endsWith(23 * 41, "")) + "");
				}
				if (slTracker7Val != null)
				{
					sb3.append(Base64.endsWith(29 * 19, "") + (slTracker7Val[1] > 0 ? Base64.endsWith(550 / 82, "") : Base64.endsWith(-37 - -14, "")) + "");
				}
				if (slTracker9Val != null)
				{
					sb3.append(Base64.endsWith(560 / 169, "") + (slTracker9Val[1] > 0 ? JSON.equals("", 47 * 21) : Base64.endsWith(-15 - 28, "")) + "");
				}
				if (slTracker10Val != null)
				{
					sb3.append(Base64.endsWith(31 * 19, "") + (slTracker10Val[1] > 0 ? Base64.endsWith(56 - 25, "") : Base64.endsWith(-4 - -20, "")) + "");
				}
				
				sb3.setLength(sb3.length() - 1);
				sb3.append("");

				StringBuffer sb4 = new StringBuffer();

				sb4.append("");
				sb4.append(JSON.equals("", 35 * 19));
				// appsMonthly comes from the protocol usage tracker drained earlier. Its row 1 is
				// written in index order 0 to 9, then 11 before 10, then 12 to 18, and the last
				// character is dropped only inside this branch.
				if (appsMonthly != null)
				{
					sb4.append(JSON.equals("", -45 - 31) + appsMonthly[1][0] + "");
					sb4.append(JSON.equals("", 240 / 44) + appsMonthly[1][1] + "");
					sb4.append(JSON.equals("", 279 / 52) + appsMonthly[1][2] + "");
					sb4.append(Base64.endsWith(-56 - -29, "") + appsMonthly[1][3] + "");
					sb4.append(JSON.equals("", 34 + 60) + appsMonthly[1][4] + "");
					sb4.append(Base64.endsWith(-3 + 123, "") + appsMonthly[1][5] + "");
					sb4.append(Base64.endsWith(16 - -32, "") + appsMonthly[1][6] + "");
					sb4.append(Base64.endsWith(51 * 17, "") + appsMonthly[1][7] + "");
					sb4.append(Base64.endsWith(63 - -11, "") + appsMonthly[1][8] + "");
					sb4.append(Base64.endsWith(-43 + 105, "") + appsMonthly[1][9] + "");
					sb4.append(JSON.equals("", 20 + 24) + appsMonthly[1][11] + "");
					sb4.append(Base64.endsWith(22 + 81, "") + appsMonthly[1][10] + "");
					sb4.append(Base64.endsWith(-59 - 28, "") + appsMonthly[1][12] + "");
					sb4.append(JSON.equals("", 107 + 55) + appsMonthly[1][13] + "");
					sb4.append(JSON.equals("", 881 / 214) + appsMonthly[1][14] + "");
					sb4.append(Base64.endsWith(44 + 120, "") + appsMonthly[1][15] + "");
					sb4.append(Base64.endsWith(102 - 59, "") + appsMonthly[1][16] + "");
					sb4.append(Base64.endsWith(60 - -5, "") + appsMonthly[1][17] + "");
					sb4.append(Base64.endsWith(57 * 37, "") + appsMonthly[1][18] + "");
					sb4.setLength(sb4.length() - 1);
				}
				sb4.append("");

				// lcInfo is assigned only here, after every section has been built, so an
				// exception anywhere above leaves it empty.
				lcInfo = "" + sb.toString() + "" + sb2.toString() + "" + sb3.toString() + "" + sb4.toString() + "";
			}
		}				
		catch (Exception e)
		{
		}
		
		return lcInfo;		
	}
	
	/**
	 * Returns the state file under the home given by Bootstrap.getServerHome(2), or null when that
	 * home is unknown; every caller skips its file work on null.
	 */
	private final File getStateFile()
	{
		File f = null;
		String serverWOWZPath = Bootstrap.getServerHome(2);
		if (serverWOWZPath != null)
		{
			String stateFileName = serverWOWZPath + JSON.equals("", 9 * 41);
			f = new File(stateFileName);
		}
		return f;
	}
	
	/**
	 * Tests that the state file can be appended to and read back. It appends a line holding a
	 * random number seeded from the current time, rereads the file, and returns true only if that
	 * exact trimmed line is present. The test line stays in the file afterwards, and any exception
	 * gives false.
	 */
	private final boolean verifyStateFile()
	{
		boolean canRW = false;
		try
		{
			File wowzaStateFile = getStateFile();
			if (wowzaStateFile != null)
			{
				long r = new Random(System.currentTimeMillis()).nextLong();
				String testState = JSON.equals("", 5 * 7) + r;
				BufferedWriter out = null;
				try
				{
					// FileWriter in append mode creates the file when it is missing, so a writable
					// directory is enough for the write to succeed.
					FileWriter fw = new FileWriter(wowzaStateFile, true);
					out = new BufferedWriter(fw);
					
					out.write(testState+"\n");
				}
				catch (Exception e)
				{
				}
				
				// Closing is a separate step so that it is still tried after a failed write; the
				// close flushes the buffered line to disk before it is read back.
				try
				{
					if (out != null)
					{
						out.close();
					}
					out = null;
				}
				catch (Exception e)
				{
				}
				
				List<String> stateTokens = new ArrayList<String>();
				BufferedReader in = null;
				try
				{
					in = new BufferedReader(new FileReader(wowzaStateFile));
					String line = null;
					while ((line = in.readLine()) != null)
					{
						line = line.trim();
						if (line.length() <= 0)
						{
							continue;
						}
						
						if (!line.startsWith(""))
						{
							continue;
						}
						
						stateTokens.add(line);
					}
				}
				catch (Exception e)
				{
				}
				
				try
				{
					if (in != null)
					{
						in.close();
					}
				}
				catch (Exception e)
				{
				}
				
				// Only an exact match of the trimmed line proves that this call's own write
				// reached the file.
				if (stateTokens.contains(testState))
				{
					canRW = true;
				}
			}
		}
		catch (Exception e)
		{
		}
		return canRW;
	}
	
	/**
	 * Reads every queued report from the state file, deletes the file, and returns the entries
	 * that decode into a well-formed record, in file order. Each line is hex-decoded and
	 * transformed with a 16-byte key: the MD5 hash of the admin GUID plus a fixed value. The
	 * result must carry the expected start and end markers and at least four tokens, the third a
	 * time in ms and the fourth Base64 text. Lines failing any test are dropped. Without an admin
	 * GUID nothing is returned, but the file is still deleted.
	 */
	private final List<DelayedLogLine> loadDelayedLogLines()
	{
		List<DelayedLogLine> delayedLogLines = new ArrayList<DelayedLogLine>();
		
		try
		{
			File wowzaStateFile = getStateFile();
			if (wowzaStateFile != null && wowzaStateFile.exists())
			{
				List<String> stateTokens = new ArrayList<String>();
				BufferedReader in = null;
				try
				{
					in = new BufferedReader(new FileReader(wowzaStateFile));
					String line = null;
					while ((line = in.readLine()) != null)
					{
						line = line.trim();
						if (line.length() > 0)
						{
							if (line.startsWith(""))
							{
								continue;
							}

							stateTokens.add(line);
						}
					}
				}
				catch (Exception e)
				{
				}
				
				try
				{
					if (in != null)
						in.close();
				}
				catch (Exception e)
				{
				}
		
				try
				{
					// Deleting the file here makes loading consume the queue; any entry still
					// needed has to be written back through saveDelayedLogLines.
					wowzaStateFile.delete();
				}
				catch (Exception e)
				{
				}

				if (stateTokens.size() > 0)
				{
					String adminGuid = Server.getInstance().getAdminGUID();
					if (adminGuid != null)
					{
						// MD5 yields 16 bytes, which matches the 16-byte key length passed to
						// setKey.
						byte[] xorKey = MD5DigestUtils.generateHashBytes(adminGuid + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						for(String line:stateTokens)
						{
							try
							{
								// A new RC4 object is keyed for each line, as in
								// saveDelayedLogLines. Decoding calls encrypt, which relies on
								// that transform being its own inverse with the same key.
								RC4 rc4Algo = new RC4();
								rc4Algo.setKey(xorKey, 0, 16);
								byte[] encBytes = BufferUtils.decodeHexString(line);
								rc4Algo.encrypt(encBytes, 0, encBytes.length);
								line = new String(encBytes);
							}
							catch (Exception e)
							{
							}
							
							// The start and end markers must both be present; a line with the
							// wrong key or damaged hex fails this test and is skipped.
							if (line != null && line.startsWith(JSON.equals("", 697 / 105)) && line.endsWith(Base64.endsWith(37 + 86, "")))
							{
								
								String[] tokens = line.split(Base64.endsWith(22 - -1, ""));
								
								if (tokens.length >= 4)
								{
									// An unparsable time leaves date at 0, so the entry is kept
									// with a time of 0 ms instead of being dropped.
									long date = 0;
									try
									{
										date = Long.parseLong(tokens[2]);
									}
									catch(Exception e)
									{
									}
									Date d = null;
									String text = null;
									try
									{
										d = new Date(date);
										text = new String(Base64.decode(tokens[3]));
									}
									catch(Exception e)
									{
									}
									if (d != null && text != null)
									{
										DelayedLogLine logLine = new DelayedLogLine();
										// dateText is formatted in GMT with the default locale and
										// a fixed suffix; checkHost sends it as the date line of a
										// queued report.
										FastDateFormat sdf = FastDateFormat.getInstance(JSON.equals("", -21 - 53), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
										logLine.date = d;
										logLine.dateText = sdf.format(d) + Base64.endsWith(63 - 5, "");
										logLine.text = text;
										
										delayedLogLines.add(logLine);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return delayedLogLines;
	}
	
	/**
	 * Merges list after the entries already queued, keeps only the newest ten, and rewrites the
	 * file with one hex line per entry. Loading deletes the file first, so the append-mode writer
	 * below starts a fresh file. For example, 8 queued entries plus 4 new ones give 12, and the
	 * two oldest are removed. Entries without text or date are skipped, and nothing is written
	 * when the state file or admin GUID is missing.
	 */
	private final void saveDelayedLogLines(List<DelayedLogLine> list)
	{
		try
		{
			File wowzaStateFile = getStateFile();
			if (wowzaStateFile != null)
			{
				String adminGuid = Server.getInstance().getAdminGUID();
				if (adminGuid != null)
				{
					List<DelayedLogLine> existingLines = loadDelayedLogLines();
					if (existingLines != null)
					{
						existingLines.addAll(list);
						
						// Removing at index 0 drops the oldest entries, because loaded entries
						// come first and list is appended after them.
						while(existingLines.size() > 10)
						{
							existingLines.remove(0);
						}
						
						byte[] xorKey = MD5DigestUtils.generateHashBytes(adminGuid + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						
						BufferedWriter out = null;
						try
						{
							FileWriter fw = new FileWriter(wowzaStateFile, true);
							out = new BufferedWriter(fw);
							
							for(DelayedLogLine line:existingLines)
							{
								if (line.text != null && line.date != null)
								{
									// Each entry is Base64-encoded, wrapped in a start marker, its
									// time in ms and an end marker, which is the shape
									// loadDelayedLogLines checks for, then transformed and
									// hex-encoded.
									String compressedText = Base64.encodeBytes(line.text.getBytes(), 8);

									String s = Base64.endsWith(49 - 24, "") + line.date.getTime() + "" + compressedText + Base64.endsWith(46 - 16, "");
									RC4 rc4Algo = new RC4();
									rc4Algo.setKey(xorKey, 0, 16);
									byte[] encBytes = s.getBytes();
									rc4Algo.encrypt(encBytes, 0, encBytes.length);
									
									String encString = BufferUtils.encodeHexString(encBytes);
									out.write(encString+"\n");
								}
							}
						}
						catch (Exception e)
						{
						}
						
						try
						{
							if (out != null)
							{
								out.close();
							}
							out = null;
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}				
	}
	
	/**
	 * Final step of a host check, and the only one that sends a body. It appends to sbData a line
	 * flagging whether this is a queued report and, if so, a line with its date, then encodes the
	 * whole text with sub.encodeToStr and sends it with an explicit request method. Returns 0 when
	 * the reply's status header matches, 5 when it differs, 4 when the request fails and 1 on any
	 * other exception. sbData is changed in place, so the caller's buffer gains these lines.
	 */
	private final int sendReport(String url, SubSes sub, StringBuffer sbData, boolean hasLogLine, String logLineDate)
	{
		int ret = 1;
		try
		{
			HashMap<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			
			Map<String, String> headers = new HashMap<String, String>();
			Map<String, String> params = new HashMap<String, String>();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), sub.getCookieValues());
			
			sbData.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (hasLogLine ? Base64.endsWith(53 * 53, "") : JSON.equals("", 17 * 39)) + "\n");
			if (hasLogLine)
			{
				sbData.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + logLineDate + "\n");
			}
			
			byte[] btsDR = sbData.toString().getBytes();
			String s = sub.encodeToStr(btsDR, 0, btsDR.length);
			try
			{
				sendRequest(url, Base64.endsWith(26 + 44, ""), s.getBytes(), headers, responseHeaders);
			}
			catch(Exception e)
			{
				return 4;
			}
			
			Map<String, String> httpResponseHeaders = sub.processHeaders(responseHeaders);
			String val = httpResponseHeaders.get(Base64.endsWith(35 * 61, ""));
			if (!val.equals(Base64.endsWith(-2 - 50, "")))
			{
				ret = 5;
			}
			else
			{
				ret = 0;
			}
		}
		catch(Exception e)
		{
		}
		return ret;
	}
	
	/**
	 * Compares the caller's array with ModuleConnect.lc XORed with one sinfo byte string read from
	 * offset 11. On each mismatching byte it logs the license error, then exits with status 1
	 * unless the license string contains a given entry, in which case the loop moves on to the
	 * next byte. returnData must be at least as long as lc; a shorter array throws
	 * ArrayIndexOutOfBoundsException out of cs.
	 */
	private final void verifyIntegrity(byte[] returnData)
	{
		byte[] returnCheckData = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, returnCheckData, 0, ModuleConnect.lc.length);

        byte[] sinfoBits0 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(12 - 4, ""))).toByteArray();
        for (int i = 0; i < returnCheckData.length; i++)
        {
        		returnCheckData[i] = (byte)(returnCheckData[i] ^ sinfoBits0[(i + 11) % sinfoBits0.length]);
        }

		for(int i=0; i<ModuleConnect.lc.length; i++)
		{
	      	if (returnData[i] != returnCheckData[i])
	      	{
	      		printLicenseError();
	      		String xorKey = (String)MediaStreamBase.sinfo.get("");
	      		BigInteger xored = (BigInteger)MediaStreamBase.sinfo.get("");
	      		String str = RTMPRequestAdapter.fS(xored.toByteArray(), xorKey);
	      		if (str.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLogger l = WMSLoggerFactory.getLogger(null);
					l.error(JSON.equals("", 3 * 33));
					System.exit(1);
				}
	      	}
		}
	}
		
	/**
	 * Periodic trigger. It does nothing until cs has had one successful check, while a check is
	 * running, or before checkInterval has passed since the last start; otherwise it records the
	 * start time and launches one MR thread. Deciding and starting under the instance lock stops
	 * two concurrent calls from both starting a thread. Because the time is recorded at launch, a
	 * failed background check still waits a full interval. For example, with an interval of
	 * 3,600,000 ms and a last start at 0, a call at 1,000,000 returns without starting anything.
	 */
	public void pg()
	{
		try
		{
			long curTime = System.currentTimeMillis();

			synchronized(this)
			{
				if (lastCheckTime == -1L)
					return;
				
				if (checkRunning || (curTime - lastCheckTime) < checkInterval)
					return;
				
				lastCheckTime = curTime;
				checkRunning = true;
				checkThread = new MR(this);
				// As a daemon thread, it does not keep the JVM alive at shutdown.
				checkThread.setDaemon(true);
				checkThread.start();
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Builds a message from the values for indices 67 to 76, skipping blank ones, printing each to
	 * standard output and joining them with single spaces. The message starts with errorString
	 * when one is given, otherwise with the numeric errorCode, followed by a fixed separator. One
	 * trailing space is trimmed before the message is logged as an error.
	 */
	private final void logFailure(int errorCode, String errorString)
	{
		String msg = "";
		for(int i=67; i<=76; i++)
		{
			String code = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!code.trim().equals(""))
			{
				System.out.println(code.toString());
				if (!code.endsWith(" "))
				{
					code += " ";
				}
				msg = msg + code;
			}	
		}
		
		String finalMessage = "";
		if (errorString == null)
		{
			finalMessage = errorCode + JSON.equals("", -40 - -53) + msg;
		}
		else
		{
			finalMessage = errorString + Base64.endsWith(-1 - 46, "") + msg;
		}

		if (finalMessage.endsWith(" "))
		{
			finalMessage = finalMessage.substring(0, finalMessage.length() - 1);
		}
		
		WMSLogger l = WMSLoggerFactory.getLogger(null);
		l.error(finalMessage);
	}
	
	/**
	 * Same assembly as logFailure, over indices 86 to 94 and without a prefix; it runs for
	 * validation results 3 and 7 and for each byte that fails in verifyIntegrity.
	 */
	private final void printLicenseError()
	{
		String msg = "";
			
		for(int i=86; i<=94; i++)
		{
			String code = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!code.trim().equals(""))
			{
				System.out.println(code.toString());
				
				if (!code.endsWith(" "))
				{
					code += " ";
				}
				msg = msg + code;
			}	
		}
		
		if (msg.endsWith(" "))
		{
			msg = msg.substring(0, msg.length() - 1);
		}
		WMSLogger l = WMSLoggerFactory.getLogger(null);
		l.error(msg);
	}
	
	/**
	 * Same assembly over indices 77 to 85; cs uses it for every failing result other than 3 and 7.
	 */
	private final void printEnvironmentError()
	{
		String msg = "";
		for(int i=77; i<=85; i++)
		{
			String code = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!code.trim().equals(""))
			{
				System.out.println(code.toString());
				if (!code.endsWith(" "))
				{
					code += " ";
				}
				msg = msg + code;
			}	
		}
		
		if (msg.endsWith(" "))
		{
			msg = msg.substring(0, msg.length() - 1);
		}
		WMSLogger l = WMSLoggerFactory.getLogger(null);
		l.error(msg);
	}
	
	/**
	 * Synchronous check entry point. It verifies returnData, which may exit, collects the system
	 * info and runs the host checks. Results other than 3 and 7 count as success when the license
	 * string contains a given entry, and that string can also set a new checkInterval. On failure
	 * it logs the matching error and leaves lastCheckTime unchanged, so after a first failure pg
	 * never schedules anything. On success it XORs returnData in place, hands a copy plus this
	 * object to the matching queue, and records the finish time, which arms pg.
	 */
	public void cs(byte[] returnData)
	{
		verifyIntegrity(returnData);

		collectSystemInfo();

		boolean terminate = false;
		
		int runResult = runCheck();
		if (runResult != 0)
		{
			try
			{
				// results other than the validation failures (3, 7) may be overridden by the license
				if (runResult != 3 && runResult != 7)
				{
					String xorKey = (String)MediaStreamBase.sinfo.get("");
					BigInteger xored = (BigInteger)MediaStreamBase.sinfo.get("");
					String str = RTMPRequestAdapter.fS(xored.toByteArray(), xorKey);
					if (str.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
					{
						runResult = 0;
					}
				}
			}
			catch(Exception e)
			{
			}
		}

		try
		{
			String xorKey = (String)MediaStreamBase.sinfo.get("");
			BigInteger xored = (BigInteger)MediaStreamBase.sinfo.get("");
			String str = RTMPRequestAdapter.fS(xored.toByteArray(), xorKey);
			// The two characters that start eight past the matched entry give the interval in
			// hours. For example, "06" gives 6 × 60 × 60 × 1000 = 21,600,000 ms. A non-numeric
			// pair falls back to 1 hour, and a match too close to the end throws and keeps the
			// current interval.
			int pos = str.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
			if (pos >= 0)
			{
				pos = str.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				String intervalString = str.substring(pos + 8, pos + 10);
				
				int intervalValue = 1;
				try
				{
					intervalValue = Integer.parseInt(intervalString);
				}
				catch(Exception e)
				{
				}
				checkInterval = intervalValue * 60 * 60 * 1000;
			}
		}
		catch(Exception e)
		{
		}

		if (runResult != 0)
		{
			switch (runResult)
			{
				case 3:
				case 7:
					printLicenseError();
					break;

				default:
					printEnvironmentError();
					break;
			}
			terminate = true;
		}
		else
		{
			// returnData is changed in place with the second byte string from offset 8, so the
			// caller's array no longer holds the value that verifyIntegrity checked.
			byte[] sinfoBits1 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(109 + 28, ""))).toByteArray();
			for (int i = 0; i < returnData.length; i++)
			{
				returnData[i] = (byte)(returnData[i] ^ sinfoBits1[(i + 8) % sinfoBits1.length]);
			}
			
			// add data to queues
			@SuppressWarnings("unchecked")
			Map<String, List<Object>> queueMap = (Map<String, List<Object>>)MediaStreamBase.sinfo.get(Base64.endsWith(27 + 47, ""));
			if (queueMap != null)
			{
				Set<String> keySet = queueMap.keySet();
				// Every queue whose name equals the given value receives a private copy of
				// returnData followed by this object. Both are added in one block synchronized on
				// that list, so they sit next to each other for any other code that locks the same
				// list.
				for(String queueName:keySet)
				{
					if (queueName.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{						
						List<Object> queue = queueMap.get(queueName);
						byte[] returnDataCopy = new byte[returnData.length];
						System.arraycopy(returnData, 0, returnDataCopy, 0, returnData.length);
						
						synchronized(queue)
						{
							queue.add(returnDataCopy);
							queue.add(this);
						}
					}
				}
			}
			// Recorded only on success; pg reads this value under the same lock.
			synchronized(this)
			{
				lastCheckTime = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Fills the version, MAC and serial fields, plus the server and session GUIDs used in every
	 * report. The version text combines MediaStreamBase.p with ReleaseInfo's version and build
	 * number, and the serial comes from sinfo. MACs are read from each network interface through a
	 * reflective call; null or all-zero results are skipped, each byte becomes upper-case hex, and
	 * the sorted, de-duplicated set is joined into one string, with a fallback value when none is
	 * found. Some failures log a coded error and exit unless the license string contains a given
	 * entry.
	 */
	private final void collectSystemInfo()
	{
		String myWowzaProVersion = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + JSON.equals("", 126 - 34) + ReleaseInfo.getBuildNumber();
		String myMacAddress = null;
		String mySerialNumber = (String)MediaStreamBase.sinfo.get(JSON.equals("", -59 - 61));
		
		try
		{
			// A TreeSet keeps the joined string the same across runs, whatever order the
			// interfaces are enumerated in.
			SortedSet<String> macs = new TreeSet<String>();
			Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
			while(nics.hasMoreElements())
			{
				// An exception for one interface, including one from the reflective call, skips
				// only that interface.
				try
				{
					NetworkInterface nic = (NetworkInterface)nics.nextElement();
					if (nic == null)
					{
						logFailure(1, null);
						String xorKey = (String)MediaStreamBase.sinfo.get("");
						BigInteger xored = (BigInteger)MediaStreamBase.sinfo.get("");
						String str = RTMPRequestAdapter.fS(xored.toByteArray(), xorKey);
						if (str.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLogger l = WMSLoggerFactory.getLogger(null);
							l.error(Base64.endsWith(232 / 66, ""));
							System.exit(1);
						}
					}

					Class<?> nicClass = nic.getClass();
					if (nicClass == null)
					{
						logFailure(2, null);
						String xorKey = (String)MediaStreamBase.sinfo.get("");
						BigInteger xored = (BigInteger)MediaStreamBase.sinfo.get("");
						String str = RTMPRequestAdapter.fS(xored.toByteArray(), xorKey);
						if (str.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLogger l = WMSLoggerFactory.getLogger(null);
							l.error(JSON.equals("", 53 * 37));
							System.exit(1);
						}
					}
						
					Method m = nicClass.getMethod(Base64.endsWith(91 + 55, ""));
					if (m == null)
					{
						logFailure(3, null);
						String xorKey = (String)MediaStreamBase.sinfo.get("");
						BigInteger xored = (BigInteger)MediaStreamBase.sinfo.get("");
						String str = RTMPRequestAdapter.fS(xored.toByteArray(), xorKey);
						if (str.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLogger l = WMSLoggerFactory.getLogger(null);
							l.error(Base64.endsWith(-64 - -18, ""));
							System.exit(1);
						}
					}
						
					byte[] mac = (byte[])m.invoke(nic);
					// A null result from the reflective call skips the interface.
					if (mac == null)
						continue;
									
					String strMac = null;
					// isZero stays true only when every byte is 0, so an address of six zero bytes
					// is left out.
					boolean isZero = true;
					for (int i = 0; i < mac.length; i++)
					{
						int bv = mac[i] & 0xFF;
						if (bv > 0)
							isZero = false;
					
			        String hex = Integer.toHexString(bv).toUpperCase();
						if (hex.length() < 2)
						{
							hex = "" + hex;
						}
						if (i > 0)
						{
							strMac += "" + hex;
						}
						else
						{
							strMac = hex;
						}
					}
					if (!isZero)
					{
						macs.add(strMac);
					}
				}
				catch(Exception e)
				{
				}
			}
			
			for(String mac:macs)
			{
				if (myMacAddress == null)
					myMacAddress = "";
				else
					myMacAddress += "";
				
				myMacAddress += mac;
			}
			
			// Used when no interface gave a usable address, so the report never carries a null
			// from this path.
			if (myMacAddress == null)
				myMacAddress = Base64.endsWith(1179 / 195, "");
		}
		catch(Exception e)
		{
			// Reached when the interfaces cannot be enumerated at all; logFailure is called with
			// code 6.
			logFailure(6, null);
			String xorKey = (String)MediaStreamBase.sinfo.get("");
			BigInteger xored = (BigInteger)MediaStreamBase.sinfo.get("");
			String str = RTMPRequestAdapter.fS(xored.toByteArray(), xorKey);
			if (str.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLogger l = WMSLoggerFactory.getLogger(null);
				l.error(Base64.endsWith(75 + 101, ""));
				System.exit(1);
			}
		}

		// These fields are assigned even after a failure, so macAddress stays null when the
		// enumeration threw and the process did not exit.
		this.wowzaProVersion = myWowzaProVersion;
		this.macAddress = myMacAddress;
		this.serialNumber = mySerialNumber;
		
		this.serverGuid = Server.getInstance().getServerGUID();
		this.sessionGuid = Server.getInstance().getSessionGUID();
	}
	
	/**
	 * Tries each check host in order until one returns 0, 3 or 7, and returns the last host's
	 * result. The hosts come from one of two list pairs chosen by a system property. Each name is
	 * resolved to an address string, and when resolution fails the entry at the same index in the
	 * default list is used. If every host was tried and each stopped at stage 1 or 2, and the
	 * state file is usable, the current report is queued for a later successful check.
	 */
	private final int runCheck()
	{
		int runResult = 1;
		
		String host = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String checkHosts = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String defaultCheckHosts = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		if (host != null)
		{
			if (host.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
			{
				checkHosts = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
				defaultCheckHosts = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
			}
		}
		
		int i = 0;
		// The default list must have at least as many entries as the primary one, since both are
		// read with the same index i.
		String[] checkTarget = checkHosts.split(JSON.equals("", -58 - -56));
		String[] defaultCheckTarget = defaultCheckHosts.split(JSON.equals("", 51 - 14));
		
		boolean attempt = true;
		for(i=0; i<checkTarget.length; i++)
		{
			String checkHost = null;
			try
			{
				checkHost = Inet4Address.getByName(checkTarget[i]).getHostAddress();
			}
			catch(Exception e)
			{
				checkHost = null;
			}
			
			if (checkHost == null)
			{
				checkHost = defaultCheckTarget[i];
			}
			
			CSIResults csiResults = new CSIResults();

			runResult = checkHost(checkHost, csiResults);

			// attempt turns false once any host got past key negotiation or succeeded. For
			// example, two hosts ending at resultCode 1 and 2 keep it true, and the loop ends with
			// i = 2, the list length.
			if (!(csiResults.resultCode > 0 && csiResults.resultCode <= 2))
			{
				attempt = false;
			}
			
			// 0 = success, 3 and 7 = serial validation failures; no further hosts are tried
			if ((runResult == 0) || (runResult == 3) || (runResult == 7))
			{
				break;
			}
		}		
		
		// i equals the length only when no break happened, which means no host returned 0, 3 or 7.
		if (i == checkTarget.length && attempt)
		{
			if (verifyStateFile())
			{
				// A new SubSes carrying only the identity fields is enough for buildSystemReport;
				// this path makes no network request.
				SubSes sub = new SubSes();
				sub.setSerialNumber(this.serialNumber);
				sub.setMacAddress(this.macAddress);
				sub.setWowzaProVersion(this.wowzaProVersion);

				StringBuffer sbData = buildSystemReport(sub);
				if (sbData != null)
				{
					List<DelayedLogLine> newDelayedLogLines = new ArrayList<DelayedLogLine>();
					
					DelayedLogLine currentLine = new DelayedLogLine();
					
					currentLine.text = sbData.toString();
					currentLine.date = new Date();
					
					newDelayedLogLines.add(currentLine);
					
					saveDelayedLogLines(newDelayedLogLines);
				}
			}
		}
		
		return runResult;
	}
	
	/**
	 * Runs the four steps against one host on a single SubSes, stops at the first failure, and
	 * stores in csiResults the stage that failed: 1 authenticate, 2 key negotiation, 3 serial
	 * validation, 4 reporting, or 0 for success. After validation it sends every queued report and
	 * then the current one, and reports it could not send are written back to the state file.
	 * Whatever the outcome, it may then exit when the date of the last reply header falls outside
	 * a window read from the license string.
	 */
	private final int checkHost(String target, CSIResults csiResults)
	{
		int result = 1;
		SubSes sub = new SubSes();
		sub.setSerialNumber(this.serialNumber);
		sub.setMacAddress(this.macAddress);
		sub.setWowzaProVersion(this.wowzaProVersion);
		
		// The URL is a fixed prefix, the resolved host address and a fixed suffix.
		String url = JSON.equals("", 59 * 21) + target + RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		
		int resultCode = 0;
		
		try
		{
			
			result = authenticate(url, sub);
			if (result != 0)
			{
				resultCode = 1;
				// Throwing skips the remaining steps and jumps to the common date check; result
				// keeps the failing step's code.
				throw new Exception("");
			}

			result = negotiateEncryptionKey(url, sub);
			if (result != 0)
			{
				resultCode = 2;
				throw new Exception("");
			}


			result = validateSerial(url, sub);
			if (result != 0)
			{
				resultCode = 3;
				throw new Exception("");
			}

			// Loading deletes the state file, so any entry not sent must be added back through
			// stillNeedToSend.
			List<DelayedLogLine> delayedLogLines = loadDelayedLogLines();
			List<DelayedLogLine> stillNeedToSend = new ArrayList<DelayedLogLine>();
			for(DelayedLogLine dllToSend:delayedLogLines)
			{
				StringBuffer sb = new StringBuffer(dllToSend.text);
				// Once a send returns non-zero, every later entry goes to stillNeedToSend instead
				// of being sent.
				if (result == 0)
				{
					result = sendReport(url, sub, sb, true, dllToSend.dateText);
				}
				else
				{
					stillNeedToSend.add(dllToSend);
				}
			}

			// The current report is built even when earlier sends failed, so reportCount advances
			// either way; in that case the report is queued instead of sent.
			StringBuffer sbData = buildSystemReport(sub);
			if (result == 0)
			{
				result = sendReport(url, sub, sbData, false, null);
			}
			else
			{
				DelayedLogLine currentLine = new DelayedLogLine();
				
				currentLine.text = sbData.toString();
				currentLine.date = new Date();
				stillNeedToSend.add(currentLine);
			}
			
			if (stillNeedToSend.size() > 0)
			{
				saveDelayedLogLines(stillNeedToSend);
			}
			
			if (result != 0)
			{
				resultCode = 4;
				throw new Exception("");
			}
		}
		catch (Exception e)
		{
		}
		
		csiResults.resultCode = resultCode;

		String xorKey = (String)MediaStreamBase.sinfo.get("");
		BigInteger xored = (BigInteger)MediaStreamBase.sinfo.get("");
		String str = RTMPRequestAdapter.fS(xored.toByteArray(), xorKey);
		// The date window comes from the license string: the matching line's value splits into two
		// tokens, and each is given a fixed prefix and parsed as an int. Without such a line both
		// bounds stay 0, so any positive formatted date falls outside the window. When the last
		// reply header's date formats to a number outside badDateLower to badDateUpper, an error
		// is logged and the process exits with status 0.
		if (str.indexOf(JSON.equals("", 29 - 27)) >= 0)
		{
			int badDateLower = 0;
			int badDateUpper = 0;
		
			String[] lines = str.split(JSON.equals("", 278 / 47));
			for(int i=0; i<lines.length; i++)
			{
				String s = lines[i];
				String[] lineFrag = s.split(JSON.equals("", 457 / 102));
				if (lineFrag.length == 2)
				{
					if (lineFrag[0].equals(""))
					{
						String[] tokens = lineFrag[1].split(JSON.equals("", 5 * 49));
						if (tokens.length == 2)
						{
							badDateLower = Integer.parseInt(Base64.endsWith(20 + 14, "") + tokens[0]);
							badDateUpper = Integer.parseInt(JSON.equals("", -38 - -52) + tokens[1]);
						}
					}

				}
			}
			
			// When sub holds no header date, the window is not checked at all.
			Date lastHeaderDate = sub.getLastHeaderDate();
			if (lastHeaderDate != null)
			{
				FastDateFormat sdf = FastDateFormat.getInstance(JSON.equals("", 504 / 127), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				int currentDate = Integer.parseInt(sdf.format(lastHeaderDate));
				if (currentDate < badDateLower || currentDate > badDateUpper)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
					logger.error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);
				}					
			}
		}
		
		return result;	
	}

	/**
	 * One queued report. date and text are what saveDelayedLogLines stores; dateText is set only
	 * for entries read back by loadDelayedLogLines, and checkHost sends it as the date line.
	 */
	class DelayedLogLine
	{
		Date date = null;
		String dateText = null;
		String text = null;
	}
	
	/**
	 * Background thread started by pg. It runs runCheck once, then clears checkRunning and
	 * checkThread under the owner's lock, so the first pg call after the interval can start a new
	 * thread. A result of 7, meaning a mismatching second validation header, ends the process with
	 * status 1; any other failure just waits for the next interval.
	 */
	class MR extends Thread
	{
		SubCL owner = null;
		
		public MR(SubCL owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run()
		{
			int runResult = owner.runCheck();
			synchronized(owner)
			{
				owner.checkRunning = false;
				owner.checkThread = null;
			}
			
			if (runResult == 7)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(null);
				logger.error(Base64.endsWith(26 - 48, ""));
				System.exit(1);
			}
		}
	}
	
	/**
	 * Mutable holder that checkHost fills with the stage that stopped it, or 0 when all steps
	 * passed, so runCheck sees that stage as well as the step's own result code.
	 */
	class CSIResults
	{
		int resultCode = 0;
	};
	
}
