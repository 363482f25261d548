/*
 * Creates a DVR text reader from a class name given at runtime: reflection loads and instantiates
 * it, a type check rejects anything that is not an IDvrTextReader, and init receives the
 * application, stream, file system and file name. The stream is the last parameter of this factory
 * but the second argument to init. Failures are logged and return null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> logClass = DvrTextReaderFactory.class;

	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fs, String fileName, IMediaStream stream)
	{
		IDvrTextReader textRdr = null;
		try
		{
			Class<?> cls = Class.forName(className);
			Object obj = cls.newInstance();
			if (!(obj instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 613 / 104) + className + JSON.equals("", 495 / 105));
				obj = null;
			}
			textRdr = (IDvrTextReader) obj;

			if (textRdr != null)
				textRdr.init(appInstance, stream, fs, fileName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 12 + 112) + e.toString());
			e.printStackTrace();
		}

		return textRdr;
	}

}
