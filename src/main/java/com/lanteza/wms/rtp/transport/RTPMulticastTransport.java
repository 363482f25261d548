package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Multicast RTP: one listener thread per group address and port, receiving (socketMode 1) or sending (socketMode 2)
public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	private Map<InetSocketAddress, RTPMulticastListener> listeners = new HashMap<InetSocketAddress, RTPMulticastListener>();

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String bindIP, int port, String destIP, int destPort, int socketMode)
	{
		boolean send = (socketMode == 2);
		String groupIP = (send && destIP != null) ? destIP : bindIP;
		int groupPort = (send && destPort > 0) ? destPort : port;
		InetSocketAddress udpAddress = new InetSocketAddress(groupIP, groupPort);

		try
		{
			RTPMulticastListener listener = new RTPMulticastListener();
			listener.setTimeToLive(timeToLive);
			listener.setInterfaceAddress(multicastInterfaceAddress);
			listener.setLoggingContextStr(loggingContextStr);
			listener.bind(config, getExecutor(), handler, groupIP, groupPort, send ? 2 : 1);

			RTPMulticastListener oldListener = null;
			synchronized(listeners)
			{
				oldListener = listeners.put(udpAddress, listener);
			}
			if (oldListener != null)
				oldListener.unbind();

			listener.setDaemon(true);
			listener.setName("RTPMulticastListener-" + udpAddress.toString());
			listener.start();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error("RTPMulticastTransport.bind[" + loggingContextStr + "][" + udpAddress + "]: " + e.toString());
		}

		return udpAddress;
	}

	public void unbind(InetSocketAddress udpAddress)
	{
		RTPMulticastListener listener = null;
		synchronized(listeners)
		{
			listener = listeners.remove(udpAddress);
		}
		if (listener != null)
			listener.unbind();
	}

	public void unbindAll()
	{
		List<InetSocketAddress> addresses = null;
		synchronized(listeners)
		{
			addresses = new ArrayList<InetSocketAddress>(listeners.keySet());
		}
		for(InetSocketAddress udpAddress : addresses)
			unbind(udpAddress);
	}
}
