package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

/**
 * Reader or writer that counts its I/O in the stream's and the client's performance counters
 */
public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter);
	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter);
}
