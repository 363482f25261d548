package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.junit.Test;

public class RtmpResponseEncoderTest
{
	// a response whose body is not sent declares only the bytes it sends
	@Test
	public void unsentBodyIsNotCounted() throws Exception
	{
		IoSession session = (IoSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IoSession.class},
				(proxy, method, args) -> method.getName().equals("getAttribute") ? new RtmpSessionInfo(false, "127.0.0.1") : null);
		RtmpResponseMessage response = new RtmpResponseMessage("none");
		response.getOutputStream().write("hello".getBytes());
		response.setSendBody(false);
		ByteBuffer[] written = new ByteBuffer[1];

		new RtmpResponseEncoder().encode(session, response, buf -> written[0] = buf);

		FastMinaMessage sent = (FastMinaMessage) written[0].getExtra();
		int bytes = 0;
		for (ByteBuffer buf : sent.getBodyList())
			bytes += buf.remaining();
		assertEquals(bytes, sent.getSize());
	}
}
