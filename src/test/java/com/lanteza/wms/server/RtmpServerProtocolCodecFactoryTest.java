package com.lanteza.wms.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.junit.Test;

// The codec that Server.bindHostPort puts on every host port, with the session info that ServerHandler.sessionCreated sets.
public class RtmpServerProtocolCodecFactoryTest
{
	private final List<Object> decoded = new ArrayList<Object>();
	private final ProtocolDecoderOutput decoderOutput = new ProtocolDecoderOutput()
	{
		public void write(Object message)
		{
			decoded.add(message);
		}
	};
	private final List<ByteBuffer> encoded = new ArrayList<ByteBuffer>();
	private final ProtocolEncoderOutput encoderOutput = new ProtocolEncoderOutput()
	{
		public void write(ByteBuffer buf)
		{
			encoded.add(buf);
		}
	};

	@Test
	public void playerBytesAreTakenAsRtmpOnceFourBytesHaveArrived() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		IoSession session = session(sessionInfo);
		ProtocolDecoder decoder = new RtmpServerProtocolCodecFactory().getDecoder();
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		for (int i = 1; i < c0c1.length; i++)
			c0c1[i] = (byte) (i * 7);

		decoder.decode(session, ByteBuffer.wrap(c0c1, 0, 3), decoderOutput);
		assertEquals(0, decoded.size());
		decoder.decode(session, ByteBuffer.wrap(c0c1, 3, c0c1.length - 3), decoderOutput);
		decoder.decode(session, ByteBuffer.wrap(new byte[] {9, 8}), decoderOutput);

		assertEquals(RtmpSessionInfo.PROTOCOL_RTMP, sessionInfo.getProtocol());
		assertEquals(2, decoded.size());
		RtmpRequestMessage first = (RtmpRequestMessage) decoded.get(0);
		assertEquals(RtmpRequestMessage.REQTYPE_SEND, first.getType());
		assertEquals(RtmpSessionInfo.PROTOCOL_RTMP, first.getProtocol());
		assertEquals(c0c1.length, first.getContentLength());
		assertArrayEquals(c0c1, bytes(first.getBody(), 0));
		RtmpRequestMessage second = (RtmpRequestMessage) decoded.get(1);
		assertEquals(2, second.getContentLength());
		assertArrayEquals(new byte[] {9, 8}, bytes(second.getBody(), 0));
	}

	@Test
	public void httpAnswerIsSentAsHeaderThenBodyBuffers() throws Exception
	{
		IoSession session = session(new RtmpSessionInfo(false, "127.0.0.1"));
		RtmpResponseMessage response = answer();

		new RtmpServerProtocolCodecFactory().getEncoder().encode(session, response, encoderOutput);

		assertEquals(1, encoded.size());
		FastMinaMessage message = (FastMinaMessage) encoded.get(0).getExtra();
		List<ByteBuffer> buffers = message.getBodyList();
		assertEquals(2, buffers.size());
		String header = new String(bytes(buffers.get(0), buffers.get(0).position()));
		assertTrue(header, header.startsWith("HTTP/1.1 404 "));
		assertTrue(header, header.endsWith("\r\n\r\n"));
		assertEquals("abc", new String(bytes(buffers.get(1), buffers.get(1).position())));
		assertEquals(header.length() + 3, message.getSize());
	}

	@Test
	public void httpAnswerOnSecureConnectionIsOneBuffer() throws Exception
	{
		IoSession session = session(new RtmpSessionInfo(true, "127.0.0.1"));

		new RtmpServerProtocolCodecFactory().getEncoder().encode(session, answer(), encoderOutput);

		assertEquals(1, encoded.size());
		String text = new String(bytes(encoded.get(0), 0));
		assertTrue(text, text.startsWith("HTTP/1.1 404 "));
		assertTrue(text, text.endsWith("\r\n\r\nabc"));
	}

	private static RtmpResponseMessage answer() throws Exception
	{
		RtmpResponseMessage response = new RtmpResponseMessage("codec-test");
		response.setProtocolStr("HTTP/1.1");
		response.setResponseCode(404);
		response.getOutputStream().write("abc".getBytes());
		return response;
	}

	private static byte[] bytes(ByteBuffer buf, int from)
	{
		byte[] bytes = new byte[buf.limit() - from];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = buf.get(from + i);
		return bytes;
	}

	// a session that only keeps its attributes
	private static IoSession session(RtmpSessionInfo sessionInfo)
	{
		final Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put(ServerHandler.WMSSESSIONINFO, sessionInfo);
		return (IoSession) Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[] {IoSession.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getAttribute"))
					return attributes.get(args[0]);
				if (method.getName().equals("setAttribute"))
					return attributes.put((String) args[0], args[1]);
				throw new UnsupportedOperationException(method.getName() + Arrays.toString(args));
			}
		});
	}
}
