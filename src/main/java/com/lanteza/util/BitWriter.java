package com.lanteza.util;

/**
 * Writes bits into a byte array, most significant bit first
 */
public class BitWriter
{
	private byte[] buffer = null;
	private int bitPos = 0;

	public BitWriter(byte[] buffer)
	{
		this.buffer = buffer;
	}

	/**
	 * Writes the low bits of value
	 */
	public void putInt(int bits, int value)
	{
		for (int i = bits - 1; i >= 0; i--)
		{
			int idx = bitPos >> 3;
			int mask = 0x80 >> (bitPos & 7);
			if (((value >> i) & 0x01) != 0)
				buffer[idx] |= mask;
			else
				buffer[idx] &= ~mask;
			bitPos++;
		}
	}
}
