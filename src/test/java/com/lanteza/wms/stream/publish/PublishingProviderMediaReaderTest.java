package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.rtp.model.RTPTestVHost;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;

import org.junit.Test;

public class PublishingProviderMediaReaderTest
{
	public static class Reader extends MediaReaderMP3
	{
		public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
		{
		}

		public void open(String basePath, String mediaName)
		{
		}

		public boolean isOpen()
		{
			return true;
		}

		public PlaylistSeekResult seek(long timecode, int seekType)
		{
			return new PlaylistSeekResult(timecode);
		}

		public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
		{
		}
	}

	@Test
	public void aSeekThatFindsItsPlaceReportsSuccess() throws Exception
	{
		IApplicationInstance appInstance = RTPTestVHost.appInstance();
		appInstance.getVHost().getMediaReaders().getMediaReaderDefs().put("seekclip", new MediaReaderItem("seekclip", Reader.class.getName()));
		PublishingProviderMediaReader provider = new PublishingProviderMediaReader(Publisher.createInstance(appInstance), 0, "clip.seekclip");
		assertTrue(provider.seek(5000));
	}
}
