package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CupertinoEncInfoTest
{
	// a clone holds copies of the key and IV arrays: it is equal to the original and has its hash code
	@Test
	public void cloneHasTheSameHashCode()
	{
		CupertinoEncInfo encInfo = new CupertinoEncInfo(CupertinoEncInfo.METHOD_AES_128, "00112233445566778899aabbccddeeff", new byte[16], "key.bin");
		encInfo.setEncIVBytes(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		CupertinoEncInfo copy = encInfo.clone();
		assertEquals(encInfo, copy);
		assertEquals(encInfo.hashCode(), copy.hashCode());
	}
}
