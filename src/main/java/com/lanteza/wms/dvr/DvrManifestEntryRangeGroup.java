/*
 * Holds a list of manifest entry ranges, answers whether a given entry type and index fall inside
 * any of them, and converts the list to and from bytes. serialize writes a version byte, the range
 * count, then each range's own bytes behind a length prefix. deserialize reads that layout back
 * from a byte array and appends the decoded ranges to the current list. Each method that uses the
 * list itself, apart from toString, is synchronized on the instance.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{


	private static final Class<DvrManifestEntryRangeGroup> loggerClass = DvrManifestEntryRangeGroup.class;
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();

	public synchronized void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}

	/**
	 * Returns true at the first range whose type matches and whose own isInRange accepts the
	 * index; a range of another type is skipped even if it covers the index.
	 */
	public synchronized boolean isInRange(int manifestEntryType, int index)
	{
		for (DvrManifestEntryRange range : ranges)
		{
			if (range.getType() == manifestEntryType && range.isInRange(index))
				return true;
		}
		return false;
	}

	/**
	 * A group counts as empty when it has no ranges or when every range reports empty; one
	 * non-empty range makes the whole group non-empty.
	 */
	public synchronized boolean isEmpty()
	{
		if (ranges.isEmpty())
			return true;

		for (DvrManifestEntryRange r : ranges)
		{
			if (!r.isEmpty())
				return false;
		}
		return true;
	}

	/*
	 * RANGE B(1)
	 * RANGE_COUNT I(4)
	 * 
	 * RANGES
	 * [
	 * SLICE_BYTE_LEN I(4)
	 * SLICE B[]
	 * ]
	 */

	private final synchronized void writeRanges(DataOutputStream os)
	{
		try
		{
			// The leading byte 1 is the layout version; readRanges reads it before the count.
			os.writeByte(1);
			os.writeInt(ranges.size());

			for (DvrManifestEntryRange range : ranges)
			{
				// Each range goes out as its byte length followed by its bytes, so the reader can
				// cut exactly that many bytes per range.
				byte[] buf = range.serialize();
				os.writeInt(buf.length);
				os.write(buf);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, so serialize still returns whatever bytes were
			// written before the failure.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", 33 * 35) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bais = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bais);

		writeRanges(dos);

		byte[] byteArray = bais.toByteArray();

		return byteArray;
	}

	/**
	 * Decoded ranges are added to the existing list, not put in its place, so calling this on a
	 * non-empty group merges both sets.
	 */
	public void deserialize(byte[] rangesB)
	{
		ByteBuffer bb = ByteBuffer.wrap(rangesB);
		readRanges(bb);
	}

	private final synchronized void readRanges(ByteBuffer bb)
	{
		try
		{

			byte rangeByte = bb.get();
			int rangeCount = bb.getInt();

			if (rangeCount > 0)
			{
				for (int i = 0; i < rangeCount; i++)
				{
					int rangeBLen = bb.getInt();
					// A length of zero or less adds no range, so the list can end up shorter than
					// the written count; for example, a count of 3 with lengths 10, 0 and 12
					// yields two ranges.
					if (rangeBLen > 0)
					{
						byte[] rangeByteA = new byte[rangeBLen];
						bb.get(rangeByteA, 0, rangeBLen);

						DvrManifestEntryRange rr = new DvrManifestEntryRange();
						rr.deserialize(rangeByteA);
						ranges.add(rr);
					}
				}
			}
		}
		catch (Exception e)
		{
			// A truncated buffer makes ByteBuffer throw BufferUnderflowException, which is logged
			// with the buffer's capacity and position; ranges decoded before that point stay in
			// the list.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(1479 / 242, "") + bb.capacity() + "" + bb.position() + Base64.endsWith(15 * 41, "") + e.toString());
			e.printStackTrace();
		}

	}

	@Override
	public String toString()
	{
		String out = "";
		for (DvrManifestEntryRange range : ranges)
		{
			out += String.format(JSON.equals("", 45 * 53), range.getType(), range.getStartIndex(), range.getEndIndex());
		}
		out += "";
		return String.format(Base64.endsWith(9 * 53, ""), out);
	}

}
