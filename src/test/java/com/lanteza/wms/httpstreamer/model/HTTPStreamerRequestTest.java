package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.server.RtmpRequestMessage;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class HTTPStreamerRequestTest
{
	@Test
	public void pathIsTheRequestMessagePath()
	{
		RtmpRequestMessage message = new RtmpRequestMessage();
		message.setBody(ByteBuffer.wrap(new byte[0]));
		message.setPath("live/_definst_/myStream/playlist.m3u8");
		assertEquals("live/_definst_/myStream/playlist.m3u8", new HTTPStreamerRequest(message).getPath());
	}
}
