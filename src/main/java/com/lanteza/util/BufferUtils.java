package com.lanteza.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Conversions between numbers, strings and bytes (big-endian unless littleEndian is true)
 */
public class BufferUtils
{
	public static final char[] alphas = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
	private static final char[] hexDigits = "0123456789abcdef".toCharArray();

	public static int byteArrayToInt(byte[] buf)
	{
		return (int)byteArrayToLong(buf, 0, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset)
	{
		return (int)byteArrayToLong(buf, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		return (int)byteArrayToLong(buf, offset, len, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len, boolean littleEndian)
	{
		return (int)byteArrayToLong(buf, offset, len, littleEndian);
	}

	public static short byteArrayToShort(byte[] buf, int offset, int len)
	{
		return (short)byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, 8, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		return byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len, boolean littleEndian)
	{
		long ret = 0;
		for (int i = 0; i < len; i++)
		{
			int idx = littleEndian ? offset + len - 1 - i : offset + i;
			ret = (ret << 8) | (buf[idx] & 0xFF);
		}
		return ret;
	}

	public static byte[] intToByteArray(int value)
	{
		return longToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		return longToByteArray(value, len);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		longToByteArray(value, buf, offset, len, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] buf = new byte[len];
		longToByteArray(value, buf, 0, len, false);
		return buf;
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	private static void longToByteArray(long value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			int idx = littleEndian ? offset + i : offset + len - 1 - i;
			buf[idx] = (byte)(value & 0xFF);
			value >>= 8;
		}
	}

	public static int getUnsignedShort(ByteBuffer buff)
	{
		return buff.getShort() & 0xFFFF;
	}

	public static String byteArrayToString(byte[] buf)
	{
		return byteArrayToString(buf, 0, buf.length);
	}

	/**
	 * Bytes as characters, one character per byte (ISO-8859-1)
	 */
	public static String byteArrayToString(byte[] buf, int offset, int len)
	{
		return new String(buf, offset, len, StandardCharsets.ISO_8859_1);
	}

	public static boolean startsWith(byte[] buf, byte[] prefix)
	{
		if (buf == null || prefix == null || buf.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buf[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] buf)
	{
		return encodeHexString(buf, 0, buf.length);
	}

	public static String encodeHexString(byte[] buf, int offset, int len)
	{
		char[] ret = new char[len * 2];
		for (int i = 0; i < len; i++)
		{
			int value = buf[offset + i] & 0xFF;
			ret[i * 2] = hexDigits[value >> 4];
			ret[i * 2 + 1] = hexDigits[value & 0x0F];
		}
		return new String(ret);
	}

	/**
	 * An odd number of digits reads as if led by a 0
	 */
	public static byte[] decodeHexString(String str)
	{
		if (str.length() % 2 != 0)
			str = "0" + str;
		byte[] ret = new byte[str.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte)Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		return ret;
	}
}
