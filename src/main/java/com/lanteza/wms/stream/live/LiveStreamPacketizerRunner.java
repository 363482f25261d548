package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LiveStreamPacketizerRunner
{
	private IMediaStream stream = null;
	// packetizer name -> the packetizer instance this stream was started on
	private Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
	}

	public synchronized void setLiveStreamPacketizers(Map packetizers)
	{
		liveStreamPacketizers.clear();
		Iterator iter = packetizers.keySet().iterator();
		while (iter.hasNext())
			liveStreamPacketizers.put((String)iter.next(), null);
	}

	public synchronized void handlePacket(AMFPacket packet)
	{
		Iterator<Map.Entry<String, ILiveStreamPacketizer>> iter = liveStreamPacketizers.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<String, ILiveStreamPacketizer> entry = iter.next();
			ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), entry.getKey(), true);
			if (packetizer == null)
				continue;
			if (packetizer != entry.getValue())
			{
				entry.setValue(packetizer);
				packetizer.startStream(stream);
			}
			packetizer.handlePacket(stream, packet);
		}
	}

	public synchronized void resetTimecodes()
	{
		Iterator<ILiveStreamPacketizer> iter = liveStreamPacketizers.values().iterator();
		while (iter.hasNext())
		{
			ILiveStreamPacketizer packetizer = iter.next();
			if (packetizer != null)
				packetizer.resetStream(stream);
		}
	}
}
