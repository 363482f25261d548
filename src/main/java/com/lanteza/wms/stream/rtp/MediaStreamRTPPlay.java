package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

// The player of a stream that is played out over RTP (RTSP play, RTP push); the RTP stream drives it from its idle calls
public class MediaStreamRTPPlay extends MediaStreamPlay
{
	private RTPPlayer internalPlayer = null;

	@Override
	public void init(IMediaStream parent, MediaStreamMap map)
	{
		super.init(parent, map);
		internalPlayer = new RTPPlayer(this);
	}

	public RTPPlayer getInternalPlayer()
	{
		return internalPlayer;
	}

	public void setRTPTargetAudioPacketSeq(long targetAudioSeq)
	{
		internalPlayer.setRTPTargetAudioPacketSeq(targetAudioSeq);
	}

	public void setRTPTargetVideoPacketSeq(long targetVideoSeq)
	{
		internalPlayer.setRTPTargetVideoPacketSeq(targetVideoSeq);
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		if (!parent.isOpen())
			return 0;
		return internalPlayer.play(out);
	}

	public boolean play()
	{
		return parent.isOpen();
	}

	public void reset(boolean seekBack)
	{
		internalPlayer.reset();
	}

	public void resetNoLookup()
	{
		reset(true);
	}

	public double length()
	{
		RTPStream rtpStream = parent.getRTPStream();
		return rtpStream == null ? 0.0 : rtpStream.getDuration();
	}

	public long size()
	{
		return 0;
	}

	// the RTP stream's name, position and pause state drive the internal player
	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	public void seek(int timecode)
	{
	}

	public void pause(int pause, long timecode)
	{
	}

	public void pauseRaw(int pause, long timecode)
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	public void close()
	{
	}

	public void shutdown()
	{
	}
}
