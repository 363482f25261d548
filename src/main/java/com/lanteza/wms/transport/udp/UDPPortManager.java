package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

// Hands out the server's RTP/RTCP port pairs and keeps track of the socket addresses in use
public class UDPPortManager
{
	public static final int MAXPORT = 65534;

	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private int nextPort = -1;

	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	private Set<SocketAddress> usedSocketAddresses = new HashSet<SocketAddress>();
	private Object lock = new Object();

	public Object getLock()
	{
		return this.lock;
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return usedSocketAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return usedSocketAddresses.remove(socketAddress);
		}
	}

	public int[] expandToPortPair(int port)
	{
		int rtpPort = port - (port % 2);
		return new int[] {rtpPort, rtpPort + 1};
	}

	// reserves the given even port and the one after it, -1 if either is taken
	public int acquireUDPPortPair(int port)
	{
		synchronized(lock)
		{
			if (usedPorts.contains(port) || usedPorts.contains(port + 1))
				return -1;
			usedPorts.add(port);
			usedPorts.add(port + 1);
			return port;
		}
	}

	// reserves the next free even port and the one after it, starting at the datagram starting port
	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			int firstPort = datagramStartingPort + (datagramStartingPort % 2);
			if (nextPort < firstPort || nextPort >= MAXPORT)
				nextPort = firstPort;

			int port = nextPort;
			while(usedPorts.contains(port) || usedPorts.contains(port + 1))
			{
				port += 2;
				if (port >= MAXPORT)
					port = firstPort;
				if (port == nextPort)
					return -1;
			}

			usedPorts.add(port);
			usedPorts.add(port + 1);
			autoAssignedPorts.add(port);
			autoAssignedPorts.add(port + 1);
			nextPort = port + 2;
			return port;
		}
	}

	// frees the pair that starts at an even port, or just the port itself when it is odd
	public void releaseUDPPortPair(int port)
	{
		synchronized(lock)
		{
			int[] ports = (port % 2 == 0) ? expandToPortPair(port) : new int[] {port};
			for(int releasePort : ports)
			{
				usedPorts.remove(releasePort);
				autoAssignedPorts.remove(releasePort);
			}
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized(lock)
		{
			return autoAssignedPorts.contains(port);
		}
	}

	public int getDatagramStartingPort()
	{
		return this.datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		this.datagramStartingPort = datagramStartingPort;
	}

	public boolean isDatagramPortSharing()
	{
		return this.datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}
}
