package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import org.junit.Test;

public class RTSPCoreTest
{
	@Test
	public void describeOnRedirectSessionAnswersOnce()
	{
		RTPSession session = new RTPSession("1");
		session.addRTSPStream(new RTPStream(null, "s"));
		session.redirectSession("rtsp://other/live/s");
		byte[] data = "DESCRIBE rtsp://host/live/s RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes();
		RTSPResponseMessages responses = new RTSPResponseMessages(new RtmpResponseMessage("v"));

		RTSPCore.describe(session, new RTSPRequestMessage(new RtmpRequestMessage(), data, 0, data.length), responses);

		assertEquals(1, responses.getMessageCount());
	}
}
