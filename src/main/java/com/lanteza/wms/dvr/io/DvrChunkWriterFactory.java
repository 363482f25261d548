/*
 * Creates a chunk writer from a class name: reflection loads and instantiates the class, a type
 * check rejects anything that is not an IDvrChunkWriter, and init receives the application,
 * stream, file system and file name. Any failure, including an unknown class or an init that
 * throws, is logged and gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> logClass = DvrChunkWriterFactory.class;

	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fs, String fileName)
	{
		IDvrChunkWriter writer = null;
		try
		{
			Class<?> cls = Class.forName(className);
			Object obj = cls.newInstance();
			
			if (!(obj instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 23 * 59) + className + JSON.equals("", 1427 / 221));
				obj = null;
			}
			writer = (IDvrChunkWriter) obj;
			
			if (writer != null)
				writer.init(appInstance, stream, fs, fileName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 46 - 45) + e.toString());
			e.printStackTrace();
		}

		return writer;
	}

}
