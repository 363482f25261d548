package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * System helpers: locale and time zones for formatting, ${name} expansion, NTP time, security providers
 */
public class SystemUtils
{
	public static Locale defaultLocale = Locale.US;
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	private static final Pattern variablePattern = Pattern.compile("\\$\\{([^}]+)\\}");
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	/**
	 * Replaces each ${name} by the value that the map holds for the name, else by the system property,
	 * else by the environment variable of that name; an unknown name stays as it is
	 */
	public static String expandEnvironmentVariables(String str, Map<String, ?> values)
	{
		if (str == null || str.indexOf("${") < 0)
			return str;

		StringBuffer ret = new StringBuffer();
		Matcher matcher = variablePattern.matcher(str);
		while (matcher.find())
		{
			String name = matcher.group(1);
			Object value = values == null ? null : values.get(name);
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			matcher.appendReplacement(ret, Matcher.quoteReplacement(value == null ? matcher.group() : value.toString()));
		}
		matcher.appendTail(ret);
		return ret.toString();
	}

	/**
	 * Milliseconds since 1970 as a 64-bit NTP timestamp (seconds since 1900 in the high 32 bits, fraction in the low 32 bits)
	 */
	public static long toNTPTime(long millis)
	{
		long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}

	/**
	 * Adds the Bouncy Castle security provider when it is on the class path
	 */
	public static void addBouncyCastleSecurityProvider() throws Exception
	{
		Provider provider = (Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").getDeclaredConstructor().newInstance();
		if (Security.getProvider(provider.getName()) == null)
			Security.addProvider(provider);
	}
}
