package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamLivePlay()
	{
		super();
	}

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		if (player == null)
			player = new LivePlayer(this);
		super.init(parent, streams);
	}
}
