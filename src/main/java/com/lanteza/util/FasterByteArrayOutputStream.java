package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Output stream that keeps what is written as a list of buffers: small writes are copied into blocks of
 * blockSize bytes, buffers written by reference are kept as they are, so the body is never copied as a whole
 */
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	class Block
	{
		byte[] buffer;
		int offset;
		int len;
		boolean owned;

		Block(byte[] buffer, int offset, int len, boolean owned)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.len = len;
			this.owned = owned;
		}
	}

	private int blockSize = 10240;
	private List<Block> blocks = new ArrayList<Block>();
	private int size = 0;

	public FasterByteArrayOutputStream()
	{
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		this.blockSize = blockSize;
	}

	private final Block lastOwnedBlock()
	{
		Block block = blocks.isEmpty() ? null : blocks.get(blocks.size() - 1);
		if (block == null || !block.owned || block.len >= block.buffer.length)
		{
			block = new Block(new byte[blockSize], 0, 0, true);
			blocks.add(block);
		}
		return block;
	}

	public void write(int b)
	{
		Block block = lastOwnedBlock();
		block.buffer[block.len++] = (byte)b;
		size++;
	}

	public void write(byte[] buf, int offset, int len)
	{
		while (len > 0)
		{
			Block block = lastOwnedBlock();
			int count = Math.min(len, block.buffer.length - block.len);
			System.arraycopy(buf, offset, block.buffer, block.len, count);
			block.len += count;
			offset += count;
			len -= count;
			size += count;
		}
	}

	public void write(byte[] buf, int offset, int len, boolean byReference)
	{
		if (!byReference)
		{
			write(buf, offset, len);
			return;
		}
		if (len > 0)
		{
			blocks.add(new Block(buf, offset, len, false));
			size += len;
		}
	}

	public int write(byte[] buf, int offset, int len, int dstOffset, int rtpSeqNum, int rtpStamp)
	{
		if (dstOffset >= size)
		{
			if (dstOffset > size)
				write(new byte[dstOffset - size], 0, dstOffset - size);
			write(buf, offset, len);
			return len;
		}

		int pos = 0;
		int written = 0;
		for (Block block : blocks)
		{
			int start = Math.max(dstOffset + written, pos);
			int end = Math.min(dstOffset + len, pos + block.len);
			if (start < end)
			{
				System.arraycopy(buf, offset + (start - dstOffset), block.buffer, block.offset + (start - pos), end - start);
				written += end - start;
			}
			pos += block.len;
		}
		if (written < len)
			write(buf, offset + written, len - written);
		return len;
	}

	public void encrypt(IRTMPEncrypt encrypt, boolean useRTMPE)
	{
		if (!useRTMPE)
			return;
		for (Block block : blocks)
		{
			if (!block.owned)
			{
				// never change a buffer that the writer handed over by reference
				byte[] copy = new byte[block.len];
				System.arraycopy(block.buffer, block.offset, copy, 0, block.len);
				block.buffer = copy;
				block.offset = 0;
				block.owned = true;
			}
			encrypt.encrypt(block.buffer, block.offset, block.len);
		}
	}

	public int size()
	{
		return size;
	}

	public void reset()
	{
		blocks.clear();
		size = 0;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[size];
		int pos = 0;
		for (Block block : blocks)
		{
			System.arraycopy(block.buffer, block.offset, ret, pos, block.len);
			pos += block.len;
		}
		return ret;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>();
		for (Block block : blocks)
		{
			if (block.len > 0)
				ret.add(ByteBuffer.wrap(block.buffer, block.offset, block.len));
		}
		return ret;
	}
}
