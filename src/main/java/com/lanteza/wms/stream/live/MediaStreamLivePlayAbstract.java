package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
	protected ILivePlayer player = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);
		if (player != null)
			player.init(parent, streams);
	}

	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.setName(name, oldName, streamExt, queryStr, playStart, playLen, playTransition);
	}

	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(name, oldName, streamExt, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.stopName(name, oldName, streamExt, queryStr, playStart, playLen, playTransition);
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		return player.play(stream, out, audioObj, videoObj, dataObj, stats);
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		return player.play(out, audioObj, videoObj, dataObj, stats);
	}

	public boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}

	public boolean play()
	{
		return player.play();
	}

	public void seek(int location)
	{
		player.seek(location);
	}

	public void pause(int mode, long timecode)
	{
		player.pause(mode, timecode);
	}

	public void pauseRaw(int mode, long timecode)
	{
		player.pauseRaw(mode, timecode);
	}

	public void setBufferTime(int bufferTime)
	{
		super.setBufferTime(bufferTime);
		player.setBufferTime(bufferTime);
	}

	public void reset(boolean isPlayStop)
	{
		player.reset(isPlayStop);
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}

	public void close()
	{
		player.close();
	}

	public void shutdown()
	{
		player.shutdown();
	}
}
