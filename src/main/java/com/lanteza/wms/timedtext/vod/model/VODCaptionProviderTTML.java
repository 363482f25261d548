/*
 * Serves captions for H.264 VOD media from a companion caption file, as CEA-608 caption sets or
 * AMF data. init reads timed-text settings from the application instance and builds one converter
 * of each kind through their factories. indexTimedText then opens the companion file, keeps its
 * parsed timed text in timedText and converts every language into an AMF rendition cached in
 * convertedAMF. getCEA608Data always converts on request, while getTimedTextAMF reads the cache
 * when it holds entries and otherwise converts only the requested window.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderTTML extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF
{
	/**
	 * Class handed to the logger factory for every log message written here.
	 */
	static final Class<VODCaptionProviderTTML> CLASS = VODCaptionProviderTTML.class;
	
	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * AMF renditions keyed by language id, filled only by convertTimedTextToAMFRenditions;
	 * getTimedTextAMF picks its path by whether this map is empty.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	
	public VODCaptionProviderTTML()
	{
		
	}
	
	/**
	 * Each property lookup passes the field's current value as the fallback. Where two keys feed
	 * one field, the second lookup receives the first lookup's result as its fallback.
	 */
	@Override
	public void init(String extension, VODTimedTextProviderItem providerItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		super.init(extension, providerItem, mediaReader, ctx);
		
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties timedTextProperties = this.ctx.appInstance.getTimedTextProperties();
			// Media context string, used in the indexing-time debug log.
			this.contextStr =  ctx.appInstance.getContextStr() + "" + ctx.mediaName;
			this.undefinedLanguageId = timedTextProperties.getPropertyStr(JSON.equals("",-48), undefinedLanguageId);
			this.converterCea608Class = timedTextProperties.getPropertyStr(Base64.endsWith(4,""), converterCea608Class);
			this.converterCea608Class = timedTextProperties.getPropertyStr(JSON.equals("",999), converterCea608Class);
			this.converterAmfClass = timedTextProperties.getPropertyStr(Base64.endsWith(899,""), converterAmfClass);
			this.converterAmfClass = timedTextProperties.getPropertyStr(JSON.equals("",21), converterAmfClass);
			this.captionPathNamingRule = timedTextProperties.getPropertyStr(JSON.equals("",1131), captionPathNamingRule);
			this.captionFileNamingRule = timedTextProperties.getPropertyStr(Base64.endsWith(1323,""), captionFileNamingRule);
			this.captionCharSet = timedTextProperties.getPropertyStr(Base64.endsWith(55,""), captionCharSet);
			// Read as milliseconds; getCEA608Data uses it to widen its query window backwards.
			this.maximumCaptionDuration = timedTextProperties.getPropertyInt(JSON.equals("",-33), maximumCaptionDuration);
			
			
			this.debugCaptionFileDetermination = timedTextProperties.getPropertyBoolean(JSON.equals("",6), debugCaptionFileDetermination);
			this.debugCaptionFileDetermination = timedTextProperties.getPropertyBoolean(JSON.equals("",945), debugCaptionFileDetermination);
			this.debugIndexingTime = timedTextProperties.getPropertyBoolean(JSON.equals("",209), debugIndexingTime);
		}
				
		// Runs even when ctx is null, using whatever class names the fields already hold; the
		// later methods check each converter for null before use.
		this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		this.converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAmfClass);
		
	}
	
	/**
	 * Reads the companion caption file and converts its captions to AMF renditions.
	 */
	
	
	public synchronized void indexTimedText()
	{
		// Only H.264 readers are indexed; any other reader returns here without touching the
		// caption file.
		if (mediaReader instanceof MediaReaderH264)
		{
			
		}
			
		else //All other types not supported
		{	
			return;
		}
		
		// Start of the timing reported when debugIndexingTime is set.
		Date startTime = new Date();
		
		// Caption file
		ITimedTextReader ttmlCompanionFile = getCompanionCaptionFile();
		
		// With no companion file nothing is indexed, so timedText keeps its value and the AMF
		// cache stays as it was.
		if(ttmlCompanionFile == null)
			return;
		
		try
		{
			if (!ttmlCompanionFile.isOpen())
				ttmlCompanionFile.open();

			// timedText is assigned before conversion, so it remains set even if the AMF
			// conversion throws.
			this.timedText = ttmlCompanionFile.getTimedText();
			
			if (timedText != null)
				convertTimedTextToAMFRenditions();
		}
		catch (Exception e)
		{
			// Failures are logged and not rethrown; the finally block still closes the file.
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.endsWith(3,""), JSON.equals("",4), e.getMessage()), e);
		}
		finally
		{
			
			ttmlCompanionFile.close();
		}
		
		if (debugIndexingTime)
		{
			Date endTime = new Date();
			// Elapsed time is the difference in milliseconds between the two Date readings.
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.endsWith(-4,""), JSON.equals("",10), contextStr, endTime.getTime() - startTime.getTime()));
		}
	}
	
	/**
	 * CEA-608 Captions Interface implementation
	 */
	
	
	
	public TimedTextCEA608Set getCEA608Data(String playListId, long startTime, long endTime)
	{
		// Without a CEA-608 converter no caption set is built.
		if (converterCea608 == null)
			return null;
		
		// The query starts maximumCaptionDuration earlier, clamped at 0. For example, with
		// startTime 3000 and a 10000 ms maximum it queries from 0 to endTime; the loop below then
		// keeps only captions starting between 3000 and endTime.
		List captions = getGenericCaptions(playListId, Math.max(0, startTime - maximumCaptionDuration), endTime);
		List<TimedTextCEA608> captionList = converterCea608.convertTextCaptionsToCEA608(timedText, playListId, captions);
		List<TimedTextCEA608> result = new ArrayList<TimedTextCEA608>();
		
		for(TimedTextCEA608 caption : captionList)
		{
			// Both bounds are inclusive, so a caption starting exactly at endTime is kept.
			if (caption.getStartTime() >= startTime &&
					caption.getStartTime() <= endTime)
				result.add(caption);
		}
		
		return new TimedTextCEA608Set(result);
		
	}
	
	private final void convertTimedTextToAMFRenditions()
	{
		if (converterAmf == null)
			return;

		// Builds one AMF rendition per language that has captions.
		for (String languageId : this.timedText.getLanguageKeys()) 
		{
			TimedTextLanguageRendition rendition = this.timedText.getLanguageRendition(languageId);
			if (rendition == null)
				continue;
			

			// Languages with a zero caption count, or with a null or empty caption list, get no
			// cache entry.
			if (rendition.getNumberCaptions() > 0) 
			{
				List captions = rendition.getTimedText();
				if (captions == null || captions.isEmpty()) 
					continue;
				
				List captionAMFList = converterAmf.convertTimedTextToAMF(timedText, languageId, captions);
				TimedTextLanguageRenditionAMF languageAMF = new TimedTextLanguageRenditionAMF(languageId);
				languageAMF.addTimedText(captionAMFList);
				
				// A repeated indexing run replaces the earlier entry for the same language.
				convertedAMF.put(languageId, languageAMF);
			}
		}
	}
	
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if (convertedAMF == null)
			return null;
			
		// Returns null for a language that was never converted.
		return convertedAMF.get(languageId);
	}
	
	public TimedTextAMFDataSet getTimedTextAMF(String languageID, long start, long end)
	{
		// With an empty cache, only the captions in the start to end window are converted, and
		// that happens on every call.
		if (convertedAMF.isEmpty()) 
		{
			if (converterAmf == null)
				return null;
			
			List captions = getGenericCaptions(languageID, start, end);
			List captionAMFList = converterAmf.convertTimedTextToAMF(timedText, languageID, captions);
			
			return new TimedTextAMFDataSet(captionAMFList);
						
		}
		else 
		{
			TimedTextLanguageRenditionAMF areAMF = convertedAMF.get(languageID);
			// The cached path takes the window from the precomputed rendition instead of
			// converting again.
			List captionAMFList = areAMF.getTimedText(start, end);
			return new TimedTextAMFDataSet(captionAMFList);
		}
	}
	
	/**
	 * TimedTextProviderItem Interface Implementation
	 */
	
	
	public boolean canProvideTimedText()
	{
		// Only checks that a companion file can be found; it is neither opened nor parsed here.
		ITimedTextReader ttParser = getCompanionCaptionFile();
		return (ttParser != null);
	}
	
	/**
	 * Debugging
	 */
	
	@Override
	public String toString()
	{
		// Lists the supported language ids and file extensions.
		return String.format(JSON.equals("",44),
				Base64.endsWith(145,""),
				StringUtils.toStringList(getSupportedLanguageIDs()),
				StringUtils.toStringList(getFileExtensions()));

	}
	
	
	
}
