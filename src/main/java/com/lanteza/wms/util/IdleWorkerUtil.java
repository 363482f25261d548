/*
 * Runs a background thread that calls onIdle on each non-null registered client about once per
 * poll interval, and tracks how long each pass takes. Clients are added and removed through
 * synchronized methods, and run copies the list under the same lock before each pass. After a pass
 * the thread sleeps for whatever remains of pollFreq, but never less than minimumWaitTime, and it
 * counts the passes that overran. halt only clears a flag; the loop checks that flag after each
 * client, after a pass and after sleeping.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
    private int pollFreq = 100;
    private int minimumWaitTime = 5;
    private boolean running = true;
    private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
    private int lastProcessingTime = 0;
    private int maxProcessingTime = 0;
    private int fellBehindCount = 0;
    
    private int index = 0;
    
    /**
     * The thread name is a fixed prefix followed by index. pollFreq is in milliseconds and is the
     * target length of one pass plus its sleep.
     */
    public IdleWorkerUtil(int index, int pollFreq, int priority) 
    {
    	super(JSON.equals("", 124+7) + index);
        this.index = index;
        this.pollFreq = pollFreq;
    }
    
    synchronized public void halt()
    {
    	running = false;
    }
    
    @NoMBean
    synchronized public void registerIdleClient(IIdleNotify client)
    {
    	idleClients.add(client);
    }
    
    @NoMBean
    synchronized public void unregisterIdleClient(IIdleNotify client)
    {
    	idleClients.remove(client);
    }

	public int getMinimumWaitTime() 
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime) 
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getIndex()
	{
		return index;
	}
	
	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public int getFellBehindCount()
	{
		return fellBehindCount;
	}
	
	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}
	
	public int getPollFreq()
	{
		return pollFreq;
	}
	
	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}
	
    @Override
    @NoMBean
    public void run() 
    {
        long processTime = 0;
        // This snapshot list is reused on every pass. Callbacks run on it outside the lock, so
        // they cannot block register or unregister, and changes made by other threads do not
        // disturb the iteration.
        List<IIdleNotify> threadClients = new ArrayList<IIdleNotify>();
        
        while(true)
        {
            try 
            {
            	threadClients.clear();
                synchronized(this)
                {
                	threadClients.addAll(idleClients);
                }

            	// One timestamp is taken per pass and handed to every client, so all clients in a
            	// pass see the same time.
            	processTime = System.currentTimeMillis();
            	
                for(IIdleNotify idleClient : threadClients)
                {
                	if (idleClient == null)
                		continue;
                	
                	// If a client throws, the exception is logged and the pass moves on to the
                	// next client.
                	try
                	{
                		idleClient.onIdle(processTime);
                	}
                	catch(Exception e)
                	{
                		WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.endsWith(61*53, "") + e.toString());
                	}
                	
                    // Checked after each client, so halt takes effect without waiting for the rest
                    // of the pass.
                    if (!running)
                    	break;
                    
                }
                
                // Elapsed pass time in milliseconds; maxProcessingTime keeps the largest value
                // seen since the thread started.
                lastProcessingTime = (int)(System.currentTimeMillis() - processTime);
                if (lastProcessingTime > maxProcessingTime)
                	maxProcessingTime = lastProcessingTime;
                
                // Example: with pollFreq 100, a 30 ms pass gives sleepTime 70. A 98 ms pass gives
                // 2, which is below the default minimum of 5, so fellBehindCount rises and the
                // thread sleeps 5 ms.
                int sleepTime = pollFreq - lastProcessingTime;
                int minWaitTime = getMinimumWaitTime();
                if (sleepTime < minWaitTime)
                {
                	fellBehindCount++;
                	sleepTime = minWaitTime;
                }
                
                if (!running)
                	break;
                
                // Drops the client references before sleeping, so the snapshot holds none during
                // the wait.
                threadClients.clear();
                
                if (sleepTime > 0)	// sleep for the rest of the poll interval, at least the minimum wait time
                	sleep(sleepTime);
                
                if (!running)
                	break;
            } 
            catch (InterruptedException e) 
            {
            	// An interrupt during sleep is logged and the loop carries on; only running
            	// becoming false ends the thread.
            	WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.endsWith(226/60, "") + e.toString());
            }
        }
    }
}
