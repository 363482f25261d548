/*
 * Routes each bind either to a UDP port-sharing manager or to a single inner transport, which is
 * created lazily. A bind is shared when socketMode is 1 and the port was not auto-assigned. That
 * decision is stored per address in an AddressHolder, so unbind later goes to the same side. Map
 * updates and transport creation happen under lock, while the actual bind and unbind calls run
 * outside it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	
	private IUDPTransport transport = null;
	
	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();
	
	private Object lock = new Object();
	
	public UDPTransportShared()
	{
	}
	
	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}
	
	/**
	 * The multicast flag is read only when the transport is first created, so setMulticast has no
	 * effect afterwards; the new transport copies this object's context. The lock is reentrant, so
	 * callers that already hold it may call this.
	 */
	private final IUDPTransport getOrCreateTransport()
	{
		IUDPTransport retTransport = null;
		
		synchronized(lock)
		{
			if (transport == null)
			{
				if (multicast)
					transport = new RTPMulticastTransport();
				else
					transport = new RTPUDPTransportMina();
				transport.copyContext(this);
			}
			
			retTransport = transport;
		}

		return retTransport;
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String bindIP, int port, String destIP, int destPort, int socketMode)
	{
		InetSocketAddress udpAddress = bindIP == null ? new InetSocketAddress(port) : new InetSocketAddress(bindIP, port);
		boolean shared = (socketMode == 1) && !portSharingManager.isPortAutoAssigned(port);
		
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(JSON.equals("", 197 / 34)+getLoggingContextStr()+Base64.endsWith(565 / 82, "")+port+JSON.equals("", 100 + 98)+(socketMode == 1)+JSON.equals("", 15 * 43)+portSharingManager.isPortAutoAssigned(port)+JSON.equals("", 32 - 3)+shared);

		IUDPTransport t = null;
		synchronized(lock)
		{
			if (!shared)
				t = getOrCreateTransport();
			
			// A second bind of the same address replaces the earlier holder without unbinding it.
			addressHolders.put(udpAddress, new AddressHolder(udpAddress, shared));
		}
		
		Executor executor = getExecutor();
		// The inner transport's return value is ignored, so udpAddress is returned even when that
		// bind fails and yields null.
		if (t != null)
			t.bind(config, handler, bindIP, port, destIP, destPort, socketMode);
		else
			portSharingManager.bind(this, udpAddress, handler, executor, config);
			
		return udpAddress;
	}
	
	/**
	 * t is only dereferenced for non-shared holders; for shared ones, callers may pass null.
	 */
	protected void unbind(AddressHolder holder, IUDPTransport t)
	{
		if (holder != null)
		{
			if (!holder.shared)
				t.unbind(holder.address);
			else
				portSharingManager.unbind(this, holder.address);
		}
	}
	
	public void unbind(InetSocketAddress udpAddress)
	{
		AddressHolder holder = null;
		IUDPTransport t = null;
		
		synchronized(lock)
		{
			holder = addressHolders.remove(udpAddress);
			
			if (holder != null && !holder.shared)
				t = getOrCreateTransport();
		}
		
		unbind(holder, t);
	}
	
	public void unbindAll()
	{
		List<AddressHolder> holders = new ArrayList<AddressHolder>();
		IUDPTransport t = null;
		
		synchronized(lock)
		{
			// All non-shared holders go through the same single inner transport, so one t serves
			// every holder; if every holder is shared, t stays null and is never used.
			Iterator<AddressHolder> i = addressHolders.values().iterator();
			while(i.hasNext())
			{
				AddressHolder holder = i.next();
				if (holder != null)
				{
					if (!holder.shared)
						t = getOrCreateTransport();
					
					holders.add(holder);
				}
			}
			
			addressHolders.clear();
		}
		
		Iterator<AddressHolder> i = holders.iterator();
		while(i.hasNext())
		{
			AddressHolder holder = i.next();
			unbind(holder, t);
		}
	}
	
	class AddressHolder
	{
		InetSocketAddress address = null;
		boolean shared = false;

		AddressHolder(InetSocketAddress address, boolean shared)
		{
			this.address = address;
			this.shared = shared;
		}
	}
	
	public boolean isMulticast()
	{
		return multicast;
	}

	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}

}
