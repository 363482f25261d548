package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

/**
 * The bit readers and the bit writer as the codec parsers use them: fields across byte boundaries, a window
 * into a larger buffer, Exp-Golomb codes of H.264 parameter sets
 */
public class BitReaderTest
{
	@Test
	public void readsFieldsOfAnAACConfigInsideAWindow()
	{
		// AudioSpecificConfig 0x12 0x10 (AAC LC, 44.1 kHz, stereo) after two bytes of something else
		byte[] data = {(byte)0xFF, (byte)0xFF, 0x12, 0x10, (byte)0xFF};
		BitReader br = new BitReader(data, 2, 2);
		assertEquals(2, br.peekInt(5));
		assertEquals(2, br.getInt(5));
		assertEquals(4, br.getInt(4));
		assertEquals(2, br.getInt(4));
		assertEquals(13, br.count());
		assertEquals(3, br.remaining());
		// bits past the window read as 0, not as the byte behind it
		assertEquals(0, br.getInt(8));
		assertEquals(0, br.remaining());
	}

	@Test
	public void readsExpGolombAndSignedFields()
	{
		// ue(v) 0, 1, 2, 3, 7 = 1 010 011 00100 0001000, then 4 bits 1101
		BitReader br = new BitReader(new byte[] {(byte)0xA6, 0x41, 0x1A});
		assertEquals(0, br.readExpGolomb());
		assertEquals(1, br.readExpGolomb());
		assertEquals(2, br.readExpGolomb());
		assertEquals(3, br.readExpGolomb());
		assertEquals(7, br.readExpGolomb());
		assertEquals(-3, br.getIntSigned(4));
	}

	@Test
	public void fastReaderReadsTheSameBits()
	{
		byte[] data = new byte[64];
		new Random(7).nextBytes(data);
		BitReader br = new BitReader(data, 3, 40);
		BitReaderFast fast = new BitReaderFast(data, 3, 40);
		int[] widths = {1, 3, 7, 8, 9, 13, 16, 17, 24, 31, 32, 5, 2};
		for (int bits : widths)
		{
			assertEquals("peek " + bits, br.peekInt(bits), fast.peekInt(bits));
			assertEquals("get " + bits, br.getInt(bits), fast.getInt(bits));
			assertEquals(br.remaining(), fast.remaining());
		}
		// a field that runs past the window: its bits past the end read as 0
		br.skip(br.remaining() - 8);
		fast.skip(fast.remaining() - 8);
		assertEquals((data[42] & 0xFF) << 8, fast.getInt(16));
		assertEquals((data[42] & 0xFF) << 8, br.getInt(16));
		assertEquals(0, fast.remaining());
	}

	@Test
	public void writtenFieldsReadBack()
	{
		byte[] buffer = new byte[8];
		java.util.Arrays.fill(buffer, (byte)0xFF);
		BitWriter bw = new BitWriter(buffer);
		bw.putInt(17, 1);
		bw.putInt(5, 0);
		bw.putInt(8, 0xA5);
		bw.putInt(3, 0);
		bw.putInt(16, 0x1234);
		bw.putInt(2, 1);
		// the bits written over 0xFF come out as written; the rest stays
		assertArrayEquals(new byte[] {0, 0, (byte)0x82, (byte)0x94, 0x09, 0x1A, 0x3F, (byte)0xFF}, buffer);

		BitReader br = new BitReader(buffer);
		assertEquals(1, br.getInt(17));
		assertEquals(0, br.getInt(5));
		assertEquals(0xA5, br.getInt(8));
		assertEquals(0, br.getInt(3));
		assertEquals(0x1234, br.getInt(16));
		assertEquals(1, br.getInt(2));
	}
}
