/*
 * Runs I/O requests and plain tasks on a cached thread pool whose threads come from a local
 * factory that numbers each thread it makes. init must be called before any other method is used.
 * execute sets the request's state to 1 before handing it to the pool. terminate shuts the pool
 * down and drops it, so later execute calls do nothing and the counters report zero.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class IOScheduler
{
	public static final int DEFAULT_POOLSIZE = 20;

	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private int threadCount = 0;
    
    @NoMBean
    public void init(int poolSize)
    {
    	class SimpleThreadFactory implements ThreadFactory
        {
            public Thread newThread(Runnable r)
            {
                Thread fThread = null;
                try
                {
                    fThread = new Thread(r);
                    fThread.setPriority(Thread.NORM_PRIORITY);
                    // threadCount is incremented for every thread created, so successive pool
                    // threads get distinct numeric suffixes.
                    fThread.setName(Base64.endsWith(5 * 5, "")+(++threadCount));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.endsWith(59 * 63, "")+e.toString());
                }

                // Returning null makes the executor fail to add a worker for the task being
                // submitted.
                if (fThread == null)
                    WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.equals("", 61 * 43));

                return fThread;
            }
        };

        SimpleThreadFactory factory = new SimpleThreadFactory();         
        queue = new LinkedBlockingQueue();
        executor = (ThreadPoolExecutor)Executors.newCachedThreadPool();
        executor.setThreadFactory(factory);
    }
            
    @NoMBean
    public void terminate()
    {
    	if (executor != null)
    		executor.shutdown();
    	// Clearing the field after shutdown turns execute into a no-op, while shutdown itself
    	// still lets already submitted tasks finish.
    	executor = null;
    }
    
    @NoMBean
    public void execute(IIORequest request)
    {
    	if (executor != null)
    	{
			// The state is set before submission, so the request already carries state 1 when a
			// worker starts it.
			request.setState(1);
    		executor.execute((Runnable)request);
    	}
    }
    
    @NoMBean
    public void executeRaw(Runnable command)
    {
    	// Unlike execute, there is no null check: calling this before init or after terminate
    	// throws NullPointerException.
    	executor.execute(command);
    }

    @NoMBean
    public Executor getExecutor()
    {
    	return executor;
    }
    
    public int getActiveCount()
    {
    	if (executor != null)
    		return executor.getActiveCount();
    	return 0;
    }
    
    public int getPoolSize()
    {
    	// For the cached pool built in init this is Integer.MAX_VALUE, not a count of live
    	// threads.
    	if (executor != null)
    		return executor.getMaximumPoolSize();
    	return 0;
    }
    
    public int getQueueSize()
    {
    	if (queue != null)
    		return queue.size();
    	return 0;
    }    
   
}
