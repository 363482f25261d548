// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// keeps the sessions of a connectionless transport, so that datagrams from the same peer reach the same session.
package org.apache.mina.common;

import java.net.SocketAddress;

public interface IoSessionRecycler
{
	public void put(IoSession session);

	// the session between the two addresses, or null
	public IoSession recycle(SocketAddress localAddress, SocketAddress remoteAddress);

	public void remove(IoSession session);
}
