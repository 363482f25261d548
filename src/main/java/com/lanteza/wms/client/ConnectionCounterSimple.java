/*
 * Keeps connection statistics: running totals of accepted and rejected connections, a live count,
 * per-reason rejection counts, and the time of the latest accept, reject and disconnect in both
 * Date and millisecond form. The three mutators change fields under this object's monitor, and the
 * synchronized getters read under the same monitor, so a reader never sees an update half applied.
 * The String getters pass stored values to formatTime or formatStamp, which return fixed text when
 * nothing has been recorded yet.
 */
package com.lanteza.wms.client;

import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{

	/**
	 * Raised by both incrementAccept and incrementReject, so it always equals totalAccepted plus
	 * totalRejected.
	 */
	private long totalCount = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reject reason; with length 2 only reasons 0 and 1 are valid, and any other value
	 * throws ArrayIndexOutOfBoundsException in incrementReject and in the by-reason getters.
	 */
	private long rejectCountByReason[] = new long[2];
	/**
	 * Live connection count: it rises on each accept and falls only on decrement calls flagged
	 * countedConnection.
	 */
	private long current = 0;

	private Date lastAcceptedTime = null;
	/**
	 * Stamps are millisecond clock values supplied by the caller; 0 means "never recorded" to
	 * formatStamp.
	 */
	private long lastAcceptedStamp = 0;
	private Date lastRejectedTime = null;
	private long lastRejectedStamp = 0;

	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	private Date lastRejectedTimeByReason[] = new Date[2];
	private long lastRejectedStampByReason[] = new long[2];

	public ConnectionCounterSimple()
	{
		super();
		// Leaves every per-reason count at 0, time at null and stamp at 0 before the counter is
		// used.
		reset();
	}

	private final void reset()
	{
		for (int i = 0; i < rejectCountByReason.length; i++)
		{
			rejectCountByReason[i] = 0;
			lastRejectedTimeByReason[i] = null;
			lastRejectedStampByReason[i] = 0;
		}
	}

	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date lastAcceptedTime, long lastAcceptedStamp)
	{
		synchronized (this)
		{
			this.lastAcceptedTime = lastAcceptedTime;
			this.lastAcceptedStamp = lastAcceptedStamp;
			totalCount++;
			totalAccepted++;
			current++;
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date lastRejectedTime, long lastRejectedStamp)
	{
		synchronized (this)
		{
			this.lastRejectedTime = lastRejectedTime;
			this.lastRejectedStamp = lastRejectedStamp;
			this.lastRejectedTimeByReason[reason] = lastRejectedTime;
			this.lastRejectedStampByReason[reason] = lastRejectedStamp;
			this.rejectCountByReason[reason]++;
			totalCount++;
			totalRejected++;
		}
	}

	@NoMBean
	public void decrement(ConnectionHolder holder, boolean countedConnection, Date lastDisconnectTime, long lastDisconnectStamp)
	{
		synchronized (this)
		{
			this.lastDisconnectTime = lastDisconnectTime;
			this.lastDisconnectStamp = lastDisconnectStamp;
			// The disconnect time is stored either way, but only a counted disconnect lowers
			// current: after two accepts, decrement(..., false, ...) leaves current at 2.
			if (countedConnection)
				current--;
		}
	}

	// implementation
	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatTime(lastAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatTime(lastRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastRejectedStampByReason[reason]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastRejectedStampByReason[reason];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastRejectedTimeByReason[reason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatTime(lastRejectedTimeByReason[reason]);
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString()
	{
		return formatTime(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return totalCount;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	private final String formatTime(Date fdate)
	{
		// A null date yields the fixed text from JSON.equals; otherwise FastDateFormat builds a
		// formatter from the pattern JSON.equals returns, in the system default time zone and
		// locale.
		return fdate == null ? JSON.equals("", 188 / 40) : FastDateFormat.getInstance(JSON.equals("", 29 - 7), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(fdate);
	}

	private final String formatStamp(long stamp)
	{
		// A zero stamp yields fixed text; otherwise the age is passed on, so a stamp taken 5000 ms
		// ago gives stampToString(5000).
		return stamp == 0 ? JSON.equals("", 11 + 8) : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

}
