package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Byte conversions as the container readers and writers use them (FLV 24-bit sizes, MP4 64-bit sizes,
 * little-endian WAV fields, four-character codes) and the hex strings of SDP and RTSP headers
 */
public class BufferUtilsTest
{
	@Test
	public void numbersToBytesAndBack()
	{
		byte[] buf = new byte[16];
		BufferUtils.intToByteArray(0x123456, buf, 1, 3);
		assertArrayEquals(new byte[] {0, 0x12, 0x34, 0x56, 0}, java.util.Arrays.copyOf(buf, 5));
		assertEquals(0x123456, BufferUtils.byteArrayToInt(buf, 1, 3));

		BufferUtils.intToByteArray(44100, buf, 4, 4, true);
		assertArrayEquals(new byte[] {0x44, (byte)0xAC, 0, 0}, java.util.Arrays.copyOfRange(buf, 4, 8));
		assertEquals(44100, BufferUtils.byteArrayToInt(buf, 4, 4, true));

		BufferUtils.longToByteArray(0x8000000000000123L, buf, 8, 8);
		assertEquals(0x8000000000000123L, BufferUtils.byteArrayToLong(buf, 8, 8));
		assertEquals(0x80000001, BufferUtils.byteArrayToInt(new byte[] {(byte)0x80, 0, 0, 1}));
		assertEquals((short)-2, BufferUtils.byteArrayToShort(new byte[] {(byte)0xFF, (byte)0xFE}, 0, 2));
		assertEquals(0xFFFE, BufferUtils.getUnsignedShort(ByteBuffer.wrap(new byte[] {(byte)0xFF, (byte)0xFE})));

		// a negative value keeps its low bytes
		assertArrayEquals(new byte[] {(byte)0xFF, (byte)0xFF, (byte)0xFE}, BufferUtils.intToByteArray(-2, 3));
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 0}, BufferUtils.longToByteArray(256));
	}

	@Test
	public void fourCharacterCodesKeepEveryByte()
	{
		byte[] atom = {(byte)0xA9, 'n', 'a', 'm', 'm', 'o', 'o', 'v'};
		assertEquals("\u00A9nam", BufferUtils.byteArrayToString(atom, 0, 4));
		assertEquals("moov", BufferUtils.byteArrayToString(atom, 4, 4));
	}

	@Test
	public void hexStrings()
	{
		assertEquals("00ff7f80", BufferUtils.encodeHexString(new byte[] {0, (byte)0xFF, 0x7F, (byte)0x80}));
		assertArrayEquals(new byte[] {0x12, (byte)0xAB, (byte)0xCD}, BufferUtils.decodeHexString("12AbCd"));
		// an SSRC without its leading zero (RTSP Transport header), a key from BigInteger.toString(16)
		byte[] ssrc = BufferUtils.decodeHexString("1a2b3c4");
		assertEquals(0x1A2B3C4L, BufferUtils.byteArrayToLong(ssrc, 0, ssrc.length));
		assertEquals("0abcde", BufferUtils.encodeHexString(BufferUtils.decodeHexString(new java.math.BigInteger("abcde", 16).toString(16))));
	}
}
