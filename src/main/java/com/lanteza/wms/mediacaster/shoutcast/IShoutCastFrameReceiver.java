package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onMetaData(Map<String, String> metaData);
	public void onHeaderData(Map<String, String> headerData);
	public void onCodecConfigAAC(AACFrame frame, byte[] data, long samplePosition);
	public void onFrameAAC(AACFrame frame, byte[] data, long samplePosition);
	public void onFrameMP3(int frequency, int frameSamples, int channels, byte[] frameBytes, byte[] headerBytes, byte[] tagBytes);
	public void onTrim();
}
