package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

// rows of a sample table atom, kept in blocks in the temporary file of the writer
public class QTWriterContextTrackAtomBase
{
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;

	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	protected List<QTWriterTmpItem> blocks = new ArrayList<QTWriterTmpItem>();

	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		this.block = new byte[rowsPerBlock * bytesPerRow];
	}

	// writes rows that are still pending
	public void flush()
	{
	}

	protected void flushBlock(byte[] block, String typeStr, int len)
	{
		try
		{
			RandomAccessFile tmpOut = track.getContext().getTmpOut();
			long offset = tmpOut.length();
			tmpOut.seek(offset);
			tmpOut.write(block, 0, len);
			blocks.add(new QTWriterTmpItem(typeStr, offset, len));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error("QTWriterContextTrackAtomBase.flushBlock[" + track.getContext().getOutPath() + "]: " + e.toString());
		}
	}

	public void insertBlock(int index, String typeStr, long offset, int size)
	{
		blocks.add(index, new QTWriterTmpItem(typeStr, offset, size));
	}

	public int getBlockCount()
	{
		return blocks.size() + (currRow > 0 ? 1 : 0);
	}

	public byte[] getBlock(int index)
	{
		byte[] ret = null;
		if (index < blocks.size())
		{
			QTWriterTmpItem item = blocks.get(index);
			try
			{
				RandomAccessFile tmpOut = track.getContext().getTmpOut();
				ret = new byte[item.getSize()];
				tmpOut.seek(item.getOffset());
				tmpOut.readFully(ret);
				tmpOut.seek(tmpOut.length());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error("QTWriterContextTrackAtomBase.getBlock[" + track.getContext().getOutPath() + "]: " + e.toString());
				ret = null;
			}
		}
		else if (index == blocks.size() && currRow > 0)
		{
			ret = new byte[currRow * bytesPerRow];
			System.arraycopy(block, 0, ret, 0, ret.length);
		}
		return ret;
	}

	public int getItemCount()
	{
		return count;
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
