package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaListReaderFactory;

public class MediaListUtils
{
	// reads a media list (a stream made of renditions and segments) with the media reader that the vhost names for its type
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		IMediaListReader mediaListReader = MediaListReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
		if (!(mediaListReader instanceof MediaListReaderBase))
			return null;

		((MediaListReaderBase)mediaListReader).init(appInstance, null, streamExt, appInstance.getStreamStoragePath(), streamName, httpSession);
		return mediaListReader.getMediaList();
	}
}
