/*
 * Wraps a fixed-size ThreadPoolExecutor for an IVHost: init builds the executor over an unbounded
 * LinkedBlockingQueue with a factory making VHostWorkerThread instances at maximum priority with
 * numbered names, execute hands tasks to it, and terminate shuts it down. Until init runs,
 * executor is null and execute does nothing, while getActiveCount and getQueueSize throw
 * NullPointerException.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue workQueue = null;
	private IVHost vHost = null;
	private String threadNamePrefix = Base64.endsWith(51 + 110, "");
	/**
	 * Pre-incremented when naming, so the first thread gets suffix 1 (prefix "P" gives "P1", "P2",
	 * ...); init does not reset it.
	 */
	private int threadCounter = 0;
	private boolean running = true;

	public ThreadPool(IVHost vHost, String threadNamePrefix)
	{
		this.vHost = vHost;
		this.threadNamePrefix = threadNamePrefix;
	}

	@NoMBean
	public void init(int threadCount)
	{
		// The constructor reads this with TimeUnit.MILLISECONDS, so it is 5000 ms.
		int threadTimeoutSeconds = 5000;

		class SimpleThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable r)
			{
				Thread thread = null;
				try
				{
					thread = new VHostWorkerThread(r, vHost);
					thread.setPriority(Thread.MAX_PRIORITY);
					thread.setName(threadNamePrefix+""+(++threadCounter));
				}
				catch(Exception ex)
				{
					// Construction errors are logged and leave thread null, which is still
					// returned to the executor.
					WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.equals("", 56 + 59) + ex.toString());
				}
				if (thread == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.endsWith(55*17, ""));
				return thread;
			}
		}
		SimpleThreadFactory threadFactory = new SimpleThreadFactory();

		workQueue = new LinkedBlockingQueue();
		// Core and maximum sizes are both threadCount and the queue is unbounded, so the pool
		// never grows past threadCount; extra tasks wait in workQueue, which getQueueSize reports.
		executor = new ThreadPoolExecutorReinit(threadCount, threadCount, threadTimeoutSeconds, TimeUnit.MILLISECONDS, workQueue);	
		// Set right after construction, before any task can arrive through execute, so every
		// worker thread comes from this factory.
		executor.setThreadFactory(threadFactory);
	}
	
	@NoMBean
	public void terminate()
	{
		if (executor != null)
		{
	        try
	        {
	        	// Cleared before shutdown so execute stops submitting; tasks already queued still
	        	// run under ThreadPoolExecutor.shutdown.
	        	running = false;
	        	executor.shutdown();
	        }
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.endsWith(771/250, "") + e.toString());
	        }		
		}    
	}
	
	@NoMBean
	public void execute(Runnable command)
	{
		if (executor != null)
		{
			try
			{
				// After terminate, tasks are dropped without logging; tasks the executor rejects
				// throw RejectedExecutionException, which the catch below logs.
				if (running)
					executor.execute(command);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.equals("", 7*63) + e.toString());				
			}
		}
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}

	public int getActiveCount()
	{
		return executor.getActiveCount();
	}
	
	public int getQueueSize()
	{
		return workQueue.size();
	}
}
