package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner
{
	private IMediaStream stream = null;
	private List<ILiveStreamTranscoder> liveStreamTranscoders = new ArrayList<ILiveStreamTranscoder>();

	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
	}

	public synchronized void setLiveStreamTranscoders(Map transcoders)
	{
		liveStreamTranscoders.clear();
		liveStreamTranscoders.addAll(transcoders.values());
	}

	public synchronized void handlePacket(AMFPacket packet)
	{
		Iterator<ILiveStreamTranscoder> iter = liveStreamTranscoders.iterator();
		while (iter.hasNext())
			iter.next().handlePacket(stream, packet);
	}

	public synchronized void handleOnMetadata(AMFPacket packet, long timecode, boolean reset)
	{
		Iterator<ILiveStreamTranscoder> iter = liveStreamTranscoders.iterator();
		while (iter.hasNext())
			iter.next().handleOnMetadata(stream, packet, timecode, reset);
	}

	public synchronized void resetTimecodes()
	{
		Iterator<ILiveStreamTranscoder> iter = liveStreamTranscoders.iterator();
		while (iter.hasNext())
			iter.next().resetStream(stream);
	}

	public synchronized void close()
	{
		Iterator<ILiveStreamTranscoder> iter = liveStreamTranscoders.iterator();
		while (iter.hasNext())
			iter.next().close(stream);
	}

	public synchronized void shutdown()
	{
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		Iterator<ILiveStreamTranscoder> iter = liveStreamTranscoders.iterator();
		while (iter.hasNext())
		{
			ILiveStreamTranscoder liveStreamTranscoder = iter.next();
			liveStreamTranscoder.shutdown(stream);
			appInstance.notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
		}
		liveStreamTranscoders.clear();
	}
}
