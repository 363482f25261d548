/*
 * Receives datagrams from one multicast group on its own thread and hands each non-empty packet to
 * a message handler. bind must be called before start, because run reads the stored config,
 * address and port to open and join the socket. unbind leaves the group and sets a flag. The
 * receive loop checks that flag after every packet, timeout or error, so the thread stops within
 * about one socket timeout and then closes the socket.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class MulticastListener extends Thread
{
	/**
	 * running and unbinding are read and written only inside blocks or methods synchronized on
	 * this object.
	 */
	private boolean running = true;
	private boolean unbinding = false;

	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig udpConfig = null;
	private IUDPMessageHandler handler = null;
	private String address = null;
	private int port = 0;
	/**
	 * Counts the packets handed to the handler; only the first one triggers a log line.
	 */
	private AtomicLong receivedCount = new AtomicLong();
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	public synchronized void unbind()
	{
		try
		{
			// Leaves the group by the same address that was joined. unbinding is set in finally,
			// so the loop still stops if leaving fails.
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(address));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.endsWith(1471 / 214, "") + e.toString());
		}
		finally
		{
			unbinding = true;
		}
	}
	
	public synchronized void bind(RTPUDPDatagramConfig udpConfig, Executor executor, IUDPMessageHandler handler, String address, int port)
	{
		try
		{
			this.udpConfig = udpConfig;
			this.handler = handler;
			this.address = address;
			this.port = port;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(JSON.equals("", -19 - 12) + e.toString());
		}
	}
		
	/**
	 * Binds to the group address and port when the config asks for it. If that is not requested,
	 * or it fails, it falls back to a socket on the port alone. If both attempts fail, socket
	 * stays null and run exits at once.
	 */
	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith(11 * 11, "")+address+""+port);

			InetAddress inetAddr = InetAddress.getByName(address);
			
			this.socket = null;
			
			if (udpConfig.isMulticastBindToAddress())
			{
				try
				{
					if (socket == null)
						socket = new MulticastSocket(new InetSocketAddress(inetAddr, port));
				}
				catch (Exception ee)
				{
					socket = null;
				}
			}
			
			try
			{
				if (socket == null)
					socket = new MulticastSocket(port);
			}
			catch (Exception ee)
			{
				socket = null;
			}
			
			socket.setTrafficClass(udpConfig.getTrafficClass());
			socket.setReceiveBufferSize(udpConfig.getReceiveBufferSize());
			socket.setReuseAddress(udpConfig.isReuseAddress());
			// The timeout makes receive return from time to time, so the loop notices unbind even
			// when no traffic arrives.
			socket.setSoTimeout(udpConfig.getMulticastTimeout());
			socket.joinGroup(inetAddr);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(JSON.equals("", 33 * 45) + e.toString());
		}
	}
	
	@Override
	public void run()
	{
		
		openSocket();
		
		int packetSize = udpConfig.getDatagramMaximumPacketSize();
		DatagramPacket datagram = null;
		
		while(true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					this.running = false;
				}
				break;
			}
			
			try
			{
				// A new buffer is allocated for each packet because ByteBuffer.wrap shares the
				// array with the buffer handed to the handler. Reusing one array would overwrite
				// data the handler may still refer to.
				byte[] buffer = new byte[packetSize];
				datagram = new DatagramPacket(buffer, packetSize);
				socket.receive(datagram);
				int length = datagram.getLength();
				
				// Zero-length datagrams are dropped without calling the handler or counting them.
				if (length > 0)
				{
					ByteBuffer rtpbuffer = ByteBuffer.wrap(buffer, 0, length);
					
					this.handler.handleMessage(datagram.getSocketAddress(), rtpbuffer);
					
					if (receivedCount.incrementAndGet() == 1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.equals("", 68 + 69)+ address + "" + port);							
					}
				}
				
				synchronized(this)
				{
					if (unbinding)
					{
						this.running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException ste)
			{
				synchronized(this)
				{				
					if (unbinding)
					{
						this.running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				// Any other error also ends the loop only once unbinding is set; otherwise the
				// loop keeps receiving.
				synchronized(this)
				{
					if (unbinding)
					{
						this.running = false;
						break;
					}
				}
			}				
		}
		
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(MulticastListener.class).info(Base64.endsWith(382 / 70, ""));	
	}

}
