package com.lanteza.wms.media.ac3;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class AC3UtilsTest
{
	// sync word, crc, fscod/frmsizecod, bsid 8, then the given acmod/lfeon byte
	private static AC3Frame decode(String fscodFrmsizecod, String acmodByte)
	{
		byte[] data = BufferUtils.decodeHexString("0b770000" + fscodFrmsizecod + "40" + acmodByte + "00");
		return AC3Utils.decodeAC3Frame(data, 0, data.length);
	}

	@Test
	public void frameSizeIsTakenFromColumnOfItsSampleRate()
	{
		assertEquals(128, decode("00", "40").getFrameSize());	// 48 kHz, 32 kbps
		assertEquals(138, decode("40", "40").getFrameSize());	// 44.1 kHz, 32 kbps
		assertEquals(140, decode("41", "40").getFrameSize());
		assertEquals(192, decode("80", "40").getFrameSize());	// 32 kHz, 32 kbps
	}

	@Test
	public void channelCountOfFivePointOne()
	{
		// acmod 3/2, cmixlev, surmixlev, lfeon set
		assertEquals(6, decode("00", "e1").getChannels());
	}
}
