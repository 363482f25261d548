// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// a byte buffer over java.nio.ByteBuffer that can grow as it is written, and carry an extra object.
package org.apache.mina.common;

import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;

public class ByteBuffer
{
	private java.nio.ByteBuffer buf;
	private boolean autoExpand = false;
	private Object extra = null;

	private ByteBuffer(java.nio.ByteBuffer buf)
	{
		this.buf = buf;
	}

	public static ByteBuffer allocate(int capacity)
	{
		return allocate(capacity, false);
	}

	public static ByteBuffer allocate(int capacity, boolean direct)
	{
		return new ByteBuffer(direct ? java.nio.ByteBuffer.allocateDirect(capacity) : java.nio.ByteBuffer.allocate(capacity));
	}

	public static ByteBuffer wrap(byte[] bytes)
	{
		return new ByteBuffer(java.nio.ByteBuffer.wrap(bytes));
	}

	public static ByteBuffer wrap(byte[] bytes, int offset, int length)
	{
		return new ByteBuffer(java.nio.ByteBuffer.wrap(bytes, offset, length));
	}

	// the underlying buffer (used by the transports)
	public java.nio.ByteBuffer buf()
	{
		return buf;
	}

	// buffers are not pooled: the garbage collector frees them, so holding and releasing one has nothing to count
	public void acquire()
	{
	}

	public void release()
	{
	}

	public ByteBuffer setAutoExpand(boolean autoExpand)
	{
		this.autoExpand = autoExpand;
		return this;
	}

	// makes room for count more bytes at the position when the buffer expands automatically
	private void expand(int count)
	{
		if (!autoExpand)
			return;
		int end = buf.position() + count;
		if (end > buf.capacity())
		{
			java.nio.ByteBuffer larger = buf.isDirect() ? java.nio.ByteBuffer.allocateDirect(Math.max(end, buf.capacity() * 2)) : java.nio.ByteBuffer.allocate(Math.max(end, buf.capacity() * 2));
			buf.flip();
			larger.put(buf);
			buf = larger;
		}
		if (end > buf.limit())
			buf.limit(end);
	}

	public Object getExtra()
	{
		return extra;
	}

	public void setExtra(Object extra)
	{
		this.extra = extra;
	}

	public byte[] array()
	{
		return buf.array();
	}

	public int arrayOffset()
	{
		return buf.arrayOffset();
	}

	public ByteBuffer flip()
	{
		buf.flip();
		return this;
	}

	public int limit()
	{
		return buf.limit();
	}

	public ByteBuffer limit(int limit)
	{
		buf.limit(limit);
		return this;
	}

	public int position()
	{
		return buf.position();
	}

	public ByteBuffer position(int position)
	{
		buf.position(position);
		return this;
	}

	public int remaining()
	{
		return buf.remaining();
	}

	public boolean hasRemaining()
	{
		return buf.hasRemaining();
	}

	public byte get(int index)
	{
		return buf.get(index);
	}

	public ByteBuffer get(byte[] dst)
	{
		buf.get(dst);
		return this;
	}

	public ByteBuffer get(byte[] dst, int offset, int length)
	{
		buf.get(dst, offset, length);
		return this;
	}

	public ByteBuffer put(byte b)
	{
		expand(1);
		buf.put(b);
		return this;
	}

	public ByteBuffer put(byte[] src)
	{
		return put(src, 0, src.length);
	}

	public ByteBuffer put(byte[] src, int offset, int length)
	{
		expand(length);
		buf.put(src, offset, length);
		return this;
	}

	// puts the remaining bytes of src, which are consumed
	public ByteBuffer put(ByteBuffer src)
	{
		expand(src.remaining());
		buf.put(src.buf());
		return this;
	}

	public ByteBuffer putString(String value, CharsetEncoder encoder) throws CharacterCodingException
	{
		java.nio.ByteBuffer encoded = encoder.reset().encode(CharBuffer.wrap(value));
		expand(encoded.remaining());
		buf.put(encoded);
		return this;
	}
}
