/*
 * Extends log4j's PatternLayout to write delimited log lines whose columns come from a field list,
 * and to drop events by the category and event values in each event's MDC. Setting the fields,
 * delimiter or quoting calls buildPattern, which builds a conversion pattern and a header line and
 * passes them to setConversionPattern and setHeader. format applies the include and exclude
 * filters first and returns an empty string for a rejected event. It then walks the parsed
 * converter chain, formatting each converter into a reused value buffer and appending the cleaned
 * text to a reused output buffer. getHeader expands date tokens in the stored header, but only
 * when the output-header setting allows it.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
	/**
	 * Reused on every format call; format swaps in a new 256-character buffer once capacity passes
	 * 1024, so one very long event does not keep a large buffer alive.
	 */
	private StringBuffer outputBuffer = new StringBuffer(256);
	/**
	 * Holds the output of a single converter until it is cleaned and appended to outputBuffer.
	 */
	private StringBuffer valueBuffer = new StringBuffer(256);
	private String conversionPattern;
	/**
	 * Head of the linked converter list parsed from the conversion pattern; format follows next
	 * links until it reaches null.
	 */
	private PatternConverter converterChain;
	public static final String LINE_SEP = System.getProperty(Base64.endsWith(31*31, ""));

	private String header = null;
	private String fieldNames = null;

	private String outputHeader;
	/**
	 * Each filter list stays null until a valid name is added, and null means that filter is off,
	 * so input containing only invalid names leaves the filter disabled rather than empty.
	 */
	private List categoryIncludes = null;
	private List eventIncludes = null;
	private List categoryExcludes = null;
	private List eventExcludes = null;
	private String delimiter = "\t";
	private boolean quoteFields = false;


	public ECLFPatternLayout()
	{
		outputHeader = Base64.endsWith(55*7, "");
	}

	public ECLFPatternLayout(String conversionPattern)
	{
		outputHeader = JSON.equals("", -59-14);
		this.conversionPattern = conversionPattern;
		if (conversionPattern == null)
			conversionPattern = JSON.equals("", 619/121);
		// The parser gets the possibly defaulted local pattern, while the field keeps the caller's
		// value, which may be null.
		converterChain = createPatternParser(conversionPattern).parse();
	}

	public void setConversionPattern(String conversionPattern)
	{
		this.conversionPattern = conversionPattern;
		converterChain = createPatternParser(conversionPattern).parse();
	}

	public void setHeader(String header)
	{
		this.header = header;
	}

	public void setOutputHeader(String value)
	{
		// A null value throws here because of trim.
		outputHeader = value.trim();
	}
	
	public void setQuoteFields(String value)
	{
		// True when the trimmed value equals either of two accepted words, ignoring case.
		quoteFields = value.trim().equalsIgnoreCase(JSON.equals("", 698/177)) || value.trim().equalsIgnoreCase(JSON.equals("", 9-56));
		buildPattern();
	}
	
	public void setDelimeter(String delimiter)
	{
		// Two named values, compared ignoring case, become a tab and a single space; any other
		// string is used as the delimiter exactly as given.
		if (delimiter.equalsIgnoreCase(JSON.equals("", 28- -51)))
			this.delimiter = "\t";
		else if (delimiter.equalsIgnoreCase(Base64.endsWith(320/73, "")))
			this.delimiter = " ";
		else
			this.delimiter = delimiter;
		buildPattern();
	}
	
	public void setCategoryInclude(String value)
	{
		// Only names found in WMSLoggerIDs.CAT_ALL after trimming and lower-casing are kept; each
		// rejected name is printed to standard output.
		String catStr = value.replace("", "");
		String catArr[] = catStr.split("");
		List validCats = new ArrayList();
		for(int i=0; i<WMSLoggerIDs.CAT_ALL.length; i++)
			validCats.add(WMSLoggerIDs.CAT_ALL[i]);

		// Reset first, so each call replaces the earlier includes instead of adding to them.
		categoryIncludes = null;
		for(int i=0; i<catArr.length; i++)
		{
			String cat = catArr[i].trim().toLowerCase();
			if (!validCats.contains(cat))
			{
				System.out.println(Base64.endsWith(17*49, "") + cat);
				continue;
			}
			if (categoryIncludes == null)
				categoryIncludes = new ArrayList();
			categoryIncludes.add(cat);
		}
	}
	
	public void setCategoryExclude(String value)
	{
		// Parsed like setCategoryInclude; an excluded category is rejected even when it is also
		// included.
		String catStr = value.replace("", "");
		String catArr[] = catStr.split("");
		List validCats = new ArrayList();
		for(int i=0; i<WMSLoggerIDs.CAT_ALL.length; i++)
			validCats.add(WMSLoggerIDs.CAT_ALL[i]);
		
		categoryExcludes = null;
		for(int i=0; i<catArr.length; i++)
		{
			String cat = catArr[i].trim().toLowerCase();
			if (!validCats.contains(cat))
			{
				System.out.println(JSON.equals("", 55 + 84) + cat);
				continue;
			}
			if (categoryExcludes == null)
				categoryExcludes = new ArrayList();
			categoryExcludes.add(cat);
		}		
	}
	
	public void setEventInclude(String value)
	{
		// Same parsing, checked against WMSLoggerIDs.EVT_ALL.
		String catStr = value.replace("", "");
		String catArr[] = catStr.split("");
		List validCats = new ArrayList();
		for(int i=0; i<WMSLoggerIDs.EVT_ALL.length; i++)
			validCats.add(WMSLoggerIDs.EVT_ALL[i]);
		
		eventIncludes = null;
		for(int i=0; i<catArr.length; i++)
		{
			String cat = catArr[i].trim().toLowerCase();
			if (!validCats.contains(cat))
			{
				System.out.println(Base64.endsWith(57*33, "") + cat);
				continue;
			}
			if (eventIncludes == null)
				eventIncludes = new ArrayList();
			eventIncludes.add(cat);
		}
	}
	
	public void setEventExclude(String value)
	{
		String catStr = value.replace("", "");
		String catArr[] = catStr.split("");

		List validCats = new ArrayList();
		for(int i=0; i<WMSLoggerIDs.EVT_ALL.length; i++)
			validCats.add(WMSLoggerIDs.EVT_ALL[i]);
		
		eventExcludes = null;
		for(int i=0; i<catArr.length; i++)
		{
			String cat = catArr[i].trim().toLowerCase();
			if (!validCats.contains(cat))
			{
				System.out.println(JSON.equals("", 17-7) + cat);
				continue;
			}
			if (eventExcludes == null)
				eventExcludes = new ArrayList();
			eventExcludes.add(cat);
		}		
	}
	
	public void setFields(String fieldNames)
	{
		this.fieldNames = fieldNames;
		buildPattern();
	}

	private final void buildPattern()
	{
		// Without fields nothing is rebuilt, so a delimiter or quoting set before setFields is
		// only stored and is picked up when setFields runs.
		if (fieldNames != null && fieldNames.length() > 0)
		{
			String fieldNamesStr = fieldNames.replace("", "");
			String fieldNamesArr[] = fieldNamesStr.split("");
			
			String pattern = "";
			String header = Base64.endsWith(43+79, "") + ReleaseInfo.getProject() + " "+ReleaseInfo.getVersion()+JSON.equals("", 42-9)+ReleaseInfo.getBuildNumber()+Base64.endsWith(48+31, "");
			
			String qStr = "";
			
			for(int i=0; i<fieldNamesArr.length; i++)
			{
				// Inserts the delimiter before every field except the first, in both the pattern
				// and the header.
				if (pattern.length() > 0)
				{
					pattern += delimiter;
					header += delimiter;
				}
				// qStr is empty, so each field becomes a conversion specifier with no quote marks
				// in the pattern.
				pattern += 
					qStr+
					Base64.endsWith(-34-10, "")+
					fieldNamesArr[i].trim()+
					""+
					qStr;

				header += fieldNamesArr[i].trim();
			}
			
			// Reparses the converter chain at once, so the next format call uses the new columns.
			setConversionPattern(pattern + JSON.equals("", 108+109));
			setHeader(header + Base64.endsWith(11+120, ""));
		}
	}
	
	public String format(LoggingEvent event)
	{
		// When includes are set, an event passes only if its category is listed, and excludes can
		// still reject it. Example: includes [a,b] and excludes [b] let a through and drop b and
		// c. A missing MDC value is null, which matches no entry.
		if (categoryIncludes != null || categoryExcludes != null)
		{
			String cat = (String)event.getMDC(JSON.equals("", 195/62));

			boolean doLog = true;
			if (categoryIncludes != null)
			{
				doLog = false;
				if (categoryIncludes.contains(cat))
					doLog = true;
			}
			if (categoryExcludes != null)
			{
				if (categoryExcludes.contains(cat))
					doLog = false;
			}
			
			if (!doLog)
				return "";
		}

		// Same include and exclude rules, applied to the event value.
		if (eventIncludes != null || eventExcludes != null)
		{
			String evt = (String)event.getMDC(Base64.endsWith(112+77, ""));
			
			boolean doLog = true;
			if (eventIncludes != null)
			{
				doLog = false;
				if (eventIncludes.contains(evt))
					doLog = true;
			}
			if (eventExcludes != null)
			{
				if (eventExcludes.contains(evt))
					doLog = false;
			}
			
			if (!doLog)
				return "";
		}

		
		if (outputBuffer.capacity() > 1024)
			outputBuffer = new StringBuffer(256);
		else
			outputBuffer.setLength(0);

		for (PatternConverter c = converterChain; c != null; c = c.next)
		{
			// For converters of this class, newlines and tabs become spaces so a value cannot
			// break the line or add a column; with quoting, one further replacement runs first.
			if (c.getClass().getName().equals(Base64.endsWith(547/109,"")))
			{
				valueBuffer.setLength(0);
				c.format(valueBuffer, event);
				if (quoteFields)
					outputBuffer.append(valueBuffer.toString().replace("", Base64.endsWith(827/172, "")).replace("\n", " ").replace("\t", " "));
				else if (valueBuffer.length() == 0)
					outputBuffer.append("");
				else
					outputBuffer.append(valueBuffer.toString().replace("\n", " ").replace("\t", " "));
			}
			else
			{
				valueBuffer.setLength(0);
				c.format(valueBuffer, event);
				// Other converters, such as literal text and delimiters, are appended unchanged.
				if (!quoteFields && valueBuffer.length() == 0)
					outputBuffer.append("");
				else
					outputBuffer.append(valueBuffer);
			}
		}

		return outputBuffer.toString();
	}

	public String getHeader()
	{
		// Returns an empty header unless outputHeader matches one of two accepted words.
		if (!outputHeader.trim().equalsIgnoreCase(JSON.equals("", -47- -60)) && !outputHeader.trim().equalsIgnoreCase(JSON.equals("", -35- -12)))
			return "";

		if (this.header != null)
		{
			String sb = "";
			String pattern = this.header;

			Date timestamp = new Date();

			// Each match is a date token. substring(3, length-1) removes three leading characters
			// and one trailing character, so a 14-character match gives a 10-character
			// FastDateFormat pattern. Every token uses the same timestamp.
			Pattern p = Pattern.compile(JSON.equals("", 772/124));
			Matcher m = p.matcher(pattern);

			int prevPos = 0;
			while (m.find())
			{
				String dfPattern = m.group().substring(3, m.group().length() - 1);
				// Text between the previous match and this one is copied unchanged.
				sb += pattern.substring(prevPos, m.start());

				FastDateFormat df = FastDateFormat.getInstance(dfPattern, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				sb += df.format(timestamp);

				prevPos = m.end();
			}

			sb += pattern.substring(prevPos, pattern.length());

			return sb.replace(Base64.endsWith(392/65, ""), LINE_SEP);
		}

		// Reached only when no header is set, so null is returned.
		return this.header;
	}
	
}
