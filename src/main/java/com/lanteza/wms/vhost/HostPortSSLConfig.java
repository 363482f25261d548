/*
 * Holds the keystore and SSL settings for a HostPort: keystore path, password, type, SSL protocol,
 * key manager algorithm, and optional lists of cipher suites and protocols. Keystore type and
 * protocol start from fixed strings, and the algorithm starts from a constant of the SSL context
 * factory class. The fields are package-private, so classes in this package can read them
 * directly.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;

public class HostPortSSLConfig
{
	String keyStorePath = null;
	String keyStorePass = null;
	String keyStoreType = Base64.endsWith(-64 - -38, "");
	String sslProtocol = Base64.endsWith(37-18, "");
	String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	/**
	 * The cipher and protocol setters store the array passed in and the getters return that same
	 * array, so later changes to it show up here.
	 */
	String[] cipherSuites = null;
	String[] protocols = null;

	public String getKeyStorePath()
	{
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath)
	{
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStorePass()
	{
		return keyStorePass;
	}
	
	public void setKeyStorePass(String keyStorePass)
	{
		this.keyStorePass = keyStorePass;
	}

	public String getKeyStoreType()
	{
		return keyStoreType;
	}
	
	public void setKeyStoreType(String keyStoreType)
	{
		this.keyStoreType = keyStoreType;
	}
	
	public String getSSLProtocol()
	{
		return sslProtocol;
	}

	public void setSSLProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}
	
	public String getAlgorithm()
	{
		return algorithm;
	}

	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}
	
	public String[] getCipherSuites()
	{
		return cipherSuites;
	}
	
	public void setCipherSuites(String[] cipherSuites)
	{
		this.cipherSuites = cipherSuites;
	}
	
	public String[] getProtocols()
	{
		return protocols;
	}
	
	public void setProtocols(String[] protocols)
	{
		this.protocols = protocols;
	}
}
