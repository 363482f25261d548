package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPReceiverReportHandler
{
	private RTPSequence sequence = new RTPSequence();
	private long ssrc = -1;
	private long baseSeq = -1;
	private long maxSeq = -1;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private long lastTransit = -1;
	private double jitter = 0;
	private long lastSRTimestamp = 0;
	private long lastSRTime = -1;

	public synchronized void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (len < 12)
			return;

		sequence.handleRTPPacket(rtpTrack, buffer, offset, len);
		long seq = sequence.longValue();
		ssrc = BufferUtils.byteArrayToLong(buffer, offset + 8, 4);

		if (baseSeq == -1)
			baseSeq = seq;
		if (seq > maxSeq)
			maxSeq = seq;
		received++;

		// interarrival jitter (RFC 3550 A.8) in timestamp units
		int timescale = rtpTrack == null ? 0 : rtpTrack.getTimescale();
		if (timescale > 0)
		{
			long arrival = (System.currentTimeMillis() * timescale) / 1000L;
			long transit = (arrival - BufferUtils.byteArrayToLong(buffer, offset + 4, 4)) & 0xFFFFFFFFL;
			if (lastTransit != -1)
			{
				long d = transit - lastTransit;
				if (d < 0)
					d = -d;
				if (d < 0x80000000L)
					jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
		}
	}

	public synchronized boolean fillInRTCP(byte[] buffer, int offset, long lastSRTimestamp)
	{
		if (received == 0)
			return false;

		if (lastSRTimestamp >= 0)
		{
			this.lastSRTimestamp = lastSRTimestamp;
			this.lastSRTime = System.currentTimeMillis();
		}

		long expected = maxSeq - baseSeq + 1;
		long lost = expected - received;
		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		long lostInterval = expectedInterval - receivedInterval;
		expectedPrior = expected;
		receivedPrior = received;
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);

		if (lost > 0x7FFFFF)
			lost = 0x7FFFFF;
		else if (lost < -0x800000)
			lost = -0x800000;

		long dlsr = lastSRTime == -1 ? 0 : ((System.currentTimeMillis() - lastSRTime) * 65536L) / 1000L;

		BufferUtils.longToByteArray(ssrc, buffer, offset, 4);
		buffer[offset + 4] = (byte)(fraction & 0xFF);
		BufferUtils.longToByteArray(lost & 0xFFFFFF, buffer, offset + 5, 3);
		BufferUtils.longToByteArray(maxSeq & 0xFFFFFFFFL, buffer, offset + 8, 4);
		BufferUtils.longToByteArray(((long)jitter) & 0xFFFFFFFFL, buffer, offset + 12, 4);
		BufferUtils.longToByteArray(lastSRTime == -1 ? 0 : this.lastSRTimestamp, buffer, offset + 16, 4);
		BufferUtils.longToByteArray(dlsr & 0xFFFFFFFFL, buffer, offset + 20, 4);
		return true;
	}
}
