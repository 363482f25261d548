package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(ShoutCastReceiver shoutCastReceiver, Map<String, String> headerMetaData);
	public void onMetaData(ShoutCastReceiver shoutCastReceiver, Map<String, String> metaData);
	public void onAACEncodeInfo(ShoutCastReceiver shoutCastReceiver, int samplesPerSecond, int channels, int frameSamples);
	public void onMP3EncodeInfo(ShoutCastReceiver shoutCastReceiver, int samplesPerSecond, int channels, int frameSamples);
}
