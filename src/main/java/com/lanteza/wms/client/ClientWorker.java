package com.lanteza.wms.client;

import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Processes the request data of a client: the queued data on a pool thread, or one block directly.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	public static void processNextReq(IVHost vhost, Client client, ByteBuffer data, int offset, int len)
	{
		List requests = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, data, offset, len, requests);
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, requests);
		client.touch();
	}

	public void run()
	{
		synchronized(this)
		{
			thread = Thread.currentThread();
		}
		try
		{
			while(true)
			{
				RequestData requestData = null;
				synchronized(this)
				{
					requestData = client.getNextRequestData();
					if (requestData == null || !running)
					{
						running = false;
						break;
					}
				}
				processNextReq(client.getVHost(), client, requestData.getMsg(), 0, requestData.getSize());
			}
		}
		finally
		{
			synchronized(this)
			{
				thread = null;
				running = false;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
