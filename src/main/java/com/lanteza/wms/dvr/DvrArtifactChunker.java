package com.lanteza.wms.dvr;

/**
 * Groups the chunks of a DVR store into containers by DVR time: each container holds chunkGroupDuration seconds.
 */
public class DvrArtifactChunker implements IDvrChunker
{
	private int chunkGroupDuration;

	public DvrArtifactChunker(IDvrStreamStore store, int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}

	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}

	/**
	 * @return the identifier of the container that holds the chunk starting at the given DVR time
	 */
	public String determineChunkGroupIdentifier(long chunkStartTime)
	{
		long groupMillis = chunkGroupDuration * 1000L;
		long group = (groupMillis > 0 ? chunkStartTime / groupMillis : 0);
		return String.format("%010d", group);
	}
}
