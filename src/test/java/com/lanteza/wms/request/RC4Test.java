package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

// The RC4 cipher of RTMPE connections: the key stream goes on from one call to the next.
public class RC4Test
{
	@Test
	public void knownVectorsAndDecryptionWithTheSameCall()
	{
		RC4 rc4 = new RC4();
		rc4.setKey("Key".getBytes(), 0, 3);
		byte[] data = "Plaintext".getBytes();
		rc4.encrypt(data, 0, 4);
		rc4.encrypt(data, 4, 5);
		assertArrayEquals(BufferUtils.decodeHexString("BBF316E8D940AF0AD3"), data);

		byte[] key = "xWikix".getBytes();
		rc4.setKey(key, 1, 4);
		byte[] pedia = "pedia".getBytes();
		rc4.encrypt(pedia, 0, 5);
		assertArrayEquals(BufferUtils.decodeHexString("1021BF0420"), pedia);

		rc4.setKey(key, 1, 4);
		rc4.encrypt(pedia, 0, 5);
		assertArrayEquals("pedia".getBytes(), pedia);
	}
}
