package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.model.RTPPacketizerItem;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.CaptureMediaStream;
import com.lanteza.wms.rtp.model.RTPTestVHost;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPH264RoundTripTest
{
	// baseline profile, level 3.0, 320x240
	static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xEC, 0x04, 0x40};
	static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};

	static AMFPacket videoPacket(byte[] body, long timecode)
	{
		AMFPacket packet = new AMFPacket(9, 1, body.length);
		packet.addData(body, 0, body.length);
		packet.setTimecodes(timecode, timecode);
		return packet;
	}

	static byte[] avcc()
	{
		byte[] b = new byte[5 + 6 + 2 + SPS.length + 1 + 2 + PPS.length];
		b[0] = 0x17;
		int p = 5;
		b[p++] = 1; b[p++] = SPS[1]; b[p++] = SPS[2]; b[p++] = SPS[3]; b[p++] = (byte)0xFF; b[p++] = (byte)0xE1;
		BufferUtils.intToByteArray(SPS.length, b, p, 2); p += 2;
		System.arraycopy(SPS, 0, b, p, SPS.length); p += SPS.length;
		b[p++] = 1;
		BufferUtils.intToByteArray(PPS.length, b, p, 2); p += 2;
		System.arraycopy(PPS, 0, b, p, PPS.length);
		return b;
	}

	static byte[] frame(boolean key, byte[]... nalUnits)
	{
		int size = 5;
		for (byte[] n : nalUnits)
			size += 4 + n.length;
		byte[] b = new byte[size];
		b[0] = (byte)(key ? 0x17 : 0x27);
		b[1] = 1;
		int p = 5;
		for (byte[] n : nalUnits)
		{
			BufferUtils.intToByteArray(n.length, b, p, 4);
			System.arraycopy(n, 0, b, p + 4, n.length);
			p += 4 + n.length;
		}
		return b;
	}

	static byte[] slice(int type, int len)
	{
		byte[] nal = new byte[len];
		nal[0] = (byte)(0x60 | type);
		nal[1] = (byte)(type == 5 ? 0x88 : 0x98); // first_mb_in_slice 0, slice_type 7 (I) or 5 (P)
		for (int i = 2; i < len; i++)
			nal[i] = (byte)(i * 7 + 1);
		return nal;
	}

	static byte[] body(AMFPacket packet)
	{
		return Arrays.copyOf(packet.getData(), packet.getSize());
	}

	static int indexOf(byte[] data, byte[] part)
	{
		for (int i = 0; i + part.length <= data.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part))
				return i;
		return -1;
	}

	@Test
	public void h264FramesSurviveRTPPacketizingAndDepacketizing() throws Exception
	{
		IApplicationInstance appInstance = RTPTestVHost.appInstance();

		// the receiving side: an RTSP publish (ANNOUNCE/RECORD) stream, its video track's depacketizer picked by RTPContext
		RTPStream in = RTPTestVHost.newStream("h264in", RTPStream.MODE_PUBLISH, RTPTestVHost.CAPTURE);
		assertTrue(in.createStream(null));
		RTPTrack inTrack = RTPTestVHost.newPublishTrack(in, "trackID=1", 9, 90000);
		inTrack.setup(null, null);
		assertTrue(inTrack.getRTPDePacketizer() instanceof RTPDePacketizerRFC3984H264);

		// the sending side: an RTSP play stream, its packetizer from the RTP context's video packetizer list
		RTPStream out = RTPTestVHost.newStream("h264out", RTPStream.MODE_PLAY, RTPTestVHost.APP);
		out.getRTPContext().putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, RTPPacketizerRFC3984H264.class.getName()));
		IRTPPacketizer packetizer = out.getRTPContext().getVideoPacketizerItem(appInstance, 7).getInstance(appInstance, out.getSession());
		RTPTrack outTrack = new RTPTrack("trackID=1");
		out.addTrack(outTrack);
		outTrack.setTrackType(9);
		outTrack.setTimescale(90000);
		outTrack.setInterleaved(true);
		outTrack.setRTPOutPortNum(0);
		outTrack.setRTCPOutPortNum(1);

		byte[] idr = slice(5, 300);		// with SPS and PPS in one STAP-A packet
		byte[] big = slice(1, 3000);	// larger than one RTP packet: FU-A fragments
		byte[] small = slice(1, 200);	// a single NAL unit packet
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(os, null, outTrack, videoPacket(avcc(), 0), 0);
		packetizer.handleAMFPacket(os, null, outTrack, videoPacket(frame(true, SPS, PPS, idr), 0), 0);
		packetizer.handleAMFPacket(os, null, outTrack, videoPacket(frame(false, big), 40), 40);
		packetizer.handleAMFPacket(os, null, outTrack, videoPacket(frame(false, small), 80), 80);
		packetizer.handleAMFPacket(os, null, outTrack, videoPacket(frame(false, small), 120), 120);
		packetizer.handleAMFPacket(os, null, outTrack, videoPacket(frame(false, small), 160), 160);
		assertTrue(packetizer.getPacketCount() > 4);

		// a packet from another source (SSRC) in the middle of the big frame is ignored
		byte[] data = os.toByteArray();
		int half = 0;
		while (half < data.length / 2 || data[half + 1] != 0)
			half += 4 + (((data[half + 2] & 0xFF) << 8) | (data[half + 3] & 0xFF));
		byte[] foreign = Arrays.copyOfRange(data, half, half + 4 + 12 + 20);
		foreign[4 + 8] ^= 0x55;
		foreign[3] = 12 + 20;
		foreign[2] = 0;
		ByteArrayOutputStream mixed = new ByteArrayOutputStream();
		mixed.write(data, 0, half);
		mixed.write(foreign);
		mixed.write(data, half, data.length - half);
		RTPTestVHost.deliverInterleaved(mixed.toByteArray(), inTrack);

		// the frame at 160 ms is still being collected and the one at 120 ms is held back to order timecodes
		List<AMFPacket> packets = ((CaptureMediaStream)in.getStream()).packets;
		assertEquals(4, packets.size());
		byte[] config = body(packets.get(0));
		assertEquals(0x17, config[0]);
		assertEquals(0, config[1]);
		assertTrue(indexOf(config, SPS) > 0 && indexOf(config, PPS) > 0);
		assertArrayEquals(frame(true, SPS, PPS, idr), body(packets.get(1)));
		assertArrayEquals(frame(false, big), body(packets.get(2)));
		assertArrayEquals(frame(false, small), body(packets.get(3)));
		assertEquals(40, packets.get(2).getAbsTimecode() - packets.get(1).getAbsTimecode());
		assertEquals(80, packets.get(3).getAbsTimecode() - packets.get(1).getAbsTimecode());
	}
}
