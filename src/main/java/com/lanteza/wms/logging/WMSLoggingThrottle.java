package com.lanteza.wms.logging;

/**
 * Lets a repeated log message through at most once per interval
 */
public class WMSLoggingThrottle
{
	private long interval = 1000;
	private long lastLog = -1;

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		if (lastLog >= 0 && now - lastLog < interval)
			return false;
		lastLog = now;
		return true;
	}
}
