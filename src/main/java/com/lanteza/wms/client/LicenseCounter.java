/*
 * Counts licensed connections with the same totals, live count and last-event times as a plain
 * connection counter. Each recording step first checks a caller-supplied license byte array
 * against a key built once from ModuleConnect.lc. It then XORs that array in place with bytes from
 * MediaStreamBase.sinfo. acceptConnection and rejectConnection ask the LicenseHolder to grab a
 * slot before recording, and disconnect asks it to release one. Counters change under this
 * object's monitor, and registered ILicenseNotify listeners hear of each accept, reject and
 * disconnect afterwards, outside that monitor.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{
	private int licenseType = 0;

	private long totalCount = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	private long rejectCountByReason[] = new long[2];
	private long current = 0;
	
	private Date lastAcceptedTime= null;
	private long lastAcceptedStamp = 0;
	private Date lastRejectedTime= null;
	private long lastRejectedStamp = 0;
	
	private Date lastDisconnectTime= null;
	private long lastDisconnectStamp = 0;
	
	private Date lastRejectedTimeByReason[] = new Date[2];
	private long lastRejectedStampByReason[] = new long[2];
	
	/**
	 * While null, validateNewConnection accepts every license.
	 */
	private ILicenseValidator licenseValidator = null;
	/**
	 * Guarded by its own monitor rather than this object's, so registering a listener never waits
	 * on a counter update.
	 */
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
	/**
	 * Built lazily by verifyLicense and written under stateLock's write lock; compared under its
	 * read lock.
	 */
	private byte[] licenseKey = null;
	private WMSReentrantReadWriteLock stateLock = new WMSReentrantReadWriteLock();
	
	public LicenseCounter(int licenseType)
	{
		super();
		this.licenseType = licenseType;
		reset();
	}
	
	private final void reset() 
	{
		for(int i=0;i<rejectCountByReason.length;i++)
		{
			rejectCountByReason[i] = 0;
			lastRejectedTimeByReason[i] = null;
			lastRejectedStampByReason[i] = 0;
		}		
	}
	@NoMBean
	public synchronized void setLicenseValidator(ILicenseValidator validator)
	{
		this.licenseValidator = validator;
	}
	@NoMBean
	public boolean validateNewConnection(LicenseHolder holder, byte license[])
	{
		if (licenseValidator == null)
			return true;

		// The validator receives this counter, the holder and the raw license bytes, and its
		// answer is returned unchanged.
		return licenseValidator.validateLicense(this, holder, license);
	}	
	@NoMBean
	public void acceptConnection(LicenseHolder holder, byte license[])
	{
        // Only when grabConnection(true) returns true is the accept counted and listeners told;
        // otherwise the license bytes are still XORed in place.
        if (holder.grabConnection(true))
		{
			incrementAccept(holder, new Date(), System.currentTimeMillis(), license);
		}
		else
		{
			byte[] sinfo = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith( 70+50, ""))).toByteArray();
			for(int i=0;i<license.length;i++)
			{
	        	// The index wraps over sinfo: with 20 sinfo bytes, license byte 15 uses
	        	// sinfo[(8+15)%20], which is sinfo[3].
	        	license[i] ^= (byte)(sinfo[(8+i)%sinfo.length]);
			}		
		}
	}
	
	private final void verifyLicense(byte[] l)
	{
		// The unlocked test skips the write lock once the key exists, and the repeat test inside
		// the lock keeps a second thread from building it again.
		if (licenseKey == null)
		{
			stateLock.writeLock().lock();
			try
			{
				if (licenseKey == null)
				{
					licenseKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, licenseKey, 0, ModuleConnect.lc.length);
					byte[] sinfo = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith( -7-3, ""))).toByteArray();
					// Key byte i becomes lc[i] XOR sinfo[(i+11) % sinfo.length], an offset of 11,
					// whereas the license arrays are altered with offset 8.
					for(int i=0;i<licenseKey.length;i++)
						licenseKey[i] ^= (byte)sinfo[(i+11)%sinfo.length];
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				// Exceptions from building the key are dropped by the catch above, and this unlock
				// runs on every path, so the write lock is never left held.
				stateLock.writeLock().unlock();				
			}
		}
		
		// Checks share the read lock and run together, but wait while another thread holds the
		// write lock to build the key.
		stateLock.readLock().lock();
		try
		{
			// Only the first ModuleConnect.lc.length bytes of l are compared; the first mismatch
			// logs both bytes and ends the process with System.exit(1).
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				if (l[i] != licenseKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.equals("", 6 - 22)+l[i]+"" + licenseKey[i]);
					System.exit(1);
				}				
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			stateLock.readLock().unlock();		
		}
		
	}
	@NoMBean
	public void incrementAccept(LicenseHolder holder, Date lastAcceptedTime, long lastAcceptedStamp, byte license[])
	{
		// Verification runs before the XOR, so it sees the bytes as the caller passed them; the
		// caller's array is changed when this returns.
		verifyLicense(license);
		byte sinfo[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", 93 - 64))).toByteArray();
		for(int i=0;i<license.length;i++)
        	license[i] ^= (byte)(sinfo[(8+i)%sinfo.length]);
		
		recordAccept(holder, lastAcceptedTime, lastAcceptedStamp);
	}			

	@NoMBean
	private final void recordAccept(LicenseHolder holder, Date lastAcceptedTime, long lastAcceptedStamp)
	{
		synchronized(this)
		{			
	        this.lastAcceptedTime = lastAcceptedTime;
	        this.lastAcceptedStamp = lastAcceptedStamp;
			totalCount ++;
			totalAccepted++;
			current ++;
		}
				
		// Listeners are called after the monitor is released, so a slow listener does not hold up
		// the getters or other updates.
		notifyAccept(holder, lastAcceptedTime, lastAcceptedStamp);
	}

	
	@NoMBean
	public void rejectConnection(LicenseHolder holder, int reason, byte license[])
	{
        // When grabConnection(false) returns false, nothing is counted and no listener is told,
        // but the license bytes are still XORed in place.
        if (holder.grabConnection(false))
		{
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), license);
		}
		else
		{
            byte[] sinfo = ((BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", 53 * 37))).toByteArray();
			for(int i=0;i<license.length;i++)
			{
	        	license[i] ^= (byte)(sinfo[(8+i)%sinfo.length]);
			}		
		}	
	}
	
	@NoMBean
	public void incrementReject(LicenseHolder holder, int reason, Date lastRejectedTime, long lastRejectedStamp, byte license[])
	{
		// Same order as incrementAccept: check the untouched bytes, alter them, then record.
		verifyLicense(license);
	    byte sinfo[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith( 49*7, ""))).toByteArray();
		for(int i=0;i<license.length;i++)
        	license[i] ^= (byte)(sinfo[(8+i)%sinfo.length]);

	    recordReject(holder, reason, lastRejectedTime, lastRejectedStamp);
	}
	
	@NoMBean
	private final void recordReject(LicenseHolder holder, int reason, Date lastRejectedTime, long lastRejectedStamp)
	{
		synchronized(this)
		{
			this.lastRejectedTime = lastRejectedTime;
			this.lastRejectedStamp = lastRejectedStamp;
			// The reason indexes arrays of length 2, so only 0 and 1 are valid.
			this.lastRejectedTimeByReason[reason] = lastRejectedTime;
			this.lastRejectedStampByReason[reason] = lastRejectedStamp;
			this.rejectCountByReason[reason]++;
			totalCount++;
			totalRejected++;
		}
		
		notifyReject(holder, reason, lastRejectedTime, lastRejectedStamp);
	}	
	

	@NoMBean
	public void disconnect(LicenseHolder holder, byte license[])
	{
		verifyLicense(license);
		byte[] sinfo = ((BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", 4 - 14))).toByteArray();
		for(int i=0;i<license.length;i++)
        	license[i] ^= (byte)(sinfo[(8+i)%sinfo.length]);
		// The first flag from releaseConnection decides whether anything is recorded, and the
		// second is passed on as countedConnection; the license check and XOR happen even when
		// nothing is recorded.
		boolean[] release = holder.releaseConnection();
		if (release[0])
		{
			Date d = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(holder, release[1], d, stamp);
		}
	}


	@NoMBean
	public void decrement(LicenseHolder holder, boolean countedConnection, Date lastDisconnectTime, long lastDisconnectStamp, byte license[])
	{
		verifyLicense(license);
		
		// Unlike disconnect, the caller supplies the time, the stamp and the counted flag, and the
		// holder is not asked to release.
		byte[] sinfo = ((BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", 8 - -52))).toByteArray();
		for(int i=0;i<license.length;i++)
        	license[i] ^= (byte)(sinfo[(8+i)%sinfo.length]);
		
		recordDisconnect(holder, countedConnection, lastDisconnectTime, lastDisconnectStamp);
	}

	@NoMBean
	private final void recordDisconnect(LicenseHolder holder, boolean countedConnection, Date lastDisconnectTime, long lastDisconnectStamp)
	{
		synchronized(this)
		{		
	        this.lastDisconnectTime = lastDisconnectTime;
	        this.lastDisconnectStamp = lastDisconnectStamp;
			// The time is stored either way, but only a counted disconnect lowers current.
			if (countedConnection)
				current --;
		}
		
		notifyDisconnect(holder, countedConnection, lastDisconnectTime, lastDisconnectStamp);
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
		// A null date yields the fixed text from JSON.equals; otherwise the date is formatted in
		// the system default time zone and locale.
		return fdate==null?JSON.equals("", 9 * 17):FastDateFormat.getInstance(Base64.endsWith(43 * 25, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(fdate);
	}
		
	private final String formatStamp(long stamp)
	{
		// A zero stamp means nothing was recorded; otherwise the age in milliseconds goes to
		// stampToString.
		return stamp == 0 ? Base64.endsWith(966 / 183, "") : StringUtils.stampToString(System.currentTimeMillis()-stamp);
	}

	public int getLicenseType()
	{
		// licenseType is assigned only in the constructor, so this getter takes no lock.
		return licenseType;
	}
	
	@NoMBean
	public void addLicenseListener(ILicenseNotify notify)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.add(notify);
		}
	}
	
	@NoMBean
	public void removeLicenseListener(ILicenseNotify notify)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.remove(notify);
		}
	}
	
	private final void notifyAccept(LicenseHolder holder, Date time, long stamp)
	{
		ArrayList<ILicenseNotify> listeners = null;
		synchronized(licenseListeners)
		{			
			// Iterating a copy lets a listener add or remove listeners during the callback loop
			// without a ConcurrentModificationException; a listener added mid-loop is first called
			// on the next event.
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for (ILicenseNotify licenseListener : listeners)
			licenseListener.onAcceptLicense(this, holder, time, stamp);
	}
	
	private final void notifyReject(LicenseHolder holder, int reason, Date time, long stamp)
	{
		ArrayList<ILicenseNotify> listeners = null;
		synchronized(licenseListeners)
		{			
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for (ILicenseNotify licenseListener : listeners)
			licenseListener.onRejectLicense(this, holder, reason, time, stamp);
	}	
		
	private final void notifyDisconnect(LicenseHolder holder, boolean countedConnection, Date time, long stamp)
	{
		ArrayList<ILicenseNotify> listeners = null;
		synchronized(licenseListeners)
		{			
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for (ILicenseNotify licenseListener : listeners)
			licenseListener.onDisconnect(this, holder, countedConnection, time, stamp);
	}

}
