// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// the settings of a UDP acceptor and of its sessions.
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSessionRecycler;

public class DatagramAcceptorConfig extends IoServiceConfig
{
	private IoSessionRecycler sessionRecycler = null;
	private boolean disconnectOnUnbind = true;

	public DatagramAcceptorConfig()
	{
		super(new DatagramSessionConfigImpl());
	}

	public IoSessionRecycler getSessionRecycler()
	{
		return sessionRecycler;
	}

	public void setSessionRecycler(IoSessionRecycler sessionRecycler)
	{
		this.sessionRecycler = sessionRecycler;
	}

	public boolean isDisconnectOnUnbind()
	{
		return disconnectOnUnbind;
	}

	// false: unbinding leaves the sessions open
	public void setDisconnectOnUnbind(boolean disconnectOnUnbind)
	{
		this.disconnectOnUnbind = disconnectOnUnbind;
	}
}
