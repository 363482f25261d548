package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPTestVHost;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import org.junit.Test;

public class LiveReceiverTest
{
	static void writeVideo(IMediaStream stream, long timecode, byte[] data)
	{
		stream.setVideoTC(timecode, true);
		stream.setVideoSize(data.length);
		stream.startVideoPacket();
		stream.addVideoData(data, 0, data.length);
	}

	@Test
	public void aLiveStreamReceivesNoPacketsWithoutALicence() throws Exception
	{
		IApplicationInstance appInstance = RTPTestVHost.appInstance();
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), RTPTestVHost.APP);
		assertTrue(stream instanceof MediaStreamLiveAbstract);

		try
		{
			writeVideo(stream, 0, new byte[] {0x12, 1, 2, 3});
		}
		catch (NumberFormatException e)
		{
			// the refusal's warning decodes a hidden string, which has no key here
		}
		for (int i = 1; i < 5; i++)
			writeVideo(stream, i * 40, new byte[] {0x22, 1, 2, 3});
		stream.flush();

		assertEquals(0, stream.getPlayPackets().size());
		assertNull(stream.getLastPacket());
	}
}
