package com.lanteza.wms.amf;

import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;

/**
 * A media or data message of a stream (type 8 audio, 9 video, 18/15 data): its body, stream id (src),
 * timecodes and sequence number. A packet made with a size is filled by addData/addDataEx.
 */
public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private int filled = 0;
	private byte[] data = null;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public AMFPacket clone()
	{
		AMFPacket packet = new AMFPacket(type, src, size);
		if (data != null)
			System.arraycopy(data, 0, packet.data, 0, Math.min(size, data.length));
		packet.filled = filled;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		return packet;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		if (data == null || data.length != size)
		{
			byte[] newData = new byte[size];
			if (data != null)
				System.arraycopy(data, 0, newData, 0, Math.min(size, data.length));
			data = newData;
		}
		this.size = size;
		this.filled = Math.min(filled, size);
	}

	public void truncatePacket(int size)
	{
		if (size < this.size)
			setSize(size);
	}

	/**
	 * Number of bytes still to be added
	 */
	public int getMissing()
	{
		return size - filled;
	}

	/**
	 * Appends bytes; returns the number of bytes still missing
	 */
	public int addData(byte[] buf, int offset, int len)
	{
		int count = Math.min(len, size - filled);
		if (count > 0)
		{
			System.arraycopy(buf, offset, data, filled, count);
			filled += count;
		}
		return size - filled;
	}

	/**
	 * Copies len bytes from buf at srcOffset to the packet at dstOffset; returns the number of bytes still missing
	 */
	public int addDataEx(byte[] buf, int srcOffset, int dstOffset, int len)
	{
		System.arraycopy(buf, srcOffset, data, dstOffset, len);
		filled = Math.max(filled, dstOffset + len);
		return size - filled;
	}

	public void setDataBuffer(byte[] buf)
	{
		data = buf;
		size = buf == null ? 0 : buf.length;
		filled = size;
	}

	public void setDataBuffer(ByteBuffer buf)
	{
		byte[] bytes = new byte[buf.remaining()];
		buf.duplicate().get(bytes);
		setDataBuffer(bytes);
	}

	public ByteBuffer getDataBuffer()
	{
		return data == null ? null : ByteBuffer.wrap(data, 0, size);
	}

	public byte[] getData()
	{
		return data;
	}

	public int getFirstByte()
	{
		return data != null && size > 0 ? data[0] & 0xFF : 0;
	}

	public int getSecondByte()
	{
		return data != null && size > 1 ? data[1] & 0xFF : 0;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isAudio()
	{
		return type == IVHost.CONTENTTYPE_AUDIO;
	}

	public boolean isVideo()
	{
		return type == IVHost.CONTENTTYPE_VIDEO;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}
}
