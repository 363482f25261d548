package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTestVHost;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPPacketizerRFC2250MP3Test
{
	@Test
	public void aLargeFrameIsSentInFragmentsWithTheirOffsetsInTheMPAHeader() throws Exception
	{
		RTPStream out = RTPTestVHost.newStream("mp3out", RTPStream.MODE_PLAY, RTPTestVHost.APP);
		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
		packetizer.init(RTPTestVHost.appInstance(), out.getSession());
		RTPTrack track = new RTPTrack("trackID=1");
		out.addTrack(track);
		track.setTimescale(90000);
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);

		byte[] body = new byte[1 + 3000];
		body[0] = 0x2F;	// MP3, 44 kHz, 16 bit, stereo
		for (int i = 1; i < body.length; i++)
			body[i] = (byte)(i * 7 + 1);
		AMFPacket packet = new AMFPacket(8, 1, body.length);
		packet.addData(body, 0, body.length);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(os, null, track, packet, 0);

		// the RTP packets on channel 0: 12 byte RTP header, MBZ and fragment offset, then the frame data
		byte[] data = os.toByteArray();
		List<byte[]> rtp = new ArrayList<byte[]>();
		for (int pos = 0; pos + 4 <= data.length; pos += 4 + (((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF)))
			if (data[pos + 1] == 0)
				rtp.add(Arrays.copyOfRange(data, pos + 4, pos + 4 + (((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF))));
		assertEquals(3, rtp.size());
		int offset = 0;
		for (byte[] p : rtp)
		{
			assertEquals(0, ((p[12] & 0xFF) << 8) | (p[13] & 0xFF));
			assertEquals(offset, ((p[14] & 0xFF) << 8) | (p[15] & 0xFF));
			assertArrayEquals(Arrays.copyOfRange(body, 1 + offset, 1 + offset + p.length - 16), Arrays.copyOfRange(p, 16, p.length));
			offset += p.length - 16;
		}
		assertEquals(3000, offset);
	}
}
