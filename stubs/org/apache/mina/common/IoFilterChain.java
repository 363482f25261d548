// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// the filters of a service configuration, and of each session the filters with the handler at their end.
package org.apache.mina.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;

public class IoFilterChain
{
	private final List<IoFilter> filters;
	private final BaseIoSession session;
	private final IoHandler handler;
	private final Next[] nextFilters;
	// without a codec the handler gets the received buffers themselves, and they are no longer waiting
	private final boolean hasCodec;

	// the chain of a service configuration, which its sessions copy
	public IoFilterChain()
	{
		this.filters = new ArrayList<IoFilter>();
		this.session = null;
		this.handler = null;
		this.nextFilters = null;
		this.hasCodec = false;
	}

	// the chain of a session
	public IoFilterChain(BaseIoSession session, IoHandler handler, List<IoFilter> filters)
	{
		this.filters = new ArrayList<IoFilter>(filters);
		this.session = session;
		this.handler = handler;
		this.nextFilters = new Next[filters.size()];
		boolean hasCodec = false;
		for (int i = 0; i < nextFilters.length; i++)
		{
			nextFilters[i] = new Next(i);
			hasCodec |= filters.get(i) instanceof ProtocolCodecFilter;
		}
		this.hasCodec = hasCodec;
	}

	// names are not looked up, so any name will do
	public synchronized void addLast(String name, IoFilter filter)
	{
		filters.add(filter);
	}

	public synchronized List<IoFilter> getFilters()
	{
		return new ArrayList<IoFilter>(filters);
	}

	public void fireSessionCreated(IoSession session)
	{
		sessionCreated(0, session);
	}

	public void fireSessionOpened(IoSession session)
	{
		sessionOpened(0, session);
	}

	public void fireSessionClosed(IoSession session)
	{
		sessionClosed(0, session);
	}

	public void fireSessionIdle(IoSession session, IdleStatus status)
	{
		sessionIdle(0, session, status);
	}

	public void fireExceptionCaught(IoSession session, Throwable cause)
	{
		exceptionCaught(0, session, cause);
	}

	public void fireMessageReceived(IoSession session, Object message)
	{
		messageReceived(0, session, message);
	}

	public void fireMessageSent(IoSession session, Object message)
	{
		messageSent(0, session, message);
	}

	// a write passes the filters from the last to the first, then goes to the transport
	public void fireFilterWrite(IoSession session, IoFilter.WriteRequest writeRequest)
	{
		filterWrite(filters.size() - 1, session, writeRequest);
	}

	private void sessionCreated(int index, IoSession session)
	{
		try
		{
			if (index < filters.size())
				filters.get(index).sessionCreated(nextFilters[index], session);
			else
				handler.sessionCreated(session);
		}
		catch (Throwable t)
		{
			fireExceptionCaught(session, t);
		}
	}

	private void sessionOpened(int index, IoSession session)
	{
		try
		{
			if (index < filters.size())
				filters.get(index).sessionOpened(nextFilters[index], session);
			else
				handler.sessionOpened(session);
		}
		catch (Throwable t)
		{
			fireExceptionCaught(session, t);
		}
	}

	private void sessionClosed(int index, IoSession session)
	{
		try
		{
			if (index < filters.size())
				filters.get(index).sessionClosed(nextFilters[index], session);
			else
				handler.sessionClosed(session);
		}
		catch (Throwable t)
		{
			fireExceptionCaught(session, t);
		}
	}

	private void sessionIdle(int index, IoSession session, IdleStatus status)
	{
		try
		{
			if (index < filters.size())
				filters.get(index).sessionIdle(nextFilters[index], session, status);
			else
				handler.sessionIdle(session, status);
		}
		catch (Throwable t)
		{
			fireExceptionCaught(session, t);
		}
	}

	// an exception while handling an exception is dropped
	private void exceptionCaught(int index, IoSession session, Throwable cause)
	{
		try
		{
			if (index < filters.size())
				filters.get(index).exceptionCaught(nextFilters[index], session, cause);
			else
				handler.exceptionCaught(session, cause);
		}
		catch (Throwable t)
		{
		}
	}

	private void messageReceived(int index, IoSession session, Object message)
	{
		try
		{
			if (index < filters.size())
				filters.get(index).messageReceived(nextFilters[index], session, message);
			else
			{
				if (!hasCodec && message instanceof ByteBuffer)
					this.session.decreaseMessageBytesWaiting(((ByteBuffer) message).remaining());
				handler.messageReceived(session, message);
			}
		}
		catch (Throwable t)
		{
			fireExceptionCaught(session, t);
		}
	}

	private void messageSent(int index, IoSession session, Object message)
	{
		try
		{
			if (index < filters.size())
				filters.get(index).messageSent(nextFilters[index], session, message);
			else
				handler.messageSent(session, message);
		}
		catch (Throwable t)
		{
			fireExceptionCaught(session, t);
		}
	}

	private void filterWrite(int index, IoSession session, IoFilter.WriteRequest writeRequest)
	{
		try
		{
			if (index >= 0)
				filters.get(index).filterWrite(nextFilters[index], session, writeRequest);
			else
				this.session.doWrite(writeRequest);
		}
		catch (Throwable t)
		{
			writeRequest.getFuture().setDone();
			fireExceptionCaught(session, t);
		}
	}

	// what filter index hands on: events to the filter after it, writes to the filter before it
	private class Next implements IoFilter.NextFilter
	{
		private final int index;

		Next(int index)
		{
			this.index = index;
		}

		public void sessionCreated(IoSession session)
		{
			IoFilterChain.this.sessionCreated(index + 1, session);
		}

		public void sessionOpened(IoSession session)
		{
			IoFilterChain.this.sessionOpened(index + 1, session);
		}

		public void sessionClosed(IoSession session)
		{
			IoFilterChain.this.sessionClosed(index + 1, session);
		}

		public void sessionIdle(IoSession session, IdleStatus status)
		{
			IoFilterChain.this.sessionIdle(index + 1, session, status);
		}

		public void exceptionCaught(IoSession session, Throwable cause)
		{
			IoFilterChain.this.exceptionCaught(index + 1, session, cause);
		}

		public void messageReceived(IoSession session, Object message)
		{
			IoFilterChain.this.messageReceived(index + 1, session, message);
		}

		public void messageSent(IoSession session, Object message)
		{
			IoFilterChain.this.messageSent(index + 1, session, message);
		}

		public void filterWrite(IoSession session, IoFilter.WriteRequest writeRequest)
		{
			IoFilterChain.this.filterWrite(index - 1, session, writeRequest);
		}
	}
}
