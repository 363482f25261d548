package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

public class QTMediaContainer extends QTAtom
{
	QTAtommoov moovAtom = null;
	boolean fragmented = false;
	Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		Integer key = new Integer(trackId);
		QTFragmentTrakData data = fragmentTrakData.get(key);
		if (data == null)
		{
			data = new QTFragmentTrakData();
			fragmentTrakData.put(key, data);
		}
		return data;
	}

	// moves the sample tables collected from the movie fragments into the tracks
	public void flush()
	{
		if (!fragmented || moovAtom == null)
			return;

		for (Map.Entry<Integer, QTFragmentTrakData> entry : fragmentTrakData.entrySet())
		{
			QTAtomtrak trakAtom = moovAtom.getTrackById(entry.getKey().intValue());
			if (trakAtom == null || trakAtom.getMdiaAtom() == null || trakAtom.getMdiaAtom().getMinfAtom() == null)
				continue;
			QTAtomstbl stblAtom = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
			if (stblAtom != null)
				entry.getValue().fillSampleTables(stblAtom);
		}
		fragmentTrakData.clear();
	}
}
