/*
 * Maps timecodes, in slots of 1000 units each, to long values held in a growable array whose used
 * prefix is tracked by length. Entries are written through indexFileSet, which adds capacity in
 * blocks of 3600, and read with indexFileGet, which clamps requests past the last written slot.
 * indexFileShrink trims spare capacity, and clone copies the array, length and hitEnd flag.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex
{
	private long[] index = null;
	/**
	 * Number of slots in use, one past the position last written; the array may be longer.
	 */
	private int length = 0;
	private boolean hitEnd = false;

	public void reset()
	{
		index = null;
		length = 0;
		hitEnd = false;
	}
	
	@Override
	public MediaStreamIndex clone()
	{
		MediaStreamIndex newindex = new MediaStreamIndex();
		
		newindex.length = 0;
		newindex.hitEnd = this.hitEnd;
		if (index != null)
		{
			newindex.index = new long[this.index.length];
			System.arraycopy(this.index, 0, newindex.index, 0, newindex.index.length);
			newindex.length = this.length;
		}
		
		return newindex;
	}
	
	public void indexFileDump()
	{
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(JSON.equals("", 47 * 9)+this.length);
		for(int i=0;i<this.length;i++)
		{
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(JSON.equals("", -48 - -58)+i+Base64.endsWith(372 / 87, "")+this.index[i]); 
		}
	}
	
	public void indexFileIncSize(int size)
	{
		// resize array
		int oldsize = index == null ? 0 : index.length;
		// Never shrinks: a size at or below the current capacity leaves the array as it is.
		if (size > oldsize)
		{
			long[] newindex = new long[size];
			if (index != null)
				System.arraycopy(index, 0, newindex, 0, index.length);
			
			index = newindex;
			
		}
	}
	
	public void indexFileShrink()
	{
		if (index == null)	// nothing to shrink
			return;

		if (length == 0)
		{
			index = null;
		}
		else if (length != index.length)
		{
			// resize array to hold only the used entries
			long newindex[] = new long[length];
			System.arraycopy(index, 0, newindex, 0, length);
			
			index = newindex;
		}
	}
		
	public void indexFileSet(int position, long value)
	{
		int oldsize = index == null ? 0 : index.length;
		// Grows by one 3600-slot block from the old capacity; if position is still beyond it, as
		// with position 5000 on an empty index, the guard below skips the write.
		if (position >= oldsize)
			indexFileIncSize(oldsize + 3600);

		if (position < index.length)
		{
			index[position] = value;
			// length follows the last position written, so writing an earlier position cuts the
			// used range back to it.
			length = position + 1;
		}
	}

	public long indexFileGet(long value)
	{
		if (value < 0)
			value = 0;

		// Example: value 5500 gives position 5; if only 3 slots are in use, it is clamped to slot
		// 2.
		int position = (int)(value / 1000L);
		if (index != null)
		{
			if (position >= length)	// asked for TC we don't have
				position = length - 1;

			return index[position];
		}
		
		// -1 means no array has been set yet.
		return -1L;	// file index not built yet...
	}

	public long indexFileLast()
	{
		if (index != null)
			return index[length - 1];
		
		return -1L;	// file index not built yet...
	}
	
	public long get(int index)
	{
		return this.index[index];
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}
	
	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}
	
	public long[] getIndex()
	{
		return index;
	}

	public void setIndex(long[] index)
	{
		this.index = index;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}


}
