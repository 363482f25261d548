package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RTPMulticastListener2Test
{
	@Test
	public void datagramsSentToABoundGroupReachItsHandler() throws Exception
	{
		int port;
		try (DatagramSocket any = new DatagramSocket(0))
		{
			port = any.getLocalPort();
		}
		BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void sessionOpened(IUDPTransportSession session) {}
			public void sessionClosed(IUDPTransportSession session) {}
			public void handleMessage(SocketAddress remoteAddress, Object message) { received.add(message); }
		};
		RTPMulticastListener2 listener = new RTPMulticastListener2(new RTPUDPDatagramConfig(), port, Runnable::run);
		assertEquals(1, listener.bind("239.255.42.99", handler));
		listener.setDaemon(true);
		listener.start();
		try (MulticastSocket sender = new MulticastSocket())
		{
			byte[] data = {(byte)0x80, 96, 0, 1, 0, 0, 0, 0, 1, 2, 3, 4};
			sender.send(new DatagramPacket(data, data.length, InetAddress.getByName("239.255.42.99"), port));
			Object message = received.poll(2, TimeUnit.SECONDS);
			assertNotNull(message);
			assertEquals(data.length, ((ByteBuffer)message).remaining());
		}
		finally
		{
			listener.quit();
			listener.unbindAll();
		}
	}
}
