package com.lanteza.wms.stream;

public class MediaStreamDisconnected extends MediaStream
{
}
