package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner
{
	private IMediaStream stream = null;
	private List<ILiveStreamDvrRecorder> liveStreamDvrs = new ArrayList<ILiveStreamDvrRecorder>();
	private boolean started = false;

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
	}

	public synchronized void setLiveStreamDvrs(Map dvrs)
	{
		liveStreamDvrs.clear();
		liveStreamDvrs.addAll(dvrs.values());
		started = false;
	}

	public synchronized void handlePacket(AMFPacket packet)
	{
		Iterator<ILiveStreamDvrRecorder> iter = liveStreamDvrs.iterator();
		while (iter.hasNext())
		{
			ILiveStreamDvrRecorder dvr = iter.next();
			if (!started)
				dvr.startStream(stream);
			dvr.handlePacket(stream, packet);
		}
		started = true;
	}

	public synchronized void resetTimecodes()
	{
		Iterator<ILiveStreamDvrRecorder> iter = liveStreamDvrs.iterator();
		while (iter.hasNext())
			iter.next().resetStream(stream);
	}
}
