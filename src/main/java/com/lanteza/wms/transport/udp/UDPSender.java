package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.UDPRunner;

import java.net.SocketAddress;
import java.util.concurrent.Executor;

// Sends queued datagrams on the executor's threads, one at a time and in the order they were queued
public class UDPSender
{
	private UDPRunner runner = new UDPRunner();

	public UDPSender(Executor executor)
	{
		runner.setExecutor(executor);
	}

	public void handleMessage(final IUDPSender sender, final byte[] data, final int offset, final int length)
	{
		runner.handleMessage(null, new IUDPMessageHandler()
		{
			public void sessionOpened(IUDPTransportSession session)
			{
			}

			public void sessionClosed(IUDPTransportSession session)
			{
			}

			public void handleMessage(SocketAddress remoteAddress, Object message)
			{
				sender.handleSendMessage(data, offset, length);
			}
		}, null);
	}
}
