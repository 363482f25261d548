package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.MediaStreamPlay;

public class MediaStreamRTPPlay extends MediaStreamPlay
{
}
