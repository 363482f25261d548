package com.lanteza.wms.stream;

import static com.lanteza.io.ScheduledRandomAccessReaderWrapperTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.rtp.model.CaptureMediaStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

public class MediaStreamMapTest
{
	@Test
	public void aClientlessStreamIsAnnouncedOnlyWhenItIsCreated()
	{
		StreamList streamTypes = new StreamList();
		streamTypes.getStreamDefs().put("capture", new StreamItem("capture", CaptureMediaStream.class.getName(), null));
		MediaStreamMap streams = new MediaStreamMap(answer(IApplicationInstance.class, "getModFunctions", new ModuleFunctions(),
				"getVHost", answer(IVHost.class, "getStreamTypes", streamTypes)));
		final List<IMediaStream> created = new ArrayList<IMediaStream>();
		streams.addMediaStreamListener(new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream)
			{
				created.add(stream);
			}

			public void onMediaStreamDestroy(IMediaStream stream)
			{
			}
		});

		IMediaStream stream = streams.getStreamClientless(7, "capture");

		assertSame(stream, streams.getStreamClientless(7, "capture"));
		assertEquals(1, created.size());
		assertSame(stream, created.get(0));
	}
}
