package com.lanteza.util;

import java.util.List;

/**
 * Reads the bytes of a list of fragments in sequence, as one buffer of size bytes
 */
public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments = null;
	private int size = 0;
	private int count = 0;
	private int fragmentIndex = 0;
	private int fragmentPos = 0;

	public PacketFragmentListReader(List<IPacketFragment> fragments, int size)
	{
		this.fragments = fragments;
		this.size = size;
	}

	/**
	 * Cuts the list down to its first size bytes
	 */
	public static void trim(List<IPacketFragment> fragments, int size)
	{
		int pos = 0;
		for (int i = 0; i < fragments.size(); i++)
		{
			IPacketFragment fragment = fragments.get(i);
			if (pos >= size)
			{
				fragments.subList(i, fragments.size()).clear();
				break;
			}
			if (pos + fragment.getLen() > size)
				fragment.setLen(size - pos);
			pos += fragment.getLen();
		}
	}

	/**
	 * Number of bytes read or skipped so far
	 */
	public int count()
	{
		return count;
	}

	public int remaining()
	{
		return size - count;
	}

	public int get(byte[] buf)
	{
		return get(buf, 0, buf.length);
	}

	public int get(byte[] buf, int offset, int len)
	{
		return move(buf, offset, len);
	}

	public int skip(int len)
	{
		return move(null, 0, len);
	}

	private final int move(byte[] buf, int offset, int len)
	{
		len = Math.min(len, remaining());
		int moved = 0;
		while (moved < len && fragmentIndex < fragments.size())
		{
			IPacketFragment fragment = fragments.get(fragmentIndex);
			int n = Math.min(len - moved, fragment.getLen() - fragmentPos);
			if (buf != null && n > 0)
				System.arraycopy(fragment.getBuffer(), fragment.getOffset() + fragmentPos, buf, offset + moved, n);
			moved += n;
			fragmentPos += n;
			if (fragmentPos >= fragment.getLen())
			{
				fragmentIndex++;
				fragmentPos = 0;
			}
		}
		count += moved;
		return moved;
	}
}
