// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// the socket settings of UDP sessions; buffer sizes and traffic class below 0 leave the system's value.
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoSessionConfig;

public interface DatagramSessionConfig extends IoSessionConfig
{
	public void setReuseAddress(boolean reuseAddress);

	public void setReceiveBufferSize(int receiveBufferSize);

	public void setSendBufferSize(int sendBufferSize);

	public void setTrafficClass(int trafficClass);
}
