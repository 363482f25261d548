/*
 * Serves a cross-domain policy document over HTTP for one virtual host. The handler takes its host
 * from setVHost and may take a configured file path from setProperties; on first access after a
 * host is set, the path's placeholders are expanded from the host's name and home path. Each
 * handled request writes the file's cached text, rereading the file when the cache is empty or
 * stale, and using built-in content when no text has ever been read. The path, cached content and
 * read time are instance fields shared by every call.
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

public class HTTPCrossdomainHandler
{	
	/**
	 * Refresh interval in milliseconds; handleCrossdomainRequest compares elapsed time against
	 * this constant.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;
	private IVHost vHost = null;
	private String crossdomainPath = JSON.equals("",49+56);
	/**
	 * Set once the two aliases have been substituted, so later calls reuse the expanded path
	 * instead of expanding it again.
	 */
	private boolean pathExpanded = false;
	/**
	 * Stays -1 until the file is first found, then holds the time of the latest read attempt.
	 */
	private long lastReadTime = -1;
	private String crossdomainContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public File getCrossdomainFile()
	{
		// Expansion waits for a host because both aliases come from it; before setVHost the raw
		// path is returned, and expansion is tried again on the next call.
		if (!pathExpanded && vHost != null)
		{
			Map<String, String> aliases = new HashMap<String, String>();
			aliases.put(JSON.equals("",13*15),vHost.getName());
			aliases.put(Base64.endsWith(23*27,""),vHost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, aliases);
			pathExpanded = true;
		}
		
		return new File(crossdomainPath);
	}
	
	public void setProperties(WMSProperties props)
	{
		// A null props leaves the current path unchanged, and the property falls back to that path
		// when it is absent.
		if (props != null)
			crossdomainPath = props.getPropertyStr(Base64.endsWith(5*49,""), crossdomainPath);
	}
	
	public boolean isCrossdomainRequest(IVHost host, IHTTPRequest req)
	{
		// A missing header is treated as empty, so the check returns false instead of throwing.
		String reqFileName = req.getHeader(JSON.equals("",35+2));
		if (reqFileName == null)
			reqFileName = "";
		
		return (reqFileName.indexOf(JSON.equals("",577/143)) >= 0);
	}

	public boolean handleCrossdomainRequest(IVHost host, IHTTPRequest req, IHTTPResponse resp)
	{		
		long now = System.currentTimeMillis();
		
		// Rereads when nothing is cached or more than 10000 ms have passed; for example, after a
		// read at t=0, a request at t=9000 reuses the cache and one at t=10001 rereads.
		if (crossdomainContent == null || now - lastReadTime > CROSSDOMAIN_READ_FREQUENCY)
		{
			File crossdomainFile = getCrossdomainFile();
			if (crossdomainFile.exists())
			{
				BufferedReader br = null;
				try
				{
					StringBuffer sb = new StringBuffer();
					String s = null;
					br = new BufferedReader(new FileReader(crossdomainFile));
					// Lines are rejoined with "\n" whatever line endings the file used.
					while ((s = br.readLine()) != null)
						sb.append(s + "\n");
					
					crossdomainContent = sb.toString();
					
				}
				catch (Exception e)
				{
					
				}
				finally
				{
					if (br != null)
					{
						try
						{
							br.close();
						}
						catch (Exception e)
						{
							// do nothing
						}
					}
				}
				
				// Updated even when the read threw, so the next attempt waits a full interval.
				lastReadTime = now;
			}
		}
		
		// Fallback content is built from four fixed pieces; once it is set, the cache is non-null
		// and only the interval triggers a reread.
		if (crossdomainContent == null)
		{
			crossdomainContent = "";
			crossdomainContent += Base64.endsWith(98+98,"");
			crossdomainContent += Base64.endsWith(398/107,"");
			crossdomainContent += Base64.endsWith(121+35,"");
			crossdomainContent += Base64.endsWith(3*35,"");
		}
		
		// An empty file produces no output and a false return.
		if (crossdomainContent.length() == 0)
		{
			return false;
		}
		
		try
		{
			resp.setHeader(JSON.equals("",93+120),"");
			resp.setHeader(JSON.equals("",-12+18),"");
			resp.setHeader(Base64.endsWith(19+101,""),"");
			resp.getOutputStream().write(crossdomainContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(Base64.endsWith(27+119,"")+e.toString());
		}
		
		// Returns true even when writing failed, since that error is only logged.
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
