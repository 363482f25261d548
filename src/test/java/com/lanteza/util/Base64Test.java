package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Real Base64 as the server uses it: Basic credentials, SDP parameter sets, shared object slots
 */
public class Base64Test
{
	@Test
	public void encodesRFC4648Vectors()
	{
		String[] plain = {"", "f", "fo", "foo", "foob", "fooba", "foobar"};
		String[] encoded = {"", "Zg==", "Zm8=", "Zm9v", "Zm9vYg==", "Zm9vYmE=", "Zm9vYmFy"};
		for (int i = 0; i < plain.length; i++)
		{
			assertEquals(encoded[i], Base64.encodeBytes(plain[i].getBytes(StandardCharsets.US_ASCII)));
			assertEquals(plain[i], new String(Base64.decode(encoded[i]), StandardCharsets.US_ASCII));
		}
		// a part of a buffer
		assertEquals("b29i", Base64.encodeBytes("foobar".getBytes(StandardCharsets.US_ASCII), 1, 3, 0));
	}

	@Test
	public void decodesWhatClientsAndSDPSend()
	{
		// Basic credentials (RFC 7617)
		assertEquals("Aladdin:open sesame", new String(Base64.decode("QWxhZGRpbjpvcGVuIHNlc2FtZQ=="), StandardCharsets.US_ASCII));
		// an H.264 SPS from sprop-parameter-sets
		assertArrayEquals(new byte[] {0x67, 0x42, 0x00, 0x1E, (byte)0x95, (byte)0xA8, 0x28, 0x0F, 0x64}, Base64.decode("Z0IAHpWoKA9k"));
		// line breaks inside the data are skipped
		assertEquals("foobar", new String(Base64.decode("Zm9v\r\nYmFy"), StandardCharsets.US_ASCII));
	}

	@Test
	public void longDataIsNotBrokenIntoLines()
	{
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)i;
		String encoded = Base64.encodeBytes(data, 8);
		assertTrue(encoded.indexOf('\n') < 0 && encoded.indexOf('\r') < 0);
		assertArrayEquals(data, Base64.decode(encoded));
	}
}
