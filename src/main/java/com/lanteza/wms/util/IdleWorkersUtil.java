package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IdleWorkersUtil
{
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private IdleWorkerUtil[] idleWorkers = new IdleWorkerUtil[0];
	private int nextWorker = 0;
	private Map<IIdleNotify, IdleWorkerUtil> idleClients = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleWorkerNotify> idleWorkerListeners = new ArrayList<IIdleWorkerNotify>();

	public void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public synchronized void start()
	{
		idleWorkers = new IdleWorkerUtil[Math.max(workerCount, 1)];
		for (int i = 0; i < idleWorkers.length; i++)
		{
			idleWorkers[i] = new IdleWorkerUtil(i, pollFreq, Thread.NORM_PRIORITY);
			idleWorkers[i].setMinimumWaitTime(minimumWaitTime);
			idleWorkers[i].setDaemon(true);
			idleWorkers[i].start();
			for (IIdleWorkerNotify listener : new ArrayList<IIdleWorkerNotify>(idleWorkerListeners))
				listener.onIdleWorkerCreate(idleWorkers[i]);
		}
	}

	public synchronized void halt()
	{
		for (IdleWorkerUtil idleWorker : idleWorkers)
		{
			idleWorker.halt();
			for (IIdleWorkerNotify listener : new ArrayList<IIdleWorkerNotify>(idleWorkerListeners))
				listener.onIdleWorkerDestroy(idleWorker);
		}
		idleWorkers = new IdleWorkerUtil[0];
		idleClients.clear();
	}

	// each client is polled by one of the workers, taken in turn
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		if (idleWorkers.length == 0 || idleClients.containsKey(client))
			return;
		IdleWorkerUtil idleWorker = idleWorkers[nextWorker++ % idleWorkers.length];
		idleWorker.registerIdleClient(client);
		idleClients.put(client, idleWorker);
	}

	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		IdleWorkerUtil idleWorker = idleClients.remove(client);
		if (idleWorker != null)
			idleWorker.unregisterIdleClient(client);
	}

	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkerListeners.add(listener);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkerListeners.remove(listener);
	}
}
