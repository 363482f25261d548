package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Sample table read on demand from the index file, one page of bufferSize bytes at a time
 */
public class FastIntBuffer implements IFastIntBuffer
{
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected int bufferSize = 64 * 1024;
	protected int totalSize = 0;
	protected IRandomAccessReader reader = null;
	protected long startPos = 0;
	protected byte[] buffer = null;
	protected int bufferStart = -1;
	protected int bufferLength = 0;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setData(byte[] data)
	{
		this.buffer = data;
		this.bufferStart = 0;
		this.bufferLength = data.length;
		this.totalSize = data.length;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.startPos = startPos;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public void allocateBuffer()
	{
		// whole entries per page
		bufferSize = Math.max(entrySize, bufferSize - (bufferSize % entrySize));
		buffer = new byte[bufferSize];
		bufferStart = -1;
	}

	public int getEntryCount()
	{
		return totalSize / entrySize;
	}

	/**
	 * Loads the page that holds the byte at pos and returns the offset of pos in the buffer
	 */
	protected synchronized int load(int pos)
	{
		if (bufferStart < 0 || pos < bufferStart || pos >= bufferStart + bufferLength)
		{
			bufferStart = pos - (pos % bufferSize);
			bufferLength = Math.min(bufferSize, totalSize - bufferStart);
			synchronized(reader)
			{
				reader.seek(startPos + bufferStart);
				reader.read(buffer, 0, bufferLength);
			}
		}
		return pos - bufferStart;
	}

	public synchronized long get(int index, int field)
	{
		return BufferUtils.byteArrayToLong(buffer, load(index * entrySize) + field * dataSize, dataSize);
	}
}
