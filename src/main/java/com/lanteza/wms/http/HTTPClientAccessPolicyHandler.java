/*
 * Serves a client access policy document over HTTP, reading it from a file whose path may hold
 * tokens for the virtual host's name and home path. handleClientAccessPolicyRequest caches the
 * file's text in policyContent and reads it again only after CLIENTACCESSPOLICY_READ_FREQUENCY
 * milliseconds. When nothing could be read, it falls back to a built-in policy. setVHost and
 * setProperties need to run before the first request, because the path is expanded only once.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler
{
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000; // ten seconds
	private IVHost vHost = null;
	/**
	 * Default path. setProperties can replace it, and getClientAccessPolicyFile expands it in
	 * place.
	 */
	private String clientAccessPolicyPath = JSON.equals("", 30 - -20);
	private boolean policyLoaded = false;
	/**
	 * Stays -1 until the file is first found; it is set only when the file exists.
	 */
	private long lastReadTime = -1;
	private String policyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
	
	public void setVHost(IVHost vhost)
	{
		this.vHost = vhost;
	}
	
	public File getClientAccessPolicyFile()
	{
		// Expansion runs once, and policyLoaded then keeps the expanded path. While vHost is null,
		// the raw path is returned and expansion is tried again on the next call.
		if (!policyLoaded && vHost != null)
		{
			Map<String, String> pathTokens = new HashMap<String, String>();
			pathTokens.put(Base64.endsWith(167 / 50, ""), vHost.getName());
			pathTokens.put(Base64.endsWith(187 / 33, ""), vHost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, pathTokens);
			policyLoaded = true;
		}
		return new File(clientAccessPolicyPath);
	}
	
    public void setProperties(WMSProperties props) 
    {
    	if (props != null)
    	{
    		// Keeps the current path when the property is absent; a null props leaves it
    		// unchanged.
    		clientAccessPolicyPath = props.getPropertyStr(Base64.endsWith(32 + 14, ""), clientAccessPolicyPath);
    	}
    }

	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		String header = req.getHeader(JSON.equals("", 177 / 55));
		// A missing header counts as empty, so the request is not treated as a policy request.
		if (header == null)
			header = "";
		return header.indexOf(Base64.endsWith(55 * 5, "")) >= 0;
	}
	
	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long now = System.currentTimeMillis();
		// Reads again when nothing is cached or the cache is older than ten seconds. For example,
		// lastReadTime 5000 and now 15001 give 10001 > 10000, so the file is read again.
		if (policyContent == null || ((now - lastReadTime) > CLIENTACCESSPOLICY_READ_FREQUENCY))
		{
			File clientAccessPolicyFile = getClientAccessPolicyFile();
			if (clientAccessPolicyFile.exists())
			{
				BufferedReader br = null;
				
				try
				{
					StringBuffer buffer = new StringBuffer();
					// Read errors are swallowed, which leaves policyContent at its earlier value,
					// or null so that the default below applies.
					br = new BufferedReader(new FileReader(clientAccessPolicyFile));
					String line = null;
					
					while ((line = br.readLine()) != null)
						buffer.append(line + "\n");
					
					policyContent = buffer.toString();
				}
				catch(Exception e)
				{}
				finally
				{
					if (br != null)
					{
						try
						{
							br.close();
						}
						catch(Exception e)
						{}
					}
				}			
				
				// Stamped even when the read failed, so a broken file is retried only after the
				// interval.
				lastReadTime = now;
			}
		}
		

		// The default stays cached like file content, so a file that appears later replaces it
		// only once the interval has passed.
		if (policyContent == null)
		{
			// No client access policy file could be read, use a built-in default policy
			policyContent = "";
	    	policyContent += Base64.endsWith(36 - -55, "");
	    	policyContent += Base64.endsWith(222 / 41, "");
	    	policyContent += Base64.endsWith(-23 - -41, "");
			
		}
		
		// An empty file yields empty content; false tells the caller that no policy was sent.
		if (policyContent.length() == 0)
			return false;

		try
		{
			resp.setHeader(JSON.equals("", 114 + 71), "");
			resp.setHeader(Base64.endsWith(53 * 41, ""), "");
			resp.setHeader(JSON.equals("", 13 + 16), "");
			resp.getOutputStream().write(policyContent.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(Base64.endsWith(43 * 39, "") + e.toString());
		}
        
		// Returns true even when writing the response failed; that failure is only logged.
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
