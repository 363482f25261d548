package com.lanteza.wms.rtp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.vhost.StreamItem;

import org.junit.Test;

public class RTPStreamTest
{
	/** a ten second file */
	public static class Clip extends MediaReaderMP3
	{
		public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String basePath, String mediaName)
		{
		}

		public void open(String basePath, String mediaName)
		{
		}

		public void rewind()
		{
		}

		public long getDuration()
		{
			return 10000;
		}
	}

	@Test
	public void aVODPlayRangeEndingBeforeTheEndOfTheFileLimitsThePlayLength() throws Exception
	{
		IApplicationInstance appInstance = RTPTestVHost.appInstance();
		appInstance.getVHost().getMediaReaders().getMediaReaderDefs().put("clip", new MediaReaderItem("clip", Clip.class.getName()));
		// the stream type that RTPStream.createStream asks for when playing is a hidden string (empty here)
		appInstance.getVHost().getStreamTypes().getStreamDefs().put("", new StreamItem("", MediaStreamLiveAbstract.class.getName(), MediaStreamRTPPlay.class.getName()));
		RTPStream stream = RTPTestVHost.newStream("clip", RTPStream.MODE_PLAY, null);
		stream.setStreamExt("clip");
		assertTrue(stream.createStream(null));
		assertTrue(stream.getMediaReader() instanceof Clip);

		stream.play(new RTPRequestStatus(), 0, 4);
		assertEquals(4000, stream.getVODPlayLen());
	}
}
