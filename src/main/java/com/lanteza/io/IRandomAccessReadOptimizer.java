package com.lanteza.io;

/**
 * Collects read requests on a reader and reads neighbouring ones in one go
 */
public interface IRandomAccessReadOptimizer
{
	public void addRequest(long pos, int len, byte[] buf, int off);
	public void flushReads();
	public void setBufferSize(int bufferSize);
	public void setContextStr(String contextStr);
	public IRandomAccessReader getReader();
	public void setReader(IRandomAccessReader reader);
}
