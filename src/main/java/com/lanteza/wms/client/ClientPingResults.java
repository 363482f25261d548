package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks the pings sent to a client until they are answered or time out<br>
 */
public class ClientPingResults
{
	class PendingPing
	{
		long sendTime = 0;
		IModulePingResult pingResult = null;
	}

	private Map<Integer, PendingPing> pendingPings = new HashMap<Integer, PendingPing>();

	public synchronized void add(long sendTime, int id, IModulePingResult pingResult)
	{
		PendingPing pendingPing = new PendingPing();
		pendingPing.sendTime = sendTime;
		pendingPing.pingResult = pingResult;
		pendingPings.put(new Integer(id), pendingPing);
	}

	public void handleResult(Client client, int id, boolean isRecordedPingTime)
	{
		handleResult(client, id, isRecordedPingTime, true);
	}

	private final void handleResult(Client client, int id, boolean isRecordedPingTime, boolean success)
	{
		PendingPing pendingPing = null;
		synchronized(this)
		{
			pendingPing = pendingPings.remove(new Integer(id));
		}
		if (pendingPing == null)
			return;

		long elapsedTime = System.currentTimeMillis() - client.getConnectTime();
		int roundTripTime = (int)(elapsedTime - pendingPing.sendTime);
		if (success && isRecordedPingTime)
			client.setPingRoundTripTime(roundTripTime);

		if (pendingPing.pingResult != null)
			pendingPing.pingResult.onResult(client, id, roundTripTime, success);
	}

	public void checkPingTimeout(Client client, long elapsedTime)
	{
		List<Integer> timedOut = new ArrayList<Integer>();
		int pingTimeout = client.getPingTimeout();
		synchronized(this)
		{
			for(Map.Entry<Integer, PendingPing> entry : pendingPings.entrySet())
			{
				if (elapsedTime - entry.getValue().sendTime > pingTimeout)
					timedOut.add(entry.getKey());
			}
		}
		for(Integer id : timedOut)
			handleResult(client, id.intValue(), false, false);
	}
}
