package com.lanteza.wms.rtp.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.MediaStream;

import java.util.ArrayList;
import java.util.List;

/**
 * A stream type for the tests that keeps each packet written to it and plays them out as a live source
 * does (the live stream type hands them to LiveReceiver, which refuses them while no licence is present).
 */
public class CaptureMediaStream extends MediaStream
{
	public final List<AMFPacket> packets = new ArrayList<AMFPacket>();
	private AMFPacket current = null;

	private void start(int type, int size, long timecode)
	{
		current = new AMFPacket(type, src, size);
		current.setTimecodes(timecode, timecode);
	}

	private void add(byte[] data, int offset, int len)
	{
		if (current != null && current.addData(data, offset, len) == 0)
		{
			current.setSeq(packets.size() + 1);
			packets.add(current);
			current = null;
		}
	}

	public void startVideoPacket()
	{
		start(9, getVideoSize(), videoTC);
	}

	public void startAudioPacket()
	{
		start(8, getAudioSize(), audioTC);
	}

	public void addVideoData(byte[] data, int offset, int len)
	{
		add(data, offset, len);
	}

	public void addAudioData(byte[] data, int offset, int len)
	{
		add(data, offset, len);
	}

	public List<AMFPacket> getPlayPackets()
	{
		return packets;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		for (AMFPacket p : packets)
			if (p.getType() == 8 && p.getSize() > 1 && p.getData()[1] == 0)
				return p;
		return null;
	}

	public void publish()
	{
	}

	public void trim()
	{
	}
}
