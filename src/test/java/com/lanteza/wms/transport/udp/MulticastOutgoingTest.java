package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;

import com.lanteza.io.ScheduledRandomAccessReaderWrapperTest;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.junit.Test;

public class MulticastOutgoingTest
{
	@Test
	public void aMessageIsSentToTheGroupOfTheConnection() throws Exception
	{
		int port;
		try (DatagramSocket any = new DatagramSocket(0))
		{
			port = any.getLocalPort();
		}
		ThreadPool pool = new ThreadPool(null, "udp");
		pool.init(1);
		MulticastOutgoing outgoing = new MulticastOutgoing();
		outgoing.init(1, ScheduledRandomAccessReaderWrapperTest.answer(IVHost.class, "getTransportThreadPool", pool));
		try (MulticastSocket receiver = new MulticastSocket(port))
		{
			receiver.joinGroup(InetAddress.getByName("239.255.42.98"));
			receiver.setSoTimeout(2000);
			IUDPTransportOutgoingConnection connection = outgoing.connect(new RTPUDPDatagramConfig(), "239.255.42.98", port);
			connection.sendMessage(new byte[] {1, 2, 3}, 0, 3);
			DatagramPacket packet = new DatagramPacket(new byte[8], 8);
			receiver.receive(packet);
			assertEquals(3, packet.getLength());
		}
		finally
		{
			pool.terminate();
		}
	}
}
