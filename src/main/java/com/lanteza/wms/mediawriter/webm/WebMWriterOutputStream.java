package com.lanteza.wms.mediawriter.webm;

import java.util.Arrays;

// growing byte buffer with a write position
public class WebMWriterOutputStream
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		buffer = new byte[Math.max(16, initialSize)];
	}

	private final void ensureCapacity(int size)
	{
		if (size > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(size, buffer.length * 2));
	}

	public void write(int b)
	{
		ensureCapacity(position + 1);
		buffer[position++] = (byte)b;
		length = Math.max(length, position);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensureCapacity(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
		length = Math.max(length, position);
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		ensureCapacity(position);
		this.position = position;
		length = Math.max(length, position);
	}

	// the written bytes; with trim a copy of exactly the written length, else the backing array
	public byte[] getBuffer(boolean trim)
	{
		return trim ? Arrays.copyOf(buffer, length) : buffer;
	}
}
