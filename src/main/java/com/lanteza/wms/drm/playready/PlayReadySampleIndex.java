package com.lanteza.wms.drm.playready;

// Where the sample encryption entries of one fragment stand in the file, and how they are encrypted.
public class PlayReadySampleIndex extends PlayReadyTrackInfo
{
	private int flags = 0;
	private boolean localKeyId = false;
	private long filePos = 0;
	private int size = 0;

	public PlayReadySampleIndex()
	{
		setIvSize(8);
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public void setLocalKeyId(boolean localKeyId)
	{
		this.localKeyId = localKeyId;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}
}
