// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// the settings of a UDP connector and of its sessions.
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSessionRecycler;

public class DatagramConnectorConfig extends IoServiceConfig
{
	private IoSessionRecycler sessionRecycler = null;

	public DatagramConnectorConfig()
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
}
