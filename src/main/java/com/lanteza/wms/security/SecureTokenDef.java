package com.lanteza.wms.security;

/**
 * A secure token definition: the shared secret that the tokens for one file are encrypted with.
 */
public class SecureTokenDef
{
	private String sharedSecret = null;

	public String getSharedSecret()
	{
		return sharedSecret;
	}
}
