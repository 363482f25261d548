package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackCTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "ctts";

	private boolean startNewRun = true;
	private long runOffset = 0;
	private long runSampleCount = 0;
	private boolean allZero = true;

	public QTWriterContextTrackCTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	private final void writeRun()
	{
		BufferUtils.longToByteArray(runSampleCount, block, currRow*bytesPerRow+0, 4);
		BufferUtils.longToByteArray(runOffset, block, currRow*bytesPerRow+4, 4);
		currRow++;
		count++;
		if (currRow>=rowsPerBlock)
		{
			flushBlock(block, TYPESTR, currRow*bytesPerRow);
			currRow = 0;
		}
	}

	@Override
	public void flush()
	{
		if (!startNewRun)
			writeRun();
		startNewRun = true;
	}

	public void addOffset(long offset)
	{
		if (offset != 0)
			allZero = false;

		if (startNewRun)
		{
			runOffset = offset;
			runSampleCount = 1;
			startNewRun = false;
		}
		else if (offset != runOffset)
		{
			writeRun();
			runOffset = offset;
			runSampleCount = 1;
		}
		else
			runSampleCount++;
	}

	public boolean isAllZero()
	{
		return allZero;
	}
}
