package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The digest response as AuthenticateDigest checks it (method, uri, username, password, realm, nonce, qop, nc, cnonce)
 */
public class MD5DigestUtilsTest
{
	@Test
	public void digestResponseOfRFC2617()
	{
		assertEquals("6629fae49393a05397450978507c4ef1", MD5DigestUtils.generateAuth("GET", "/dir/index.html", "Mufasa", "Circle Of Life",
				"testrealm@host.com", "dcd98b7102dd2f0e8b11d0f600bfb0c093", "auth", "00000001", "0a4f113b"));
		assertEquals("6629fae49393a05397450978507c4ef1", MD5DigestUtils.generateAuthHTTP("GET", "/dir/index.html", "Mufasa", "Circle Of Life",
				"testrealm@host.com", "dcd98b7102dd2f0e8b11d0f600bfb0c093", "auth", "00000001", "0a4f113b"));
	}

	@Test
	public void digestResponseWithoutQop()
	{
		// RFC 2069: MD5(HA1:nonce:HA2), nonce count and client nonce left out
		assertEquals("670fd8c2df070c60b045671b8b24ff02", MD5DigestUtils.generateAuth("GET", "/dir/index.html", "Mufasa", "Circle Of Life",
				"testrealm@host.com", "dcd98b7102dd2f0e8b11d0f600bfb0c093", null, "00000001", "0a4f113b"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5DigestUtils.generateHash(""));
	}
}
