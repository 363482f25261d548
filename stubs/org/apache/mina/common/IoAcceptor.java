// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// a service that accepts sessions at the addresses it is bound to.
package org.apache.mina.common;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Set;

public interface IoAcceptor
{
	public void bind(SocketAddress address, IoHandler handler, IoServiceConfig config) throws IOException;

	// stops accepting at the address and closes the sessions accepted there
	public void unbind(SocketAddress address);

	// the addresses the acceptor is bound to
	public Set<SocketAddress> getManagedServiceAddresses();
}
