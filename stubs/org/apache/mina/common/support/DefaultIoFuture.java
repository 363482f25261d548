// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// the future of a connect or a write, done by the transport.
package org.apache.mina.common.support;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.WriteFuture;

public class DefaultIoFuture implements ConnectFuture, WriteFuture
{
	private IoSession session;
	private RuntimeIOException exception = null;
	private boolean done = false;

	public DefaultIoFuture(IoSession session)
	{
		this.session = session;
	}

	public synchronized void setDone()
	{
		done = true;
		notifyAll();
	}

	public synchronized void setSession(IoSession session)
	{
		this.session = session;
		setDone();
	}

	public synchronized void setException(RuntimeIOException exception)
	{
		this.exception = exception;
		setDone();
	}

	public synchronized void join()
	{
		while (!done)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public synchronized IoSession getSession()
	{
		if (exception != null)
			throw exception;
		return session;
	}
}
