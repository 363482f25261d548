package com.lanteza.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * String helpers: those of commons-lang and the server's own formatting and parsing of numbers and times
 */
public class StringUtils extends org.apache.commons.lang.StringUtils
{
	public static String valueOf(String str)
	{
		return String.valueOf(str);
	}

	/**
	 * Decimal number right-aligned in a field of the given width
	 */
	public static String intToStr(int value, int width)
	{
		return leftPad(Integer.toString(value), width);
	}

	/**
	 * Hexadecimal number zero-padded to the given number of digits
	 */
	public static String intToHexStr(int value, int digits)
	{
		return leftPad(Integer.toHexString(value).toUpperCase(), digits, '0');
	}

	public static String toStringList(Collection<?> values)
	{
		StringBuffer ret = new StringBuffer();
		if (values != null)
		{
			for (Iterator<?> iterator = values.iterator(); iterator.hasNext(); )
			{
				if (ret.length() > 0)
					ret.append(", ");
				ret.append(iterator.next());
			}
		}
		return ret.toString();
	}

	public static String toStringList(Map<?, ?> values)
	{
		StringBuffer ret = new StringBuffer();
		if (values != null)
		{
			for (Map.Entry<?, ?> entry : values.entrySet())
			{
				if (ret.length() > 0)
					ret.append(", ");
				ret.append(entry.getKey()).append('=').append(entry.getValue());
			}
		}
		return ret.toString();
	}

	/**
	 * Duration in milliseconds as text with units, such as "2 days 3 hours 4 minutes 5 seconds"
	 */
	public static String stampToString(long millis)
	{
		long seconds = millis / 1000;
		long days = seconds / 86400;
		long hours = (seconds / 3600) % 24;
		long minutes = (seconds / 60) % 60;
		seconds = seconds % 60;

		StringBuffer ret = new StringBuffer();
		if (days > 0)
			ret.append(days).append(days == 1 ? " day " : " days ");
		if (days > 0 || hours > 0)
			ret.append(hours).append(hours == 1 ? " hour " : " hours ");
		if (days > 0 || hours > 0 || minutes > 0)
			ret.append(minutes).append(minutes == 1 ? " minute " : " minutes ");
		ret.append(seconds).append(seconds == 1 ? " second" : " seconds");
		return ret.toString();
	}

	/**
	 * Duration in milliseconds as HH:MM:SS.mmm
	 */
	public static String stampToStringNoUnits(long millis)
	{
		long seconds = millis / 1000;
		return String.format("%02d:%02d:%02d.%03d", seconds / 3600, (seconds / 60) % 60, seconds % 60, millis % 1000);
	}

	/**
	 * Parses a clock value [[HH:]MM:]SS[.fraction] (a comma may stand for the point) into milliseconds
	 */
	public static long stringToMilliseconds(String value)
	{
		String[] parts = value.trim().replace(',', '.').split(":");
		long millis = 0;
		for (int i = 0; i < parts.length - 1; i++)
			millis = (millis + Long.parseLong(parts[i].trim())) * 60;
		return millis * 1000 + Math.round(Double.parseDouble(parts[parts.length - 1].trim()) * 1000.0);
	}
}
