// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// a codec of several message decoders and encoders: each session gets its own instances of the registered classes;
// the decoder that finds its message in the received bytes decodes it, the encoder of the message's type encodes it.
package org.apache.mina.filter.codec.demux;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class DemuxingProtocolCodecFactory implements ProtocolCodecFactory
{
	private final List<Class<?>> decoderClasses = new ArrayList<Class<?>>();
	private final List<Class<?>> encoderClasses = new ArrayList<Class<?>>();

	// registers a MessageDecoder or MessageEncoder class, which needs a constructor without parameters
	public void register(Class<?> type)
	{
		if (!MessageDecoder.class.isAssignableFrom(type) && !MessageEncoder.class.isAssignableFrom(type))
			throw new IllegalArgumentException("neither a message decoder nor a message encoder: " + type.getName());
		if (MessageDecoder.class.isAssignableFrom(type))
			decoderClasses.add(type);
		if (MessageEncoder.class.isAssignableFrom(type))
			encoderClasses.add(type);
	}

	public ProtocolDecoder getDecoder() throws Exception
	{
		List<MessageDecoder> decoders = new ArrayList<MessageDecoder>();
		for (Class<?> type : decoderClasses)
			decoders.add((MessageDecoder) type.getDeclaredConstructor().newInstance());
		return new Decoder(decoders);
	}

	public ProtocolEncoder getEncoder() throws Exception
	{
		List<MessageEncoder> encoders = new ArrayList<MessageEncoder>();
		for (Class<?> type : encoderClasses)
			encoders.add((MessageEncoder) type.getDeclaredConstructor().newInstance());
		return new Encoder(encoders);
	}

	// a copy of the remaining bytes of buf, starting at position 0: decoders read messages by absolute index
	private static ByteBuffer remainderOf(ByteBuffer buf)
	{
		ByteBuffer remainder = ByteBuffer.allocate(buf.remaining());
		remainder.put(buf);
		return remainder.flip();
	}

	private static class Decoder implements ProtocolDecoder
	{
		private final List<MessageDecoder> decoders;
		private MessageDecoder current = null;
		private ByteBuffer remainder = null;

		Decoder(List<MessageDecoder> decoders)
		{
			this.decoders = decoders;
		}

		public void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
		{
			ByteBuffer buf = in;
			if (remainder != null)
			{
				buf = ByteBuffer.allocate(remainder.remaining() + in.remaining());
				buf.put(remainder);
				buf.put(in);
				buf.flip();
				remainder = null;
			}
			while (buf.hasRemaining())
			{
				if (current == null)
				{
					current = choose(session, buf);
					if (current == null)
						break;
				}
				int position = buf.position();
				MessageDecoderResult result = current.decode(session, buf, out);
				if (result == MessageDecoderResult.NEED_DATA)
					break;
				current = null;
				if (result == MessageDecoderResult.NOT_OK)
					throw new IllegalStateException("the message decoder could not decode the message");
				if (buf.position() == position)
					throw new IllegalStateException("the message decoder decoded a message without reading it");
				if (buf.hasRemaining())
					buf = remainderOf(buf);
			}
			if (buf.hasRemaining())
				remainder = remainderOf(buf);
		}

		// the decoder that finds its message in buf, or null while none has enough data
		private MessageDecoder choose(IoSession session, ByteBuffer buf)
		{
			int notOk = 0;
			for (MessageDecoder decoder : decoders)
			{
				int position = buf.position();
				int limit = buf.limit();
				MessageDecoderResult result;
				try
				{
					result = decoder.decodable(session, buf);
				}
				finally
				{
					buf.limit(limit);
					buf.position(position);
				}
				if (result == MessageDecoderResult.OK)
					return decoder;
				if (result == MessageDecoderResult.NOT_OK)
					notOk++;
			}
			if (notOk == decoders.size())
				throw new IllegalStateException("no message decoder can decode the received data");
			return null;
		}

		public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception
		{
			if (current != null)
				current.finishDecode(session, out);
		}
	}

	private static class Encoder implements ProtocolEncoder
	{
		private final List<MessageEncoder> encoders;

		Encoder(List<MessageEncoder> encoders)
		{
			this.encoders = encoders;
		}

		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
		{
			for (MessageEncoder encoder : encoders)
			{
				for (Object type : encoder.getMessageTypes())
				{
					if (((Class<?>) type).isInstance(message))
					{
						encoder.encode(session, message, out);
						return;
					}
				}
			}
			throw new IllegalArgumentException("no message encoder for " + message.getClass().getName());
		}
	}
}
