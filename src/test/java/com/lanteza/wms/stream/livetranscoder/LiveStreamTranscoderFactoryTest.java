package com.lanteza.wms.stream.livetranscoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.rtp.model.RTPTestVHost;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.LiveStreamTranscoderRunner;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LiveStreamTranscoderFactoryTest
{
	static List<String> calls = new ArrayList<String>();

	/** a transcoder class that a vhost's transcoder list may name: it notes what it is handed */
	public static class NotingTranscoder extends LiveStreamTranscoderBase
	{
		public void init(String streamName, IMediaStream stream, String appType, IApplicationInstance appInstance, LiveStreamTranscoderItem config)
		{
			super.init(streamName, stream, appType, appInstance, config);
			calls.add("init " + streamName + " " + appType + " " + properties.getPropertyStr("bitrate"));
		}

		public boolean isTemplateLoaded()
		{
			return true;
		}

		public LicenseHolder getLicenseHolder()
		{
			return null;
		}

		public void handlePacket(IMediaStream stream, AMFPacket packet)
		{
			calls.add("packet " + stream.getName() + " " + packet.getAbsTimecode());
		}

		public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean reset)
		{
			calls.add("metadata " + timecode + " " + reset);
		}

		public void resetStream(IMediaStream stream)
		{
			calls.add("reset");
		}

		public void close(IMediaStream stream)
		{
			calls.add("close");
		}

		public void shutdown(IMediaStream stream)
		{
			calls.add("shutdown");
		}
	}

	/** a transcoder class whose licence check refuses, as LiveStreamTranscoder's does without a licence */
	public static class RefusingTranscoder extends NotingTranscoder
	{
		public RefusingTranscoder() throws LicensingException
		{
			throw new LicensingException("no licence");
		}
	}

	static class NotingListener implements ILiveStreamTranscoderNotify
	{
		public void onLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
		{
			calls.add("onCreate " + stream.getName());
		}

		public void onLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
		{
			calls.add("onInit " + stream.getName());
		}

		public void onLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
		{
			calls.add("onDestroy " + stream.getName());
		}
	}

	static IMediaStream stream(String name) throws Exception
	{
		MediaStreamMap streams = RTPTestVHost.appInstance().getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), RTPTestVHost.APP);
		stream.setName(name);
		return stream;
	}

	static AMFPacket packet(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 1);
		packet.setTimecodes(timecode, timecode);
		return packet;
	}

	@Test
	public void theVHostsTranscoderIsCreatedForTheStreamAndItsRunnerHandsItTheStreamUntilShutdown() throws Exception
	{
		ApplicationInstance appInstance = (ApplicationInstance)RTPTestVHost.appInstance();
		NotingListener listener = new NotingListener();
		appInstance.addLiveStreamTranscoderListener(listener);
		calls.clear();
		try
		{
			// as LiveReceiver.createTranscoders does for each name in the stream's transcoder list
			LiveStreamTranscoderList srcList = appInstance.getVHost().getLiveStreamTranscoderList();
			LiveStreamTranscoderItem transItem = new LiveStreamTranscoderItem("transcoder", NotingTranscoder.class.getName());
			transItem.getProperties().setProperty("bitrate", "800000");
			srcList.getLiveStreamTranscoderDefs().put("transcoder", transItem);
			IMediaStream stream = stream("camera");
			ILiveStreamTranscoder liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(stream, srcList.getLiveStreamTranscoderDef("transcoder"));
			assertTrue(liveStreamTranscoder instanceof NotingTranscoder);
			assertSame(appInstance, ((NotingTranscoder)liveStreamTranscoder).getAppInstance());
			Map<String, ILiveStreamTranscoder> streamTranscoders = new HashMap<String, ILiveStreamTranscoder>();
			streamTranscoders.put("transcoder", liveStreamTranscoder);
			LiveStreamTranscoderRunner transcoderRunner = new LiveStreamTranscoderRunner(stream, appInstance.getVHost().getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(streamTranscoders);

			transcoderRunner.handleOnMetadata(packet(18, 0), 0, true);
			transcoderRunner.handlePacket(packet(9, 40));
			transcoderRunner.resetTimecodes();
			transcoderRunner.close();
			transcoderRunner.shutdown();
			transcoderRunner.handlePacket(packet(9, 80));	// after shutdown, no transcoder is left to take it

			assertEquals(List.of("onCreate camera", "init camera transcoder 800000", "onInit camera",
					"metadata 0 true", "packet camera 40", "reset", "close", "shutdown", "onDestroy camera"), calls);
		}
		finally
		{
			appInstance.removeLiveStreamTranscoderListener(listener);
			appInstance.getVHost().getLiveStreamTranscoderList().getLiveStreamTranscoderDefs().remove("transcoder");
		}
	}

	@Test
	public void aTranscoderWhoseLicenceCheckRefusesIsNotCreated() throws Exception
	{
		ApplicationInstance appInstance = (ApplicationInstance)RTPTestVHost.appInstance();
		NotingListener listener = new NotingListener();
		appInstance.addLiveStreamTranscoderListener(listener);
		calls.clear();
		try
		{
			IMediaStream stream = stream("refused");
			ILiveStreamTranscoder liveStreamTranscoder = null;
			try
			{
				liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(stream, new LiveStreamTranscoderItem("transcoder", RefusingTranscoder.class.getName()));
			}
			catch (NumberFormatException e)
			{
				// the refusal's message decodes a hidden string, which has no key here
			}
			assertNull(liveStreamTranscoder);
			assertTrue(calls.isEmpty());

			// the server's own live transcoder can't be had here: its native session library is missing
			try
			{
				LiveStreamTranscoderFactory.createInstance(stream, new LiveStreamTranscoderItem("transcoder", LiveStreamTranscoder.class.getName()));
				fail();
			}
			catch (LinkageError e)
			{
			}
			assertTrue(calls.isEmpty());
		}
		finally
		{
			appInstance.removeLiveStreamTranscoderListener(listener);
		}
	}
}
