// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// what the socket and datagram sessions share: attributes, statistics, idle state, write ids and listeners.
package org.apache.mina.common.support;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.filter.executor.ExecutorFilter;

public abstract class BaseIoSession implements IoSession
{
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final List<IWriteListener> writeListeners = new CopyOnWriteArrayList<IWriteListener>();
	private final AtomicLong lastWriteRequestId = new AtomicLong();
	private final AtomicLong messageBytesWaiting = new AtomicLong();
	private final AtomicInteger scheduledWriteBytes = new AtomicInteger();
	private final AtomicInteger scheduledWriteRequests = new AtomicInteger();
	private IoFilterChain filterChain = null;
	private volatile long readBytes = 0;
	private final AtomicLong writtenBytes = new AtomicLong();
	private volatile long lastReadTime = System.currentTimeMillis();
	private volatile long lastWriteTime = lastReadTime;
	private volatile long lastIdleTime = lastReadTime;
	private volatile long idleTimeMillis = 0;
	protected volatile boolean closing = false;
	protected volatile boolean closed = false;

	/**
	 * Gives the session the filters of its service; unless the configuration's thread model is MANUAL the events
	 * go through the executor first.
	 */
	protected void initFilterChain(IoHandler handler, IoServiceConfig config, Executor executor)
	{
		List<IoFilter> filters = new ArrayList<IoFilter>();
		if (config.getThreadModel() == null)
			filters.add(new ExecutorFilter(executor));
		filters.addAll(config.getFilterChain().getFilters());
		filterChain = new IoFilterChain(this, handler, filters);
	}

	public IoFilterChain getFilterChain()
	{
		return filterChain;
	}

	public Object getAttribute(String key)
	{
		synchronized (attributes)
		{
			return attributes.get(key);
		}
	}

	public Object setAttribute(String key, Object value)
	{
		synchronized (attributes)
		{
			return attributes.put(key, value);
		}
	}

	public WriteFuture write(Object message)
	{
		return write(message, null);
	}

	protected WriteFuture write(Object message, SocketAddress destination)
	{
		DefaultIoFuture future = new DefaultIoFuture(this);
		if (closing || closed)
		{
			future.setDone();
			return future;
		}
		IoFilter.WriteRequest writeRequest = new IoFilter.WriteRequest(message, future, destination);
		writeRequest.setWriteId(lastWriteRequestId.incrementAndGet());
		for (IWriteListener listener : writeListeners)
			listener.onQueWriteRequest(writeRequest);
		filterChain.fireFilterWrite(this, writeRequest);
		return future;
	}

	// sends a message that has passed the filters (called by the filter chain)
	public abstract void doWrite(IoFilter.WriteRequest writeRequest);

	public boolean isConnected()
	{
		return !closing && !closed;
	}

	public long getReadBytes()
	{
		return readBytes;
	}

	public long getWrittenBytes()
	{
		return writtenBytes.get();
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public long getLastIoTime()
	{
		return Math.max(lastReadTime, lastWriteTime);
	}

	public int getScheduledWriteBytes()
	{
		return scheduledWriteBytes.get();
	}

	public int getScheduledWriteRequests()
	{
		return scheduledWriteRequests.get();
	}

	public long getFirstWriteRequestId()
	{
		return -1;
	}

	public long getMessageBytesWaiting()
	{
		return messageBytesWaiting.get();
	}

	// received bytes have been handed on (called by the codec, or by the chain when there is none)
	public void decreaseMessageBytesWaiting(long count)
	{
		messageBytesWaiting.addAndGet(-count);
	}

	// count bytes have been received (called by the transports)
	public void dataRead(int count)
	{
		readBytes += count;
		lastReadTime = System.currentTimeMillis();
		messageBytesWaiting.addAndGet(count);
	}

	public void setIdleTimeInMillis(IdleStatus status, long idleTime)
	{
		this.idleTimeMillis = idleTime;
	}

	public long getLastIdleTime(IdleStatus status)
	{
		return lastIdleTime;
	}

	public void increaseIdleCount(IdleStatus status)
	{
		lastIdleTime = System.currentTimeMillis();
	}

	// fires sessionIdle when the idle time has passed without I/O or since the last idle event (called by the transports)
	public void checkIdle(long now)
	{
		if (idleTimeMillis > 0 && !closed && now - Math.max(getLastIoTime(), lastIdleTime) >= idleTimeMillis)
		{
			increaseIdleCount(IdleStatus.BOTH_IDLE);
			filterChain.fireSessionIdle(this, IdleStatus.BOTH_IDLE);
		}
	}

	public void addWriteListener(IWriteListener listener)
	{
		writeListeners.add(listener);
	}

	public void clearWriteListeners()
	{
		writeListeners.clear();
	}

	// a request of size bytes waits to be sent
	protected void writeScheduled(int size)
	{
		scheduledWriteBytes.addAndGet(size);
		scheduledWriteRequests.incrementAndGet();
	}

	// count bytes of the request have been sent
	protected void writeProgress(IoFilter.WriteRequest writeRequest, long count)
	{
		writtenBytes.addAndGet(count);
		lastWriteTime = System.currentTimeMillis();
		scheduledWriteBytes.addAndGet((int) -count);
		for (IWriteListener listener : writeListeners)
			listener.onWriteWriteRequest(writeRequest, count);
	}

	// the request has been sent completely
	protected void writeCompleted(IoFilter.WriteRequest writeRequest)
	{
		scheduledWriteRequests.decrementAndGet();
		for (IWriteListener listener : writeListeners)
			listener.onCompleteWriteRequest(writeRequest);
		writeRequest.getFuture().setDone();
		filterChain.fireMessageSent(this, writeRequest.getOriginalMessage());
	}

	// the request will not be sent; size bytes of it were waiting
	protected void writeFailed(IoFilter.WriteRequest writeRequest, int size)
	{
		scheduledWriteBytes.addAndGet(-size);
		scheduledWriteRequests.decrementAndGet();
		writeRequest.getFuture().setDone();
	}
}
