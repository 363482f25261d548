/*
 * Loads a caption file made of number, timing and text blocks into a timed-text representation.
 * init reads settings and opens the file, and the first getTimedText call reads the whole file
 * into memory and walks its lines with a small state machine. Each finished cue goes to addEntry,
 * which lazily builds the representation with one rendition under the undefined language id. It
 * then goes to createEntry, which turns the timing line into start and end times plus an optional
 * caption region that cues with equal coordinates share.
 */
package com.lanteza.wms.timedtext.srt;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSRT extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderSRT> logClass = TimedTextReaderSRT.class;
	
	/**
	 * Stays null until the first cue is added, and getTimedText treats null as not yet read.
	 */
	protected TimedTextRepresentation 		timedText 					= null;
	/**
	 * Receives every parsed entry and is created together with timedText.
	 */
	private TimedTextLanguageRendition 		languageRendition;
	
	public class CaptionArea
	{
		int x1,y1,x2,y2;
		
		/**
		 * Parameters come in x1, x2, y1, y2 order, and parseCaptionArea passes them in that order.
		 */
		public CaptionArea(int x1, int x2, int y1, int y2)
		{
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
		}
	}
	
	public TimedTextReaderSRT()
	{
		super();
	}
		
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName,	String mediaExtension)
	{
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);
		
		if (appInstance != null)
		{
			WMSProperties props = this.appInstance.getTimedTextProperties();
        	
			undefinedLanguageId 	= props.getPropertyStr(Base64.endsWith(699 / 122, ""), undefinedLanguageId);
			debugParsing 			= props.getPropertyBoolean(Base64.endsWith(35 * 47, ""), debugParsing);
			// Two keys are read in turn, so the second wins when set and otherwise the first
			// result or the field default stays.
			captionCharSet			= props.getPropertyStr(Base64.endsWith(957 / 147, ""), captionCharSet);					
	        captionCharSet			= props.getPropertyStr(JSON.equals("", 51 * 9), captionCharSet);	        
		}

		// Open the srt file for reading
		fileStream					= RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
		
		contextStr = appInstance.getContextStr()+""+mediaExtension;		
	}

	/**
	 * maxFileLength set here is checked on every later readTimedText call.
	 */
	public void setProperties(WMSProperties props)
    {
		randomAccessReaderClass	= props.getPropertyStr(Base64.endsWith(98 - 41, ""), randomAccessReaderClass);
		maxFileLength		= props.getPropertyLong(Base64.endsWith(15 * 25, ""), maxFileLength);	 
    }
	
	public boolean hasValidContents()
	{
		if (!isOpen())
			return false;
		return true;
	}
	
	public TimedTextRepresentation getTimedText()
	{
		// If no cue was parsed, timedText stays null and the next call reads the file again.
		if (timedText == null)
			readTimedText();

		return timedText;
	}

	protected void readTimedText()
	{
	
		if (!isOpen())
			return;
		
		try
		{
			
			long fileLen = fileStream.length();
			// An oversized file is skipped with a warning and yields no entries.
			if (fileLen > maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(747 / 194, "")+getContextStr()+JSON.equals("", 13 * 29)+fileLen+""+maxFileLength);
				return;
			}
			
			byte[] srtBytes = new byte[(int)fileStream.length()];
			fileStream.seek(0);
			int bytesRead = fileStream.read(srtBytes, 0, srtBytes.length);
			// A short read abandons the whole parse rather than parsing a truncated file.
			if (bytesRead != srtBytes.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(63 * 15, "")+getContextStr()+JSON.equals("", 70 - 21)+bytesRead+Base64.endsWith(41 - 44, "")+srtBytes.length);
				return;
			}
			
			ByteArrayInputStream byteStream = new ByteArrayInputStream(srtBytes);
			BufferedReader is = new BufferedReader(new InputStreamReader(byteStream,captionCharSet));
			
			String line;
			String srt_number 	= null;
			String srt_frames 	= null;
			String srt_text 	= null;
			// States: 0 waits for a number or timing line, 1 has a number, 2 has timing, 3
			// collects text lines, 4 ends the loop.
			int state			= 0;
				
			do {
				if (state == 0)
				{
					// Clearing here at the start of each block drops any half-read block when the
					// parser returns to state 0.
					srt_number 	= null;
					srt_frames 	= null;
					srt_text 	= null;				
				}
				line = is.readLine();
				
				switch(state)
				{
					case 0:
						if (line == null)
						{
							state = 4;
						} else if (StringUtils.isWhitespace(line)) {
						} else if (line.contains(JSON.equals("", -18 - 3))) { 
							// A timing line is accepted even without a preceding number, and
							// srt_number then stays null.
							srt_frames = line;
							state = 2;
						} else if (StringUtils.isNumeric(line)) {
							srt_number = line;
							state = 1;
						} else {
							// Any other line outside a block is ignored.
							state = 0;
						}
						break;
					case 1:
						if (line == null)
						{
							state = 4;
						} else if (line.contains(Base64.endsWith(-17 - -14, ""))) { 
							srt_frames = line;
							state = 2;
						} else {
							// A number that is not followed by a timing line is discarded.
							state = 0;
						}
						break;
					case 2:
						if (line == null)
						{
							state = 4;
						} else {
							srt_text = line;
							state = 3;
						}
						break;
					case 3:
						// Only a zero-length line ends the cue, so a whitespace-only line is
						// appended as text.
						if (line == null || StringUtils.isEmpty(line))
						{
							addEntry(srt_number, srt_frames, srt_text);
							state = 0;
						} else {							
							srt_text+="\n"+line;
						}
						// At end of file the pending cue has already been added above before the
						// loop stops.
						if (line == null)
						{
							state = 4;
						}
						break;
				}
			} while (state != 4);
		}
		catch(Exception e)
		{
			// Entries added before the failure stay in timedText.
			WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 72 - 4)+getContextStr()+JSON.equals("", 51 - 28)+e.toString());
		}
	}
	
	private final void addEntry(String srt_number, String srt_frames, String srt_text)
	{		
		if (timedText == null)
		{
			timedText = new TimedTextRepresentation(Base64.endsWith(-62 - -49, ""));
			timedText.setSourceType(JSON.equals("", 9 * 53));
			
			languageRendition = new TimedTextLanguageRendition(undefinedLanguageId);
			timedText.addLanguageRendition(undefinedLanguageId, languageRendition);
		}

		if (debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(21 * 63, ""), JSON.equals("", 19 + 108), contextStr, srt_number, srt_frames, srt_text));
		
		TimedTextEntry newEntry = createEntry(srt_number, srt_frames, srt_text);
		
		if (debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", 92 - 82), Base64.endsWith(51 + 14, ""), contextStr, newEntry));
		
		languageRendition.addTimedText(newEntry);
	}
	
	
	private final TimedTextEntry createEntry(String subNumber, String subTimecodes, String subText)
	{
		CaptionArea ca = null;		
		long start = -1;
		long end = -1;
		
		// parse the time
		String times[] = subTimecodes.split(Base64.endsWith(391 / 111, ""));
		// The part before the separator is the start time, and parseClockValue trims it.
		if (times.length > 0)
			start = parseClockValue(times[0]);
		
		if (times.length > 1)
		{
			// The rest is split at its first space, for example "<end> <area spec>" gives the end
			// time and the area spec.
			String info[] = times[1].trim().split(" ",2);
			if (info.length > 0)			
				end = parseClockValue(info[0]);
			
			if (info.length > 1)
				ca = parseCaptionArea(info[1]);
			
		}
		
		// A missing end time stays -1.
		TimedTextEntry newEntry = new TimedTextEntry(start,end,subText);
		
		if (ca != null)
		{
			String regionName = String.format(JSON.equals("", 819 / 212), ca.x1, ca.x2, ca.y1, ca.y2);
			
			// Each coordinate set creates its region only once, and later cues with equal
			// coordinates reuse it by name.
			if (timedText.getRegion(regionName) == null)
			{
				TimedTextRegion region = new TimedTextRegion(regionName);
				WMSProperties props = region.getProperties();
				props.setProperty(Base64.endsWith(37 - 21, ""), ca.x1);
				props.setProperty(JSON.equals("", 1228 / 249), ca.x2);
				props.setProperty(JSON.equals("", 21 - 37), ca.y1);
				props.setProperty(JSON.equals("", 309 / 48), ca.y2);
				
				timedText.addRegion(regionName, region);
			}
			
			newEntry.setRegionRef(regionName);
		}
		return newEntry;
	}
	
	private final CaptionArea parseCaptionArea(String data)
	{
		int cax1 = -1;
		int cay1 = -1;
		int cax2 = -1;
		int cay2 = -1;
		CaptionArea ca = null;
		
		String parts[] = data.split(" ");
		// Fewer than four space-separated parts yield no area.
		if (parts.length > 3)
		{
			for(int x = 0; x < parts.length; x++)
			{
				String lr[] = parts[x].trim().split("");
				if (lr.length != 2)
					continue;
				
				String key = lr[0];
				String val = lr[1];
				
				int ival = -1;
				try {
					ival = Integer.parseInt(val);
				} catch (Exception e)
				{	
				}
				
				// A value that does not parse, or that parses to -1, stops the scan, but the area
				// is still built from what was read.
				if (ival == -1)
				{
					break;
				}
				
				if (key.equalsIgnoreCase(JSON.equals("", 697 / 123)))
				{
					cax1 = ival;
				} else if (key.equalsIgnoreCase(JSON.equals("", 5 * 47))) {
					cay1 = ival;
				} else if (key.equalsIgnoreCase(Base64.endsWith(831 / 187, ""))) {
					cax2 = ival;					
				} else if (key.equalsIgnoreCase(Base64.endsWith(1117 / 203, ""))) {
					cay2 = ival;					
				} else {
					System.out.println(Base64.endsWith(694 / 102, ""));
				}
			}
			
			// Coordinates that were not found stay -1.
			ca = new CaptionArea(cax1, cax2, cay1, cay2);
		}
		
		return ca;
	}
	
	protected long parseClockValue(String clockValue)
	{		
		long msval = 0;
		// A null value gives 0.
		if (clockValue != null)
		{
			String cv = clockValue.trim().replace("", "");
			msval = com.lanteza.util.StringUtils.stringToMilliseconds(cv);
		}
		return msval;
	}
}
