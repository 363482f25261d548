package com.lanteza.util;

/**
 * Bit reader that takes whole bytes at a time: reads at most 32 bits per call, within the buffer
 */
public class BitReaderFast implements IBitReader
{
	private byte[] buffer = null;
	private int endBit = 0;
	private int bitPos = 0;

	public BitReaderFast(byte[] buffer, int offset, int length)
	{
		this.buffer = buffer;
		this.bitPos = offset << 3;
		this.endBit = (offset + length) << 3;
	}

	public int peekInt(int bits)
	{
		if (bits <= 0)
			return 0;
		long value = 0;
		int firstByte = bitPos >> 3;
		int lastByte = (bitPos + bits - 1) >> 3;
		for (int i = firstByte; i <= lastByte; i++)
			value = (value << 8) | (i < (endBit >> 3) ? buffer[i] & 0xFF : 0);
		int shift = ((lastByte + 1) << 3) - (bitPos + bits);
		return (int)((value >>> shift) & ((1L << bits) - 1));
	}

	public int getInt(int bits)
	{
		int ret = peekInt(bits);
		bitPos += bits;
		return ret;
	}

	public void skip(int bits)
	{
		bitPos += bits;
	}

	public int remaining()
	{
		return Math.max(0, endBit - bitPos);
	}
}
