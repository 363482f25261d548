package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.CaptureMediaStream;
import com.lanteza.wms.rtp.model.RTPTestVHost;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PublisherTest
{
	@Test
	public void aPublisherPublishesPacketsUnderTheStreamNameUntilUnpublished() throws Exception
	{
		IApplicationInstance appInstance = RTPTestVHost.appInstance();
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType(RTPTestVHost.CAPTURE);
		publisher.publish("feed");
		assertSame(publisher.getStream(), appInstance.getStreams().getStream("feed"));

		byte[] key = {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 0x10};
		publisher.startVideoData(key.length, 0);		// a frame handed on in two pieces
		publisher.addVideoDataInc(key, 0, 4);
		publisher.addVideoDataInc(key, 4, key.length - 4);
		publisher.addAudioData(new byte[] {(byte)0xAF, 1, 7, 7}, 23);
		publisher.addVideoData(new byte[] {0x27, 1, 0, 0, 0}, 40);

		List<AMFPacket> packets = ((CaptureMediaStream)publisher.getStream()).packets;
		assertEquals(3, packets.size());
		assertArrayEquals(key, Arrays.copyOf(packets.get(0).getData(), packets.get(0).getSize()));
		assertEquals(8, packets.get(1).getType());
		assertEquals(23, packets.get(1).getAbsTimecode());
		assertEquals(40, packets.get(2).getAbsTimecode());
		assertEquals(40, publisher.getMaxTimecode());
		assertEquals(23, publisher.getLastAudioTimecode());

		publisher.unpublish();
		assertNull(appInstance.getStreams().getStream("feed"));
	}
}
