/*
 * Turns the first metadata buffer of a live media reader into a Base64 string, returning null when
 * there is no metadata or encoding throws.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{

	public static String extractMetaDataString(IMediaReader liveMediaReader)
	{
		String metaDataStr = null;
		List bbList = liveMediaReader.getMetadata();
		try
		{
			// Only the first buffer is encoded, and array() takes its whole backing array,
			// ignoring the buffer's position and limit.
			if (bbList.size() > 0)
				metaDataStr = Base64.encodeBytes(((ByteBuffer) bbList.get(0)).array(),
						8);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(JSON.equals("",-11 - 32)+e.toString());
		}
		return metaDataStr;
	}
}
