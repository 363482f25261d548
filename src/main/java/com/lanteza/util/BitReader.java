package com.lanteza.util;

/**
 * Reads a byte array bit by bit, most significant bit first; bits past the end read as 0
 */
public class BitReader implements IBitReader
{
	protected byte[] buffer = null;
	protected int startBit = 0;
	protected int endBit = 0;
	protected int bitPos = 0;

	public BitReader(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	public BitReader(byte[] buffer, int length)
	{
		this(buffer, 0, length);
	}

	public BitReader(byte[] buffer, int offset, int length)
	{
		this.buffer = buffer;
		this.startBit = offset << 3;
		this.endBit = (offset + length) << 3;
		this.bitPos = this.startBit;
	}

	public int getBit()
	{
		int ret = 0;
		if (bitPos < endBit)
			ret = (buffer[bitPos >> 3] >> (7 - (bitPos & 7))) & 0x01;
		bitPos++;
		return ret;
	}

	public int getInt(int bits)
	{
		int ret = 0;
		for (int i = 0; i < bits; i++)
			ret = (ret << 1) | getBit();
		return ret;
	}

	public int getIntSigned(int bits)
	{
		int ret = getInt(bits);
		if (bits > 0 && bits < 32 && (ret & (1 << (bits - 1))) != 0)
			ret -= (1 << bits);
		return ret;
	}

	public int peekInt(int bits)
	{
		int pos = bitPos;
		int ret = getInt(bits);
		bitPos = pos;
		return ret;
	}

	/**
	 * Reads an unsigned Exp-Golomb code (ue(v) of H.264)
	 */
	public int readExpGolomb()
	{
		int leadingZeros = 0;
		while (getBit() == 0 && bitPos < endBit)
			leadingZeros++;
		return (1 << leadingZeros) - 1 + getInt(leadingZeros);
	}

	public void skip(int bits)
	{
		bitPos += bits;
	}

	public int remaining()
	{
		return Math.max(0, endBit - bitPos);
	}

	/**
	 * Number of bits read so far
	 */
	public int count()
	{
		return bitPos - startBit;
	}
}
