package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Receives the packets of a stream, chunk by chunk, to record them into DVR.
 */
public interface IDvrPacketWriter
{
	public boolean canRecordAudio();

	public boolean canRecordVideo();

	public boolean canRecordData();

	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo);

	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo);

	public void sendOnMetadata(long dataTimecode, AMFPacket amfPacket);

	public void startChunk(int packetCount, int videoCodec, int audioCodec, long videoTimecode, long audioTimecode);

	public void addToChunk(DvrPacketHolder holder);

	public void endChunk(long videoTimecode, long audioTimecode);
}
