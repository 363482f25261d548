package com.lanteza.wms.stream.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPPacketizerItem;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTestVHost;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4AAC;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.vhost.StreamItem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPPlayerTest
{
	static void write(IMediaStream stream, int type, long timecode, byte[] data)
	{
		if (type == 8)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(data.length);
			stream.startAudioPacket();
			stream.addAudioData(data, 0, data.length);
		}
		else
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(data.length);
			stream.startVideoPacket();
			stream.addVideoData(data, 0, data.length);
		}
	}

	static byte[] aacFrame(int n)
	{
		byte[] frame = new byte[2 + 20 + n];
		frame[0] = (byte)0xAF;
		frame[1] = 1;
		Arrays.fill(frame, 2, frame.length, (byte)n);
		return frame;
	}

	// the RTP packets (channel 0) of the interleaved output, which is then emptied
	static List<byte[]> rtpPackets(ByteArrayOutputStream os)
	{
		List<byte[]> ret = new ArrayList<byte[]>();
		byte[] data = os.toByteArray();
		int pos = 0;
		while (pos + 4 <= data.length)
		{
			int len = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
			if (data[pos + 1] == 0)
				ret.add(Arrays.copyOfRange(data, pos + 4, pos + 4 + len));
			pos += 4 + len;
		}
		os.reset();
		return ret;
	}

	@Test
	public void anRTSPPlayOfALiveStreamStartsWhereRTPInfoSaysAndSendsAACAsRFC3640() throws Exception
	{
		IApplicationInstance appInstance = RTPTestVHost.appInstance();
		MediaStreamMap streams = appInstance.getStreams();

		// the live source "cam": AAC config and a frame, a video key frame, then frames after it
		IMediaStream source = streams.getStreamClientless(streams.getNextStreamIndex(), RTPTestVHost.CAPTURE);
		source.setName("cam", null, "flv", "", -2, -1, 1);
		write(source, 8, 0, new byte[] {(byte)0xAF, 0, 0x12, 0x10});		// AAC LC, 44.1 kHz, stereo
		write(source, 8, 0, aacFrame(0));
		write(source, 9, 0, new byte[] {0x17, 1, 0, 0, 0, 0, 0, 0, 1, 0x65});
		write(source, 8, 23, aacFrame(1));
		write(source, 8, 46, aacFrame(2));

		// the stream type that RTPStream.createStream asks for when playing is a hidden string (empty here)
		appInstance.getVHost().getStreamTypes().getStreamDefs().put("", new StreamItem("", MediaStreamLiveAbstract.class.getName(), MediaStreamRTPPlay.class.getName()));
		RTPStream rtpStream = RTPTestVHost.newStream("cam", RTPStream.MODE_PLAY, null);
		rtpStream.setLive(true);
		assertTrue(rtpStream.createStream(null));
		RTPTrack track = new RTPTrack("trackID=2");
		rtpStream.addTrack(track);
		track.setTrackType(8);
		track.setTimescale(44100);
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
		rtpStream.getRTPContext().putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, RTPPacketizerMPEG4AAC.class.getName()));
		track.setRTPPacketizer(rtpStream.getRTPContext().getAudioPacketizerItem(appInstance, 10).getInstance(appInstance, rtpStream.getSession()));
		rtpStream.play(new RTPRequestStatus());

		// RTP-Info names the newest audio frame: the frames before it are not sent
		IMediaStream stream = rtpStream.getStream();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		stream.getPlayer().play(os, null, null, null, new long[8]);
		List<byte[]> packets = rtpPackets(os);
		assertEquals(1, packets.size());
		byte[] p = packets.get(0);
		assertEquals(12 + 2 + 2 + 22, p.length);
		assertEquals(16, BufferUtils.byteArrayToInt(p, 12, 2));		// AU-headers-length in bits
		assertEquals(22 << 3, BufferUtils.byteArrayToInt(p, 14, 2));	// AU size 22, index 0
		assertEquals(2, p[16]);
		long firstTimestamp = BufferUtils.byteArrayToLong(p, 4, 4);
		assertEquals(Math.round(46 * 44.1), firstTimestamp);

		// frames arriving later: up to four to a packet, timestamps counted in samples
		for (int i = 3; i < 8; i++)
			write(source, 8, Math.round(i * 1024 * 1000.0 / 44100), aacFrame(i));
		stream.getPlayer().play(os, null, null, null, new long[8]);
		packets = rtpPackets(os);
		assertEquals(2, packets.size());
		assertEquals(4 * 16, BufferUtils.byteArrayToInt(packets.get(0), 12, 2));
		assertEquals(16, BufferUtils.byteArrayToInt(packets.get(1), 12, 2));
		assertEquals(7, packets.get(1)[16]);
		assertEquals(firstTimestamp + 1024, BufferUtils.byteArrayToLong(packets.get(0), 4, 4));
		assertEquals(firstTimestamp + 5 * 1024, BufferUtils.byteArrayToLong(packets.get(1), 4, 4));
		assertEquals(BufferUtils.byteArrayToInt(p, 2, 2) + 2, BufferUtils.byteArrayToInt(packets.get(1), 2, 2));
	}
}
