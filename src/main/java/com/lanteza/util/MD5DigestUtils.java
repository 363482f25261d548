package com.lanteza.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashes and the response of HTTP/RTSP digest authentication (RFC 2617)
 */
public class MD5DigestUtils
{
	public static byte[] generateHashBytes(String str)
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * MD5 hash as lower case hex
	 */
	public static String generateHash(String str)
	{
		return BufferUtils.encodeHexString(generateHashBytes(str));
	}

	/**
	 * Digest response: MD5(HA1:nonce:nc:cnonce:qop:HA2) when qop is given, else MD5(HA1:nonce:HA2),
	 * where HA1 = MD5(username:realm:password) and HA2 = MD5(method:uri)
	 */
	public static String generateAuth(String method, String uri, String username, String password, String realm, String nonce, String qop, String nonceCount, String clientNonce)
	{
		String ha1 = generateHash(username + ":" + realm + ":" + password);
		String ha2 = generateHash(method + ":" + uri);
		if (qop != null)
			return generateHash(ha1 + ":" + nonce + ":" + nonceCount + ":" + clientNonce + ":" + qop + ":" + ha2);
		return generateHash(ha1 + ":" + nonce + ":" + ha2);
	}

	public static String generateAuthHTTP(String method, String uri, String username, String password, String realm, String nonce, String qop, String nonceCount, String clientNonce)
	{
		return generateAuth(method, uri, username, password, realm, nonce, qop, nonceCount, clientNonce);
	}
}
