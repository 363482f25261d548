package com.lanteza.wms.mediareader.webm.util;

// reads EBML data from a byte array between a start and an end offset
public class WebMRandomAccessReaderBuffer
{
	private byte[] data = null;
	private int start = 0;
	private int end = 0;
	private int position = 0;

	public WebMRandomAccessReaderBuffer(byte[] data, int start, int end)
	{
		this.data = data;
		this.start = start;
		this.end = Math.min(end, data.length);
		this.position = start;
	}

	// position relative to the start offset
	public long getFilePointer()
	{
		return position - start;
	}

	public void seek(long pos)
	{
		position = (int)(start + pos);
	}

	public long length()
	{
		return end - start;
	}

	public int read()
	{
		return position < end ? (data[position++] & 0xFF) : -1;
	}

	public byte[] readBytes(int len)
	{
		len = Math.max(0, Math.min(len, end - position));
		byte[] ret = new byte[len];
		System.arraycopy(data, position, ret, 0, len);
		position += len;
		return ret;
	}

	// EBML variable size integer; with keepMarker the length marker bit stays in the value (element ids)
	public long readVInt(boolean keepMarker)
	{
		int first = read();
		if (first <= 0)
			return -1;
		int len = 1;
		int mask = 0x80;
		while ((first & mask) == 0)
		{
			mask >>= 1;
			len++;
		}
		long value = keepMarker ? first : (first & (mask - 1));
		for (int i = 1; i < len; i++)
			value = (value << 8) | (read() & 0xFF);
		return value;
	}
}
