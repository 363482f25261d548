// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// the selector thread of a service: it accepts, connects, reads and writes, and checks idle sessions and timeouts.
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.mina.common.RuntimeIOException;

class NioProcessor implements Runnable
{
	// what a selection key is attached to
	interface Client
	{
		void ready(SelectionKey key) throws IOException;

		// called every TICK_MILLIS
		void tick(long now);
	}

	static final long TICK_MILLIS = 100;

	private static Executor defaultExecutor = null;

	private final String name;
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
	private final Set<Client> clients = ConcurrentHashMap.newKeySet();
	private Selector selector = null;
	private java.nio.ByteBuffer readBuffer = java.nio.ByteBuffer.allocate(8192);

	NioProcessor(String name)
	{
		this.name = name;
	}

	// the executor of the session events of services that were given none
	static synchronized Executor getDefaultExecutor()
	{
		if (defaultExecutor == null)
		{
			defaultExecutor = Executors.newCachedThreadPool(new ThreadFactory()
			{
				public Thread newThread(Runnable runnable)
				{
					Thread thread = new Thread(runnable, "IoEventExecutor");
					thread.setDaemon(true);
					return thread;
				}
			});
		}
		return defaultExecutor;
	}

	private synchronized Selector getSelector()
	{
		if (selector == null)
		{
			try
			{
				selector = Selector.open();
			}
			catch (IOException e)
			{
				throw new RuntimeIOException(e);
			}
			Thread thread = new Thread(this, name);
			thread.setDaemon(true);
			thread.start();
		}
		return selector;
	}

	// runs the task on the selector thread
	void execute(Runnable task)
	{
		Selector selector = getSelector();
		tasks.add(task);
		selector.wakeup();
	}

	void register(final SelectableChannel channel, final int ops, final Client client)
	{
		clients.add(client);
		execute(new Runnable()
		{
			public void run()
			{
				try
				{
					channel.register(selector, ops, client);
				}
				catch (IOException e)
				{
					clients.remove(client);
				}
			}
		});
	}

	// registers the channel at once (selector thread)
	SelectionKey registerNow(SelectableChannel channel, int ops, Client client) throws IOException
	{
		return channel.register(selector, ops, client);
	}

	void addClient(Client client)
	{
		clients.add(client);
	}

	void removeClient(Client client)
	{
		clients.remove(client);
	}

	// the buffer to read into, for use on the selector thread only
	java.nio.ByteBuffer getReadBuffer(int size)
	{
		if (readBuffer.capacity() < size)
			readBuffer = java.nio.ByteBuffer.allocate(size);
		readBuffer.clear();
		readBuffer.limit(size);
		return readBuffer;
	}

	public void run()
	{
		long lastTick = System.currentTimeMillis();
		while (true)
		{
			try
			{
				selector.select(TICK_MILLIS);
				Runnable task;
				while ((task = tasks.poll()) != null)
				{
					try
					{
						task.run();
					}
					catch (RuntimeException e)
					{
						// a failing task must not stop the others
					}
				}
				Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
				while (keys.hasNext())
				{
					SelectionKey key = keys.next();
					keys.remove();
					try
					{
						if (key.isValid())
							((Client) key.attachment()).ready(key);
					}
					catch (Exception e)
					{
						key.cancel();
					}
				}
				long now = System.currentTimeMillis();
				if (now - lastTick >= TICK_MILLIS)
				{
					lastTick = now;
					for (Client client : clients)
						client.tick(now);
				}
			}
			catch (Throwable t)
			{
				// a failing client must not stop the other sessions
			}
		}
	}
}
