package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.model.CaptureMediaStream;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTestVHost;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.StreamItem;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class RTPPacketTest
{
	public static class DataStream extends CaptureMediaStream
	{
		final ByteArrayOutputStream data = new ByteArrayOutputStream();

		public void addDataData(byte[] buffer, int offset, int len)
		{
			data.write(buffer, offset, len);
			super.addDataData(buffer, offset, len);
		}
	}

	@Test
	public void aDataPacketWritesItsFragmentsToTheStream() throws Exception
	{
		RTPTestVHost.get().getStreamTypes().getStreamDefs().put("datacapture", new StreamItem("datacapture", DataStream.class.getName(), null));
		RTPStream in = RTPTestVHost.newStream("datain", RTPStream.MODE_PUBLISH, "datacapture");
		assertTrue(in.createStream(null));
		RTPTrack track = new RTPTrack("trackID=3");
		in.addTrack(track);
		track.checkSendMetadata(0);
		DataStream stream = (DataStream)in.getStream();
		stream.data.reset();

		RTPPacket packet = new RTPPacket(1, 0);
		packet.setType(18);
		packet.addFragment(new PacketFragment(new byte[] {2, 0, 3, 'a', 'b', 'c'}));
		packet.addFragment(new PacketFragment(new byte[] {9, 5, 0, 0, 9}, 1, 3));
		packet.write(track, 0);
		assertArrayEquals(new byte[] {2, 0, 3, 'a', 'b', 'c', 5, 0, 0}, stream.data.toByteArray());
	}
}
