/*
 * Base for video-on-demand timed-text providers. init stores the provider item, media reader and
 * media context, and subclasses fill the shared timedText representation that the language lookups
 * read. It also finds a companion caption file lazily: getCompanionCaptionFile runs
 * determineCaptionFile once. That method expands the path and file naming rules with values from
 * the application instance and context, then tries each supported file extension through
 * TimedTextReaderFactory. The result is cached in captionFile and guarded by
 * determinedCaptionFile, and init must run first because ctx and item come from it.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class VODTimedTextProviderBase implements IVODTimedTextProvider {

	static final Class<VODTimedTextProviderBase> logClass = VODTimedTextProviderBase.class;
	protected String name;
	protected VODTimedTextProviderItem item;
	protected IMediaReader mediaReader;
	protected String sourceType;
	protected TimedTextMediaReaderContext ctx;
	
	protected String converterCea608Class = Base64.endsWith(1282 / 215, "");
	protected String converterAmfClass = Base64.endsWith(47 * 43, "");

	/**
	 * Three-letter ISO language code of the JVM's default locale, for example "eng" for an English
	 * locale.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected TimedTextRepresentation timedText = new TimedTextRepresentation(JSON.equals("", 1083 / 237));
	protected int maximumCaptionDuration = 10000;

	/**
	 * Marks that the lookup has already run, so a lookup that found nothing is cached as a null
	 * captionFile rather than being repeated.
	 */
	protected boolean determinedCaptionFile = false;
	protected ITimedTextReader captionFile = null;

	protected String captionPathNamingRule = Base64.endsWith(26 + 91, "");
	protected String captionFileNamingRule = JSON.equals("", 33 * 49);
	protected String captionCharSet = Base64.endsWith(-66 - 53, "");
	protected String contextStr = "";
	
	protected boolean debugCaptionFileDetermination = false;
	protected boolean debugParsing = false;
	protected boolean debugIndexingTime = false;
	
	
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		this.name = name;
		this.item = item;
		this.mediaReader = mediaReader;
		this.sourceType = item.getSourceType();
		this.ctx = ctx;
	}

	/**
	 * Synchronized on this provider, like getTimedTextRepresentation, so the lookup reads
	 * timedText under the same lock that guards the field's accessor; returns null if no
	 * representation is set.
	 */
	public synchronized TimedTextLanguageRendition getLanguageRendition(String languageId)
	{
		if (timedText == null)
			return null;
		return timedText.getLanguageRendition(languageId);
	}

	public synchronized TimedTextRepresentation getTimedTextRepresentation()
	{
		return timedText;
	}

	/**
	 * Unknown languages and a missing representation both count as zero captions.
	 */
	public int getNumberCaptions(String languageId)
	{
		TimedTextLanguageRendition timedTextLanguageRendition = getLanguageRendition(languageId);
		if (timedTextLanguageRendition == null)
			return 0;
		return timedTextLanguageRendition.getNumberCaptions();
	}

	public List<String> getFileExtensions()
	{
		return item.getFileExtensions();
	}
	
	/**
	 * Copies the representation's keys into a new list, so callers can change the result without
	 * touching the representation; gives an empty list when there is no representation or no keys.
	 */
	public List<String> getSupportedLanguageIDs()
	{
		List<String> languageKeys = new ArrayList<String>();
		if (timedText == null)
			return languageKeys;
		
		List<String> rkeys = timedText.getLanguageKeys();
		
		if (!CollectionUtils.isEmpty(rkeys))
			languageKeys.addAll(rkeys);
		return languageKeys;
	}

	public boolean supportsLanguage(String languageId)
	{
		if (timedText == null)
			return false;
		return (timedText.getLanguageRendition(languageId) != null);
	}

	/**
	 * True when this provider object is an instance of the given class or interface; a null type
	 * gives false.
	 */
	public boolean supportsInterface(Class<?> interfaceClass)
	{
		if (interfaceClass == null)
			return false;

		return interfaceClass.isInstance(this);
	}
	
	public String getSourceType()
	{
		return sourceType;
	}
	
	public String getName()
	{
		return name;
	}

	/**
	 * Every field must be present, and empty strings count as missing, so a context lacking, say,
	 * mediaExtension makes caption file lookup give up.
	 */
	protected boolean isContextValid(TimedTextMediaReaderContext ctx)
	{
		if (ctx == null || ctx.appInstance == null || StringUtils.isEmpty(ctx.mediaName) || StringUtils.isEmpty(ctx.mediaExtension) || StringUtils.isEmpty(ctx.basePath) || StringUtils.isEmpty(ctx.randomAccessReaderClass))
			return false;
		return true;
	}

	/**
	 * Returns an empty list rather than null for an unknown language, so callers can iterate the
	 * result directly.
	 */
	protected List<TimedTextEntry> getGenericCaptions(String languageId, long startTime, long endTime)
	{
		TimedTextLanguageRendition timedTextLanguageRendition = getLanguageRendition(languageId);
		if (timedTextLanguageRendition == null)
			return new ArrayList<TimedTextEntry>();
		return timedTextLanguageRendition.getTimedText(startTime, endTime);
	}

	protected TimedTextEntry getGenericCaption(String languageId, long time)
	{
		TimedTextLanguageRendition timedTextLanguageRendition = getLanguageRendition(languageId);
		if (timedTextLanguageRendition == null)
			return null;
		return timedTextLanguageRendition.getTimedText(time);
	}

	/**
	 * Only the first call does the file search; later calls return the cached result, even when it
	 * is null.
	 */
	protected ITimedTextReader getCompanionCaptionFile()
	{
		if (!determinedCaptionFile)
			determineCaptionFile();
		
		return captionFile;
	}
	
	protected void	determineCaptionFile()
	{
		String rCaptionPathNamingRule = captionPathNamingRule;
		String rCaptionFileNamingRule = captionFileNamingRule;
		List<String> rFileExtensions = getFileExtensions();

		// Set before the context is checked, so an invalid context is also remembered as "no
		// caption file".
		determinedCaptionFile = true;

		if ((ctx == null) || !isContextValid(ctx))
		{
			captionFile = null;
			return;
		}

		// setup defaults
		ITimedTextReader foundCaptionFile = null;
		String mediaName = ctx.mediaName;
		String captionFileName = "";

		int dotIndex = mediaName.lastIndexOf("");
		if (dotIndex != -1)
		{
			if (dotIndex > 0)
				mediaName = mediaName.substring(0, dotIndex);
		}

		IApplicationInstance appInstance = ctx.appInstance;

		// Placeholder values for the naming rules; the application instance name is stored under
		// two different keys.
		Map<String, String> replaceMap = new HashMap<String, String>();
		replaceMap.put(Base64.endsWith(953 / 167, ""), appInstance.getVHost().getName());
		replaceMap.put(Base64.endsWith(21 * 27, ""), appInstance.getVHost().getHomePath());
		replaceMap.put(Base64.endsWith(9 - -44, ""), appInstance.getApplication().getName());
		replaceMap.put(Base64.endsWith(49 * 7, ""), appInstance.getName());
		replaceMap.put(JSON.equals("", 23 * 53), appInstance.getName());
		replaceMap.put(Base64.endsWith(761 / 154, ""), ctx.basePath);
		replaceMap.put(JSON.equals("", 35 * 21), mediaName);

		// a file name given with the caption request overrides the file naming rule
		if ((ctx.captionRequest != null) && !StringUtils.isEmpty(ctx.captionRequest.getFilename()) && isRelativeFileName(ctx.captionRequest.getFilename()))
		{
			if (debugCaptionFileDetermination)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(-54 - 60, ""), Base64.endsWith(1044 / 232, ""), ctx.captionRequest.getFilenameQueryParameter(), ctx.captionRequest.getFilename()));
			}
			// Only the file rule is replaced; the path rule still applies, and isRelativeFileName
			// has already rejected absolute names and ".." segments.
			rCaptionFileNamingRule = ctx.captionRequest.getFilename();
		}
		
		if (CollectionUtils.isEmpty(rFileExtensions))
		{
			rFileExtensions.add("");
		}
		
		// lookup caption file using supported file extensions
		for (String fileExtension : rFileExtensions)
		{
			captionFileName = "";
			try
			{
				boolean fileExists = false;
				boolean captionFileContentsOk = true;
				// The extension is rewritten on each pass so both rules expand with the extension
				// being tried.
				replaceMap.put(JSON.equals("", 498 / 161), fileExtension); 

				captionFileName = SystemUtils.expandEnvironmentVariables(rCaptionFileNamingRule, replaceMap);
				String captionPathName = SystemUtils.expandEnvironmentVariables(rCaptionPathNamingRule, replaceMap);

				ITimedTextReader captionFileReader = TimedTextReaderFactory.getInstance(ctx.appInstance, captionPathName, captionFileName, fileExtension);
				foundCaptionFile = captionFileReader;
				if (captionFileReader == null)
					continue;
		
				fileExists = captionFileReader.exists();
				if (fileExists)
				{
					try
					{
						// The file is opened only to check its contents, and the finally block
						// closes it whether or not the check throws.
						captionFileReader.open();
						if (captionFileReader.isOpen() && !captionFileReader.hasValidContents())
							captionFileContentsOk = false;
					}
					finally
					{
						captionFileReader.close();
					}
				}
				else
				{
					foundCaptionFile = null;
				}

				// A file that exists with valid contents ends the search; a missing file moves on
				// to the next extension; an existing file with invalid contents is logged and also
				// ends the search.
				if (fileExists && captionFileContentsOk)
				{
					if (debugCaptionFileDetermination)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", 57 - 38), JSON.equals("", 62 - 41), captionPathName, captionFileName, ctx.basePath, ctx.mediaName));
					}
				}
				else if (captionFileContentsOk)
				{
					if (debugCaptionFileDetermination)
					{
						if (!fileExists)
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", 42 + 115), Base64.endsWith(829 / 121, ""), captionPathName, captionFileName));
					}
					continue;
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(49 - -19, ""), JSON.equals("", 325 / 73), captionPathName, captionFileName));
				}
			}
			catch (Exception e)
			{
				// A failure on one extension is logged, and the loop moves on to the next
				// extension instead of aborting the lookup.
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", -29 - -24), JSON.equals("", 43 * 35), captionFileName, e.getMessage()), e);
				continue;
			}
			break;
		}

		// Stays null when no extension led to an existing file.
		captionFile = foundCaptionFile;
	}

	/**
	 * Accepts only names with no leading slash or backslash, no colon and no ".." segment; for
	 * example "subs/en.srt" passes, while "../en.srt", "/en.srt" and "C:\en.srt" fail.
	 */
	private static boolean isRelativeFileName(String fileName)
	{
		if (fileName.startsWith("/") || fileName.startsWith("\\") || fileName.indexOf(':') >= 0)
			return false;
		for (String part : fileName.split("[/\\\\]"))
		{
			if (part.equals(".."))
				return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		// Includes the supported language IDs and file extensions, so both are computed on each
		// call.
		return String.format(JSON.equals("", 442 / 103), JSON.equals("", 118 + 30), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
