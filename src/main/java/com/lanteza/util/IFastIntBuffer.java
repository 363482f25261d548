package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Table of fixed-size entries of big-endian unsigned numbers (a QuickTime sample table):
 * entrySize bytes per entry, dataSize bytes per field of an entry
 */
public interface IFastIntBuffer
{
	public void setName(String name);
	public void setEntrySize(int entrySize);
	public void setDataSize(int dataSize);
	public void setData(byte[] data);
	public void setBufferSize(int bufferSize);
	public void setRandomAccessReader(IRandomAccessReader reader);
	public void setRandomAccessReaderStartPos(long startPos);
	public void setTotalSize(int totalSize);
	public void allocateBuffer();
	public int getEntryCount();
	public long get(int index, int field);
}
