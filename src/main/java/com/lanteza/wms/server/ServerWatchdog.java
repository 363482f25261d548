/*
 * A background thread that calls doWatchdog on the server, sleeps for the given interval in
 * milliseconds and repeats until halt is called. halt and the running check share this object's
 * monitor. The check comes after the sleep, so a halted watchdog exits within about one interval
 * and makes no further doWatchdog call. An interrupt only cuts the current sleep short: the
 * exception is caught, the running check is skipped for that pass and the loop goes on.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog
    extends Thread
{

	/**
	 * The constructor always overwrites this, so the 500 default never takes effect.
	 */
	private int interval = 500;
    private boolean running = true;
	private IServer server = null;

	/**
	 * Always false here, so none of the log lines in this class are written.
	 */
	private boolean debug = false;

    public ServerWatchdog(IServer server, int interval)
    {
        super(Base64.endsWith(43 * 37, ""));
        this.server = server;
        this.interval = interval;
    }

    public synchronized void halt()
    {    	
    	if(debug)
    	{
    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.equals("", -48 - -12));
    	}
        running = false;
    }


    public void run()
    {
        if(debug)
        {
            WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(63 * 51, ""));
        }
        while (true)
        {        	
        	try
        	{
        		if(debug)
        		{
        			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.equals("", 259 / 46)+server);
        		}
        		if(server != null)
        			((Server) server).doWatchdog();
        		if(debug)
        		{
        			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.equals("", 106 + 96)+interval);
        		}
            	Thread.sleep(interval);
            	if(debug)
            	{
            		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(19 * 59, "")+running);
            	}
            	
            	synchronized(this)
                {    
            		if(!running)
            		{
            			if(debug)
                		{
                			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.equals("", 57 * 5));
                		}
            			return;
            		}
                }
            }
        	catch(InterruptedException e)
        	{
        		if(debug)
            	{
            		WMSLoggerFactory.getLogger(VHostWatchdog.class).error(JSON.equals("", 55 * 31)+e.toString());
            	}
        	}
        }
    }
}
