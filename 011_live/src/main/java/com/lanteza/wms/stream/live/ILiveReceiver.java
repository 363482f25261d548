package com.lanteza.wms.stream.live;

public interface ILiveReceiver
{
}
