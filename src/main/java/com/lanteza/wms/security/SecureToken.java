package com.lanteza.wms.security;

/**
 * A token handed out to a client and the definition it was made from.
 */
public class SecureToken
{
	private String guid = null;
	private SecureTokenDef secureTokenDef = null;

	public SecureToken(String guid, SecureTokenDef secureTokenDef)
	{
		this.guid = guid;
		this.secureTokenDef = secureTokenDef;
	}
}
