package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final long SENDERREPORTINTERVAL = 5000;
	public static final long NTPEPOCHOFFSET = 2208988800L;

	private long lastSendTime = -1;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		long currentTime = System.currentTimeMillis();
		if (lastSendTime >= 0 && (currentTime - lastSendTime) < SENDERREPORTINTERVAL)
			return 0;
		lastSendTime = currentTime;

		// sender report: header, SSRC, NTP time, RTP time, packet count, octet count
		byte[] buffer = new byte[28];
		buffer[0] = (byte)0x80;
		buffer[1] = (byte)RTCPPACKETTYPE_SR;
		BufferUtils.longToByteArray(6, buffer, 2, 2);
		BufferUtils.longToByteArray(rtpTrack.getSSRC(), buffer, 4, 4);
		BufferUtils.longToByteArray((currentTime / 1000L) + NTPEPOCHOFFSET, buffer, 8, 4);
		BufferUtils.longToByteArray(((currentTime % 1000L) << 32) / 1000L, buffer, 12, 4);
		int timescale = rtpTrack.getTimescale();
		BufferUtils.longToByteArray((timescale > 0 ? (timecode * timescale) / 1000L : timecode) & 0xFFFFFFFFL, buffer, 16, 4);
		BufferUtils.longToByteArray(packetizer.getPacketCount(), buffer, 20, 4);
		BufferUtils.longToByteArray(packetizer.getRTCPOctetCount(), buffer, 24, 4);

		return rtpTrack.sendRCTPMessage(outputStream, buffer, 0, buffer.length);
	}
}
