package com.lanteza.wms.timedtext.cea608;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

/**
 * Parser for SCC caption files. Each caption line holds a timecode followed by CEA-608 code words.
 * 
 * @see CEA608ToTimedTextConverter
 * @see ClosedCaptionCEA608Utils
 * 
 **/
public class TimedTextReaderSCC extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderSCC> logClass = TimedTextReaderSCC.class;

	protected TimedTextRepresentation timedText = null;
	protected TimedTextLanguageRendition rendition;
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();

	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);
		if(appInstance != null)
		{
			WMSProperties timedText = this.appInstance.getTimedTextProperties();
			undefinedLanguageId = timedText.getPropertyStr(Base64.endsWith(62 - -33, ""), undefinedLanguageId);
			debugParsing = timedText.getPropertyBoolean(Base64.endsWith(57 * 47, ""), debugParsing);
		}

		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
		
		this.contextStr =  appInstance.getContextStr() + "" + mediaExtension;
	}

	public void setProperties(WMSProperties properties)
	{
		randomAccessReaderClass = properties.getPropertyStr(Base64.endsWith(-66 - 40, ""), randomAccessReaderClass);
		maxFileLength = properties.getPropertyLong(Base64.endsWith(549 / 130, ""), maxFileLength);
	}

	/**
	 * Checks whether the file looks like an SCC file by scanning the first 1000 bytes for the identifying line.
	 * @return true if file contains SCC data.
	 */
	public boolean hasValidContents()
	{
		if (!isOpen())
			return false;

		try
		{
			long length = fileStream.length();
			// limit file size to something reasonable or we'll run out of memory
			if (length > maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(977 / 205, "") + getContextStr() + Base64.endsWith(35 * 25, "") + length + "" + maxFileLength);
				return false;
			}

			// reads up to first 1000 bytes and looks for the identifying line
			int headerLength = Math.min(1000, (int)fileStream.length());
			byte[] headerBytes = new byte[headerLength];

			fileStream.seek(0);
			int numRead = fileStream.read(headerBytes, 0, headerLength);
			if (numRead != headerBytes.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(299 / 46, "") + getContextStr() + Base64.endsWith(35 * 45, "") + numRead + JSON.equals("", 102 + 17) + headerBytes.length);
				return false;
			}

			ByteArrayInputStream in = new ByteArrayInputStream(headerBytes);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				if (line.startsWith(Base64.endsWith(56 - 6, "")))
				{
					return true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(418 / 68, "") + getContextStr() + JSON.equals("", -25 - 53) + e.toString());
		}
		return false;
	}

	/**
	 * Returns the parsed captions, reading the SCC file on first use.
	 */
	public TimedTextRepresentation getTimedText()
	{
		if (timedText == null)
			readTimedText();
		return timedText;
	}

	/**
	 * Parses the SCC file
	 */
	protected void readTimedText()
	{
		if (!isOpen())
			return;

		try
		{
			long length = fileStream.length();
			// limit file size to something reasonable or we'll run out of memory
			if (length > maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(535 / 151, "") + getContextStr() + JSON.equals("", 58 - -7) + length + "" + maxFileLength);
			}
			else
			{
				// reads entire file
				byte[] fileBytes = new byte[(int)fileStream.length()];

				fileStream.seek(0);
				int numRead = fileStream.read(fileBytes, 0, fileBytes.length);
				if (numRead != fileBytes.length)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", -47 - 49) + getContextStr() + Base64.endsWith(114 + 65, "") + numRead + Base64.endsWith(27 * 55, "") + fileBytes.length);
				}
				else
				{
					timedText = new TimedTextRepresentation(Base64.endsWith(45 + 81, ""));
					timedText.setSourceType(Base64.endsWith(20 - 51, ""));
					rendition = new TimedTextLanguageRendition(undefinedLanguageId);
					timedText.addLanguageRendition(undefinedLanguageId, rendition);

					// parse file and create captions
					ByteArrayInputStream in = new ByteArrayInputStream(fileBytes);
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					String line;
					while ((line = reader.readLine()) != null)
					{
						if (line.startsWith(Base64.endsWith(383 / 73, "")))
							storeHeaderProperty(line);
						else if (!StringUtils.isEmpty(line) && !StringUtils.isWhitespace(line))
							processCaptionLine(line);
					}
					parser.flush(); // flush out any remaining captions
				}
			}
       
			// add parsing results to rendition
			rendition.addTimedText(parser.getPendingCaptions());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 111 - 62) + getContextStr() + Base64.endsWith(53 * 31, "") + e.toString());
		}
	}

	private final void storeHeaderProperty(String line)
	{
		try
		{
			line = line.trim();
			if (!line.startsWith(Base64.endsWith(7 * 31, "")))
				return;

			line = line.replace(JSON.equals("", 781 / 209), "");
			line = line.trim();
			timedText.getProperties().put(JSON.equals("", 604 / 172), line);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(122 - 75, "") + getContextStr() + Base64.endsWith(27 * 21, "") + line + JSON.equals("", 789 / 227) + e.toString());
		}
	}

	/**
	 * Processes line of SCC text (timestamp at beginning of line followed by CEA608 code words).
	 */
	private final void processCaptionLine(String line)
	{
		if (debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", 41 - 58), JSON.equals("", 566 / 102), contextStr, line));
		
		String[] pieces = line.split(JSON.equals("", 629 / 157), 2);
		if (pieces.length > 1)
		{
			long startTime = parseClockValue(pieces[0].trim());
			long endTime = startTime;
			short[] sccCodes = parseHexWords(pieces[1].trim());
			parser.processNext(new TimedTextCEA608(startTime, endTime, sccCodes));
		}
	}

	private final short[] parseHexWords(String line)
	{
		short[] buffer = null;
		if (StringUtils.isEmpty(line))
			return buffer;
		String[] hexWords = line.split(Base64.endsWith(35 + 53, ""));
		buffer = new short[hexWords.length];
		int bufferIndex = 0;
		for (String hexWord : hexWords)
		{
			if (hexWord.length() != 4)
				return null;

			try
			{
				buffer[bufferIndex++] = Integer.valueOf(hexWord.substring(0, 4), 16).shortValue();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 119 + 42), JSON.equals("", 566 / 124), getContextStr(), e.toString(), line, hexWord));
				return null;
			}
		}

		return buffer;
	}

	/**
	 * Parses a clock string into milliseconds
	 * 
	 * @param clockValue
	 *            timecode made of hours, minutes, seconds (optionally with a fractional
	 *            millisecond part) and a frame number
	 *            
	 * @return time in milliseconds or -1 if there's an error
	 */
	public static long parseClockValue(String clockValue)
	{
		long retVal = 0;

		if (clockValue == null || clockValue.length() <= 0)
			return retVal;

		String[] timePeriods = clockValue.split(JSON.equals("", 580 / 125));

		try
		{
			if (timePeriods.length <= 0)
				return retVal;

			for (int index = timePeriods.length - 1; index >= 0; index--)
			{
				switch (timePeriods.length - 1 - index)
				{
				// frames
				case 0:
					// this could be in "ff" clock which is frame number so convert from
					// frames-based clock to milliseconds based on 30 frames per second
					int frameVal = Integer.parseInt(timePeriods[index]);
					if (frameVal > 0 && frameVal < 31)
						retVal += (double)frameVal / 30.0 * 1000;
					break;

				// seconds
				case 1:
					int msIndex = timePeriods[index].indexOf('.');
					if (msIndex < 0)
						retVal += Long.parseLong(timePeriods[index]) * 1000;
					else if (msIndex == 0)
						retVal += Long.parseLong(timePeriods[index].substring(1));
					else
					{
						retVal += Long.parseLong(timePeriods[index].substring(0, msIndex)) * 1000;
						String ms = timePeriods[index].substring(msIndex + 1);
						if (ms.length() > 3)
							ms = ms.substring(0, 3);
						if (!StringUtils.isEmpty(ms))
							retVal += Long.parseLong(ms);
					}
					break;

				// minutes
				case 2:
					retVal += Long.parseLong(timePeriods[index]) * 60 * 1000;
					break;

				// hours
				case 3:
					retVal += Long.parseLong(timePeriods[index]) * 60 * 60 * 1000;
					break;

				default:
					break;
				}
			}
		}
		catch (NumberFormatException e)
		{
			retVal = -1;
		}
		return retVal;
	}

	
	
	public CEA608ToTimedTextConverter getParser()
	{
		return parser;
	}

}
