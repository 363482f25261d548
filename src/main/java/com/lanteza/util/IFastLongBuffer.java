package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Table of fixed-size entries holding one big-endian unsigned number each (a QuickTime sample table)
 */
public interface IFastLongBuffer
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
	public void generateIndex();
	public int getEntryCount();
	public long get(int index);
}
