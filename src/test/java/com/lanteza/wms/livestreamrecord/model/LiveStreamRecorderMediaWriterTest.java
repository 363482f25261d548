package com.lanteza.wms.livestreamrecord.model;

import static com.lanteza.io.ScheduledRandomAccessReaderWrapperTest.answer;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.vhost.IVHost;

public class LiveStreamRecorderMediaWriterTest
{
	/** The media writer the recorder gets from the factory: counts the writes it is handed */
	public static class CountingMediaWriter implements IMediaWriter
	{
		static int writes = 0;

		public void setMediaWriterItem(MediaWriterItem mediaWriterItem) {}
		public void setParent(IMediaStream parent) {}
		public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTCs, List videoTCs, List dataTCs, List cuePoints, boolean isFlush, boolean isVersion) { writes++; }
		public void setVersionFile(boolean versionFile) {}
		public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {}
		public void putMetaData(String key, AMFData value) {}
		public long getDuration() { return 0; }
	}

	@Test
	public void aStartedRecordingWritesToItsMediaWriterWhenStopped()
	{
		MediaWriterList mediaWriters = new MediaWriterList();
		mediaWriters.getMediaWriterDefs().put("counting", new MediaWriterItem("counting", CountingMediaWriter.class.getName()));
		IVHost vhost = answer(IVHost.class, "getMediaWriters", mediaWriters);
		IMediaStream stream = answer(IMediaStream.class, "getStreams", new MediaStreamMap(answer(IApplicationInstance.class, "getVHost", vhost)));
		LiveStreamRecorderMediaWriter recorder = new LiveStreamRecorderMediaWriter();
		recorder.setMediaWriterType("counting");

		recorder.startRecording(stream, "recording.mp4", false);
		recorder.stopRecording();

		// the worker's stop closes the writer, which flushes it once
		assertEquals(1, CountingMediaWriter.writes);
	}
}
