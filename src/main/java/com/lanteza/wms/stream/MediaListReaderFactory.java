/*
 * Creates a list reader by looking up its definition under the lowercased type name and
 * instantiating the named class by reflection. It then hands the reader the definition and a
 * merged property set. It returns null when no definition exists or when an exception occurs
 * before the instance is created.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String mediaReadType)
	{
		IMediaListReader mediaReader = null;
		try
		{
			MediaReaderItem mediaReaderItem = mediaReaderList.getMediaReaderDef(mediaReadType.toLowerCase());
			if (mediaReaderItem != null)
			{
				// The class needs a public no-argument constructor. A class that does not
				// implement IMediaListReader fails the cast, and the exception is caught below.
				mediaReader = (IMediaListReader) Class.forName(mediaReaderItem.getBaseClass()).newInstance();
				if (mediaReader != null)
				{
					WMSProperties readerProps = new WMSProperties();
					WMSProperties.cloneProperties(mediaReaderItem.getProperties(), readerProps);
					// Definition properties are copied first, then the application instance's
					// reader properties, into one fresh WMSProperties.
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), readerProps);
					
					mediaReader.setMediaReaderItem(mediaReaderItem);
					mediaReader.setProperties(readerProps);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.endsWith(63*31, "")+mediaReadType);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.equals("", 89-9)+e.toString());
		}
		
		return mediaReader;
	}

}
