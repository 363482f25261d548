package com.lanteza.wms.media.mp3.model.idtags;

// ID3v2 synchsafe integers: seven bits in each byte, the high bit clear
public class ID3V2Utils
{
	public static void intToByteArraySafeSync(int value, byte[] buffer, int offset, int size)
	{
		for (int i = size - 1; i >= 0; i--)
		{
			buffer[offset + i] = (byte)(value & 0x7F);
			value >>= 7;
		}
	}

	public static int byteArrayToIntSafeSync(byte[] buffer, int offset, int size)
	{
		int value = 0;
		for (int i = 0; i < size; i++)
			value = (value << 7) | (buffer[offset + i] & 0x7F);
		return value;
	}
}
