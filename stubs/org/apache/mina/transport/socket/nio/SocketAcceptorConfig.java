// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// the settings of a TCP acceptor and of the sessions it accepts.
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoServiceConfig;

public class SocketAcceptorConfig extends IoServiceConfig
{
	private boolean reuseAddress = true;
	private int backlog = 50;

	public SocketAcceptorConfig()
	{
		super(new SocketSessionConfigImpl());
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public int getBacklog()
	{
		return backlog;
	}

	public void setBacklog(int backlog)
	{
		this.backlog = backlog;
	}
}
