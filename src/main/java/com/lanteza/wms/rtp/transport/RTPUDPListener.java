package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

import org.apache.mina.common.ByteBuffer;

// A thread that owns one datagram socket: it reads the socket and writes to it for its handler
public class RTPUDPListener extends Thread implements IUDPTransportSession
{
	public static final int SOCKETTIMEOUT = 1000;

	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler handler = null;
	private UDPRunner runner = null;
	private DatagramSocket socket = null;
	private boolean quit = false;

	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress udpAddress, IUDPMessageHandler handler, UDPRunner runner) throws Exception
	{
		this.config = config == null ? new RTPUDPDatagramConfig() : config;
		this.handler = handler;
		this.runner = runner;

		socket = new DatagramSocket(null);
		socket.setReuseAddress(this.config.isReuseAddress());
		socket.bind(udpAddress);
		socket.setReceiveBufferSize(this.config.getReceiveBufferSize());
		socket.setSendBufferSize(this.config.getSendBufferSize());
		socket.setTrafficClass(this.config.getTrafficClass());
		socket.setSoTimeout(SOCKETTIMEOUT);
	}

	public void unbind()
	{
		socket.close();
	}

	public synchronized void quit()
	{
		quit = true;
	}

	private synchronized boolean isQuit()
	{
		return quit;
	}

	public void write(byte[] data, int offset, int length, SocketAddress endpoint)
	{
		try
		{
			if (endpoint != null)
				socket.send(new DatagramPacket(data, offset, length, endpoint));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPListener.class).debug("RTPUDPListener.write[" + endpoint + "]: " + e.toString());
		}
	}

	@Override
	public void run()
	{
		handler.sessionOpened(this);

		int packetSize = config.getDatagramMaximumPacketSize();
		while(!isQuit() && !socket.isClosed())
		{
			try
			{
				byte[] buffer = new byte[packetSize];
				DatagramPacket packet = new DatagramPacket(buffer, packetSize);
				socket.receive(packet);
				if (packet.getLength() > 0)
					runner.handleMessage(packet.getSocketAddress(), handler, ByteBuffer.wrap(buffer, 0, packet.getLength()));
			}
			catch(SocketTimeoutException e)
			{
			}
			catch(Exception e)
			{
				if (!socket.isClosed())
					WMSLoggerFactory.getLogger(RTPUDPListener.class).debug("RTPUDPListener.run: " + e.toString());
			}
		}

		socket.close();
		handler.sessionClosed(this);
	}
}
