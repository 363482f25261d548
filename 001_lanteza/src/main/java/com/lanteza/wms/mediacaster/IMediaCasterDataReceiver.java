package com.lanteza.wms.mediacaster;

public interface IMediaCasterDataReceiver
{
}
