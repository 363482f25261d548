package com.lanteza.wms.transcoder.model;

/**
 * The state of one destination's data encoder in a transcoder session
 */
public class TranscoderSessionDataEncode
{
	private Object lock = new Object();

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
