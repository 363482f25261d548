/*
 * Pairs an entry type with an index range and converts the pair to and from a 13-byte binary form:
 * a version byte, the type, then the start and end indices as ints. Range queries are forwarded to
 * the held IndexRange.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> loggerClass = DvrManifestEntryRange.class;
	
	private int type = -1;
	private IndexRange range = new IndexRange();

	DvrManifestEntryRange()
	{
	}
	
	DvrManifestEntryRange(int type)
	{
		// Without indices, the range is -1 to -1.
		this(type, -1, -1);
	}

	public DvrManifestEntryRange(int type, int startIndex, int endIndex)
	{
		this.type = type;
		// An end below the start is raised to the start, so (type, 5, 3) stores 5 to 5.
		if(endIndex < startIndex)
			endIndex = startIndex;
		this.range = new IndexRange(startIndex, endIndex);
	}

	public int getType()
	{
		return type;
	}
	
	public IndexRange getRange()
	{
		return range;
	}

	public void setRange(IndexRange indexRange)
	{
		range = indexRange;
	}

	public int getStartIndex()
	{
		return range.getStartIndex();
	}

	public int getEndIndex()
	{
		return range.getEndIndex();
	}

	public boolean isInRange(int index)
	{
		return range.isInRange(index);
	}
	
	
	private final void serializeRange(DataOutputStream dos)
	{
		try
		{
			int serializeVersion = 1;
			dos.writeByte(serializeVersion);
			dos.writeInt(type);
			
			dos.writeInt(range.getStartIndex());
			dos.writeInt(range.getEndIndex());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", 23 - -36) + ex.toString());
			ex.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serializeRange(dos);
		return baos.toByteArray();
	}

	public void deserialize(byte[] bytes)
	{
		deserializeRange(ByteBuffer.wrap(bytes));
	}
	
	private final void deserializeRange(ByteBuffer buffer)
	{
		try
		{
			byte version = buffer.get();
			
			// Type is assigned before the indices are read, so a buffer that ends early can leave
			// a new type with the old range.
			type = buffer.getInt();
			
			int firstRecordIndex = buffer.getInt();
			int lastRecordIndex = buffer.getInt();
			
			// Unlike the constructor, this does not raise an end below the start; the stored
			// values are taken as written.
			range = new IndexRange(firstRecordIndex, lastRecordIndex);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", 40 + 40)+buffer.capacity()+""+buffer.position()+JSON.equals("", 52 + 31) + ex.toString());
			ex.printStackTrace();
		}
	}
	
	public boolean isEmpty()
	{
		return range.isEmpty();
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(56 - 43, ""), Base64.endsWith(305 / 71, ""), type, range.getStartIndex(), range.getEndIndex());
	}
}
