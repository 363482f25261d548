package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertTrue;

import com.lanteza.io.IRandomAccessReader;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class H264ReadAheadRequestTest
{
	// the file stream is the reader's, shared with other reads: each seek and read must hold its lock
	@Test
	public void lastBlockIsReadHoldingTheFileStreamLock()
	{
		boolean[] locked = {true};
		IRandomAccessReader fileStream = (IRandomAccessReader)Proxy.newProxyInstance(IRandomAccessReader.class.getClassLoader(),
				new Class<?>[]{IRandomAccessReader.class}, (proxy, method, args) -> {
			locked[0] &= Thread.holdsLock(proxy);
			return method.getName().equals("read") ? args[2] : null;
		});
		H264ReadAheadRequest request = new H264ReadAheadRequest();
		request.addPacket(9, 0, 1000, 100, 0);
		request.addPacket(8, 0, 1100, 10, 0);
		request.setFileStream(fileStream);

		request.run();

		assertTrue(locked[0]);
	}
}
