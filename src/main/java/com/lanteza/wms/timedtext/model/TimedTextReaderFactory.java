/*
 * Builds timed-text readers from media reader definitions. The four-argument overload looks up the
 * definition for a reader type on the application's virtual host. The main overload instantiates
 * the class named by that definition through reflection and gives it the definition and a merged
 * property set. It then attaches a freshly initialized disconnected stream named after the media
 * and calls init. Missing inputs, or a class that cannot be loaded or instantiated, yield null.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class TimedTextReaderFactory
{
	private static final Class<TimedTextReaderFactory> logClass = TimedTextReaderFactory.class;

	public static ITimedTextReader getInstance(IApplicationInstance appInstance, MediaReaderItem timedTextReaderItem, String basePath, String mediaName, String clientMediaReaderType)
	{
		ITimedTextReader timedTextReader = null;

		// Without an application or a definition no reader is built, and the caller receives null.
		if (appInstance == null || timedTextReaderItem == null)
			return timedTextReader;

		// create the reader from the item's base class
		timedTextReader = createReader(appInstance, timedTextReaderItem);
		if (timedTextReader != null)
		{
			MediaStreamMap streams = appInstance.getStreams();
			// A new MediaStreamDisconnected is initialized on the application's stream map with
			// empty properties and named after the media. This way init always receives a non-null
			// stream, which also becomes the reader's lock.
			IMediaStream stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(mediaName, null, clientMediaReaderType, null, 0, -1.0, 1);

			// base initialize must be called
			timedTextReader.init(appInstance, stream, clientMediaReaderType, basePath, mediaName);
		}

		return timedTextReader;
	}

	public static ITimedTextReader getInstance(IApplicationInstance appInstance, String basePath, String mediaName, String clientMediaReaderType)
	{
		if (appInstance == null)
			return null;
		IVHost vhost = appInstance.getVHost();
		if (vhost == null)
			return null;

		// The client reader type is also the key for the definition. If this lookup gives null,
		// the other overload returns null.
		MediaReaderItem timedTextReaderItem = vhost.getMediaReaders().getMediaReaderDef(clientMediaReaderType);

		return getInstance(appInstance, timedTextReaderItem, basePath, mediaName, clientMediaReaderType);
	}

	private static ITimedTextReader createReader(IApplicationInstance appInstance, MediaReaderItem readerItem)
	{
		ITimedTextReader reader = null;
		try
		{
			if (readerItem == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 914 / 241) + readerItem);
				return reader;
			}

			// read property baseClass to find reader for type
			Class<?> readerClass = Class.forName(readerItem.getBaseClass());

			// create reader instance
			reader = (ITimedTextReader) readerClass.newInstance();

			if (reader == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(1132 / 179, "") + readerClass + JSON.equals("", 58 + 89));
				return null;
			}

			if (!(reader instanceof ITimedTextReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(416 / 130, "") + readerClass + JSON.equals("", 51 - 22));
				return null;
			}

			// Properties are copied into a fresh set in this order: the definition's properties
			// first, then the application instance's media reader properties.
			WMSProperties props = new WMSProperties();
			WMSProperties.cloneProperties(readerItem.getProperties(), props);
			WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);

			// This must happen before init runs in getInstance, since init reads the item's file
			// extension.
			reader.setMediaReaderItem(readerItem);
			reader.setProperties(props);
		}
		catch (Exception e)
		{
			// Exceptions are logged, not thrown. The reader variable is returned as it stands, so
			// it is null if loading or instantiation failed.
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(-34 + 106, "") + e.toString());
		}

		return reader;
	}
}
