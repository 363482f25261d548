package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

// writes EBML elements: an id, a variable size integer holding the data size, the data
public class WebMWriterUtils
{
	// size field of a master element written before its size is known
	private static final int GROUPSIZELENGTH = 8;

	private static final SecureRandom random = new SecureRandom();

	private static int unsignedLength(long value)
	{
		int len = 1;
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		return len;
	}

	private static void writeUnsigned(WebMWriterOutputStream buff, long value, int len)
	{
		for (int i = len - 1; i >= 0; i--)
			buff.write((int)((value >>> (8 * i)) & 0xFF));
	}

	// element ids carry their length marker in their value
	private static void writeId(WebMWriterOutputStream buff, long id)
	{
		writeUnsigned(buff, id, unsignedLength(id));
	}

	private static void writeSize(WebMWriterOutputStream buff, long size, int len)
	{
		writeUnsigned(buff, size | (1L << (7 * len)), len);
	}

	private static void writeSize(WebMWriterOutputStream buff, long size)
	{
		int len = 1;
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		writeSize(buff, size, len);
	}

	private static void writeElement(WebMWriterOutputStream buff, long id, byte[] data)
	{
		writeId(buff, id);
		writeSize(buff, data.length);
		buff.write(data, 0, data.length);
	}

	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream buff, long id)
	{
		writeId(buff, id);
		WebMWriterGroupItem group = new WebMWriterGroupItem(id, buff.getPosition());
		writeSize(buff, 0, GROUPSIZELENGTH);
		return group;
	}

	public static void popGroupStart(WebMWriterOutputStream buff, WebMWriterGroupItem group)
	{
		int end = buff.getPosition();
		buff.setPosition(group.getSizePosition());
		writeSize(buff, end - group.getSizePosition() - GROUPSIZELENGTH, GROUPSIZELENGTH);
		buff.setPosition(end);
	}

	// master element with a given size, 0x00FFFFFFFFFFFFFF for an unknown size
	public static void writeGroupStart(WebMWriterOutputStream buff, long id, long size)
	{
		writeId(buff, id);
		writeSize(buff, size, GROUPSIZELENGTH);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream buff, long id, int value)
	{
		writeUnsignedLong(buff, id, value & 0xFFFFFFFFL);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream buff, long id, long value)
	{
		int len = unsignedLength(value);
		writeId(buff, id);
		writeSize(buff, len);
		writeUnsigned(buff, value, len);
	}

	public static void writeDouble(WebMWriterOutputStream buff, long id, double value)
	{
		writeId(buff, id);
		writeSize(buff, 8);
		writeUnsigned(buff, Double.doubleToLongBits(value), 8);
	}

	public static void writeString(WebMWriterOutputStream buff, long id, String value)
	{
		writeElement(buff, id, value.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeBytes(WebMWriterOutputStream buff, long id, byte[] value)
	{
		writeElement(buff, id, value);
	}

	// random unsigned id, eight bytes for a track uid
	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}

	public static byte[] generateUUID(int size)
	{
		byte[] uuid = new byte[size];
		random.nextBytes(uuid);
		uuid[0] &= 0x7F;
		return uuid;
	}
}
