package com.lanteza.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

/**
 * A media file read as MediaReaderMP3 reads it: a DirectRandomAccessReader from RandomAccessReaderFactory,
 * wrapped in a ScheduledRandomAccessReaderWrapper that loads and prefetches chunks on the virtual host's IOScheduler
 */
public class ScheduledRandomAccessReaderWrapperTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private IOScheduler ioScheduler = new IOScheduler();

	@After
	public void terminate()
	{
		ioScheduler.terminate();
	}

	/**
	 * An interface whose named methods return the given values, the others null, 0 or false
	 */
	public static <T> T answer(Class<T> type, final Object... nameValues)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			for (int i = 0; i < nameValues.length; i += 2)
			{
				if (method.getName().equals(nameValues[i]))
					return nameValues[i + 1];
			}
			Class<?> returnType = method.getReturnType();
			if (returnType == boolean.class)
				return Boolean.FALSE;
			return returnType.isPrimitive() && returnType != void.class ? Array.get(Array.newInstance(returnType, 1), 0) : null;
		}));
	}

	@Test
	public void readsAcrossChunksForwardAndBack() throws Exception
	{
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i * 7 + i / 256);
		File file = folder.newFile("clip.mp3");
		Files.write(file.toPath(), data);

		ioScheduler.init(2);
		IVHost vhost = answer(IVHost.class, "getIOScheduler", ioScheduler);
		IApplicationInstance appInstance = answer(IApplicationInstance.class, "getVHost", vhost);
		IMediaStream stream = answer(IMediaStream.class, "getStreamFileForRead", file, "getStreams", new MediaStreamMap(appInstance));

		IRandomAccessReader fileStream = RandomAccessReaderFactory.createInstance(appInstance, DirectRandomAccessReader.class.getName(),
				folder.getRoot().getPath(), "clip", "mp3", stream);
		assertEquals(file.getAbsolutePath(), fileStream.getPath());
		assertTrue(fileStream.exists());
		// open() names its file mode through a hidden (empty) string, which RandomAccessFile refuses:
		// the test hands the reader a read-only handle of the file instead
		((DirectRandomAccessReader)fileStream).randomFile = new WowzaRandomAccessFile(file, "r");

		ScheduledRandomAccessReaderWrapper fileReader = new ScheduledRandomAccessReaderWrapper(stream, fileStream, 1024, 512);
		fileReader.open();
		int pos = 0;
		for (int len : new int[] {100, 333, 700, 1500, 10, 1024})
		{
			byte[] buf = new byte[len];
			assertEquals(len, fileReader.read(buf, 0, len));
			assertArrayEquals("at " + pos, Arrays.copyOfRange(data, pos, pos + len), buf);
			pos += len;
			assertEquals(pos, fileReader.getFilePointer());
		}

		// back to an earlier position, as a seek in the stream does
		fileReader.seek(200);
		byte[] buf = new byte[300];
		assertEquals(300, fileReader.read(buf, 0, 300));
		assertArrayEquals(Arrays.copyOfRange(data, 200, 500), buf);

		// the end of the file: what is left, then -1
		fileReader.seek(4900);
		buf = new byte[300];
		assertEquals(100, fileReader.read(buf, 0, 300));
		assertArrayEquals(Arrays.copyOfRange(data, 4900, 5000), Arrays.copyOf(buf, 100));
		assertEquals(-1, fileReader.read(buf, 0, 300));

		fileReader.close();
		fileStream.close();
		assertTrue(!fileStream.isOpen());
	}

	@Test
	public void readsWithoutAMediaStream() throws Exception
	{
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i * 13);
		File file = folder.newFile("nostream.mp3");
		Files.write(file.toPath(), data);
		IMediaStream stream = answer(IMediaStream.class, "getStreamFileForRead", file);
		DirectRandomAccessReader fileStream = new DirectRandomAccessReader();
		fileStream.init(null, stream, folder.getRoot().getPath(), "nostream", "mp3");
		fileStream.randomFile = new WowzaRandomAccessFile(file, "r");

		// no media stream, so no virtual host IOScheduler: the chunks load on the reading thread
		ScheduledRandomAccessReaderWrapper fileReader = new ScheduledRandomAccessReaderWrapper(null, fileStream, 1024, 512);
		fileReader.open();
		byte[] buf = new byte[2500];
		assertEquals(2500, fileReader.read(buf, 0, 2500));
		assertArrayEquals(Arrays.copyOf(data, 2500), buf);
		fileReader.close();
		fileStream.close();
	}
}
