package com.lanteza.wms.stream.livedvr;

public interface ILiveStreamDvrRecorderControl
{
}
