package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class LiveStreamPacketizerSanJoseUtils
{
	private static final String KEYFILE_EXTENSION = ".key";

	// the chunk index is the last run of digits in the file name before its extension
	public static int chunkFilenameToIndex(String filename)
	{
		String name = filename.substring(filename.lastIndexOf('/') + 1);
		int end = name.lastIndexOf('.');
		if (end < 0)
			end = name.length();
		while (end > 0 && !Character.isDigit(name.charAt(end - 1)))
			end--;
		int start = end;
		while (start > 0 && Character.isDigit(name.charAt(start - 1)))
			start--;
		if (start == end || (end - start) > 9)
			return -1;
		return Integer.parseInt(name.substring(start, end));
	}

	// encryption key and key URL from the stream's key file in the application's key folder
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		File keyFile = new File(appInstance.getStreamKeyPath() + "/" + streamName + KEYFILE_EXTENSION);
		if (!keyFile.exists())
			return null;

		Map<String, String> keys = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
		byte[] encKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(keys.get("key"));
		String encUrl = keys.get("url");
		if (encKeyBytes == null || encUrl == null)
			return null;

		return new SanJoseEncInfo(BufferUtils.encodeHexString(encKeyBytes), encKeyBytes, encUrl);
	}
}
