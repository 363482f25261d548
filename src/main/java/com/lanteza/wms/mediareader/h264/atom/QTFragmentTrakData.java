package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.ArrayList;
import java.util.List;

// sample tables of one track collected from the movie fragments
public class QTFragmentTrakData
{
	int currentSample = 0;
	List<Integer> timeToSample = new ArrayList<Integer>();
	List<Integer> sampleSizes = new ArrayList<Integer>();
	List<Integer> cttsValues = new ArrayList<Integer>();
	List<Long> syncSamples = new ArrayList<Long>();
	List<int[]> chunks = new ArrayList<int[]>();
	List<Long> chunkFileOffsets = new ArrayList<Long>();

	public int getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		timeToSample.add(new Integer(duration));
	}

	public void addSampleSize(int size)
	{
		sampleSizes.add(new Integer(size));
	}

	public void addCTTS(int ctts)
	{
		cttsValues.add(new Integer(ctts));
	}

	// sample number counted from 0
	public void addSyncSample(long sample)
	{
		syncSamples.add(new Long(sample));
	}

	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		chunks.add(new int[]{sampleCount, sampleDescriptionIndex});
	}

	public void addChunkFileOffset(long fileOffset)
	{
		chunkFileOffsets.add(new Long(fileOffset));
	}

	// count and value pairs of equal runs
	private final IFastIntBuffer runLengthTable(List<Integer> values)
	{
		List<int[]> runs = new ArrayList<int[]>();
		int[] run = null;
		for (Integer value : values)
		{
			if (run == null || run[1] != value.intValue())
			{
				run = new int[]{0, value.intValue()};
				runs.add(run);
			}
			run[0]++;
		}
		byte[] data = new byte[runs.size() * 8];
		for (int i = 0; i < runs.size(); i++)
		{
			BufferUtils.intToByteArray(runs.get(i)[0], data, i * 8, 4);
			BufferUtils.intToByteArray(runs.get(i)[1], data, i * 8 + 4, 4);
		}
		return intTable(data, 8, 4);
	}

	private final IFastIntBuffer intTable(byte[] data, int entrySize, int dataSize)
	{
		IFastIntBuffer table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(dataSize);
		table.setData(data);
		return table;
	}

	private final IFastLongBuffer longTable(List<Long> values, int entrySize)
	{
		byte[] data = new byte[values.size() * entrySize];
		for (int i = 0; i < values.size(); i++)
			BufferUtils.longToByteArray(values.get(i).longValue(), data, i * entrySize, entrySize);
		IFastLongBuffer table = new FastLongDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(entrySize);
		table.setData(data);
		return table;
	}

	public void fillSampleTables(QTAtomstbl stblAtom)
	{
		if (sampleSizes.size() <= 0)
			return;

		stblAtom.setTimeToSample(runLengthTable(timeToSample));

		byte[] sizes = new byte[sampleSizes.size() * 4];
		for (int i = 0; i < sampleSizes.size(); i++)
			BufferUtils.intToByteArray(sampleSizes.get(i).intValue(), sizes, i * 4, 4);
		stblAtom.setSampleSizes(intTable(sizes, 4, 4));

		boolean hasCTTS = false;
		for (Integer ctts : cttsValues)
			hasCTTS |= ctts.intValue() != 0;
		if (hasCTTS)
			stblAtom.setCttsValues(runLengthTable(cttsValues));

		if (syncSamples.size() > 0)
		{
			List<Long> syncSampleNumbers = new ArrayList<Long>();
			for (Long sample : syncSamples)
				syncSampleNumbers.add(new Long(sample.longValue() + 1));
			stblAtom.setSyncSamples(longTable(syncSampleNumbers, 4));
		}

		List<int[]> stsc = new ArrayList<int[]>();
		for (int i = 0; i < chunks.size(); i++)
		{
			int[] chunk = chunks.get(i);
			int[] last = stsc.size() > 0 ? stsc.get(stsc.size() - 1) : null;
			if (last == null || last[1] != chunk[0] || last[2] != chunk[1])
				stsc.add(new int[]{i + 1, chunk[0], chunk[1]});
		}
		byte[] stscData = new byte[stsc.size() * 12];
		for (int i = 0; i < stsc.size(); i++)
		{
			for (int c = 0; c < 3; c++)
				BufferUtils.intToByteArray(stsc.get(i)[c], stscData, i * 12 + c * 4, 4);
		}
		stblAtom.setSampleToChunk(intTable(stscData, 12, 4));
		stblAtom.setChunkOffsets(longTable(chunkFileOffsets, 8));
	}
}
