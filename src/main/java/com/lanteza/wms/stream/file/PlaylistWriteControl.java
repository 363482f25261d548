package com.lanteza.wms.stream.file;

import com.lanteza.util.FLVUtils;

public class PlaylistWriteControl
{
	private PlaylistReaderWriteResults writeResults = null;
	private int chunkSize = 128;
	private long maxTC = 0;
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;

	public PlaylistWriteControl(PlaylistReaderWriteResults writeResults)
	{
		this.writeResults = writeResults;
	}

	// starts a new write pass: clears the filters and the results of the last pass
	public void reset()
	{
		maxTC = 0;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
		writeResults.reset();
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	// video filter bits: 1 key frames, 2 inter frames, 4 disposable inter frames (7 sends all)
	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	// tests a video frame, given by its first byte, against the video filter
	public boolean testVideoFrame(int firstByte)
	{
		int frameType = FLVUtils.getFrameType(firstByte);
		if (frameType == FLVUtils.FLV_UFRAME)
			return true;
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}
}
