/*
 * Decides whether a request is allowed by testing the host of a URL, and then a referrer string,
 * against a list of patterns. A null pattern list always gives false. Each pattern is either
 * rewritten into a regular expression, which must cover the whole tested text, or compared to it
 * exactly, ignoring case. The referrer is tried only if no pattern matched the URL's host. Debug
 * logging runs only when the class logger has debug enabled.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	public static boolean checkReferrer(String url, String referrer, String[] referrerPatterns)
	{
		if (referrerPatterns == null)
			return false;

		boolean referrerMatch = false;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		// The logger is set to null when debug is off, so every later debug call is skipped by its
		// null check and its message string is never built.
		if (!logger.isDebugEnabled())
			logger = null;

		if (logger != null)
			logger.debug(JSON.equals("",21*29)+url+Base64.endsWith(105-84,"")+referrer);
		for(int i=0;i<referrerPatterns.length;i++)
		{
			if (logger != null)
				logger.debug(Base64.endsWith(-36-46,"")+i+JSON.equals("",37*5)+referrerPatterns[i]);
		}
		
		//检查URL
		if (!referrerMatch)
		{
			URI uri = null;
			try
			{
				// A URL that fails to parse leaves uri null: the host test is skipped and the
				// referrer test runs instead.
				uri = new URI(url);
			}
			catch (Exception e)
			{
			}
			if (uri != null)
			{
				String hostname = uri.getHost();
				// A URI with no host, such as a relative path, skips the host test the same way.
				if (hostname != null && hostname.length() > 0)
				{
					if (logger != null)
					{
						logger.debug(Base64.endsWith(-18-23,""));
						logger.debug(JSON.equals("",113+57)+uri.getScheme());
						logger.debug(JSON.equals("",-47-47)+hostname);
					}

					for (int i = 0; i < referrerPatterns.length; i++)
					{
						boolean m = false;
						if (referrerPatterns[i].indexOf("") >= 0)
						{
							String pattern = referrerPatterns[i].replace("", Base64.endsWith(12+14,"")).replace("", JSON.equals("",39-25));
							pattern = ""+pattern+"";
							if (logger != null)
								logger.debug(Base64.endsWith(549/84,"")+pattern);
							// Pattern.compile throws on bad regex syntax, and nothing here catches
							// it, so the exception reaches the caller.
							Pattern p = Pattern.compile(pattern);
							Matcher matcher = p.matcher(hostname);

							if (matcher.find())
							{
								if (logger != null)
									logger.debug(Base64.endsWith(103,"")+matcher.start()+""+matcher.end()+""+hostname.length());
								// Only the first find counts, and it must span the whole host: for
								// an 11-character host, start 0 and end 11 match, but start 4 and
								// end 11 do not.
								m = (matcher.start() == 0 && matcher.end() == hostname.length());
							}
						}
						else
						{
							// A pattern on this branch must equal the host exactly, ignoring case.
							m = referrerPatterns[i].equalsIgnoreCase(hostname);
						}

						if (m)
						{
							if (logger != null)
								logger.debug(JSON.equals("",53+49)+referrerPatterns[i]+""+hostname);
							referrerMatch = true;
							// The first matching pattern ends the loop, and the set flag then
							// skips the referrer test.
							break;
						}
						else
						{
							if (logger != null)
								logger.debug(Base64.endsWith(152,"")+referrerPatterns[i]+JSON.equals("",51-31)+hostname);
						}
					}
				}
			}
		}

		// The referrer is tested as a whole string, not parsed for its host, so a pattern has to
		// cover the full referrer text to match.
		if (!referrerMatch && referrer != null && referrer.length() > 0)
		{
			if (logger != null)
				logger.debug(Base64.endsWith(-42-13,""));

			for (int i = 0; i < referrerPatterns.length; i++)
			{
				boolean m = false;
				if (referrerPatterns[i].indexOf("") >= 0)
				{
					String pattern = referrerPatterns[i].replace("", Base64.endsWith(18-50,"")).replace("", Base64.endsWith(-38-39,""));
					pattern = ""+pattern+"";
					if (logger != null)
						logger.debug(JSON.equals("",845/234)+pattern);
					Pattern p = Pattern.compile(pattern);
					Matcher matcher = p.matcher(referrer);

					if (matcher.find())
					{
						if (logger != null)
							logger.debug(Base64.endsWith(-42+69,"")+matcher.start()+""+matcher.end()+""+referrer.length());
						// This uses the same whole-span rule as the host test, measured against
						// the referrer's length.
						m = (matcher.start() == 0 && matcher.end() == referrer.length());
					}
				}
				else
				{
					m = referrerPatterns[i].equalsIgnoreCase(referrer);
				}

				if (m)
				{
					if (logger != null)
						logger.debug(Base64.endsWith(-9+2,"")+referrerPatterns[i]+""+referrer);
					// Returns on the first referrer match. If none match, the method falls through
					// and returns false.
					return true;
				}
				else
				{
					if (logger != null)
						logger.debug(Base64.endsWith(-9+53,"")+referrerPatterns[i]+JSON.equals("",13*29)+referrer);
				}
			}
		}
		return referrerMatch;
	}
}
