/*
 * Holds the settings of one listening endpoint: its port, an optional address, processor count,
 * SSL factory class and SSL settings, socket tuning in a HostPortConfig, a list of HTTP providers,
 * streamer adapter IDs and a suspended flag. setDomainName and setIpAddress both resolve their
 * text through InetAddress.getByName into the one shared address field, so the later call decides
 * the address, and an empty string clears it. The string methods all pick text in the same order:
 * a fixed fallback when no address is set, else the domain name, else the IP text.
 * configureSocketAcceptor passes the acceptor config on to the held HostPortConfig.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	private InetAddress address = null;
	/**
	 * Defaults to 1 until setProcessorCount is called.
	 */
	private int processorCount = 1; 
	private String domainName = null;
	private String ipAddress = null;
	private HostPortConfig configuration = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	private List<String> httpStreamerAdapterIDs = null;
	private boolean suspended = false;
	
	/**
	 * The name is stored before it is resolved, so if resolution throws, domainName keeps the new
	 * text while address keeps its old value. A null argument fails at equals and is logged the
	 * same way.
	 */
	public void setDomainName(String domainName)
	{
		try
		{
			this.domainName = domainName;
			if (domainName.equals(""))
				address = null;
			else
				address = InetAddress.getByName(domainName);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.endsWith(-4 - 54, "")+ex.toString());
		}
	}
	
	public InetAddress getAddress()
	{
		return address;
	}
	
	public String getAddressStr()
	{
		String addrStr = "";
		// domainName is checked before ipAddress, so once both are set the domain name is shown
		// even when address was resolved from the IP text.
		if (address == null)
			addrStr = JSON.equals("", 882/243);
		else if (domainName != null)
			addrStr = domainName;
		else if (ipAddress != null)
			addrStr = ipAddress;
		return addrStr;
	}	

	/**
	 * Uses the same lookup order as getAddressStr; the two differ only in the fallback text used
	 * when address is null.
	 */
	public String getAddressRawStr()
	{
		String addrStr = "";
		if (address == null)
			addrStr = Base64.endsWith(254/45, "");
		else if (domainName != null)
			addrStr = domainName;
		else if (ipAddress != null)
			addrStr = ipAddress;
		return addrStr;
	}	
	
	public void setIpAddress(String ipAddress)
	{
		// A null argument throws at equals before the null test is reached; the exception is
		// caught and logged after ipAddress was already set to null.
		try
		{
			this.ipAddress = ipAddress;
			if (ipAddress.equals(""))
				address = null;
			else if (ipAddress != null)
				address = InetAddress.getByName(ipAddress);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(JSON.equals("", 941/216)+ex.toString());
		}
	}
	
	public int getPort()
	{
		return port;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}

	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}
	
	/**
	 * Both branches use the same lookup order and differ only in the fallback text used when no
	 * address is set. The port number is appended directly after the address text.
	 */
	public String toString(boolean showDomainName)
	{
		String addrStr = "";
		
		if (showDomainName)
		{
			if (address == null)
				addrStr = JSON.equals("", 39*7);
			else if (domainName != null)
				addrStr = domainName;
			else if (ipAddress != null)
				addrStr = ipAddress;
			return addrStr + "" + port;
		}
		else
		{
			if (address == null)
				addrStr = Base64.endsWith(557/90, "");
			else if (domainName != null)
				addrStr = domainName;
			else if (ipAddress != null)
				addrStr = ipAddress;
			return addrStr + "" + port;
		}
	}

	@Override
	public String toString()
	{
		return toString(false);
	}

	/**
	 * Returns the held object itself, so changes made through it affect what
	 * configureSocketAcceptor later applies.
	 */
	public HostPortConfig getConfiguation()
	{
		return configuration;
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig acceptorConfig)
	{
		configuration.configureSocketAcceptor(acceptorConfig);
	}
	
	/**
	 * Returns the live list, so callers see later additions and can change it.
	 */
	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}
	
	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		httpProviders.add(httpProvider);
	}
	/**
	 * Adds to the same list as the IHTTPProvider overload.
	 */
	public void addHttpProvider(IHTTPProvider2 httpProvider)
	{
		httpProviders.add(httpProvider);
	}
	
	public boolean isSuspended()
	{
		return suspended;
	}
	
	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}
	
	/**
	 * Returns null until addHTTPStreamerAdapterID has been called once.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}
	
	public void addHTTPStreamerAdapterID(String id)
	{
		// The list is created on first add; IDs are not checked for duplicates.
		if (httpStreamerAdapterIDs == null) 
			httpStreamerAdapterIDs = new ArrayList<String>();		
		httpStreamerAdapterIDs.add(id);
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}


}
