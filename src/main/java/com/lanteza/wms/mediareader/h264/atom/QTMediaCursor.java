package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

public class QTMediaCursor implements IQTMediaCursor
{
	private QTAtomstbl stblAtom = null;
	private long timescale = 1000;
	private long sampleCount = 0;
	private int cursorType = 2;

	private IFastIntBuffer timeToSample = null;
	private IFastIntBuffer sampleToChunk = null;
	private IFastIntBuffer sampleSizes = null;
	private IFastIntBuffer cttsValues = null;
	private IFastLongBuffer syncSamples = null;
	private IFastLongBuffer chunkOffsets = null;
	private long commonSampleSize = 0;

	Cursor cursor = new Cursor();

	class Cursor
	{
		public long sample = 0;
		public long timecode = 0;
		public long fileLoc = 0;
		public boolean isKeyFrame = false;
		public int ctts = 0;
		public long sampleSize = 0;
		public long sampleDesc = 0;

		// positions in the sample tables
		int sttsIndex = 0;
		long sttsFirstSample = 0;
		long sttsFirstTimecode = 0;
		int stscIndex = 0;
		long chunk = 0;
		long chunkFirstSample = 0;
		long samplesPerChunk = 0;
		int cttsIndex = 0;
		long cttsFirstSample = 0;
		int stssIndex = 0;
	}

	public QTMediaCursor(QTAtomtrak trackAtom)
	{
		QTAtommdia mdiaAtom = trackAtom.getMdiaAtom();
		if (mdiaAtom != null)
		{
			if (mdiaAtom.getTimescale() > 0)
				timescale = mdiaAtom.getTimescale();
			if (mdiaAtom.getMinfAtom() != null)
				stblAtom = mdiaAtom.getMinfAtom().getStblAtom();
		}

		if (stblAtom != null)
		{
			timeToSample = stblAtom.getTimeToSample();
			sampleToChunk = stblAtom.getSampleToChunk();
			sampleSizes = stblAtom.getSampleSizes();
			cttsValues = stblAtom.getCttsValues();
			syncSamples = stblAtom.getSyncSamples();
			chunkOffsets = stblAtom.getChunkOffsets();
			commonSampleSize = stblAtom.getSampleSize();
		}

		if (timeToSample != null)
		{
			int count = timeToSample.getEntryCount();
			for (int i = 0; i < count; i++)
				sampleCount += timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
		}
		else if (sampleSizes != null)
			sampleCount = sampleSizes.getEntryCount();

		moveToSample(0);
	}

	private final long sizeOfSample(long sample)
	{
		if (sampleSizes != null)
			return (sample < sampleSizes.getEntryCount()) ? sampleSizes.get((int)sample, 0) : 0;
		return commonSampleSize;
	}

	private final long offsetOfChunk(long chunk)
	{
		if (chunkOffsets != null && chunk < chunkOffsets.getEntryCount())
			return chunkOffsets.get((int)chunk);
		return 0;
	}

	// first chunk (0 based) of the sample to chunk entry
	private final long stscFirstChunk(int index)
	{
		return sampleToChunk.get(index, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) - 1;
	}

	private final void loadStscEntry(Cursor c)
	{
		if (sampleToChunk == null)
		{
			c.samplesPerChunk = sampleCount;
			c.sampleDesc = 1;
			return;
		}
		c.samplesPerChunk = sampleToChunk.get(c.stscIndex, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK);
		c.sampleDesc = sampleToChunk.get(c.stscIndex, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION);
	}

	private final void loadCTTS(Cursor c)
	{
		c.ctts = 0;
		if (cttsValues != null && c.cttsIndex < cttsValues.getEntryCount())
			c.ctts = (int)cttsValues.get(c.cttsIndex, QTAtomstbl.CTTS_DURATION);
	}

	private final void loadKeyFrame(Cursor c)
	{
		if (syncSamples == null)
		{
			c.isKeyFrame = true;
			return;
		}
		int count = syncSamples.getEntryCount();
		while (c.stssIndex < count && syncSamples.get(c.stssIndex) - 1 < c.sample)
			c.stssIndex++;
		c.isKeyFrame = c.stssIndex < count && syncSamples.get(c.stssIndex) - 1 == c.sample;
	}

	private final void loadSample(Cursor c)
	{
		c.sampleSize = sizeOfSample(c.sample);
		loadCTTS(c);
		loadKeyFrame(c);
	}

	public boolean moveToSample(long sampleNumber)
	{
		if (!isSampleValid(sampleNumber))
			return false;

		Cursor c = new Cursor();
		c.sample = sampleNumber;

		// time to sample
		if (timeToSample != null)
		{
			int count = timeToSample.getEntryCount();
			for (int i = 0; i < count; i++)
			{
				long entryCount = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
				long entryDuration = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION);
				c.sttsIndex = i;
				if (sampleNumber < c.sttsFirstSample + entryCount)
					break;
				c.sttsFirstSample += entryCount;
				c.sttsFirstTimecode += entryCount * entryDuration;
			}
			c.timecode = c.sttsFirstTimecode + (sampleNumber - c.sttsFirstSample) * timeToSample.get(c.sttsIndex, QTAtomstbl.TIMETOSAMPLE_DURATION);
		}

		// sample to chunk
		if (sampleToChunk != null)
		{
			int count = sampleToChunk.getEntryCount();
			for (int i = 0; i < count; i++)
			{
				c.stscIndex = i;
				loadStscEntry(c);
				long chunks = (i + 1 < count) ? stscFirstChunk(i + 1) - stscFirstChunk(i) : Long.MAX_VALUE / Math.max(1, c.samplesPerChunk);
				if (c.samplesPerChunk <= 0 || sampleNumber < c.chunkFirstSample + chunks * c.samplesPerChunk)
					break;
				c.chunkFirstSample += chunks * c.samplesPerChunk;
			}
			c.chunk = stscFirstChunk(c.stscIndex);
			if (c.samplesPerChunk > 0)
			{
				long chunkIndex = (sampleNumber - c.chunkFirstSample) / c.samplesPerChunk;
				c.chunk += chunkIndex;
				c.chunkFirstSample += chunkIndex * c.samplesPerChunk;
			}
		}
		else
			loadStscEntry(c);

		if (cursorType != 1)
		{
			c.fileLoc = offsetOfChunk(c.chunk);
			if (sampleSizes == null)
				c.fileLoc += (sampleNumber - c.chunkFirstSample) * commonSampleSize;
			else
			{
				for (long s = c.chunkFirstSample; s < sampleNumber; s++)
					c.fileLoc += sizeOfSample(s);
			}
		}

		// composition offsets
		if (cttsValues != null)
		{
			int count = cttsValues.getEntryCount();
			for (int i = 0; i < count; i++)
			{
				long entryCount = cttsValues.get(i, QTAtomstbl.CTTS_COUNT);
				c.cttsIndex = i;
				if (sampleNumber < c.cttsFirstSample + entryCount)
					break;
				c.cttsFirstSample += entryCount;
				c.cttsIndex = i + 1;
			}
		}

		loadSample(c);
		cursor = c;
		return true;
	}

	public boolean moveNextSample()
	{
		Cursor c = cursor;
		long next = c.sample + 1;
		if (!isSampleValid(next))
			return false;

		long prevSize = c.sampleSize;
		c.sample = next;

		if (timeToSample != null)
		{
			long entryDuration = timeToSample.get(c.sttsIndex, QTAtomstbl.TIMETOSAMPLE_DURATION);
			c.timecode += entryDuration;
			if (next >= c.sttsFirstSample + timeToSample.get(c.sttsIndex, QTAtomstbl.TIMETOSAMPLE_COUNT) && c.sttsIndex + 1 < timeToSample.getEntryCount())
			{
				c.sttsFirstSample = next;
				c.sttsFirstTimecode = c.timecode;
				c.sttsIndex++;
			}
		}

		if (sampleToChunk != null && c.samplesPerChunk > 0 && next >= c.chunkFirstSample + c.samplesPerChunk)
		{
			c.chunk++;
			c.chunkFirstSample = next;
			if (c.stscIndex + 1 < sampleToChunk.getEntryCount() && c.chunk >= stscFirstChunk(c.stscIndex + 1))
			{
				c.stscIndex++;
				loadStscEntry(c);
			}
			c.fileLoc = offsetOfChunk(c.chunk);
		}
		else
			c.fileLoc += prevSize;

		if (cttsValues != null && c.cttsIndex < cttsValues.getEntryCount() && next >= c.cttsFirstSample + cttsValues.get(c.cttsIndex, QTAtomstbl.CTTS_COUNT))
		{
			c.cttsFirstSample = next;
			c.cttsIndex++;
		}

		loadSample(c);
		return true;
	}

	public boolean movePrevSample()
	{
		return moveToSample(cursor.sample - 1);
	}

	public boolean isSampleValid(long sampleNumber)
	{
		return sampleNumber >= 0 && sampleNumber < sampleCount;
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
		moveToSample(cursor.sample);
	}

	public long getTotalTrackSize()
	{
		if (sampleSizes == null)
			return commonSampleSize * sampleCount;
		long total = 0;
		int count = sampleSizes.getEntryCount();
		for (int i = 0; i < count; i++)
			total += sampleSizes.get(i, 0);
		return total;
	}

	public int getCTTSMillis()
	{
		long currentTime = Math.round(cursor.timecode * 1000.0 / timescale);
		long nextTime = Math.round((cursor.timecode + cursor.ctts) * 1000.0 / timescale);
		return (int)(nextTime - currentTime);
	}

	public long getTimeMillis()
	{
		return Math.round(cursor.timecode * 1000.0 / timescale);
	}

	public long getTimeScaled(int scaleBy)
	{
		return Math.round((double)(cursor.timecode * scaleBy) / (double)timescale);
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		return Math.round((double)timeMillis * (double)timescale / 1000.0);
	}

	public long timecodeToTimeMillis(long toSampleTime)
	{
		return Math.round(toSampleTime * 1000.0 / timescale);
	}

	public long timecodeToTimeSL(long toSampleTime)
	{
		return (toSampleTime * 10000000L / timescale);
	}

	public int getKeyFrameCount()
	{
		return syncSamples == null ? (int)sampleCount : syncSamples.getEntryCount();
	}

	public long getKeyFrameSample(int keyframeIndex)
	{
		if (keyframeIndex < 0 || keyframeIndex >= getKeyFrameCount())
			return -1;
		return syncSamples == null ? keyframeIndex : syncSamples.get(keyframeIndex) - 1;
	}

	// direction: 1 key frame at or before the sample, 2 at or after the sample, 3 closest
	public long findKeySample(long sample, int direction)
	{
		if (syncSamples == null || sampleCount <= 0)
			return sample;

		int count = syncSamples.getEntryCount();
		if (count <= 0)
			return sample;

		int low = 0;
		int high = count - 1;
		while (low < high)
		{
			int mid = (low + high + 1) / 2;
			if (syncSamples.get(mid) - 1 <= sample)
				low = mid;
			else
				high = mid - 1;
		}

		long before = syncSamples.get(low) - 1;
		long after = before;
		if (before < sample && low + 1 < count)
			after = syncSamples.get(low + 1) - 1;
		if (before > sample)
			after = before;

		switch (direction)
		{
		case 2:
			return after >= sample ? after : before;
		case 3:
			if (before > sample)
				return before;
			return (after - sample) < (sample - before) ? after : before;
		default:
			return before > sample ? after : before;
		}
	}

	public long sampleToTimecode(long sample)
	{
		if (timeToSample == null || sample <= 0)
			return 0;

		long firstSample = 0;
		long timecode = 0;
		int count = timeToSample.getEntryCount();
		for (int i = 0; i < count; i++)
		{
			long entryCount = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
			long entryDuration = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION);
			if (sample < firstSample + entryCount || i == count - 1)
				return timecode + (sample - firstSample) * entryDuration;
			firstSample += entryCount;
			timecode += entryCount * entryDuration;
		}
		return timecode;
	}

	// sample playing at the timecode
	public long timecodeToSample(long timecode)
	{
		if (timeToSample == null || timecode <= 0)
			return 0;

		long firstSample = 0;
		long firstTimecode = 0;
		int count = timeToSample.getEntryCount();
		for (int i = 0; i < count; i++)
		{
			long entryCount = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
			long entryDuration = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION);
			long entryTime = entryCount * entryDuration;
			if (timecode < firstTimecode + entryTime)
				return firstSample + (entryDuration > 0 ? (timecode - firstTimecode) / entryDuration : 0);
			firstSample += entryCount;
			firstTimecode += entryTime;
		}
		return Math.max(0, sampleCount - 1);
	}

	public long getFileLoc()
	{
		return cursor.fileLoc;
	}

	public long getSample()
	{
		return cursor.sample;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long getSampleDesc()
	{
		if (cursor.sampleDesc >= 1)
			return cursor.sampleDesc - 1;
		return 0;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public boolean isKeyFrame()
	{
		return cursor.isKeyFrame;
	}

	public long getSize()
	{
		return cursor.sampleSize;
	}

	public void close()
	{
		stblAtom = null;
		timeToSample = null;
		sampleToChunk = null;
		sampleSizes = null;
		cttsValues = null;
		syncSamples = null;
		chunkOffsets = null;
		sampleCount = 0;
	}
}
