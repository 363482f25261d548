package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Converts the packets of a stream into DVR chunks.
 */
public interface IDvrPacketConverter
{
	public DvrChunk createDvrVideoChunk(long chunkStartTime, int chunkIndex, int chunkLength, DvrPacketHolder video);

	public DvrChunk createDvrAudioChunk(long chunkStartTime, int chunkIndex, int chunkLength, DvrPacketHolder audio);

	public DvrChunk createDvrDataChunk(long chunkStartTime, int chunkIndex, int chunkLength, DvrPacketHolder data);

	public DvrChunk createDvrOnMetadataChunk(long chunkStartTime, long packetTime, AMFPacket metadataPacket);
}
