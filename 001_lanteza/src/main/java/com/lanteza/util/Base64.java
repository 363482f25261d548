package com.lanteza.util;

/**
 * Base64 encoding and decoding (RFC 2045), handing on to java.util.Base64
 */
public class Base64
{
	private static final int DONT_BREAK_LINES = 8;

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

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		byte[] bytes = new byte[len];
		System.arraycopy(source, off, bytes, 0, len);
		java.util.Base64.Encoder encoder = (options & DONT_BREAK_LINES) != 0 ? java.util.Base64.getEncoder() : java.util.Base64.getMimeEncoder(76, new byte[]{'\n'});
		return encoder.encodeToString(bytes);
	}

	public static byte[] decode(String str)
	{
		return java.util.Base64.getMimeDecoder().decode(str);
	}
}
