package com.lanteza.wms.httpstreamer.smoothstreaming.model;

// the data tracks of a live smooth stream; guarded by the packetizer's manifest lock
public class SmoothStreamingDataTracks
{
	private Object lock = null;

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}
}
