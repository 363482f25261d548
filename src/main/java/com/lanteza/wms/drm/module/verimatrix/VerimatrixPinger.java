/*
 * Runs as a background thread that calls the module's ping, sleeps for interval milliseconds (4000
 * by default) and repeats, logging any exception and carrying on; with no module set it only
 * sleeps.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	protected int interval = 4000;
	
	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}

	public void doStop()
	{
		synchronized(lock)
		{
			running = false;
		}
	}

	@Override
	public void run()
	{
        while(true)
        {
	        try
	        {
	        	if (module != null)
	        		module.ping();
	        	Thread.sleep(interval);
	        } 
	        catch (Exception e)
	        {
	        	WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(Base64.endsWith(51 * 21, "")+e.toString());
	        }

	        // Checked only after the ping and sleep, so doStop can take up to one full interval to
	        // end the thread.
	        synchronized(lock)
	        {
	        	if (!running)
	        		break;
	        }
        }
	}
}
