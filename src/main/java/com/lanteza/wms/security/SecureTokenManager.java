package com.lanteza.wms.security;

import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The secure token definitions and the tokens handed out, per virtual host.
 */
public class SecureTokenManager
{
	private static Map<IVHost, SecureTokenManager> instances = new HashMap<IVHost, SecureTokenManager>();

	private Map<String, SecureToken> tokenList = new HashMap<String, SecureToken>();
	private Map<String, SecureTokenDef> secureTokenDefs = new HashMap<String, SecureTokenDef>();

	public static synchronized SecureTokenManager getInstance(IVHost vhost)
	{
		SecureTokenManager instance = instances.get(vhost);
		if (instance == null)
		{
			instance = new SecureTokenManager();
			instances.put(vhost, instance);
		}
		return instance;
	}

	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}

	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		return secureTokenDefs;
	}

	public String newGUID()
	{
		return UUID.randomUUID().toString();
	}
}
