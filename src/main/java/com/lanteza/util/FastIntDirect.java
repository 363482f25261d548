package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Sample table held in memory
 */
public class FastIntDirect implements IFastIntBuffer
{
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected byte[] data = null;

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
		this.data = data;
	}

	public void setBufferSize(int bufferSize)
	{
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
	}

	public void setTotalSize(int totalSize)
	{
	}

	public void allocateBuffer()
	{
	}

	public int getEntryCount()
	{
		return data == null ? 0 : data.length / entrySize;
	}

	public long get(int index, int field)
	{
		return BufferUtils.byteArrayToLong(data, index * entrySize + field * dataSize, dataSize);
	}
}
