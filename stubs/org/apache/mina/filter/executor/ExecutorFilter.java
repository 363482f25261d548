// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// runs the events of each session on an executor, one after the other in the order they came.
package org.apache.mina.filter.executor;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoSession;

public class ExecutorFilter implements IoFilter
{
	private static final AtomicLong instanceCount = new AtomicLong();

	private final Executor executor;
	// the session attribute that holds the session's events for this filter
	private final String eventsKey = ExecutorFilter.class.getName() + ".events." + instanceCount.incrementAndGet();

	public ExecutorFilter(Executor executor)
	{
		this.executor = executor;
	}

	private void fire(IoSession session, Runnable event)
	{
		Events events;
		synchronized (this)
		{
			events = (Events) session.getAttribute(eventsKey);
			if (events == null)
			{
				events = new Events();
				session.setAttribute(eventsKey, events);
			}
		}
		events.add(event);
	}

	// runs in the caller's thread, so that the handler sets the session up before any other event
	public void sessionCreated(NextFilter nextFilter, IoSession session)
	{
		nextFilter.sessionCreated(session);
	}

	public void sessionOpened(final NextFilter nextFilter, final IoSession session)
	{
		fire(session, new Runnable()
		{
			public void run()
			{
				nextFilter.sessionOpened(session);
			}
		});
	}

	public void sessionClosed(final NextFilter nextFilter, final IoSession session)
	{
		fire(session, new Runnable()
		{
			public void run()
			{
				nextFilter.sessionClosed(session);
			}
		});
	}

	public void sessionIdle(final NextFilter nextFilter, final IoSession session, final IdleStatus status)
	{
		fire(session, new Runnable()
		{
			public void run()
			{
				nextFilter.sessionIdle(session, status);
			}
		});
	}

	public void exceptionCaught(final NextFilter nextFilter, final IoSession session, final Throwable cause)
	{
		fire(session, new Runnable()
		{
			public void run()
			{
				nextFilter.exceptionCaught(session, cause);
			}
		});
	}

	public void messageReceived(final NextFilter nextFilter, final IoSession session, final Object message)
	{
		fire(session, new Runnable()
		{
			public void run()
			{
				nextFilter.messageReceived(session, message);
			}
		});
	}

	public void messageSent(final NextFilter nextFilter, final IoSession session, final Object message)
	{
		fire(session, new Runnable()
		{
			public void run()
			{
				nextFilter.messageSent(session, message);
			}
		});
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest)
	{
		nextFilter.filterWrite(session, writeRequest);
	}

	// the events of one session, run by at most one executor thread at a time
	private class Events implements Runnable
	{
		private final ArrayDeque<Runnable> events = new ArrayDeque<Runnable>();
		private boolean running = false;

		void add(Runnable event)
		{
			synchronized (this)
			{
				events.add(event);
				if (running)
					return;
				running = true;
			}
			executor.execute(this);
		}

		public void run()
		{
			while (true)
			{
				Runnable event;
				synchronized (this)
				{
					event = events.poll();
					if (event == null)
					{
						running = false;
						return;
					}
				}
				event.run();
			}
		}
	}
}
