package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	protected ILiveReceiver liveReceiver = null;

	public MediaStreamLiveAbstract()
	{
		super();
	}

	public void init(MediaStreamMap streamMap, int src, WMSProperties props)
	{
		if (liveReceiver == null)
			liveReceiver = new LiveReceiver();
		super.init(streamMap, src, props);
		if (liveReceiver instanceof IMediaStreamMetaDataProvider)
			setMetaDataProvider((IMediaStreamMetaDataProvider)liveReceiver);
		liveReceiver.init(this);
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	public void addAudioData(byte[] data, int offset, int len)
	{
		liveReceiver.addAudioData(data, offset, len, getAudioSize(), getAudioTC());
	}

	public void addVideoData(byte[] data, int offset, int len)
	{
		liveReceiver.addVideoData(data, offset, len, getVideoSize(), getVideoTC());
	}

	public void addDataData(byte[] data, int offset, int len)
	{
		liveReceiver.addDataData(data, offset, len, getDataSize(), getDataTC());
	}

	public int getAudioMissing()
	{
		return liveReceiver.getAudioMissing(getAudioSize());
	}

	public int getVideoMissing()
	{
		return liveReceiver.getVideoMissing(getVideoSize());
	}

	public int getDataMissing()
	{
		return liveReceiver.getDataMissing(getDataSize());
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String id)
	{
		return liveReceiver.getLiveStreamPacketizer(id);
	}

	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public void setPublishVideoCodecId(int codecId)
	{
		liveReceiver.setVideoCodecId(codecId);
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishAudioCodecId(int codecId)
	{
		liveReceiver.setAudioCodecId(codecId);
	}

	public boolean isPublishStreamReady(boolean isVideo, boolean isAudio)
	{
		return liveReceiver.isPublishStreamReady(isVideo, isAudio);
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if (!isPlay())
			liveReceiver.updateLoggingValues();
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	public void publish()
	{
		liveReceiver.flush();
	}

	public void trim()
	{
		liveReceiver.trim();
	}

	public void close()
	{
		super.close();
		liveReceiver.close();
	}

	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}
}
