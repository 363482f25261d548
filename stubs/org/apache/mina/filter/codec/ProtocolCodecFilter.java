// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// decodes the received bytes into messages and encodes the written messages into bytes, with a decoder and an
// encoder per session from the factory. Buffers that are written pass as they are.
package org.apache.mina.filter.codec;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class ProtocolCodecFilter implements IoFilter
{
	private static final AtomicLong instanceCount = new AtomicLong();

	private final ProtocolCodecFactory factory;
	private final String decoderKey;
	private final String encoderKey;

	public ProtocolCodecFilter(ProtocolCodecFactory factory)
	{
		this.factory = factory;
		long instance = instanceCount.incrementAndGet();
		this.decoderKey = ProtocolCodecFilter.class.getName() + ".decoder." + instance;
		this.encoderKey = ProtocolCodecFilter.class.getName() + ".encoder." + instance;
	}

	private ProtocolDecoder getDecoder(IoSession session) throws Exception
	{
		ProtocolDecoder decoder = (ProtocolDecoder) session.getAttribute(decoderKey);
		if (decoder == null)
		{
			decoder = factory.getDecoder();
			session.setAttribute(decoderKey, decoder);
		}
		return decoder;
	}

	private ProtocolEncoder getEncoder(IoSession session) throws Exception
	{
		ProtocolEncoder encoder = (ProtocolEncoder) session.getAttribute(encoderKey);
		if (encoder == null)
		{
			encoder = factory.getEncoder();
			session.setAttribute(encoderKey, encoder);
		}
		return encoder;
	}

	public void sessionCreated(NextFilter nextFilter, IoSession session)
	{
		nextFilter.sessionCreated(session);
	}

	public void sessionOpened(NextFilter nextFilter, IoSession session)
	{
		nextFilter.sessionOpened(session);
	}

	public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception
	{
		ProtocolDecoder decoder = (ProtocolDecoder) session.getAttribute(decoderKey);
		DecoderOutput out = new DecoderOutput();
		try
		{
			if (decoder != null)
				decoder.finishDecode(session, out);
		}
		finally
		{
			out.flush(nextFilter, session);
			nextFilter.sessionClosed(session);
		}
	}

	public void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status)
	{
		nextFilter.sessionIdle(session, status);
	}

	public void exceptionCaught(NextFilter nextFilter, IoSession session, Throwable cause)
	{
		nextFilter.exceptionCaught(session, cause);
	}

	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		if (!(message instanceof ByteBuffer))
		{
			nextFilter.messageReceived(session, message);
			return;
		}
		ByteBuffer in = (ByteBuffer) message;
		int count = in.remaining();
		DecoderOutput out = new DecoderOutput();
		try
		{
			getDecoder(session).decode(session, in, out);
		}
		finally
		{
			if (session instanceof BaseIoSession)
				((BaseIoSession) session).decreaseMessageBytesWaiting(count);
			out.flush(nextFilter, session);
		}
	}

	public void messageSent(NextFilter nextFilter, IoSession session, Object message)
	{
		nextFilter.messageSent(session, message);
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		Object message = writeRequest.getMessage();
		if (message instanceof ByteBuffer)
		{
			nextFilter.filterWrite(session, writeRequest);
			return;
		}
		EncoderOutput out = new EncoderOutput();
		getEncoder(session).encode(session, message, out);
		nextFilter.filterWrite(session, new WriteRequest(out.toBuffer(), writeRequest));
	}

	private static class DecoderOutput implements ProtocolDecoderOutput
	{
		private final List<Object> messages = new ArrayList<Object>();

		public void write(Object message)
		{
			messages.add(message);
		}

		void flush(NextFilter nextFilter, IoSession session)
		{
			for (Object message : messages)
				nextFilter.messageReceived(session, message);
			messages.clear();
		}
	}

	private static class EncoderOutput implements ProtocolEncoderOutput
	{
		private final List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();

		public void write(ByteBuffer buf)
		{
			buffers.add(buf);
		}

		// the encoded message as one buffer
		ByteBuffer toBuffer()
		{
			if (buffers.size() == 1)
				return buffers.get(0);
			int size = 0;
			for (ByteBuffer buf : buffers)
				size += buf.remaining();
			ByteBuffer joined = ByteBuffer.allocate(size);
			for (ByteBuffer buf : buffers)
				joined.put(buf);
			return joined.flip();
		}
	}
}
