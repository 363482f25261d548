/*
 * Creates a DVR text writer from a class name given at runtime. Reflection loads and instantiates
 * the class, a type check rejects anything that is not an IDvrTextWriter, and init is then called
 * with the application, stream, file system and file name. Parameter order matches the chunk
 * factories, with the stream before the class name. Every failure is logged and returns null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;

	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fs, String fileName)
	{
		IDvrTextWriter textWriter = null;
		try
		{
			Class<?> cls = Class.forName(className);
			Object obj = cls.newInstance();
			if (!(obj instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(62 - -38, "") + className + JSON.equals("", 378 / 67));
				obj = null;
			}
			textWriter = (IDvrTextWriter) obj;

			if (textWriter != null)
				textWriter.init(appInstance, stream, fs, fileName);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(457 / 115, "") + e.toString());
			e.printStackTrace();
		}

		return textWriter;
	}

}
