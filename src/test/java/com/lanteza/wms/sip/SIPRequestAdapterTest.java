package com.lanteza.wms.sip;

import static com.lanteza.io.ScheduledRandomAccessReaderWrapperTest.answer;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class SIPRequestAdapterTest
{
	static RtmpRequestMessage message(RtmpSessionInfo info, IVHost vhost, String body)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(info, "v", RtmpSessionInfo.PROTOCOL_SIP, false);
		request.setVHost(vhost);
		request.setBody(ByteBuffer.wrap(body.getBytes()));
		return request;
	}

	@Test
	public void dataArrivingWhilePendingRequestCompletesIsHandledOnce()
	{
		RTPContext rtpContext = new RTPContext(null);
		IVHost vhost = answer(IVHost.class, "getRTPContext", rtpContext);
		rtpContext.getSessions().addSession(new RTPSession("1"));
		RtmpSessionInfo info = new RtmpSessionInfo(false, "127.0.0.1");
		info.setRTSPSessionId("1");
		int[] packets = {0};
		info.addRTPInterleaveHandler(0, (address, buffer, offset, length) -> packets[0]++);
		info.setPendingRequest(message(info, vhost, "INVITE sip:s@host SIP/2.0\r\nCSeq: 2 INVITE\r\n\r\n"));

		SIPRequestAdapter.service(answer(IoSession.class), message(info, vhost, "$\0\0\2ab"), new RtmpResponseMessage("v"));

		assertEquals(1, packets[0]);
	}
}
