package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset);
	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset);
	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset);
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats);
	public boolean play();
	public void seek(int timecode);
	public void pause(int pause, long timecode);
	public void pauseRaw(int pause, long timecode);
	public void setBufferTime(int bufferTime);
	public void reset(boolean seekBack);
	public void resetNoLookup();
	public void startPlay();
	public void switchPlay();
	public void interruptPlay();
	public void updateLoggingValues();
	public double length();
	public long size();
	public void close();
	public void shutdown();
}
