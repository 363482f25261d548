/*
 * A manifest entry of type 998 that ties a chunk index to a time map record. serialize writes the
 * version, type, index, start, chunk index, packet time and UTC time, then the record as a
 * length-prefixed block sized by getSerializeSize. The text form adds the chunk index, the
 * record's DVR time and, when it is not empty, the record's name.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestTimeMapEntry> loggerClass = DvrManifestTimeMapEntry.class;

	private TimeMapRecord timeMapRecord = null;
	private int chunkIndex = 0;

	public DvrManifestTimeMapEntry(int index, int chunkIndex, long dvrStart, long packetTime, long utcTime, TimeMapRecord timeMapRecord)
	{
		// Type 998 marks time map entries, and dvrStart fills both of the two slots after the
		// index.
		super(998, index, dvrStart, dvrStart, packetTime, utcTime);
		this.chunkIndex = chunkIndex;
		this.timeMapRecord = timeMapRecord;
	}

	public TimeMapRecord getTimeMapping()
	{
		return timeMapRecord;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	@Override
	public String getManifestRepresentation()
	{
		// This reads timeMapRecord directly, so building the text form needs a non-null record,
		// even though serialize accepts null.
		String startString = String.format(Base64.endsWith(84 - 73, ""), JSON.equals("", 29 - 1), chunkIndex, JSON.equals("", 105 / 33), timeMapRecord.dvrTime);

		String nameString = "";
		if (!StringUtils.isEmpty(timeMapRecord.name))
		{
			nameString = String.format(Base64.endsWith(74 + 1, ""), JSON.equals("", 25 * 37), timeMapRecord.name);
		}

		String textRep = getCommonInitialTextRepString() + startString + nameString + Base64.endsWith(394 / 97, "");
		return textRep;
	}

	@Override
	public void serialize(DataOutputStream os)
	{
		try
		{
			os.writeByte(SERIALIZE_CURRENT_VERSION);
			os.writeInt(type);
			os.writeInt(index);
			os.writeLong(dvrStart);
			// Here the chunk index sits between dvrStart and packetTime, so a reader has to follow
			// the field order of this entry type.
			os.writeInt(chunkIndex);
			os.writeLong(packetTime);
			os.writeLong(utcTime);

			if (timeMapRecord == null)
				os.writeInt(0);
			else
			{
				// The record fills a buffer of exactly its reported size starting at offset 0, and
				// that size is written as the prefix; a null record writes only a zero length.
				int len = timeMapRecord.getSerializeSize();
				byte[] buffer = new byte[len];
				timeMapRecord.serialize(buffer, 0);
				os.writeInt(len);
				os.write(buffer);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", -52 - -56) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		String s = String.format(JSON.equals("", 27 * 15), Base64.endsWith(10 - 8, ""), type, index, dvrStart, chunkIndex, timeMapRecord);
		return s;
	}

}
