package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(IShoutCastMetaDataListener shoutCastReceiver, Map<String, String> headerMetaData);
	public void onMetaData(IShoutCastMetaDataListener shoutCastReceiver, Map<String, String> metaData);
	public void onAACEncodeInfo(IShoutCastMetaDataListener shoutCastReceiver, int samplesPerSecond, int channels, int frameSamples);
	public void onMP3EncodeInfo(IShoutCastMetaDataListener shoutCastReceiver, int samplesPerSecond, int channels, int frameSamples);
}
