package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

// Hands incoming datagrams to their handler on the executor's threads, one at a time and in arrival order
public class UDPRunner implements Runnable
{
	class PendingMessage
	{
		SocketAddress remoteAddress = null;
		IUDPMessageHandler handler = null;
		Object message = null;

		PendingMessage(SocketAddress remoteAddress, IUDPMessageHandler handler, Object message)
		{
			this.remoteAddress = remoteAddress;
			this.handler = handler;
			this.message = message;
		}
	}

	private Executor executor = null;
	private LinkedList<PendingMessage> pendingMessages = new LinkedList<PendingMessage>();
	private boolean scheduled = false;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress remoteAddress, IUDPMessageHandler handler, Object message)
	{
		if (executor == null)
		{
			handler.handleMessage(remoteAddress, message);
			return;
		}

		synchronized(pendingMessages)
		{
			pendingMessages.add(new PendingMessage(remoteAddress, handler, message));
			if (scheduled)
				return;
			scheduled = true;
		}
		executor.execute(this);
	}

	public void run()
	{
		while(true)
		{
			PendingMessage pendingMessage = null;
			synchronized(pendingMessages)
			{
				if (pendingMessages.isEmpty())
				{
					scheduled = false;
					return;
				}
				pendingMessage = pendingMessages.removeFirst();
			}

			try
			{
				pendingMessage.handler.handleMessage(pendingMessage.remoteAddress, pendingMessage.message);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.run: " + e.toString());
			}
		}
	}
}
