package com.lanteza.wms.stream.livepacketizer;

public interface ILiveStreamPacketizerControl
{
}
