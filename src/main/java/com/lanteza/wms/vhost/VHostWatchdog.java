/*
 * Runs a background loop that calls doWatchdog on its VHost, sleeps for the configured interval,
 * and then stops if halt has cleared the running flag. halt and the loop's check both lock this
 * object, so the loop sees the cleared flag. An exception in a pass is swallowed and the next pass
 * starts.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost targetVHost = null;
	private int watchdogInterval = 1000;
	/**
	 * Written by halt and read by the loop, both under this object's lock.
	 */
	private boolean running = true;
	private boolean debug = false;
	private long runCount = 0;
	
	public VHostWatchdog(VHost targetVHost, int watchdogInterval)
	{
		super(targetVHost);
		this.targetVHost = targetVHost;
		this.watchdogInterval = watchdogInterval;
	}
	
	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.equals("", 53 - -9)); //$NON-NLS-1$

		running = false;
	}
	
	public long getRunCount()
	{
		return runCount;
	}

	@Override
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(99 + 71, "")); //$NON-NLS-1$

		while (true)
		{			
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(57 - -51, "") + targetVHost); //$NON-NLS-1$
				
				// Counted before doWatchdog, so a pass whose doWatchdog throws still counts.
				runCount++;
				if (targetVHost != null)
					targetVHost.doWatchdog();
				
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.equals("", 211 / 53) + watchdogInterval); //$NON-NLS-1$

				// The flag is checked only after this sleep, so halt takes effect up to one
				// interval later. For example, with 1000 ms, a halt during doWatchdog ends the
				// thread after that sleep.
				Thread.sleep(watchdogInterval);
				
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(723 / 230, "") + running); //$NON-NLS-1$

				synchronized (this)
				{
					if (!running)
						break;
				}

			}
			catch (Exception e)
			{
				// An interrupt during the sleep lands here and skips the running check, so an
				// interrupt alone does not end the loop.
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.endsWith(147 + 588, "") + e.toString()); //$NON-NLS-1$

			}
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(-65 - 61, "")); //$NON-NLS-1$
	}
}
