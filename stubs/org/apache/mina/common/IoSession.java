// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// a connection (or, for datagrams, a peer) with its attributes, statistics and write queue.
package org.apache.mina.common;

import java.net.SocketAddress;

import org.apache.mina.common.support.IWriteListener;

public interface IoSession
{
	public Object getAttribute(String key);

	// returns the previous value
	public Object setAttribute(String key, Object value);

	// sends the message through the filter chain; the future is done when it is written or can no longer be
	public WriteFuture write(Object message);

	// closes the session once the messages written before are sent
	public void close();

	public boolean isConnected();

	public SocketAddress getRemoteAddress();

	public SocketAddress getLocalAddress();

	public IoFilterChain getFilterChain();

	public long getReadBytes();

	public long getWrittenBytes();

	public long getLastReadTime();

	// the time of the last read or write
	public long getLastIoTime();

	// bytes waiting to be written
	public int getScheduledWriteBytes();

	// messages waiting to be written
	public int getScheduledWriteRequests();

	// the write id of the oldest message waiting to be written, -1 when none waits
	public long getFirstWriteRequestId();

	// bytes received and not yet handed to the handler
	public long getMessageBytesWaiting();

	// the session is idle after idleTime milliseconds without I/O, and every idleTime after that; 0: never
	public void setIdleTimeInMillis(IdleStatus status, long idleTime);

	public void addWriteListener(IWriteListener listener);

	public void clearWriteListeners();
}
