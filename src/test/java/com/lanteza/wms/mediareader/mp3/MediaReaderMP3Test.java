package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.io.IOScheduler;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// an MP3 file opened the way a file stream opens it: the reader named by the media reader list, a stream file
// mapper and the virtual host's IO scheduler, and packets handed out as an RTP or publishing player asks for them
public class MediaReaderMP3Test
{
	private static final int FRAMES = 40;
	private static final int FRAMESIZE = 418;		// MPEG-1 layer III, 128 kbit/s, 44.1 kHz, padded
	private static final int TAGSIZE = 20;			// ID3v2 tag in front of the frames

	private File folder;
	private IOScheduler ioScheduler = new IOScheduler();
	private IMediaReader reader;

	@Before
	public void setUp() throws Exception
	{
		folder = Files.createTempDirectory("mp3reader").toFile();
		ioScheduler.init(2);
		try (FileOutputStream out = new FileOutputStream(new File(folder, "song.mp3")))
		{
			out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 10});
			out.write(new byte[10]);
			for (int i = 0; i < FRAMES; i++)
			{
				byte[] frame = new byte[FRAMESIZE];
				java.util.Arrays.fill(frame, (byte)i);
				frame[0] = (byte)0xFF;
				frame[1] = (byte)0xFB;
				frame[2] = (byte)0x92;
				frame[3] = (byte)0x64;
				out.write(frame);
			}
		}

		IApplicationInstance appInstance = host(IApplicationInstance.class);
		MediaReaderList readers = new MediaReaderList();
		MediaReaderItem item = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		item.setFileExtension("mp3");
		readers.getMediaReaderDefs().put("mp3", item);

		reader = MediaReaderFactory.getInstance(appInstance, readers, "mp3");
		// the name of the setting that picks the random access reader is a hidden string, so it is set directly
		((MediaReaderMP3)reader).randomAccessReaderClass = FileReader.class.getName();

		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(new MediaStreamMap(appInstance), 0, new WMSProperties());
		stream.setName("song", null, "mp3", "", 0.0, -1.0, 1);
		reader.init(appInstance, stream, "mp3", folder.getPath(), "song");
		reader.open(folder.getPath(), "song");
	}

	// DirectRandomAccessReader opens its file with a blank mode (its mode is a hidden string), which
	// RandomAccessFile refuses; the reader class is a setting, so the test names this one, which opens read-only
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

	@After
	public void tearDown()
	{
		reader.close();
		ioScheduler.terminate();
		for (File file : folder.listFiles())
			file.delete();
		folder.delete();
	}

	// application instance, virtual host and the like: the stream file mapper points into the folder, the IO
	// scheduler is the test's, settings are empty
	@SuppressWarnings("unchecked")
	private <T> T host(Class<T> type)
	{
		IMediaStreamFileMapper mapper = new IMediaStreamFileMapper()
		{
			public File streamToFileForRead(IMediaStream stream) { return streamToFileForRead(stream, stream.getName(), stream.getExt(), null); }
			public File streamToFileForRead(IMediaStream stream, String name, String ext, String query) { return new File(folder, name + "." + ext); }
			public File streamToFileForWrite(IMediaStream stream) { return streamToFileForRead(stream); }
			public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query) { return streamToFileForRead(stream, name, ext, query); }
		};
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
			Class<?> ret = method.getReturnType();
			if (ret == IMediaStreamFileMapper.class)
				return mapper;
			if (ret == IOScheduler.class)
				return ioScheduler;
			if (ret == WMSProperties.class)
				return new WMSProperties();
			if (ret == Map.class)
				return new HashMap<Object, Object>();
			if (ret.isInterface() && ret.getName().startsWith("com.lanteza"))
				return host(ret);
			if (ret == boolean.class)
				return false;
			if (ret.isPrimitive() && ret != void.class)
				return ret == long.class ? (Object)0L : ret == double.class ? (Object)0.0 : (Object)0;
			return null;
		});
	}

	private List<AMFPacket> readPackets(PlaylistCursor cursor, long maxTimecode)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		cursor.getWriteControl().setMaxTC(maxTimecode);
		reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
		return packets;
	}

	@Test
	public void framesAreHandedOutAsTimedAudioPackets()
	{
		assertTrue(reader.isOpen());
		assertEquals(Math.round(1000.0 * 1152 * FRAMES / 44100), reader.getDuration());
		assertEquals(1, reader.getMetadata().size());

		PlaylistCursor cursor = new PlaylistCursor();
		List<AMFPacket> packets = readPackets(cursor, 200);

		assertEquals(9, packets.size());
		for (int i = 0; i < packets.size(); i++)
		{
			AMFPacket packet = packets.get(i);
			byte[] data = packet.getData();
			assertEquals(8, packet.getType());
			assertEquals(1 + FRAMESIZE, packet.getSize());
			assertEquals(0x2F, data[0]);			// MP3, 44 kHz, 16 bit, stereo
			assertEquals((byte)0xFF, data[1]);
			assertEquals((byte)0x64, data[4]);
			assertEquals(i, data[5]);
			assertEquals(i * 1152L * 1000 / 44100, packet.getAbsTimecode());
		}

		List<AMFPacket> rest = readPackets(cursor, 10000);
		assertEquals(FRAMES - 9, rest.size());
		assertEquals(FRAMES - 1, rest.get(rest.size() - 1).getData()[5]);
		assertTrue(cursor.getWriteResults().isHitEnd());
	}

	@Test
	public void byteStatisticsCountEachPacketOnce()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		long[] streamStats = new long[8];
		cursor.getWriteControl().setMaxTC(200);
		int totalSize = reader.writePackets(new ArrayList<AMFPacket>(), cursor, cursor.getWriteControl(), cursor.getWriteResults(), streamStats, null);

		assertEquals(9 * (1 + FRAMESIZE), totalSize);
		assertEquals(totalSize, streamStats[0]);
		assertEquals(9, streamStats[1]);
	}

	@Test
	public void seekLandsOnTheFrameAtThatTime()
	{
		PlaylistSeekResult result = reader.seek(500, 1);

		MP3StreamPosition position = (MP3StreamPosition)result.getStreamPos();
		assertEquals(0, (position.getFilePos() - TAGSIZE) % FRAMESIZE);
		int frame = (int)((position.getFilePos() - TAGSIZE) / FRAMESIZE);
		assertTrue("frame " + frame, frame >= 18 && frame <= 21);

		reader.setStreamPosition(position);
		AMFPacket first = readPackets(new PlaylistCursor(), 0).get(0);
		assertEquals(frame, first.getData()[5]);
		assertEquals(result.getResultTimecode(), first.getAbsTimecode());
	}

	@Test
	public void savedPositionRestoresToTheNextFrame()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		assertEquals(9, readPackets(cursor, 200).size());
		IMediaReaderStreamPosition position = reader.getStreamPosition();
		readPackets(cursor, 400);

		reader.setStreamPosition(position);
		List<AMFPacket> packets = readPackets(new PlaylistCursor(), 0);
		assertTrue(packets.size() > 0);
		assertEquals(9, packets.get(0).getData()[5]);
		assertEquals(9 * 1152L * 1000 / 44100, packets.get(0).getAbsTimecode());
	}
}
