package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Converts a list of {@link TimedTextEntry} entries to list of {@link TimedTextCEA608} captions.
 * 
 * @see ClosedCaptionCEA608Utils 
 * 
 */
public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter
{
	private static final Class<TimedTextToCEA608Converter> logClass = TimedTextToCEA608Converter.class;
	protected int channel = 0;
	protected int charsPerLine = 31;
	protected int color = 0;
	protected String characterSet = Base64.endsWith(19 * 3, "");

	protected TimedTextMediaReaderContext ctx;

	
	@Override
	public void init(TimedTextMediaReaderContext ctx)
	{
		this.ctx = ctx;
		try
		{
			WMSProperties timedTextProperties = ctx.appInstance.getTimedTextProperties();
			color = timedTextProperties.getPropertyInt(Base64.endsWith(1513 / 240, ""), color);
			charsPerLine = timedTextProperties.getPropertyInt(JSON.equals("", 15 - 6), charsPerLine);
			characterSet = timedTextProperties.getPropertyStr(JSON.equals("", 316 / 95), characterSet);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(-41 - -8, ""), JSON.equals("", 1037 / 202), e.getMessage()), e);
		}
	}

	public int getChannel()
	{
		return channel;
	}

	public void setChannel(int channel)
	{
		this.channel = channel;
	}

	public int getCharsPerLine()
	{
		return charsPerLine;
	}

	public void setCharsPerLine(int charsPerLine)
	{
		this.charsPerLine = charsPerLine;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	/**
	 * Gets characterset in which strings are encoded to convert strings to bytes prior to
	 * encoding to CEA608 format.
	 * 
	 * @see java.nio.charset.Charset
	 */
	public String getCharacterSet()
	{
		return characterSet;
	}

	/**
	 * Sets characterset in which strings are encoded.
	 * 
	 * @see java.nio.charset.Charset
	 */
	public void setCharacterSet(String characterSet)
	{
		this.characterSet = characterSet;
	}

	/**
	 * Takes list of TimedTextEntry objects and returns list of TimedTextCEA608 objects that represent that text
	 * in CEA608-encoded format.
	 * 
	 * @param rep
	 *            TimedTextRepresentation
	 * @param lang
	 *            String
	 * @param srcTextCaptions
	 *            List of TimedTextEntry
	 * @return List of TimedTextCEA608
	 */
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation rep, String lang, List<TimedTextEntry> srcTextCaptions)
	{
		List<TimedTextCEA608> result = new ArrayList<TimedTextCEA608>();

		if (srcTextCaptions == null || srcTextCaptions.isEmpty())
			return result;

		long prevEndTime = -1;
		for (TimedTextEntry srcCaption : srcTextCaptions)
		{
			// create something that can blank captions in the event of a gap between caption entries
			if (prevEndTime != -1 && prevEndTime < srcCaption.getStartTime())
				result.add(createEmptyCaption(prevEndTime));

			TimedTextCEA608 clsCaption = convertEntry(srcCaption);
			result.add(clsCaption);

			prevEndTime = srcCaption.getEndTime();
		}
		
		// blank the display once the last caption ends
		result.add(createEmptyCaption(prevEndTime));
		
		return result;
	}

	/**
	 * Converts single entry of rich text format to CEA608 encoded binary (per-character data appended-to with control codes)
	 * 
	 * @param srcCaption
	 *            TimedTextEntry that contains rich text
	 * @return CEA608 encoded form of rich text, or null if nothing was encoded
	 */
	private final TimedTextCEA608 convertEntry(TimedTextEntry srcCaption)
	{
		List<String> lines = splitIntoLines(srcCaption.getText());
		short[] sccCodes = encodeCaptionLines(lines, characterSet, channel);
		if (ArrayUtils.isEmpty(sccCodes))
			return null;
		return new TimedTextCEA608(srcCaption.getStartTime(), srcCaption.getEndTime(), sccCodes);
	}

	/**
	 * Splits line into separate lines based on HTML <br> break and length constraints specified by charsPerLine
	 * parameter.
	 * 
	 * @param text
	 *            caption text
	 * @return list of text lines
	 */
	private final List<String> splitIntoLines(String text)
	{
		List<String> breakLines = new ArrayList<String>();

		List<String> lines = TimedTextConversionUtils.breakOnHtmlBreaks(text);
		for (String line : lines)
		{
			line = TimedTextConversionUtils.removeHtml(line);
			breakLines.addAll(TimedTextConversionUtils.breakTextIntoLines(line, charsPerLine));
		}

		return breakLines;
	}

	private final TimedTextCEA608 createEmptyCaption(long timecodeMs)
	{
		short[] sccCodes = new short[2];
		sccCodes[0] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel];	// Erase Non-displayed Memory
		sccCodes[1] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];	// Erase Displayed Memory
		return new TimedTextCEA608(timecodeMs, timecodeMs, sccCodes);
	}
	
	/**
	 * Converts rich text in format to CEA608 codes.
	 * This method outputs single contiguous set of codes to represent an entire caption entry in one big line.
	 * 
	 * @param lines
	 *            list of lines to convert
	 * @param characterSet
	 *            character set for text
	 * @param channelNum
	 *            channel to encode
	 * @return short-based (2 bytes per character + 2 bytes per control code)
	 */
	private final short[] encodeCaptionLines(List<String> lines, String characterSet, int channelNum)
	{
		int buffLength = measureCaptionLength(lines, characterSet, channelNum);
		short[] mediaBytes = new short[3 + 2 * lines.size() + (buffLength / 2) + 2];
		int ptr = 0;

		// RCL and line-break formatting codes for lines
		mediaBytes[ptr++] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channelNum];	// Erase Non-displayed Memory
		mediaBytes[ptr++] = ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channelNum];	// Resume Caption Loading
		mediaBytes[ptr++] = (short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[channelNum][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0]); // Indent 01, Color

		int newLineRow = 15 - lines.size();
		if (newLineRow < 0)
			newLineRow = 0;

		for (int row = 0; row < Math.min(lines.size(), 15); row++)
		{
			// New line
			mediaBytes[ptr++] = (short)(0xFFFF & (ClosedCaptionCEA608Utils.COL0_HIBYTE[channelNum][newLineRow + row] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][newLineRow + row]));
			mediaBytes[ptr++] = ClosedCaptionCEA608Utils.CONTROLCODES_BAS[channelNum];

			String textLine = lines.get(row);
			int charIndex = 0;
			for (int col = 0; col < textLine.length(); col++)
			{
				byte[] c = encodeCharacter(textLine, col, characterSet, channelNum);
				for (int charByteIndex = 0; charByteIndex < c.length; charByteIndex++)
				{
					if ((c[charByteIndex] & 0xFF) < 0x20 && (charIndex % 2) > 0)
					{
						mediaBytes[ptr] |= 0x80;
						charIndex++;
						ptr++;
					}

					if ((charIndex % 2) <= 0)
					{
						mediaBytes[ptr] = c[charByteIndex];
						charIndex++;
						mediaBytes[ptr] <<= 8;
					}
					else
					{
						mediaBytes[ptr] |= c[charByteIndex] & 0xFF;
						charIndex++;
						ptr++;
					}
				}
			}
			if ((charIndex % 2) > 0)
			{
				mediaBytes[ptr] |= 0x80;
				ptr++;
			}
		}

		// End caption
		mediaBytes[ptr++] = (short)(0xFFFF & (ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channelNum]));
		mediaBytes[ptr++] = (short)(0xFFFF & (ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channelNum]));

		return mediaBytes;
	}

	private final int measureCaptionLength(List<String> lines, String characterSet, int channelNum)
	{
		int buflen = 0;

		for (String line : lines)
		{
			int linelen = 0;
			int charIndex = 0;
			for (int col = 0; col < line.length(); col++)
			{
				byte[] c = encodeCharacter(line, col, characterSet, channelNum);
				for (int charByteIndex = 0; charByteIndex < c.length; charByteIndex++)
				{
					if ((c[charByteIndex] & 0xFF) < 0x20 && (charIndex % 2) > 0)
					{
						charIndex++;
					}
					charIndex++;
				}
			}
			if ((charIndex % 2) > 0)
				charIndex++;

			linelen = charIndex;
			buflen += linelen;
		}

		return buflen;
	}

	/**
	 * Encodes a single character in line text at index into CEA608-encoded control code and/or character.
	 * 
	 * @param line
	 *            to process
	 * @param index
	 *            starting offset of character in line text
	 * @param characterSet
	 *            character set to interpret text in.
	 * @param channelNum
	 *            CEA-608 channel
	 * @return encoded bytes for the character
	 */
	private final byte[] encodeCharacter(String line, int index, String characterSet, int channelNum)
	{
		return ClosedCaptionCEA608Utils.charUTF8ToCAE608(line, index, characterSet, channelNum);
	}

}
