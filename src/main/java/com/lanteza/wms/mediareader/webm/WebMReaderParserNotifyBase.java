package com.lanteza.wms.mediareader.webm;

// listener of WebMReaderParser; subclasses override the notifications they need
public class WebMReaderParserNotifyBase
{
	public void onTrack(long trackNum, long trackUid, byte[] codec, long defaultDuration, String codecId, String codecName, byte[] codecPrivate)
	{
	}

	public void onTrackVideo(long trackNumber, long segmentOffset, long width, long height, long[] displaySize, double frameRate, boolean interlaced)
	{
	}

	public void onTrackAudio(double audioSamplingFrequency, double outputSamplingFrequency, long channels, long audioSampleSizeBits)
	{
	}
}
