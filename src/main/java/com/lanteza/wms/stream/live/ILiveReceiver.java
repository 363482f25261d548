package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public void startAudioPacket();
	public void startVideoPacket();
	public void startDataPacket();
	public void addAudioData(byte[] data, int offset, int len, int size, long timecode);
	public void addVideoData(byte[] data, int offset, int len, int size, long timecode);
	public void addDataData(byte[] data, int offset, int len, int size, long timecode);
	public int getAudioMissing(int size);
	public int getVideoMissing(int size);
	public int getDataMissing(int size);
	public List<AMFPacket> getPlayPackets();
	public AMFPacket getLastKeyFrame();
	public AMFPacket getLastPacket();
	public long getMaxTimecode();
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName);
	public int getAudioCodecId();
	public int getVideoCodecId();
	public void setAudioCodecId(int audioCodecId);
	public void setVideoCodecId(int videoCodecId);
	public boolean isPublishStreamReady(boolean requireAudio, boolean requireVideo);
	public void resetTimecodes();
	public void updateLoggingValues();
	public void trim();
	public void flush();
	public void close();
	public void shutdown();
}
