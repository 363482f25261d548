package com.lanteza.wms.stream.file;

import static com.lanteza.io.ScheduledRandomAccessReaderWrapperTest.answer;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class PlaylistSeekerTest
{
	@Test
	public void aSeekArrivingDuringASeekIsTheOneThatLands()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistSeeker[] seeker = new PlaylistSeeker[1];
		IMediaReader reader = (IMediaReader)Proxy.newProxyInstance(IMediaReader.class.getClassLoader(), new Class<?>[] {IMediaReader.class}, (proxy, method, args) -> {
			if (method.getName().equals("seek") && (Long)args[0] == 1000L)
				seeker[0].seek(9000, PlaylistPlayer.SEEKTYPE_UNPAUSE);	// the user seeks again meanwhile
			return null;
		});
		seeker[0] = new PlaylistSeeker(answer(IMediaStream.class), reader, cursor);
		seeker[0].seek(1000, PlaylistPlayer.SEEKTYPE_SEEK);
		seeker[0].run();
		assertEquals(9000, cursor.getSeekReqLocation());
	}
}
