package com.lanteza.wms.mediacaster;

import static com.lanteza.io.ScheduledRandomAccessReaderWrapperTest.answer;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class MediaCasterSessionHandlerTest
{
	@Test
	public void messageArrivingAsWorkerFinishesIsProcessed() throws Exception
	{
		final int trials = 500;
		final AtomicInteger delivered = new AtomicInteger(), trial = new AtomicInteger(), go = new AtomicInteger(), done = new AtomicInteger();
		final Thread main = Thread.currentThread();
		final MediaCasterSessionHandler handler = new MediaCasterSessionHandler(null, data -> delivered.incrementAndGet());
		final IoSession session = answer(IoSession.class, "getAttribute", new ArrayList<Object>() {
			public int size()
			{
				int n = super.size();
				if (n == 0 && Thread.currentThread() == main)
				{
					go.set(trial.get());	// worker found no more: let the second message race its finish
					for (int s = 0; s < 200; s++)
						Thread.onSpinWait();
				}
				return n;
			}
		});
		Thread other = new Thread(() -> {
			for (int i = 1; i <= trials; i++)
			{
				while (go.get() < i)
					Thread.onSpinWait();
				handler.messageReceived(session, ByteBuffer.allocate(1));
				done.set(i);
			}
		});
		other.setDaemon(true);
		other.start();
		for (int i = 1; i <= trials; i++)
		{
			trial.set(i);
			handler.messageReceived(session, ByteBuffer.allocate(1));
			while (done.get() < i)
				Thread.yield();
			assertEquals("trial " + i, 2 * i, delivered.get());
		}
	}
}
