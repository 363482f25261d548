package com.lanteza.wms.transcoder.model;

/**
 * An encoded packet that the native transcoder session hands back
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0L;
	public long timecode = 0L;
	public long timecodeOffset = 0L;
	public int frameType = 0;
}
