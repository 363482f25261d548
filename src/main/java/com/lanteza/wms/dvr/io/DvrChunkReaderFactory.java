/*
 * Builds a chunk reader from a class name given at runtime: the class is loaded and instantiated
 * by reflection, checked to implement IDvrChunkReader, then initialised with the application,
 * stream, file system and file name. When a stream is passed and the reader can track I/O
 * performance, the reader is wired to the stream's counter and, if the stream has a client, to the
 * client's total counter. Every failure is logged and yields null rather than an exception.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> logClass = DvrChunkReaderFactory.class;

	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fs, String fileName)
	{
		IDvrChunkReader reader = null;
		try
		{
			Class<?> cls = Class.forName(className);
			// The class needs a public no-argument constructor. An unknown class, a null name or a
			// throwing constructor all land in the catch below and give null.
			Object obj = cls.newInstance();
			if (!(obj instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 59 * 39) + className + JSON.equals("", 819 / 225));
				obj = null;
			}
			reader = (IDvrChunkReader) obj;

			if (reader != null)
			{
				reader.init(appInstance, stream, fs, fileName);
				// Without a stream there are no counters to attach, so callers that pass null,
				// such as the store-based chunk utilities, get an untracked reader.
				if (reader instanceof ITrackRandomAccessReaderPerformance && stream != null)
				{
					((ITrackRandomAccessReaderPerformance) reader).setStreamIOTracker(stream.getMediaIOPerformance());
					IClient client = stream.getClient();
					if (client != null)
						((ITrackRandomAccessReaderPerformance) reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(983 / 251, "") + e.toString());
			e.printStackTrace();
		}

		return reader;
	}

}
