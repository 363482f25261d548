package com.lanteza.wms.media.mpeg4;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class MPEG4UtilsTest
{
	@Test
	public void videoObjectLayerGivesFrameSizeAspectAndFrameRate()
	{
		// visual object sequence (simple profile level 1), visual object, video object, then a version 2 video
		// object layer: pixel aspect 4:3, VBV parameters, 30000/1001 fixed rate, 320x240, progressive
		byte[] config = BufferUtils.decodeHexString("ffff" + "000001b001" + "000001b509" + "00000100" + "00000120"
			+ "00c8f8201dc03240004019400a800097530c1f4c28107854");

		MPEG4CodecConfigInfo info = MPEG4Utils.decodeConfigBytes(config, 2, config.length - 2);

		assertEquals(0, info.profile);
		assertEquals(1, info.level);
		assertEquals(1, info.vo_type);
		assertEquals(2, info.vo_ver_id);
		assertEquals(320, info.frameWidth);
		assertEquals(240, info.frameHeight);
		assertEquals(426, info.displayWidth);
		assertEquals(240, info.displayHeight);
		assertEquals(30000.0 / 1001.0, info.frameRate, 0.0001);
		assertEquals(1, info.progressive_frame);
	}
}
