package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.CaptureMediaStream;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTestVHost;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.server.Server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPUDPTransportTest
{
	static int freeEvenPortPair() throws Exception
	{
		for (int i = 0; i < 50; i++)
		{
			int port;
			try (DatagramSocket any = new DatagramSocket(0))
			{
				port = any.getLocalPort() & ~1;
			}
			try (DatagramSocket rtp = new DatagramSocket(port); DatagramSocket rtcp = new DatagramSocket(port + 1))
			{
				return port;
			}
			catch (Exception e)
			{
			}
		}
		throw new IllegalStateException("no free port pair");
	}

	static byte[] rtp(int seq, long timestamp, long ssrc, boolean marker, byte[] payload)
	{
		byte[] b = new byte[12 + payload.length];
		b[0] = (byte)0x80;
		b[1] = (byte)((marker ? 0x80 : 0) | 96);
		BufferUtils.longToByteArray(seq, b, 2, 2);
		BufferUtils.longToByteArray(timestamp, b, 4, 4);
		BufferUtils.longToByteArray(ssrc, b, 8, 4);
		System.arraycopy(payload, 0, b, 12, payload.length);
		return b;
	}

	// the same packet with a header extension of one word in front of the payload
	static byte[] withExtension(byte[] packet)
	{
		byte[] b = new byte[packet.length + 8];
		System.arraycopy(packet, 0, b, 0, 12);
		b[0] |= 0x10;
		b[12] = (byte)0xBE;
		b[13] = (byte)0xDE;
		b[15] = 1;
		System.arraycopy(packet, 12, b, 20, packet.length - 12);
		return b;
	}

	// the same packet padded with three bytes
	static byte[] withPadding(byte[] packet)
	{
		byte[] b = Arrays.copyOf(packet, packet.length + 3);
		b[0] |= 0x20;
		b[b.length - 1] = 3;
		return b;
	}

	static byte[] senderReport(long ssrc, long ntp, long rtpTime)
	{
		byte[] b = new byte[28];
		b[0] = (byte)0x80;
		b[1] = (byte)200;
		b[3] = 6;
		BufferUtils.longToByteArray(ssrc, b, 4, 4);
		BufferUtils.longToByteArray(ntp, b, 8, 8);
		BufferUtils.longToByteArray(rtpTime, b, 16, 4);
		return b;
	}

	static void send(DatagramSocket socket, byte[] data, int port) throws Exception
	{
		socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
	}

	@Test
	public void rtpOverUDPReachesTheStreamAndSenderReportsGetReceiverReports() throws Exception
	{
		RTPTestVHost.get();
		int port = freeEvenPortPair();
		Server.getInstance().getUDPPortManager().setDatagramStaringPort(port);

		RTPStream in = RTPTestVHost.newStream("udpin", RTPStream.MODE_PUBLISH, RTPTestVHost.CAPTURE);
		in.setRTSPBindIpAddress("127.0.0.1");
		assertTrue(in.createStream(null));
		RTPTrack track = RTPTestVHost.newPublishTrack(in, "trackID=1", 9, 90000);
		track.setInterleaved(false);
		track.setup(null, null);
		assertEquals(port, track.getRTPInPortNum());
		assertEquals(port + 1, track.getRTCPInPortNum());
		track.bind();

		long ssrc = 0x11223344L;
		long ntp = 0x83AA7E80_12345678L;
		byte[] sps = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xEC, 0x04, 0x40};
		byte[] pps = {0x68, (byte)0xCE, 0x3C, (byte)0x80};
		byte[] idr = {0x65, (byte)0x88, 1, 2, 3, 4};
		byte[] p = {0x41, (byte)0x9A, 5, 6};
		try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			client.setSoTimeout(2000);
			byte[] rr = new byte[64];
			DatagramPacket reply = new DatagramPacket(rr, rr.length);

			// a sender report before any RTP: the receiver report has no report block
			send(client, senderReport(ssrc, ntp, 9000), port + 1);
			client.receive(reply);
			assertEquals(8, reply.getLength());
			assertEquals(0x80, rr[0] & 0xFF);
			assertEquals(201, rr[1] & 0xFF);

			// SPS, PPS (with a header extension) and IDR (padded) at one timestamp, then P frames; 103 is lost
			send(client, rtp(100, 9000, ssrc, false, sps), port);
			send(client, withExtension(rtp(101, 9000, ssrc, false, pps)), port);
			send(client, withPadding(rtp(102, 9000, ssrc, true, idr)), port);
			for (int seq = 104; seq <= 106; seq++)
				send(client, rtp(seq, 9000 + (seq - 102) * 3600, ssrc, true, p), port);
			List<AMFPacket> packets = ((CaptureMediaStream)in.getStream()).packets;
			long end = System.currentTimeMillis() + 2000;
			while (packets.size() < 2 && System.currentTimeMillis() < end)
				Thread.sleep(10);
			assertEquals(2, packets.size());
			assertEquals(0, packets.get(0).getData()[1]);	// the codec config made from SPS and PPS
			byte[] key = Arrays.copyOf(packets.get(1).getData(), packets.get(1).getSize());
			assertEquals(0x17, key[0]);
			assertEquals(4 + sps.length + 4 + pps.length + 4 + idr.length, key.length - 5);
			assertArrayEquals(pps, Arrays.copyOfRange(key, 5 + 4 + sps.length + 4, 5 + 4 + sps.length + 4 + pps.length));
			assertArrayEquals(idr, Arrays.copyOfRange(key, key.length - idr.length, key.length));

			// RFC 3550 report block: source, fraction lost, cumulative lost, extended highest sequence, LSR
			send(client, senderReport(ssrc, ntp + 0x100000000L, 9000 + 90000), port + 1);
			client.receive(reply);
			assertEquals(32, reply.getLength());
			assertEquals(0x81, rr[0] & 0xFF);
			assertEquals(7, rr[3]);
			assertEquals(ssrc, BufferUtils.byteArrayToLong(rr, 8, 4));
			assertEquals((1 << 8) / 7, rr[12] & 0xFF);
			assertEquals(1, BufferUtils.byteArrayToLong(rr, 13, 3));
			assertEquals(106, BufferUtils.byteArrayToLong(rr, 16, 4));
			assertEquals(0x7E811234L, BufferUtils.byteArrayToLong(rr, 24, 4));
		}
		finally
		{
			track.unbind();
		}
	}
}
