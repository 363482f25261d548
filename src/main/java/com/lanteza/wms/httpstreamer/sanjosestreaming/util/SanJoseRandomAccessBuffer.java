package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

/**
 * In-memory buffer that boxes (abst and its children) are written into; the size given is the
 * expected box size and the buffer grows when more is written.
 */
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int size)
	{
		buffer = new byte[Math.max(size, 16)];
	}

	public long getFilePointer()
	{
		return position;
	}

	public void write(int value)
	{
		ensureCapacity(position + 1);
		buffer[position++] = (byte)value;
		length = Math.max(length, position);
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensureCapacity(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
		length = Math.max(length, position);
	}

	// writes the size of the box that starts at boxPos and ends at the current position into its size field
	public void writeAtomSize(long boxPos)
	{
		BufferUtils.intToByteArray((int)(position - boxPos), buffer, (int)boxPos, 4);
	}

	// trims the buffer to the bytes written
	public void close()
	{
		if (buffer.length != length)
		{
			byte[] newBuffer = new byte[length];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}

	public byte[] toArray()
	{
		close();
		return buffer;
	}

	private void ensureCapacity(int size)
	{
		if (size > buffer.length)
		{
			byte[] newBuffer = new byte[Math.max(size, buffer.length * 2)];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}
}
