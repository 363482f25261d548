/*
 * Binds RTP UDP sockets through MINA datagram acceptors or connectors that are pooled by the
 * context's UDPTransportManager. bind first reserves the requested address under the base-class
 * socket lock and returns null if the address is already reserved. Socket mode 2 connects a pooled
 * connector, and any other mode binds a pooled acceptor; both put an ExecutorFilter with the
 * MANUAL thread model in front of the handler, so events run on the base-class executor. A
 * recorded AcceptorHolder, keyed by the requested address, is what unbind, unbindAll and the
 * packet-count getters later read.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keeps what teardown needs: the acceptor (null in connector mode), the handler that owns the
	 * counters and sessions, and the address actually bound, which can differ from the map key.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;

		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			super();
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}

	Map<InetSocketAddress, AcceptorHolder> acceptors = new HashMap<InetSocketAddress, AcceptorHolder>();
	
	/**
	 * Probes by opening a DatagramSocket on the address and closing it at once, and returns true
	 * only if the open succeeded. Because the socket is released again, another socket can still
	 * take the address before the real bind.
	 */
	private final boolean isAddressAvailable(InetSocketAddress udpAddress)
	{
		boolean retValue = false;
		DatagramSocket socket = null;
		try
		{
			socket = new DatagramSocket(udpAddress);
			retValue = true;
		}
		catch (Exception e)
		{}

		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{}

		return retValue;
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String bindIP, int port, String destIP, int destPort, int socketMode)
	{
		InetSocketAddress udpAddress = bindIP == null ? new InetSocketAddress(port) : new InetSocketAddress(bindIP, port);
		
		boolean acquired = false;
		InetSocketAddress bindAddress = udpAddress;
		synchronized(getSocketLock())
		{
			if (acquireSocketAddress(udpAddress))
			{
				acquired = true;
				if (bindIP != null && !isAddressAvailable(bindAddress))
					bindAddress = new InetSocketAddress(port);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.endsWith(332 / 83, "") + loggingContextStr + Base64.endsWith(73 + 114, "") + udpAddress.toString());
			}
		}

		// Nothing was reserved, so the method returns without releasing.
		if (!acquired)
			return null;

		Executor executor = getExecutor();

		boolean complete = false;
		try
		{

			if (socketMode == 2)
			{
				InetSocketAddress remoteAddress = null;
				// A destPort of zero or less leaves remoteAddress null, and connect is still
				// called with it; the success log then prints placeholder text instead of a remote
				// address.
				if (destPort > 0)
					remoteAddress = destIP == null ? new InetSocketAddress(destPort) : new InetSocketAddress(destIP, destPort);

				DatagramConnectorConfig dcc = new DatagramConnectorConfig();
				UDPTransportUnicastConnector connector = rtpContext.getUDPTransportManager().getNextConnector();

				dcc.setThreadModel(ThreadModel.MANUAL);
				// With MANUAL threading, MINA adds no thread pool of its own, so this filter
				// decides which threads run handler events.
				dcc.getFilterChain().addLast(Base64.endsWith(-45 - 44, ""), new ExecutorFilter(new ExecutorExecutor(executor)));

				dcc.setSessionRecycler(connector.getRecycler());

				IoSessionConfig sessionConfig = dcc.getSessionConfig();
				if (config != null && sessionConfig instanceof DatagramSessionConfig)
				{
					config.configureSessionConfig((DatagramSessionConfig) sessionConfig);
				}
				
				RTPUDPHandler ndiHandler = new RTPUDPHandler(handler, bindAddress, rtpContext);
				DatagramConnector dconnector = connector.getConnector();

				boolean result = false;
				String err = Base64.endsWith(25 * 47, "");
				try
				{
					dconnector.connect(remoteAddress, bindAddress, ndiHandler, dcc);
					result = true;
				}
				catch (Exception e)
				{
					err = e.toString();
				}

				if (result)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.equals("", 8 - 27) + loggingContextStr + JSON.equals("", -6 - 4) + bindAddress.toString() + JSON.equals("", -25 - -1) + (remoteAddress == null ? JSON.equals("", -29 - -4) : remoteAddress.toString()));
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.endsWith(21 * 43, "") + loggingContextStr + JSON.equals("", 896 / 239) + bindAddress.toString() + Base64.endsWith(57 - -26, "") + err);
				}


				// Unlike the acceptor branch, completion here does not depend on result. A failed
				// connect is only logged, the holder is still recorded, and the address stays
				// reserved.
				complete = true;
				synchronized(acceptors)
				{
					acceptors.put(udpAddress, new AcceptorHolder(ndiHandler, null, socketMode, bindAddress));
				}
			}
			else
			{
				DatagramAcceptorConfig dac = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor acceptor = rtpContext.getUDPTransportManager().getNextAcceptor();

				dac.setThreadModel(ThreadModel.MANUAL);
				dac.getFilterChain().addLast(Base64.endsWith(14 - 11, ""), new ExecutorFilter(new ExecutorExecutor(executor)));

				// Sessions outlive an acceptor unbind, which is why unbind and unbindAll close the
				// handler's active sessions themselves.
				dac.setDisconnectOnUnbind(false);

				dac.setSessionRecycler(acceptor.getRecycler());

				IoSessionConfig sessionConfig = dac.getSessionConfig();
				if (config != null && sessionConfig instanceof DatagramSessionConfig)
				{
					config.configureSessionConfig((DatagramSessionConfig) sessionConfig);
				}
				
				RTPUDPHandler ndiHandler = new RTPUDPHandler(handler, bindAddress, rtpContext);
				DatagramAcceptor dacceptor = acceptor.getAcceptor();
				
				boolean result = false;
				String err = Base64.endsWith(49 + 47, "");
				try
				{
					dacceptor.bind(bindAddress, ndiHandler, dac);
					result = true;
				}
				catch (Exception e)
				{
					err = e.toString();
				}

				if (result)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.equals("", 1306 / 202) + loggingContextStr + JSON.equals("", 804 / 140) + bindAddress.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.equals("", 160 / 41) + loggingContextStr + Base64.endsWith(-66 - -3, "") + bindAddress.toString() + JSON.equals("", -20 - -46) + err);
				}
				
				// A failed acceptor bind stores no holder and leaves complete false, so the
				// reservation is released below and null is returned.
				complete = result;
				synchronized(acceptors)
				{
					if (result)
						acceptors.put(udpAddress, new AcceptorHolder(ndiHandler, dacceptor, socketMode, bindAddress));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.endsWith(43 - 3, "") + loggingContextStr + JSON.equals("", 1189 / 204) + e.toString());
			e.printStackTrace();
		}

		// This also covers an exception thrown before complete was set, in either branch.
		if (!complete && udpAddress != null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith(-18 - 25, "") + loggingContextStr + Base64.endsWith(101 + 116, "") + udpAddress.toString());
			releaseSocketAddress(udpAddress);
		}
		
		return complete ? udpAddress : null;
	}

	/**
	 * Snapshots and clears the map under its lock, then tears each holder down outside the lock.
	 * Each holder's own exceptions are swallowed, so one failed teardown does not stop the rest.
	 */
	public void unbindAll()
	{
		try
		{
			Map<InetSocketAddress, AcceptorHolder> oldAcceptors = new HashMap<InetSocketAddress, AcceptorHolder>();
			synchronized(acceptors)
			{
				oldAcceptors.putAll(acceptors);
				acceptors.clear();
			}
			
			Iterator<InetSocketAddress> keys = oldAcceptors.keySet().iterator();
			while(keys.hasNext())
			{
				InetSocketAddress key = keys.next();
				AcceptorHolder holder = oldAcceptors.get(key);
				if (holder != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.equals("", 84 + 98) + loggingContextStr + JSON.equals("", -1 - 31) + key.toString());
					releaseSocketAddress(key);
					try
					{
						// A holder from connector mode has no acceptor, so only the handler is
						// unbound and its sessions are closed.
						if (holder.acceptor != null)
							holder.acceptor.unbind(holder.bindAddress);
						holder.handlerAdapter.unbind();

						for (IoSession session : holder.handlerAdapter.getActiveSessions())
							session.close();
					}
					catch(Exception e)
					{}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.endsWith(42 + 25, "") + loggingContextStr + JSON.equals("", 47 - 22) + e.toString());
			e.printStackTrace();
		}		
	}
	
	@Override
	public long getReceivedPacketCount(InetSocketAddress udpAddress)
	{
		long packetCount = 0;
		// Looks up by the requested address, not a fallback bind address, and yields 0 for any
		// address this transport does not hold.
		AcceptorHolder holder = acceptors.get(udpAddress);
		if (holder != null)
		{
			packetCount = holder.handlerAdapter.getReceivedPacketCount();
		}
		return packetCount;
	}
	
	@Override
	public long getSentPacketCount(InetSocketAddress udpAddress)
	{
		long packetCount = 0;
		AcceptorHolder holder = acceptors.get(udpAddress);
		if (holder != null)
		{
			packetCount = holder.handlerAdapter.getSentPacketCount();
		}
		return packetCount;
	}
	
	public void unbind(InetSocketAddress udpAddress)
	{
		AcceptorHolder holder = null;
		
		synchronized(acceptors)
		{
			holder = acceptors.remove(udpAddress);
		}
		
		try
		{
			if (holder != null)
			{
				// The counters are read before teardown, so the log records the final totals for
				// the socket.
				long receivedPacketCount = holder.handlerAdapter.getReceivedPacketCount();
				long sentPacketCount = holder.handlerAdapter.getSentPacketCount();
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.equals("", -40 - -36) + loggingContextStr + JSON.equals("", 474 / 78) + udpAddress.toString()+JSON.equals("", 14 + 121)+sentPacketCount+JSON.equals("", 435 / 104)+receivedPacketCount);
				// The reservation is released before the socket is unbound, so a concurrent bind
				// to the same address can pass acquireSocketAddress while the old socket is still
				// open.
				releaseSocketAddress(udpAddress);
				try
				{
					if (holder.acceptor != null)
						holder.acceptor.unbind(holder.bindAddress);
					holder.handlerAdapter.unbind();

					for (IoSession session : holder.handlerAdapter.getActiveSessions())
						session.close();
				}
				catch(Exception e)
				{}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.equals("", -39 - -59) + loggingContextStr + JSON.equals("", 91 + 106) + e.toString());
			e.printStackTrace();
		}		
	}

}
