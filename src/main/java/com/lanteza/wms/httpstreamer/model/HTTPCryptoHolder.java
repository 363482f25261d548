package com.lanteza.wms.httpstreamer.model;

public class HTTPCryptoHolder
{
	public long timecode = 0;
	public int type = 0;
	public byte[] data = null;
	public int ts = 0;
	public int extraLen = 0;

	public HTTPCryptoHolder(long timecode, int type, byte[] data, int ts, int extraLen)
	{
		this.timecode = timecode;
		this.type = type;
		this.data = data;
		this.ts = ts;
		this.extraLen = extraLen;
	}
}
