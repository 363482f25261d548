package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTCPUtils;

import java.io.OutputStream;

// Sends an RTCP sender report for the track every few seconds while its packetizer sends RTP
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final long SENDERREPORTINTERVAL = 5000;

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

		int timescale = rtpTrack.getTimescale();
		long rtpTime = timescale > 0 ? (timecode * timescale) / 1000L : timecode;
		byte[] senderReport = RTCPUtils.createSenderReport(rtpTrack, RTCPUtils.toNtpTime(currentTime), rtpTime, (int)packetizer.getPacketCount(), (int)packetizer.getRTCPOctetCount());
		return rtpTrack.sendRCTPMessage(outputStream, senderReport, 0, senderReport.length);
	}
}
