package com.lanteza.wms.dvr;

/**
 * Groups the chunks of a DVR store into containers, each holding a fixed duration.
 */
public interface IDvrChunker
{
	public int getChunkGroupDuration();

	public void setChunkGroupDuration(int chunkGroupDuration);

	public String determineChunkGroupIdentifier(long chunkStartTime);
}
