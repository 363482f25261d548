package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.MediaStream;

public abstract class MediaStreamLiveAbstract extends MediaStream
{
}
