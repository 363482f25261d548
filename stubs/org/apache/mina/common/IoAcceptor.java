// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// a service that accepts sessions at the addresses it is bound to.
package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.Set;

public interface IoAcceptor
{
	// the addresses the acceptor is bound to
	public Set<SocketAddress> getManagedServiceAddresses();
}
