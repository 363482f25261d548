package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;

public class LiveStreamPacketizerSanJoseUtils
{
	public static int chunkFilenameToIndex(String filename)
	{
		return LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
	}

	// encryption key and key URL from the stream's key file in the application's key folder
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		return encInfo == null ? null : new SanJoseEncInfo(encInfo.getEncKey(), encInfo.getEncKeyBytes(), encInfo.getEncUrl());
	}
}
