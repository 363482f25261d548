package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class NullLiveReceiver implements ILiveReceiver
{
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	public NullLiveReceiver()
	{
	}

	public void init(IMediaStream stream)
	{
	}

	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	public void addAudioData(byte[] data, int offset, int len, int size, long timecode)
	{
		audioLevel += len;
		if (audioLevel >= size)
			audioLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int len, int size, long timecode)
	{
		videoLevel += len;
		if (videoLevel >= size)
			videoLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int len, int size, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= size)
			dataLevel = 0;
	}

	public int getAudioMissing(int size)
	{
		return size - audioLevel;
	}

	public int getVideoMissing(int size)
	{
		return size - videoLevel;
	}

	public int getDataMissing(int size)
	{
		return size - dataLevel;
	}

	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return null;
	}

	public int getAudioCodecId()
	{
		return -1;
	}

	public int getVideoCodecId()
	{
		return -1;
	}

	public void setAudioCodecId(int audioCodecId)
	{
	}

	public void setVideoCodecId(int videoCodecId)
	{
	}

	public boolean isPublishStreamReady(boolean requireAudio, boolean requireVideo)
	{
		return true;
	}

	public void resetTimecodes()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void updateLoggingValues()
	{
	}

	public void trim()
	{
	}

	public void flush()
	{
	}

	public void close()
	{
		resetTimecodes();
	}

	public void shutdown()
	{
	}
}
