package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AMF3 variable length integers (U29) and strings
 */
public class AMF3Utils
{
	public static int deserializeInt(ByteBuffer buff)
	{
		int value = 0;
		for (int i = 0; i < 3; i++)
		{
			int b = buff.get() & 0xFF;
			value = (value << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				return value;
		}
		return (value << 8) | (buff.get() & 0xFF);
	}

	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		value &= 0x1FFFFFFF;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7F) | 0x80);
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else
		{
			out.write(((value >> 22) & 0x7F) | 0x80);
			out.write(((value >> 15) & 0x7F) | 0x80);
			out.write(((value >> 8) & 0x7F) | 0x80);
			out.write(value & 0xFF);
		}
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		out.write(0x01);
	}

	/**
	 * Reads a string: inline (added to the string table unless empty) or by reference
	 */
	public static String deserializeString(ByteBuffer buff, AMFDataContextDeserialize contextDeserialize)
	{
		int header = deserializeInt(buff);
		if ((header & 1) == 0)
			return contextDeserialize.getString(header >> 1);
		String value = AMFData.readUTF8(buff, header >> 1);
		if (value.length() > 0)
			contextDeserialize.addString(value);
		return value;
	}
}
