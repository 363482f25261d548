package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	QTAtommdia mdiaAtom = null;
	QTAtomtkhd tkhdAtom = null;
	QTAtomudta udtaAtom = null;
	int trackId = 0;
	int trackIndex = 0;
	List<QTEditListEntry> editList = new ArrayList<QTEditListEntry>();
	TreeMap<Integer, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Integer, PlayReadySampleIndex>();

	public QTAtomtrak(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomtrak(QTAtom from)
	{
		super(from);
	}

	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public int getTrackId()
	{
		return trackId;
	}

	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	public void addEditListEntry(QTEditListEntry editListEntry)
	{
		editList.add(editListEntry);
	}

	public String getMinfType()
	{
		return mdiaAtom == null ? "" : mdiaAtom.getMinfType();
	}

	private final boolean isMinfType(String[] types)
	{
		String minfType = getMinfType();
		for (String type : types)
		{
			if (type.equals(minfType))
				return true;
		}
		return false;
	}

	public boolean isAudio()
	{
		return isMinfType(QTAtommoov.MINFTYPES_AUDIO);
	}

	public boolean isVideo()
	{
		return isMinfType(QTAtommoov.MINFTYPES_VIDEO);
	}

	// ISO-639-2/T code packed in the mdhd atom as three 5 bit letters
	public String getLanguageStr()
	{
		if (mdiaAtom == null)
			return "";
		int language = mdiaAtom.getLanguage();
		if (language == 0 || language == 0x7FFF)
			return "";
		StringBuilder ret = new StringBuilder();
		for (int shift = 10; shift >= 0; shift -= 5)
			ret.append((char)(((language >> shift) & 0x1F) + 0x60));
		return ret.toString();
	}

	public void addPlayReadyIndex(int sampleId, PlayReadySampleIndex sampleIndex)
	{
		playReadyIndexes.put(new Integer(sampleId), sampleIndex);
	}

	public boolean isPlayReadySampleInfo()
	{
		return !playReadyIndexes.isEmpty();
	}

	// reads the IV and sub sample entries of a sample from the fragment's sample encryption box
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader rar, int sampleIndex)
	{
		Map.Entry<Integer, PlayReadySampleIndex> entry = playReadyIndexes.floorEntry(new Integer(sampleIndex));
		if (entry == null || rar == null)
			return null;

		PlayReadySampleIndex index = entry.getValue();
		int ivSize = index.getIvSize();
		boolean hasSubSamples = (index.getFlags() & 0x2) == 0x2;
		long endPos = index.getFilePos() + index.getSize();

		PlayReadySampleInfo sampleInfo = null;
		try
		{
			synchronized (rar)
			{
				byte[] bytes = new byte[6];
				rar.seek(index.getFilePos());
				for (int s = entry.getKey().intValue(); s <= sampleIndex; s++)
				{
					if (rar.getFilePointer() + ivSize > endPos)
						return null;

					byte[] iv = new byte[ivSize];
					rar.read(iv, 0, ivSize);
					PlayReadySubSampleInfo[] subSamples = null;
					if (hasSubSamples)
					{
						rar.read(bytes, 0, 2);
						int count = BufferUtils.byteArrayToInt(bytes, 0, 2);
						if (s < sampleIndex)
						{
							rar.seek(rar.getFilePointer() + count * 6);
							continue;
						}
						subSamples = new PlayReadySubSampleInfo[count];
						for (int i = 0; i < count; i++)
						{
							rar.read(bytes, 0, 6);
							subSamples[i] = new PlayReadySubSampleInfo();
							subSamples[i].bytesClear = BufferUtils.byteArrayToInt(bytes, 0, 2);
							subSamples[i].bytesEncrypted = BufferUtils.byteArrayToInt(bytes, 2, 4);
						}
					}
					if (s == sampleIndex)
					{
						sampleInfo = new PlayReadySampleInfo();
						sampleInfo.iv = iv;
						sampleInfo.subSample = subSamples;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTAtomtrak.class).error("QTAtomtrak.getPlayReadySampleInfo: " + e.toString());
		}
		return sampleInfo;
	}
}
