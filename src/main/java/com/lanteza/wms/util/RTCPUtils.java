package com.lanteza.wms.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	public static final int RTCPPACKETTYPE_SR = 200;

	// a time in milliseconds since 1970 as a 64 bit NTP timestamp: seconds since 1900, then the fraction of the second
	public static long toNtpTime(long timeMillis)
	{
		return SystemUtils.toNTPTime(timeMillis);
	}

	// an RTCP sender report (RFC 3550 6.4.1) of the track with no report blocks
	public static byte[] createSenderReport(RTPTrack rtpTrack, long ntpTime, long rtpTime, int packetCount, int octetCount)
	{
		byte[] buffer = new byte[28];
		buffer[0] = (byte)0x80;
		buffer[1] = (byte)RTCPPACKETTYPE_SR;
		BufferUtils.longToByteArray(6, buffer, 2, 2);
		BufferUtils.longToByteArray(rtpTrack.getSSRC(), buffer, 4, 4);
		BufferUtils.longToByteArray(ntpTime, buffer, 8, 8);
		BufferUtils.longToByteArray(rtpTime & 0xFFFFFFFFL, buffer, 16, 4);
		BufferUtils.longToByteArray(packetCount, buffer, 20, 4);
		BufferUtils.longToByteArray(octetCount, buffer, 24, 4);
		return buffer;
	}
}
