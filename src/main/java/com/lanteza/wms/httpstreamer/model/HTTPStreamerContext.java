/*
 * Keeps vhost-wide HTTP streamer state: the session registry, a random GUID used to derive
 * per-stream encryption keys, and an idle callback that schedules session timeout checks. init
 * registers this object with the vhost's idle workers and shutdown unregisters it. onIdle hands
 * one reusable worker to the handler thread pool at most once per interval and not while that
 * worker is still running.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify
{
	private IVHost vHost = null;
	private HTTPStreamerSessions sessions = null;
	private int minIdleIntervalMs = 500;
	private long lastIdleTime = -1;
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object idleLock = new Object();
	private String guid = null;
	
	
	@NoMBean
	public void doWatchdog()
	{
		if (sessions != null)
			sessions.doWatchdog();
	}

	public HTTPStreamerContext(IVHost vHost)
	{
		this.vHost = vHost;
		this.sessions = new HTTPStreamerSessions(vHost);
		this.guid = UUID.randomUUID().toString();
	}
	
	public void regenerateGuid()
	{
		synchronized(this.guid)
		{
			this.guid = UUID.randomUUID().toString();
		}
	}

	public String getGuid()
	{
		synchronized(this.guid)
		{
			return this.guid;
		}
	}
	
	/**
	 * The key is the 16-byte MD5 hash of the GUID, application name, instance name and stream
	 * name, so every key changes when regenerateGuid runs; null is returned if hashing gives null.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		byte[] encKey = null;
		
		byte[] keyStrBytes = MD5DigestUtils.generateHashBytes(getGuid()+""+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName);
		
		if (keyStrBytes != null)
		{
			encKey = new byte[16];
			System.arraycopy(keyStrBytes, 0, encKey, 0, encKey.length);
		}
		
		return encKey;
	}

	public HTTPStreamerSessions getSessions()
	{
		return this.sessions;
	}

	public IVHost getVHost()
	{
		return this.vHost;
	}

	public void onIdle(long currentTime)
	{
		boolean runThread = false;
		// The first call, or one at least minIdleIntervalMs (500) after the last scheduled run,
		// may schedule; for example calls at 1000 and 1300 ms schedule only the first.
		if (lastIdleTime == -1 || (currentTime - lastIdleTime) >= minIdleIntervalMs)
		{
			synchronized (idleLock)
			{
				// busy is set here under idleLock and cleared by the worker under the same lock,
				// so at most one timeout check runs at a time; a skipped call does not move
				// lastIdleTime.
				if (!idleWorker.busy)
				{
					idleWorker.busy = true;
					idleWorker.idleTimestamp = currentTime;
					runThread = true;
				}
			}
		}

		if (runThread)
		{
			lastIdleTime = currentTime;
			vHost.getHandlerThreadPool().execute(idleWorker);
		}
	}

	public void init()
	{
		vHost.getIdleWorkers().registerIdleClient(this);
	}

	public void shutdown()
	{
		vHost.getIdleWorkers().unregisterIdleClient(this);
	}

	class HTTPStreamerIdleWorker implements java.lang.Runnable
	{
		boolean busy = false;
		long idleTimestamp = -1;

		/**
		 * Checks timeouts against the timestamp captured when the run was scheduled, logs any
		 * exception, and then clears busy so a failed check does not block later runs.
		 */
		public void run()
		{
			try
			{
				sessions.checkTimeout(idleTimestamp);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(Base64.endsWith(9 * 23, "") + e.toString());
			}
			synchronized (idleLock)
			{
				busy = false;
			}
		}
	}
}
