package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTPSequence
{
	// 16 bit RTP sequence number extended across rollovers
	private RolloverLong sequence = new RolloverLong(16);

	public void handleRTPPacket(RTPTrack track, byte[] buffer, int offset, int len)
	{
		if (len >= 4)
			sequence.set(BufferUtils.byteArrayToLong(buffer, offset + 2, 2));
	}

	public long longValue()
	{
		return sequence.get();
	}
}
