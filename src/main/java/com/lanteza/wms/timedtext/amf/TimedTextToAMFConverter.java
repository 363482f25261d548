/*
 * Default converter: reads its settings from the application's timed text properties, then turns
 * each timed text entry into an AMF caption with markup stripped. Optionally it inserts erase
 * markers into gaps between captions and after the last one. Output follows the input order;
 * entries are not sorted here.
 */
package com.lanteza.wms.timedtext.amf;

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

public class TimedTextToAMFConverter implements ITimedTextAMFConverter 
{
	private static final Class<TimedTextToAMFConverter> logClass = TimedTextToAMFConverter.class;

	protected TimedTextMediaReaderContext ctx;
	protected String textTrackType = JSON.equals("",1512/233);
	/**
	 * Each of these defaults stays in force when its property is absent or reading the properties
	 * fails.
	 */
	protected int       defaultTrackIndex      = 99;
	protected boolean   insertErases     	   = true;
	/**
	 * Added to an entry's start time to give an end when the entry has no positive duration.
	 */
	protected int		maximumCaptionDuration = 10000;

	public void init(TimedTextMediaReaderContext ctx)
	{
		this.ctx = ctx;

		// If reading throws, for example because the context or application instance is null,
		// settings read before the failure keep their new values and the rest keep their defaults.
		try
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();

			textTrackType = props.getPropertyStr(Base64.endsWith(122-38,""), textTrackType);
			defaultTrackIndex = props.getPropertyInt(Base64.endsWith(75-14,""), defaultTrackIndex);
			maximumCaptionDuration = props.getPropertyInt(Base64.endsWith(98+78,""), maximumCaptionDuration);

	    	insertErases = props.getPropertyBoolean(Base64.endsWith(33*21,""), insertErases);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("",49*49), Base64.endsWith(101+92,""), e.getMessage()), e);
		}

	}

	public int getMaximumCaptionDuration()
	{
		return maximumCaptionDuration;
	}

	public void setMaximumCaptionDuration(int maximumCaptionDuration)
	{
		this.maximumCaptionDuration = maximumCaptionDuration;
	}

	public boolean shouldInsertErases()
	{
		return insertErases;
	}

	public void setInsertErases(boolean insertErases)
	{
		this.insertErases = insertErases;
	}

	/**
	 * Example with erases on: entries 0–2000, 2000–5000 and 7000–9000 give caption, caption (no
	 * erase, since 2000 is not below 2000), erase at 5000, caption, erase at 9000. An empty list
	 * with erases on yields a single erase at -1, because `previousEndTime` is never updated.
	 */
	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation trackRep,
			String languageID, List<TimedTextEntry> timedTextEntries)
	{
		List<TimedTextAMF> colCaptions = new ArrayList<TimedTextAMF>();
		
		long previousEndTime = -1;
		
		for (TimedTextEntry ttentry : timedTextEntries)
		{
			// insert an erase before the current caption if the previous caption ended before it starts
			if (insertErases && (previousEndTime != -1) && (previousEndTime < ttentry.getStartTime()))
			{
				TimedTextAMF captionErase = createEraseAMF(previousEndTime, languageID);
				colCaptions.add(captionErase);
			}
			
			TimedTextAMF caption = createCaptionAMF(trackRep, languageID, ttentry);
			colCaptions.add(caption);
			
			// Uses the caption's end time, which `createCaptionAMF` may have extended. The gap
			// check for the next entry therefore compares against the padded end.
			previousEndTime = caption.getEndTime();
		}
		
		// add an erase for the final entry
		if (insertErases)
		{
			TimedTextAMF captionErase = createEraseAMF(previousEndTime, languageID);
			colCaptions.add(captionErase);
		}
		
		return colCaptions;
	}

	private final TimedTextAMF createEraseAMF(long startTime, String languageID)
	{
		// An erase carries a single space as text and has zero length at `startTime`.
		return new TimedTextAMF(startTime, " ", textTrackType, languageID, TimedTextAMF.TYPE_ERASE);
	}
	
	private final TimedTextAMF createCaptionAMF(TimedTextRepresentation trackRep, String languageID, TimedTextEntry ttentry)
	{
		String captionText = ttentry.getText();
		// Break markup becomes newlines before the remaining markup is removed, so line breaks are
		// kept as plain characters.
		captionText = TimedTextConversionUtils.replaceHtmlBreaks(captionText, "\n");
		captionText = TimedTextConversionUtils.removeHtml(captionText);

		long endTime = ttentry.getEndTime();

		// if there is no shown duration, then add one
        if (endTime <= ttentry.getStartTime())
        	endTime = ttentry.getStartTime() + maximumCaptionDuration;

		TimedTextAMF caption = new TimedTextAMF(ttentry.getStartTime(), endTime, captionText, textTrackType, languageID);
		
		return caption;
	}



	
}
