package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// a fragment of a file's track: its start (100ns units), first sample and, when cut short, its end
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long sample = 0;
	public long endTimecode = -1;

	public SmoothStreamerIndexBaseFrag(long timecode, long sample)
	{
		this.timecode = timecode;
		this.sample = sample;
	}
}
