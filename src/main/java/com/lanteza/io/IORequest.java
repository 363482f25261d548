package com.lanteza.io;

/**
 * I/O request that runs its target on an IOScheduler thread and wakes the threads waiting on it
 */
public class IORequest implements IIORequest, Runnable
{
	private IIOTarget target = null;
	private int state = 0;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
	}

	public void run()
	{
		synchronized(this)
		{
			state = 2;
		}
		try
		{
			target.executeIORequest();
		}
		finally
		{
			synchronized(this)
			{
				state = 0;
				notifyAll();
			}
		}
	}
}
