/*
 * Runs one multicast group on its own thread. In receive mode it passes incoming datagrams to a
 * message handler; in send-only mode it drains a queue of outgoing datagrams to the group. bind
 * stores the settings and must come before the thread starts, because run reads the config and the
 * handler. run then creates and configures the socket, joins the group, opens a transport session
 * with the handler and loops. unbind leaves the group and sets a stop flag that the receive loop
 * checks after each packet, timeout or error; the session is then closed and the socket released.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/**
	 * One queued outgoing datagram, filled by write and consumed by flushSendQueue.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	/**
	 * Guarded by the object's monitor; set to false only by run, when it exits or has no socket.
	 */
	private boolean running = true;
	/**
	 * Set by unbind and read by run under the same monitor.
	 */
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	
	private IUDPMessageHandler messageHandler = null;
	private String address = null;
	private int port = 0;
	
	/**
	 * Atomic, so other threads can read the counters while the loop updates them.
	 */
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();
	
	private int timeToLive = 63;
	
	/**
	 * Shared between callers of write and the listener thread; every access locks the list itself.
	 */
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	private UDPRunner udpRunner = new UDPRunner();
	// 1 = receive, 2 = send only
	private int mode = 1;
	
	private InetAddress groupAddress = null;
	private InetAddress interfaceAddress = null;
	
	private String loggingContextStr = "";
	
	public RTPMulticastListener()
	{
		
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}
	
	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}
	
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(address));
			
			// output stats
			long receivedPacketCntVal = receivedPacketCount.get();
			long sentPacketCntVal = sentPacketCount.get();
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith(-47 - 4, "")+loggingContextStr+Base64.endsWith(290 / 58, "")+address+""+port+Base64.endsWith(-31 - 28, "")+sentPacketCntVal+JSON.equals("", -9 + 83)+receivedPacketCntVal);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.equals("", 1351 / 200)+e.toString());			
		}
		finally
		{
			// Set in finally, so the thread is told to stop even when leaving the group fails.
			stopRequested = true;
		}
	}
	
	public int getTimeToLive()
	{
		return timeToLive;
	}
	
	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}
	
	// stores the settings used when the listener thread starts
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String address, int port, int mode)
	{
		try
		{
			this.config = config;
			this.messageHandler = messageHandler;
			this.address = address;
			this.port = port;
			this.mode = mode;
			
			udpRunner.setExecutor(executor);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.equals("", 3 * 27)+e.toString());
		}
	}
	
	private final void joinMulticastGroup()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.equals("", 9 * 35)+loggingContextStr+Base64.endsWith(43 - 62, "")+address+""+port);
	
			groupAddress = InetAddress.getByName(address);
			// Cleared so each attempt below starts fresh. A failed constructor is swallowed and
			// leaves socket null for the next fallback.
			socket = null;
			
			if (mode == 2)
			{
				if (socket == null)
				{
					try {socket = new MulticastSocket();} catch (Exception e) {}					
				}				
			}
			else
			{
				if (config.isMulticastBindToAddress())
				{
					if (socket == null)
					{
						// Binding to the group address restricts the socket to that group's
						// traffic; if this fails, the port-only bind below is tried.
						try {socket = new MulticastSocket(new InetSocketAddress(groupAddress, port));} catch (Exception e) {}					
					}
				}
				
				if (socket == null)
				{
					try {socket = new MulticastSocket(port);} catch (Exception e) {}
				}
			}

			// If every socket attempt failed, socket is still null here and the resulting
			// exception is caught below, so run finds no socket and ends without looping.
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			// The timeout makes receive return now and then, so run notices stopRequested even
			// when no data arrives.
			socket.setSoTimeout(config.getMulticastTimeout());
			
			socket.setTimeToLive(timeToLive);
		
			if (interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.equals("", 1052 / 163)+interfaceAddress.toString());
				// Selects the interface used for outgoing multicast from this socket.
				socket.setInterface(interfaceAddress);				
			}
			
			String multicastInterfaceAddress = config.getMulticastInterfaceAddress();
			if (multicastInterfaceAddress != null)
			{
				// specify explicit interface
				NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));
				SocketAddress socketAddress = new InetSocketAddress(groupAddress, port);
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.endsWith(25 - -12, "")+socketAddress.toString()+""+ni.toString());
				socket.joinGroup(socketAddress, ni);
			}
			else
			{
				// use default interface
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(JSON.equals("", 39 * 11)+groupAddress.toString());
				socket.joinGroup(groupAddress);
			}				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.equals("", 1164 / 175)+e.toString());
			e.printStackTrace();
		}
	}

	public void write(byte buffer[], int offset, int len, SocketAddress destination)
	{
		SendMessage sendMessage = new SendMessage();
		sendMessage.buffer = buffer;
		sendMessage.offset = offset;
		sendMessage.len = len;
		sendMessage.destination = destination;
		
		synchronized(sendQueue)
		{
			sendQueue.add(sendMessage);
			// notify wakes the send-only loop, which otherwise waits up to a second.
			sendQueue.notify();
		}
	}
	
	private final void flushSendQueue()
	{
		List<SendMessage> body = null;
		// The queue is copied and cleared under the lock, then sent outside it, so writers are not
		// held up while datagrams go out.
		synchronized(sendQueue)
		{
			if (sendQueue.size() > 0)
			{
				body = new ArrayList<SendMessage>();
				body.addAll(sendQueue);
				sendQueue.clear();
			}
		}
		
		if (body == null)
			return;

		// send all the messages in the list
		for(SendMessage item : body)
		{
			try
			{
				// Counted before sending, so a send that throws is still counted.
				sentPacketCount.incrementAndGet();
				// Every queued message is sent to the group address and port.
				DatagramPacket datagramPacket = new DatagramPacket(item.buffer, item.offset, item.len, groupAddress, port);
				socket.send(datagramPacket);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	@Override
	public void run()
	{
		joinMulticastGroup();

		RTPMulticastTransportSession multicastSession = new RTPMulticastTransportSession();
		multicastSession.init(this);
		// The handler gets a session even when no socket could be made; the session is closed
		// again at the end of run.
		messageHandler.sessionOpened(multicastSession);
		
		if (socket != null)
		{
			// Send-only mode: waits up to 1000 ms for queued messages, flushes them, and repeats.
			if (mode == 2)
			{
				// sender mode
				while (true)
				{
					// wait for messages or timeout
					try
					{
						synchronized(sendQueue)
						{
							if (sendQueue.size() <= 0)
								sendQueue.wait(1000);
						}
					}
					catch(Exception e)
					{
					}
					
					flushSendQueue();
				}
				
			}
			else
			{
				int packetSize = config.getDatagramMaximumPacketSize();
				while (true)
				{
					try
					{
						// A fresh array for each receive, because ByteBuffer.wrap shares the array
						// instead of copying it, so a buffer passed to the handler is not
						// overwritten by the next receive.
						byte[] buf = new byte[packetSize];
						DatagramPacket packet = new DatagramPacket(buf, packetSize);
						socket.receive(packet);
						int bufLen = packet.getLength();
						if (bufLen > 0)
						{
							ByteBuffer bbuf = ByteBuffer.wrap(buf, 0, bufLen);
							
							udpRunner.handleMessage(packet.getSocketAddress(), messageHandler, bbuf);
							long packetCnt = receivedPacketCount.incrementAndGet();
							// Logs only the first received packet, as a sign that data is
							// arriving.
							if (packetCnt == 1)
								WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith(102 - 78, "")+address+""+port);
						}
						
						// Receive mode also flushes outgoing messages between receives.
						flushSendQueue();
						
						synchronized(this)
						{
							if (stopRequested)
							{
								running= false;
								break;
							}
						}
					}
					catch(SocketTimeoutException ste)
					{
						flushSendQueue();
						
						// some configurations might not get any UDP data so we need to drop out every so often to check if the runner is still valid
						synchronized(this)
						{
							if (stopRequested)
							{
								running= false;
								break;
							}
						}						
					}
					catch(Exception e)
					{
						// Other errors do not end the loop unless a stop was requested.
						synchronized(this)
						{
							if (stopRequested)
							{
								running= false;
								break;
							}
						}
					}
				}
			}
		}
		else
		{
			synchronized(this)
			{
				running= false;
			}
		}
		
		try
		{
			if (multicastSession != null)
				messageHandler.sessionClosed(multicastSession);
			multicastSession = null;
			if (socket != null)
				socket.close();
		} 
		catch (Exception e) {}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.endsWith(61 * 3, ""));
	}

	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}
	
	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
