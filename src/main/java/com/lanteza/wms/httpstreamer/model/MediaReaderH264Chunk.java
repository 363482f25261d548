package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

public class MediaReaderH264Chunk
{
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();

	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	public long sampleVideoStart = -1;
	public long sampleVideoStop = -1;
	public boolean audioOnly = false;
	public int chunkDurationTarget = 0;

	public long startSample = -1;
	public long endSample = -1;
	public long startTimecode = -1;
	public long lastTimecode = -1;
	public long endTimecode = -1;
}
