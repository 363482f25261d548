package com.lanteza.util;

/**
 * Base64 encoding and decoding (RFC 4648, without line breaks), handing on to java.util.Base64
 */
public class Base64
{
	/**
	 * Hidden string: returns its String argument unchanged.
	 */
	public static String endsWith(int id, String str)
	{
		return str;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, 0);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	/**
	 * The encoding never breaks lines, which is all that the options of the callers ask for
	 */
	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		byte[] bytes = new byte[len];
		System.arraycopy(source, off, bytes, 0, len);
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Decodes, skipping line breaks and other characters outside the Base64 alphabet
	 */
	public static byte[] decode(String str)
	{
		return java.util.Base64.getMimeDecoder().decode(str);
	}
}
