// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// the socket settings of TCP sessions; buffer sizes, traffic class and linger below 0 leave the system's value.
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoSessionConfig;

public interface SocketSessionConfig extends IoSessionConfig
{
	public boolean isReuseAddress();

	public void setReuseAddress(boolean reuseAddress);

	public int getReceiveBufferSize();

	public void setReceiveBufferSize(int receiveBufferSize);

	public int getSendBufferSize();

	public void setSendBufferSize(int sendBufferSize);

	public int getTrafficClass();

	public void setTrafficClass(int trafficClass);

	public boolean isKeepAlive();

	public void setKeepAlive(boolean keepAlive);

	public boolean isOobInline();

	public void setOobInline(boolean oobInline);

	public int getSoLinger();

	public void setSoLinger(int soLinger);

	public boolean isTcpNoDelay();

	public void setTcpNoDelay(boolean tcpNoDelay);

	// the most bytes one read takes from the socket
	public int getReadBufferSize();

	public void setReadBufferSize(int readBufferSize);
}
