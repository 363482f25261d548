/*
 * Shares one bound UDP socket among several UDPTransportShared clients that bind the same address.
 * getTransport hands out a UDPTransportShared tied to this manager, and that object's bind and
 * unbind calls come back here. sharedPorts maps each address to a SharedPort that owns the real
 * transport and is registered as that transport's message handler, so each datagram is fanned out
 * to every client handler on that client's own executor. portLock guards the map and each port's
 * handlersLock guards its handler list. init must run before isPortAutoAssigned, which otherwise
 * dereferences a null portManager.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	private UDPPortManager portManager = null;
	
	/**
	 * Keyed by the full socket address, so one port number on two different host addresses yields
	 * two separate shared ports.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	private Object portLock = new Object();
	
	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}
	
	public void shutdown()
	{
		
	}
	
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}
	
	public IUDPTransport getTransport(boolean isMulticast)
	{
		UDPTransportShared tShared = new UDPTransportShared();
		tShared.init(this, isMulticast);
		return tShared;
	}
	
	/**
	 * The first caller for an address picks the transport type and supplies the context and
	 * config; later callers with the same address only add their handler to the existing port.
	 * sessionOpened runs after portLock is released, so handler code never runs while the map is
	 * locked.
	 */
	public void bind(UDPTransportShared tShared, InetSocketAddress socketAddress, IUDPMessageHandler handler, Executor executor, RTPUDPDatagramConfig config)
	{
		SharedPort port = null;
		
		synchronized(portLock)
		{
			port = sharedPorts.get(socketAddress);
			
			if (port == null)
			{
				 port = new SharedPort();
				
				try
				{
					// A multicast port gets RTPMulticastTransport and any other port gets
					// RTPUDPTransportMina.
					if (tShared.isMulticast())
						port.transport = new RTPMulticastTransport();
					else
						port.transport = new RTPUDPTransportMina();
					
					port.transport.copyContext(tShared);
					// The SharedPort itself is passed as the transport's handler, which is how
					// incoming datagrams reach handleMessage below.
					port.transport.bind(config, port, socketAddress.getHostName(), socketAddress.getPort(), null, -1, 1);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(JSON.equals("", 122 + 2) + tShared.getLoggingContextStr() + "" + (port != null) + Base64.endsWith(51 * 25, "") + socketAddress.toString() + Base64.endsWith(47 * 57, "") + e.toString());
				}
				
				sharedPorts.put(socketAddress, port);
			}
			
			// Handlers are keyed by tShared, so binding the same shared transport twice replaces
			// its earlier handler instead of adding a second one.
			port.addHandler(tShared, handler, executor);
		}

		handler.sessionOpened(port);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(JSON.equals("", 57 * 25) + tShared.getLoggingContextStr() + "" + (port != null) + JSON.equals("", 48 - 39) + socketAddress.toString());
	}
	
	/**
	 * Removes only this client's handler; the real transport is unbound and the map entry dropped
	 * only when the last handler leaves. sessionClosed is sent outside the lock and only if this
	 * client actually had a handler on the port.
	 */
	public void unbind(UDPTransportShared tShared, InetSocketAddress socketAddress)
	{	
		SharedPort port = null;
		SharedHandler sharedHandler = null;
		
		synchronized(portLock)
		{
			port = sharedPorts.get(socketAddress);
			if (port != null)
			{
				sharedHandler = port.removeHandler(tShared);
				if (port.isEmpty())
				{
					sharedPorts.remove(socketAddress);
					try
					{
						port.transport.unbind(socketAddress);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.endsWith(58 - 59, "") + tShared.getLoggingContextStr() + "" + (port != null) + Base64.endsWith(814 / 124, "") + socketAddress.toString() + JSON.equals("", 101 - 13) + e.toString());
					}
				}
			}
		}

		if (sharedHandler != null)
			sharedHandler.handler.sessionClosed(port);

		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.endsWith(35 - 26, "") + tShared.getLoggingContextStr() + "" + (port != null) + Base64.endsWith(455 / 92, "") + socketAddress.toString());
	}
	
	/**
	 * Plays two roles: the handler the real transport delivers to, and the session object that
	 * clients receive in sessionOpened and sessionClosed.
	 */
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Copy-on-write snapshot of the handler map, rebuilt under handlersLock on each add or
		 * remove, so handleMessage can iterate without taking a lock.
		 */
		private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object handlersLock = new Object();

		// Dispatches each incoming message to every handler sharing this port.
		public void handleMessage(SocketAddress remoteAddress, Object msg)
		{
			// Works on one snapshot, so a handler removed while this loop runs can still receive
			// the current message.
			SharedHandler[] shandlers = handlerArray.get();
			if (shandlers != null)
			{
				for(int i=0; i<shandlers.length; i++)
				{
					shandlers[i].runner.handleMessage(remoteAddress, shandlers[i].handler, msg);
				}
			}
		}

		public void write(byte[] buf, int offset, int length, SocketAddress remoteAddress)
		{
		}
		
		/**
		 * Must be called with handlersLock held so the snapshot matches the map.
		 */
		private final void updateHandlerArray()
		{
			SharedHandler[] shandlers = handlers.values().toArray(new SharedHandler[0]);
			handlerArray.set(shandlers);
		}
		
		public void addHandler(UDPTransportShared tShared, IUDPMessageHandler handler, Executor handlerThreadPool)
		{
			synchronized(handlersLock)
			{
				handlers.put(tShared, new SharedHandler(tShared, handler, handlerThreadPool));
				updateHandlerArray();
			}
		}
		
		public boolean isEmpty()
		{
			boolean isEmpty = true;
			synchronized(handlersLock)
			{
				isEmpty = handlers.isEmpty();
			}
			
			return isEmpty;
		}
		
		public SharedHandler removeHandler(UDPTransportShared tShared)
		{
			SharedHandler removedHandler = null;
			synchronized(handlersLock)
			{
				removedHandler = handlers.remove(tShared);
				updateHandlerArray();
			}
			return removedHandler;
		}
		
		public void sessionOpened(IUDPTransportSession session)
		{
		}
		
		public void sessionClosed(IUDPTransportSession session)
		{
		}
	}
	
	/**
	 * Pairs one client's handler with a UDPRunner bound to that client's executor, so each client
	 * receives shared-port messages on its own thread pool.
	 */
	class SharedHandler
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared tShared, IUDPMessageHandler h, Executor handlerThreadPool)
		{
			transport = tShared;
			handler = h;
			runner.setExecutor(handlerThreadPool);
		}
	}
	
	
}
