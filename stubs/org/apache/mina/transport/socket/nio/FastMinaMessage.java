// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// the buffers of one response, carried as the extra object of a one-byte buffer so that the session sends them
// one after the other without copying them together.
package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class FastMinaMessage
{
	private final List<ByteBuffer> bodyList;
	private final int size;

	public FastMinaMessage(List<ByteBuffer> bodyList, int size)
	{
		this.bodyList = bodyList;
		this.size = size;
	}

	public List<ByteBuffer> getBodyList()
	{
		return bodyList;
	}

	// the bytes of all the buffers
	public int getSize()
	{
		return size;
	}
}
