// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// the socket settings of UDP sessions.
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.DatagramSocket;

class DatagramSessionConfigImpl implements DatagramSessionConfig
{
	private boolean reuseAddress = false;
	private int receiveBufferSize = -1;
	private int sendBufferSize = -1;
	private int trafficClass = -1;

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	// applies the settings to a socket that is not bound yet
	void apply(DatagramSocket socket) throws IOException
	{
		socket.setReuseAddress(reuseAddress);
		if (receiveBufferSize > 0)
			socket.setReceiveBufferSize(receiveBufferSize);
		if (sendBufferSize > 0)
			socket.setSendBufferSize(sendBufferSize);
		if (trafficClass >= 0)
			socket.setTrafficClass(trafficClass);
	}
}
