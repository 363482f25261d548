package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import static com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPublisher.proxy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.io.IOScheduler;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// An MP3 file requested over HTTP Live Streaming: the session opens an index on the reader the media reader list names,
// and each chunk of the index is its item's frames as packed audio behind an ID3 timestamp
public class HTTPStreamerCupertinoIndexFileTest
{
	static final int FRAMES = 460;
	static final int FRAMESIZE = 418;		// MPEG-1 layer III, 128 kbit/s, 44.1 kHz, padded

	File folder;
	IOScheduler ioScheduler = new IOScheduler();

	// the settings that name the random access reader and its file mode are hidden strings: this reader names them
	public static class MP3Reader extends MediaReaderMP3Cupertino
	{
		public MP3Reader()
		{
			randomAccessReaderClass = FileReader.class.getName();
		}
	}

	public static class FileReader extends DirectRandomAccessReader
	{
		@Override
		public void open() throws IOException
		{
			synchronized (randomFileLock)
			{
				randomFile = new RandomAccessFile(file, "r");
			}
		}
	}

	@Before
	public void setUp() throws Exception
	{
		folder = Files.createTempDirectory("cupertinovod").toFile();
		ioScheduler.init(1);
		try (FileOutputStream out = new FileOutputStream(new File(folder, "song.mp3")))
		{
			for (int i = 0; i < FRAMES; i++)
			{
				byte[] frame = new byte[FRAMESIZE];
				java.util.Arrays.fill(frame, (byte)0x11);
				frame[0] = (byte)0xFF;
				frame[1] = (byte)0xFB;
				frame[2] = (byte)0x92;
				frame[3] = (byte)0x64;
				frame[4] = (byte)(i / 100);
				frame[5] = (byte)(i % 100);
				out.write(frame);
			}
		}
	}

	@After
	public void tearDown()
	{
		ioScheduler.terminate();
		for (File file : folder.listFiles())
			file.delete();
		folder.delete();
	}

	static byte[] chunkBytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	// the numbers of the frames of a packed MP3 chunk, after checking the ID3 tag in front carries the first frame's 90 kHz time
	static int[] frameRange(byte[] data)
	{
		int pos = 0;
		while (!(data[pos] == (byte)0xFF && data[pos + 1] == (byte)0xFB && data[pos + 2] == (byte)0x92))
			pos++;
		int first = data[pos + 4] * 100 + data[pos + 5];
		long time90 = first * 1152L * 90000 / 44100;
		boolean found = false;
		for (int i = 0; i + 8 <= pos && !found; i++)
		{
			long value = 0;
			for (int b = 0; b < 8; b++)
				value = (value << 8) | (data[i + b] & 0xFF);
			found = Math.abs(value - time90) <= 1;
		}
		assertTrue("ID3 timestamp " + time90, found);
		assertEquals(0, (data.length - pos) % FRAMESIZE);
		int count = (data.length - pos) / FRAMESIZE;
		for (int f = 0; f < count; f++)
			assertEquals(first + f, data[pos + f * FRAMESIZE + 4] * 100 + data[pos + f * FRAMESIZE + 5]);
		return new int[]{first, first + count - 1};
	}

	@Test
	public void mp3FileIsChunkedAsPackedAudio()
	{
		Map<String, Object> vhostAnswers = new HashMap<String, Object>();
		MediaReaderList readers = new MediaReaderList();
		MediaReaderItem readerItem = new MediaReaderItem("mp3", MP3Reader.class.getName());
		readerItem.setFileExtension("mp3");
		readers.getMediaReaderDefs().put("mp3", readerItem);
		vhostAnswers.put("getMediaReaders", readers);
		vhostAnswers.put("getIOScheduler", ioScheduler);
		IVHost vhost = proxy(IVHost.class, vhostAnswers);

		Map<String, Object> appAnswers = new HashMap<String, Object>();
		appAnswers.put("getName", "vod");
		IApplication app = proxy(IApplication.class, appAnswers);
		Map<String, Object> instanceAnswers = new HashMap<String, Object>();
		instanceAnswers.put("getName", "_definst_");
		instanceAnswers.put("getVHost", vhost);
		instanceAnswers.put("getApplication", app);
		instanceAnswers.put("getStreamStoragePath", folder.getPath());
		instanceAnswers.put("getStreamFileMapper", new IMediaStreamFileMapper()
		{
			public File streamToFileForRead(IMediaStream stream)
			{
				return streamToFileForRead(stream, stream.getName(), stream.getExt(), null);
			}

			public File streamToFileForRead(IMediaStream stream, String name, String ext, String query)
			{
				return new File(folder, name + "." + ext);
			}

			public File streamToFileForWrite(IMediaStream stream)
			{
				return streamToFileForRead(stream);
			}

			public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query)
			{
				return streamToFileForRead(stream, name, ext, query);
			}
		});
		IApplicationInstance appInstance = proxy(IApplicationInstance.class, instanceAnswers);
		instanceAnswers.put("getStreams", new MediaStreamMap(appInstance));
		HTTPStreamerApplicationContextCupertinoStreamer appContext = new HTTPStreamerApplicationContextCupertinoStreamer();
		appContext.init(appInstance, new HTTPStreamerItem("cupertinostreaming", HTTPStreamerApplicationContextCupertinoStreamer.class.getName()));

		HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();
		session.setAppInstance(appInstance);
		IHTTPStreamerCupertinoIndex index = session.getIndex(appContext, session, "song.mp3", "mp3", "song", 0, 0, null);
		assertNotNull(index);
		assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_MP3, index.getStreamMode());
		long duration = Math.round(1000.0 * 1152 * FRAMES / 44100);
		assertEquals(duration / 1000.0, index.getDuration(), 0.001);
		// MediaReaderMP3Cupertino.indexFile stops at its log line: MediaCodecInfoAudio.toString() formats with a hidden
		// format string, which throws; the test adds the 10 s items the rest of indexFile adds
		for (long start = 0; start < duration; start += 10000)
		{
			HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
			item.setIndex(index.getIndexCount() + 1);
			item.setStartTimecode(start);
			item.setStopTimecode(Math.min(start + 10000, duration));
			item.setStartVideoSample(-1);
			item.setLastVideoSample(-1);
			index.addIndexItem(item);
		}

		LiveStreamPacketizerCupertinoChunk first = index.getChunk("media_1", false);
		LiveStreamPacketizerCupertinoChunk second = index.getChunk("media_2", false);
		assertNull(index.getChunk("media_3", false));
		assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_MP3, second.getStreamMode());
		assertEquals(10000, second.getStartTimecode());
		assertEquals(duration - 10000, second.getDuration());

		int[] firstFrames = frameRange(chunkBytes(first));
		int[] secondFrames = frameRange(chunkBytes(second));
		assertEquals(0, firstFrames[0]);
		assertEquals("the chunks follow each other without a gap or a repeat", firstFrames[1] + 1, secondFrames[0]);
		assertEquals(FRAMES - 1, secondFrames[1]);
		assertTrue(Math.abs(secondFrames[0] * 1152 * 1000 / 44100 - 10000) < 27);
	}
}
