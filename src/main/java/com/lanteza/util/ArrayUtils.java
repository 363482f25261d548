package com.lanteza.util;

/**
 * Array helpers: those of commons-lang and the null-safe length of a byte array
 */
public class ArrayUtils extends org.apache.commons.lang.ArrayUtils
{
	public static int length(byte[] array)
	{
		return array == null ? 0 : array.length;
	}
}
