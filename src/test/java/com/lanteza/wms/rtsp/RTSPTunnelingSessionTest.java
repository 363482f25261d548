package com.lanteza.wms.rtsp;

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

public class RTSPTunnelingSessionTest
{
	@Test
	public void shortPostChunkIsKeptForTheNextOne()
	{
		RTPContext sessions = new RTPContext(null);
		RTPSession rtpSession = new RTPSession("1");
		int[] handled = {0};
		rtpSession.setLastAuthenticateMethod(RTPSession.AUTHMETHOD_PLAY);
		rtpSession.setAuthenticatePlayHandler((session, request, responses) -> { handled[0]++; return false; });
		sessions.getSessions().addSession(rtpSession);
		RtmpSessionInfo info = new RtmpSessionInfo(false, "127.0.0.1");
		info.setRTSPSessionId("1");
		IVHost vhost = answer(IVHost.class, "getRTPContext", sessions, "getName", "v");
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(new RTPContext(vhost), "t");
		tunnel.setResponseSession(answer(IoSession.class, "getAttribute", info));
		IoSession post = answer(IoSession.class);

		for (String chunk : new String[] {"T1", "BUSU9OUyAqIFJUU1AvMS4wDQpDU2VxOiAxDQoNCg=="})
		{
			RtmpRequestMessage request = new RtmpRequestMessage(info, "v", RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST, false);
			request.setBody(ByteBuffer.wrap(chunk.getBytes()));
			request.setContentLength(chunk.length());
			tunnel.handleMessage(post, request, new RtmpResponseMessage("v"), false);
		}

		assertEquals(1, handled[0]);
	}
}
