package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.MediaStreamPlay;

public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
}
