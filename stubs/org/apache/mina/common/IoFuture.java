// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// the result of an asynchronous connect or write.
package org.apache.mina.common;

public interface IoFuture
{
	// waits until the operation is done
	public void join();

	// the session of the operation; for a connect that failed, throws its RuntimeIOException
	public IoSession getSession();
}
