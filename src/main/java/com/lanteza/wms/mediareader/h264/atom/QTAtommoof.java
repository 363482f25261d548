package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

public class QTAtommoof extends QTAtom
{
	long moofFileOffset = 0;
	Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoof(QTAtom from)
	{
		super(from);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		Integer key = new Integer(trackId);
		QTFragmentMfhdData data = fragmentTrakData.get(key);
		if (data == null)
		{
			data = new QTFragmentMfhdData();
			data.trakId = trackId;
			fragmentTrakData.put(key, data);
		}
		return data;
	}

	// fragments that gave no data offset start at the data of the media data atom
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer container)
	{
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			if (data.doFileoffset)
			{
				container.getFragmentTrakData(data.trakId).addChunkFileOffset(mdatFileOffset);
				data.doFileoffset = false;
			}
		}
	}
}
