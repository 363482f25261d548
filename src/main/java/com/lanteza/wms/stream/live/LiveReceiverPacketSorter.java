package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

public class LiveReceiverPacketSorter
{
	private class SortEntry
	{
		AMFPacket packet = null;
		long arrivalTime = -1;

		SortEntry(AMFPacket packet, long arrivalTime)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
		}
	}

	// pending packets, kept in timecode order (arrival order among equal timecodes)
	private List<SortEntry> pending = new ArrayList<SortEntry>();

	public synchronized void addPacket(AMFPacket packet, long arrivalTime)
	{
		long timecode = packet.getAbsTimecode();
		int index = pending.size();
		while (index > 0 && pending.get(index - 1).packet.getAbsTimecode() > timecode)
			index--;
		pending.add(index, new SortEntry(packet, arrivalTime));
	}

	public void addAudio(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addVideo(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addData(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	// returns, in timecode order, the leading packets that have waited at least sortWindow ms
	public synchronized List<AMFPacket> getPackets(long currentTime, int sortWindow)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		while (pending.size() > 0 && (currentTime - pending.get(0).arrivalTime) >= sortWindow)
			ret.add(pending.remove(0).packet);
		return ret;
	}
}
