package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Customizes the way the UTC time of a chunk is determined.
 */
public interface IDvrChunkUtcDelegate
{
	public void init(IDvrStreamStore store);

	public long determineUtcTime(long baseTime, long audioUtcTime, long audioAMFUtcTime, AMFPacket firstAudioPacket, long videoUtcTime, long videoAMFUtcTime, AMFPacket firstVideoPacket);
}
