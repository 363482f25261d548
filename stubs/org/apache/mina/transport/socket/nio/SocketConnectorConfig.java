// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// the settings of a TCP connector and of the sessions it connects.
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoServiceConfig;

public class SocketConnectorConfig extends IoServiceConfig
{
	// seconds
	private int connectTimeout = 60;

	public SocketConnectorConfig()
	{
		super(new SocketSessionConfigImpl());
	}

	public int getConnectTimeout()
	{
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}
}
