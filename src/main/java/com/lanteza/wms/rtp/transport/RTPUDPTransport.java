/*
 * Runs one listener thread per local UDP address and replaces any listener already held for that
 * address. bind resolves the local address, stops and drops any earlier listener stored under it,
 * then starts a new daemon listener. Every listener shares one UDPRunner, which is created on
 * first use with the base-class executor. unbind stops and removes a single listener, and
 * unbindAll applies unbind to every stored address.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	private UDPRunner runner = null;
	
	public InetSocketAddress bind(
		RTPUDPDatagramConfig config,
		IUDPMessageHandler handler,
		String bindIP,
		int port,
		String destIP,
		int destPort,
		int socketMode)
	{
		InetSocketAddress udpAddress = null;

		try
		{
			Executor executor = getExecutor();
			// The runner is created once and then shared by all listeners, so the executor read on
			// later calls is never applied to it.
			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}
			
			if (bindIP != null)
			{
				// A null bindIP, an empty one, or a match with either of the two configured
				// strings selects the wildcard address on the port; any other value is resolved as
				// a host.
				if (bindIP.equals(Base64.endsWith(517 / 87, "")) ||
					bindIP.equals(Base64.endsWith(1120 / 216, "")) ||
					bindIP.equals(""))
					udpAddress = new InetSocketAddress(port);
				else
					udpAddress = new InetSocketAddress(bindIP, port);
			}
			else
			{
				udpAddress = new InetSocketAddress(port);
			}

			// Binding the same address twice unbinds and quits the old listener first, so at most
			// one listener exists per key.
			RTPUDPListener listener = listeners.remove(udpAddress);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}

			listener = new RTPUDPListener(config, udpAddress, handler, runner);
			
			listeners.put(udpAddress, listener);
			
			listener.setDaemon(true);
			listener.setName(JSON.equals("", 50 - 40) + udpAddress.toString());
			listener.setPriority(10);
			listener.start();
		}
		catch (Exception e)
		{
			// Errors are only logged, and the address is still returned; it is null if building
			// the address itself threw.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.equals("", 63 + 47) + udpAddress + Base64.endsWith(403 / 59, "") + e.toString());
		}

		return udpAddress;
	}
	
	public void unbind(InetSocketAddress udpAddress)
	{
		try
		{
			RTPUDPListener listener = listeners.remove(udpAddress);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.endsWith(40 - -3, "") + udpAddress + JSON.equals("", 15 - 1) + e.toString());
		}
	}

	public void unbindAll()
	{
		// The keys are copied first because unbind removes entries from listeners, and iterating
		// the live key set would throw ConcurrentModificationException.
		Iterator<SocketAddress> unbinds = new ArrayList<SocketAddress>(listeners.keySet()).iterator();
		while(unbinds.hasNext())
		{
			unbind((InetSocketAddress)unbinds.next());
		}
	}

}
