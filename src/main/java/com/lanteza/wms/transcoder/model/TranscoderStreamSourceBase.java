package com.lanteza.wms.transcoder.model;

/**
 * What the audio, video and data parts of the source stream definition share
 */
public abstract class TranscoderStreamSourceBase
{
	protected boolean logStop = false;

	public void init(TranscoderStream transcoderStream)
	{
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
