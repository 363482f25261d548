package com.lanteza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Compression helpers
 */
public class ZipUtils
{
	public static byte[] toGzip(byte[] bytes) throws IOException
	{
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		GZIPOutputStream gzipOut = new GZIPOutputStream(bytesOut);
		gzipOut.write(bytes);
		gzipOut.close();
		return bytesOut.toByteArray();
	}
}
