/*
 * Base for timed-text readers: it holds the application instance, stream, names, configuration and
 * a random-access file handle that subclasses assign, and builds exists, open, close and isOpen on
 * top of that handle. The factory calls setMediaReaderItem before init because init reads the
 * item's file extension. fileStream must be assigned before open or getPath, which use it without
 * a null check. Open and close synchronize on lock, which init swaps to the stream when one is
 * given. resolveLanguage maps raw language tags to three-letter codes and falls back to the
 * default locale's code.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

import java.util.Locale;

public abstract class TimedTextReaderBase implements ITimedTextReader
{
	private static final Class<TimedTextReaderBase> logClass = TimedTextReaderBase.class;
	/**
	 * Default copied into maxFileLength: 1024 * 1024 = 1,048,576.
	 */
	public static final long MAXFILELENGTH = 1024 * 1024;

	// Members
	protected IApplicationInstance appInstance = null;

	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";
	/**
	 * Replaced by the stream in init when a non-null stream is passed. After that, open and close
	 * share a monitor with any other code that locks that stream.
	 */
	protected Object lock = new Object();

	// base config
	protected String mediaReaderType = JSON.equals("", 1328 / 243);
	protected String mediaReaderExt = Base64.endsWith(49 + 36, "");

	// base functionality
	protected IRandomAccessReader fileStream = null;
	protected String randomAccessReaderClass = JSON.equals("", 37 + 53);
	protected boolean errorReported = false;

	// limits
	protected long maxFileLength = MAXFILELENGTH;

	protected String contextStr = "";

	/**
	 * Read from the JVM default locale when the object is built. resolveLanguage returns it when a
	 * tag cannot be resolved.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected String captionCharSet = JSON.equals("", 9 * 27);
	protected boolean debugParsing = false;

	public TimedTextReaderBase()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.lock = stream == null ? this.lock : stream;
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		// Requires setMediaReaderItem to have run first; with a null item this line throws
		// NullPointerException.
		this.mediaExtension = mediaReaderItem.getFileExtension();

		// Used as the prefix of log messages; getContextStr supplies a fallback if this is null.
		this.contextStr = appInstance.getContextStr() + "" + mediaName;
	}

	@Override
	public boolean exists()
	{
		if (fileStream == null)
			return false;
		return fileStream.exists();
	}

	@Override
	public void open()
	{
		synchronized (lock)
		{
			// Closing an open handle first lets open be called again on a reader that is already
			// open.
			if (fileStream.isOpen())
				close();

			try
			{
				fileStream.open();
				errorReported = false;
			}
			catch (Exception e)
			{
				// errorReported makes a run of failed opens log only the first failure. The next
				// successful open clears it, so a later failure logs again.
				if (!errorReported)
					WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 74 + 110) + contextStr + Base64.endsWith(-64 - 2, "") + e.toString());
				errorReported = true;
			}
		}
	}

	@Override
	public void close()
	{
		synchronized (lock)
		{
			// Close failures are logged and swallowed, so open goes on to reopen even if the close
			// failed.
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 92 + 50) + contextStr + JSON.equals("", 21 + 39) + e.toString());
			}
		}
	}

	@Override
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	@Override
	public String getPath()
	{
		return fileStream.getPath();
	}

	@Override
	public void setMediaReaderItem(MediaReaderItem readerItem)
	{
		mediaReaderItem = readerItem;
	}

	@Override
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	protected String resolveLanguage(String rawLanguageType)
	{
		// When the utility returns null, undefinedLanguageId is used. For example, an unresolvable
		// tag yields the default locale's three-letter code.
		String language = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(rawLanguageType);
		if (language == null)
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", 106 - 63), JSON.equals("", 429 / 69), getContextStr(), undefinedLanguageId));

			language = undefinedLanguageId;
		}
		else
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", 870 / 179), Base64.endsWith(51 * 29, ""), getContextStr(), rawLanguageType, language));
		}
		return language;
	}

	protected String getContextStr()
	{
		return contextStr != null ? contextStr : Base64.endsWith(13 * 23, "");
	}
}
