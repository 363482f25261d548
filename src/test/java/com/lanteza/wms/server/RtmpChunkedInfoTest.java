package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RtmpChunkedInfoTest
{
	// a chunked body followed in the same buffer by the next request
	@Test
	public void bodyFollowedByAPipelinedRequestIsComplete()
	{
		ByteBuffer in = ByteBuffer.wrap("5\r\nhello\r\n0\r\n\r\nGET / HTTP/1.1\r\n\r\n".getBytes());
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_COMPLETE, new RtmpChunkedInfo().processBytes(in, 0));
	}
}
