package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

// The sample encryption entries of one fragment: per sample its IV and, for video, its sub samples
// (clear and encrypted byte counts), as they are written into the fragment's PlayReady uuid box.
public class PlayReadySampleData
{
	private List<byte[]> ivs = new ArrayList<byte[]>();
	private List<PlayReadySubSampleInfo[]> subSampleInfos = new ArrayList<PlayReadySubSampleInfo[]>();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private int size = 0;
	private int count = 0;
	private int ivLen = 8;
	private boolean subSamples = false;

	public void add(PlayReadyEncryptionResult result)
	{
		List<PlayReadySubSampleInfo> segments = result.getSegments();
		addSample(result.getIv(), segments.isEmpty() ? null : segments.toArray(new PlayReadySubSampleInfo[segments.size()]));
	}

	public void add(IRandomAccessReader metaFileStream, QTAtomtrak trackAtom, long sampleNumber)
	{
		PlayReadySampleInfo sampleInfo = trackAtom.getPlayReadySampleInfo(metaFileStream, (int)sampleNumber);
		if (sampleInfo != null && sampleInfo.iv != null)
			addSample(sampleInfo.iv, sampleInfo.subSample);
	}

	private void addSample(byte[] iv, PlayReadySubSampleInfo[] infos)
	{
		if (iv != null)
			ivLen = iv.length;
		if (infos != null)
			subSamples = true;
		ivs.add(iv);
		subSampleInfos.add(infos);
		count++;
	}

	// writes the fragment's entries: once any sample has sub samples, every entry carries a count (0 where it has none)
	public void flush()
	{
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		byte[] bytes = new byte[6];
		for (int i = 0; i < ivs.size(); i++)
		{
			byte[] iv = ivs.get(i);
			if (iv != null)
				pending.write(iv, 0, iv.length);
			PlayReadySubSampleInfo[] infos = subSampleInfos.get(i);
			if (subSamples)
			{
				BufferUtils.intToByteArray(infos == null ? 0 : infos.length, bytes, 0, 2);
				pending.write(bytes, 0, 2);
				for (int j = 0; infos != null && j < infos.length; j++)
				{
					BufferUtils.intToByteArray(infos[j].bytesClear, bytes, 0, 2);
					BufferUtils.intToByteArray(infos[j].bytesEncrypted, bytes, 2, 4);
					pending.write(bytes, 0, 6);
				}
			}
		}
		ivs.clear();
		subSampleInfos.clear();
		if (pending.size() > 0)
		{
			byte[] data = pending.toByteArray();
			fragments.add(new PacketFragment(data, 0, data.length));
			size += data.length;
		}
	}

	public byte[] getKeyId()
	{
		return null;
	}

	public int getAlgorithmId()
	{
		return PlayReadyKeyInfo.ALGORITHMID_CTR;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}

	public int getCount()
	{
		return count;
	}

	public int getSize()
	{
		return size;
	}

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}
}
