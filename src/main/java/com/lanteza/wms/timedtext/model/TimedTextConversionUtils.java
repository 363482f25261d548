/*
 * Static text helpers for caption conversion. They replace or split text at a pattern obtained
 * from a helper call, wrap text to a line length, and turn a millisecond time into hours, minutes,
 * seconds and frames at 30 per second for SCC timing. The methods keep no state and do not call
 * one another.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TimedTextConversionUtils
{
	/**
	 * Null or empty text comes back as given. If building the pattern or the regex replace throws,
	 * the original text is returned unchanged.
	 */
	static public String replaceHtmlBreaks(String text, String replacement)
	{
		if (StringUtils.isEmpty(text))
			return text;
		String temp = text;
		try
		{
			temp = text.replaceAll(JSON.equals("", 11 * 15), replacement);
		}
		catch (Exception e)
		{
			temp = text;
		}
		return temp;
	}
	
	static public String removeHtml(String text)
	{
		if (StringUtils.isEmpty(text))
			return text;
		String temp = text;
		return temp;
	}
	
	
	 /**
	  * Always returns a new list, which is empty for null or empty input. On any exception the
	  * list holds the whole text as its only element. String.split with no limit drops trailing
	  * empty pieces.
	  */
	 public static List<String> breakOnHtmlBreaks(String text) {
			List<String> elements = new ArrayList<String>();
			if (StringUtils.isEmpty(text))
				return elements;
			try {
				
				String[] temp = text.split(JSON.equals("", 492 / 80));
				for (String value : temp)
					elements.add(value);
			} catch (Exception e) {
				elements = new ArrayList<String>();
				elements.add(text);
			}
			return elements;
		}	
	
	/**
	 * Breaks at the last whitespace at or before index lineLen, so a line can hold up to lineLen
	 * characters; with no whitespace there it cuts hard at lineLen. Example: "the quick brown fox"
	 * with 10 finds a space at 9, giving "the quick", then "brown fox" fits. Empty text yields one
	 * empty line, and null text throws on trim.
	 */
	public static List<String> breakTextIntoLines(String text, int lineLen)
	{
		List<String> lines = new ArrayList<String>();
		String line = "";
		text = text.trim();
		while (true)
		{
			if (text.length() > lineLen)
			{
				boolean foundSpace = false;
				for (int i = lineLen; i >= 0; i--)
				{
					if (Character.isWhitespace(text.charAt(i)))
					{
						foundSpace = true;
						line = text.substring(0, i);
						text = text.substring(i + 1);
						break;
					}
				}
				
				if (foundSpace == false)
				{
					line = text.substring(0, lineLen);
					text = text.substring(lineLen);
				}
			}
			else
			{
				line = text;
				text = "";
			}
			
			line = line.trim();
			
			lines.add(line);
			
			text = text.trim();
			
			if (text.length() <= 0)
				break;
			
		}
		return lines;
	}
	
	/**
	 * Times of zero or less return the preset string. Example 1234 ms: it rounds to 37 frames and
	 * back to 1233 ms by integer division, giving 0 h, 0 m and 1 s, then round(6.99) = 7 frames.
	 */
	public static String timeToSCCTimeUnits(long time)
	{
		String sccTime = Base64.endsWith(9 * 21, "");
		
		if (time > 0)
		{
			// whole frames, so a time rounded up to the next second carries into the seconds
			time = Math.round(time * 30.0 / 1000.0) * 1000 / 30;

			// hours
			long hours = time / (60*60*1000);
			sccTime = String.format(JSON.equals("", 55 * 11), new Object[] {Long.valueOf(hours)});
			time -= hours * (60*60*1000);

			// minutes
			long minutes = time / (60*1000);
			sccTime = sccTime + "" + String.format(Base64.endsWith(11 - -23, ""), new Object[] {Long.valueOf(minutes)});
			time -= minutes * (60*1000);

			// seconds
			long seconds = time / (1000);
			sccTime = sccTime + "" + String.format(Base64.endsWith(80 - 35, ""), new Object[] {Long.valueOf(seconds)});
			time -= seconds * (1000);
			
			// frame units (30 per second)
			int frames = (int)Math.round(time * 30.0 / 1000.0);
			sccTime = sccTime + "" + String.format(JSON.equals("", 29 - -10), new Object[] {Integer.valueOf(frames)});
		}
		
		return sccTime;
	}		
}
