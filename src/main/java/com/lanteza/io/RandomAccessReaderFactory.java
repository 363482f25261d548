/*
 * Creates readers and read optimizers by class name through reflection, using their no-argument
 * constructors. createInstance also initializes the reader. For readers that track I/O
 * performance, it attaches the stream's and the client's counters. Both methods log and print any
 * failure instead of throwing.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String readClassName, String root, String baseName, String extension, IMediaStream stream)
	{
		IRandomAccessReader reader = null;
		try
		{
			reader = (IRandomAccessReader) java.lang.Class.forName(readClassName).newInstance();
			// If init or the tracker wiring throws, the already created reader is still returned
			// even though its setup stopped part way.
			if (reader != null)
			{
				reader.init(appInstance, stream, root, baseName, extension);			
				if (reader instanceof ITrackRandomAccessReaderPerformance)
				{
					// Stream counters are attached only when a stream is given, and client
					// counters only when that stream has a client.
					if (stream != null)
					{
						((ITrackRandomAccessReaderPerformance)reader).setStreamIOTracker(stream.getMediaIOPerformance());			
						IClient client = stream.getClient();
						if (client != null)
						{
							((ITrackRandomAccessReaderPerformance)reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(JSON.equals("", 60 - 35)+e.toString());
			e.printStackTrace();
		}	
		return reader;
	}

	public static IRandomAccessReadOptimizer createInstanceOptimizer(IApplicationInstance appInstance, String readClassName, IRandomAccessReader mediaReader)
	{
		IRandomAccessReadOptimizer reader = null;
		try
		{
			// A class that does not implement the optimizer interface fails this cast, which is
			// caught and yields null.
			reader = (IRandomAccessReadOptimizer) java.lang.Class.forName(readClassName).newInstance();
			if (reader != null)
				reader.setReader(mediaReader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(Base64.endsWith(93 - 70, "")+e.toString());
			e.printStackTrace();
		}	
		return reader;
	}	
}
