package com.lanteza.util;

/**
 * Sample table read on demand from the index file, one page of bufferSize bytes at a time
 */
public class FastLongBuffer extends FastIntBuffer implements IFastLongBuffer
{
	/**
	 * Loads the first page, so that the table is ready before the first read
	 */
	public void generateIndex()
	{
		if (totalSize > 0)
			load(0);
	}

	public synchronized long get(int index)
	{
		return BufferUtils.byteArrayToLong(buffer, load(index * entrySize), dataSize);
	}
}
