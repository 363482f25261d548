package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

// Sends queued datagrams on the executor's threads, one at a time and in the order they were queued
public class UDPSender implements Runnable
{
	class PendingSend
	{
		IUDPSender sender = null;
		byte[] data = null;
		int offset = 0;
		int length = 0;

		PendingSend(IUDPSender sender, byte[] data, int offset, int length)
		{
			this.sender = sender;
			this.data = data;
			this.offset = offset;
			this.length = length;
		}
	}

	private Executor executor = null;
	private LinkedList<PendingSend> pendingSends = new LinkedList<PendingSend>();
	private boolean scheduled = false;

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(IUDPSender sender, byte[] data, int offset, int length)
	{
		synchronized(pendingSends)
		{
			pendingSends.add(new PendingSend(sender, data, offset, length));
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
			PendingSend pendingSend = null;
			synchronized(pendingSends)
			{
				if (pendingSends.isEmpty())
				{
					scheduled = false;
					return;
				}
				pendingSend = pendingSends.removeFirst();
			}

			try
			{
				pendingSend.sender.handleSendMessage(pendingSend.data, pendingSend.offset, pendingSend.length);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(UDPSender.class).error("UDPSender.run: " + e.toString());
			}
		}
	}
}
