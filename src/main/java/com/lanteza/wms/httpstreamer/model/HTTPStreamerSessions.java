/*
 * Tracks the HTTP streaming sessions of one virtual host by session id, and maps HTTP origin ids
 * to stable session ids. lock guards the session map and both origin maps, while the listener list
 * is guarded by itself. Ids come from the server's client id generator and go back to it when a
 * session is removed, except for origin sessions: removal only stamps their origin entry, and
 * doWatchdog releases the id an hour later if no live session uses it. checkTimeout shuts down
 * expired sessions and notifies listeners and modules outside the lock.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
	/**
	 * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000.
	 */
	public static final int HTTPORIGINMAP_TIMEOUT = 1000 * 60 * 60;
	
	private Object lock = new Object();
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private Map<String, HTTPOriginSession> originSessionsByOriginId = new HashMap<String, HTTPOriginSession>();
	private Map<String, HTTPOriginSession> originSessionsBySessionId = new HashMap<String, HTTPOriginSession>();
	private IVHost vHost = null;
	private List<IHTTPStreamerSessionNotify> sessionListeners = new ArrayList<IHTTPStreamerSessionNotify>();
	
	public HTTPStreamerSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}

	@NoMBean
	public void doWatchdog()
	{
		try
		{
			checkHTTPOriginTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.endsWith(7 * 61, "") + e.toString());
		}
	}
	
	/**
	 * Exposed so that callers can join the same critical sections as this class.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public void checkHTTPOriginTimeout() 
	{
		List<HTTPOriginSession> httpOriginlist = null;
		// A snapshot is taken so that the scan does not hold the lock; each entry is then checked
		// again under the lock, since it may have changed in between.
		synchronized (lock)
		{
			if (originSessionsByOriginId.size() > 0)
			{
				httpOriginlist = new ArrayList<HTTPOriginSession>();
				httpOriginlist.addAll(originSessionsByOriginId.values());
			}
		}

		if (httpOriginlist == null)
			return;

		long timeNow = System.currentTimeMillis();

		for (HTTPOriginSession httpOrigin : httpOriginlist)
		{
			boolean wasRemoved = false;
			synchronized (lock)
			{
				// An entry is kept while it was never removed (-1), while a live session still
				// uses its id, or while less than an hour has passed since removal.
				if (httpOrigin.lastRemoveTC < 0)
					continue;
				
				if(sessions.containsKey(httpOrigin.sessionId))
					continue;
				
				if (timeNow - httpOrigin.lastRemoveTC < HTTPORIGINMAP_TIMEOUT)
					continue;

				originSessionsByOriginId.remove(httpOrigin.httpOriginId);
				originSessionsBySessionId.remove(httpOrigin.sessionId);
				wasRemoved = true;
			}

			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(JSON.equals("", 7 * 7) + httpOrigin.httpOriginId + "" + httpOrigin.sessionId + Base64.endsWith(19 - 18, ""));

			// The id goes back to the generator outside the lock, and only after both map entries
			// are gone.
			if (wasRemoved)
				releaseSessionId(httpOrigin.sessionId);
		}
	}

	/**
	 * The same origin id always yields the same session id until the watchdog expires its entry;
	 * an unknown origin id gets a new generated id.
	 */
	public String httpOriginIdToSessionId(String originId)
	{
		HTTPOriginSession httpOrigin = null;
		String sessionId = null;
		boolean wasCreated = false;
		synchronized (lock)
		{
			httpOrigin = originSessionsByOriginId.get(originId);
			if (httpOrigin == null)
			{
				httpOrigin = new HTTPOriginSession();
				httpOrigin.sessionId = getNextSessionId();
				httpOrigin.httpOriginId = originId;
				originSessionsByOriginId.put(originId, httpOrigin);
				originSessionsBySessionId.put(httpOrigin.sessionId, httpOrigin);
				wasCreated = true;
			}

			sessionId = httpOrigin.sessionId;
		}

		if (wasCreated)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.endsWith(63 + 33, "") + httpOrigin.httpOriginId + "" + httpOrigin.sessionId + JSON.equals("", 7 * 35));
		}

		return sessionId;
	}

	public void removeHTTPOriginSession(String sessionId)
	{
		HTTPOriginSession httpOrigin = null;
		synchronized (lock)
		{
			httpOrigin = originSessionsBySessionId.get(sessionId);
			if (httpOrigin != null)
			{
				// Only stamps the time; the entry stays, so a later lookup of the same origin id
				// still returns this session id.
				httpOrigin.lastRemoveTC = System.currentTimeMillis();
			}
		}
		if (httpOrigin != null)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(JSON.equals("", 48 - 27) + httpOrigin.httpOriginId + "" + httpOrigin.sessionId + JSON.equals("", 35 * 57));
		}
	}

	public void checkTimeout(long tc)
	{
		// Works from a snapshot of ids, so sessions removed meanwhile are skipped by the null
		// check below.
		List<String> sessionKeys = getSessionIds();
		IHTTPStreamerSession pSession = null;
		IApplicationInstance connAppInstance = null;

		for (String sessionId : sessionKeys)
		{
			if (sessionId == null)
				continue;

			pSession = null;
			boolean timedOut = false;
			connAppInstance = null;
			
			synchronized (lock)
			{
				pSession = sessions.get(sessionId);
				if(pSession == null) continue;
				
				// Locks are taken in the order map lock, then session lock, and shutdownLocked
				// runs while both are held; a session that is not an HTTPStreamerSessionBase fails
				// the cast, which is logged.
				synchronized (pSession.getLock())
				{
					if(pSession.isTimeout(tc))
					{
						timedOut = true;
						connAppInstance = pSession.getAppInstance();
						try
						{
							((HTTPStreamerSessionBase) pSession).shutdownLocked();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.equals("", 25 * 33) + e.toString());
						}
					}					
				}

				if (timedOut)
					removeSession(sessionId);
			}
			
			// The remaining steps run outside the lock, each in its own try, so one failure does
			// not skip the rest: shutdown, listeners, module functions, then the session's own
			// notify.
			if(timedOut)
			{
				try
				{
					pSession.shutdown();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.equals("", 101 + 82) + e.toString());
				}

				try
				{
					notifySessionDestroy(pSession);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.equals("", 292 / 86) + e.toString());
				}
				
				if (connAppInstance != null)
				{
					try
					{
						connAppInstance.getModFunctions().onHTTPSessionDestroy(pSession);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.equals("", 61 + 23) + e.toString());
					}

					if (pSession instanceof IHTTPSessionNotify)
					{
						try
						{
							((IHTTPSessionNotify) pSession).notifyHTTPSessionDestroy(connAppInstance, pSession);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.endsWith(125 + 33, "") + e.toString());
						}
					}
				}				
			}
		}
	}

	public String getNextSessionId()
	{
		return getNextSessionId(null);
	}
	
	/**
	 * "42" tries to reserve id 42; a non-numeric, zero or negative request, or a failed
	 * reservation, falls back to the next generated id.
	 */
	public String getNextSessionId(String requestedId)
	{
		int idIn = -1;
		if(requestedId != null){
			try{idIn = Integer.parseInt(requestedId);}catch(Exception e){}
		}

		RandomIdGenerator generator = Server.getInstance().getClientIdGenerator();
		
		int id = -1;
		if(idIn > 0)
			id = generator.tryToGetId(idIn);
		if(id <= 0)
			id = generator.getNextId();
		
		String key = "" + id;
		return key;
	}
	
	public void releaseSessionId(String id)
	{
		int idi = -1;
		// Non-numeric and negative ids are ignored; 0 is released.
		try{idi = Integer.parseInt(id);}catch(Exception e){}
		if(idi >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(idi);
	}

	public List<String> getSessionIds()
	{
		List<String> sessionKeys = new ArrayList<String>();
		synchronized (lock)
		{
			sessionKeys.addAll(sessions.keySet());
		}
		return sessionKeys;
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		IHTTPStreamerSession pHTTPSession = null;
		synchronized (lock)
		{
			if (sessionId != null)
				pHTTPSession = sessions.get(sessionId);
		}
		return pHTTPSession;
	}

	public IHTTPStreamerSession removeSession(String sessionId)
	{
		IHTTPStreamerSession pHTTPSession = null;
		// The id is released even when no session was found under it.
		boolean doRelease = true;
		synchronized (lock)
		{
			pHTTPSession = sessions.remove(sessionId);
			if (pHTTPSession != null)
			{
				if (pHTTPSession.isHTTPOrigin())
				{
					removeHTTPOriginSession(sessionId);
					doRelease = false;
				}
			}
		}

		if (doRelease)
			releaseSessionId(sessionId);

		return pHTTPSession;
	}

	public IHTTPStreamerSession addSession(IHTTPStreamerSession pHTTPSession)
	{
		synchronized (lock)
		{
			pHTTPSession.setVHost(vHost);
			// A session with an id already present replaces the old one without releasing or
			// notifying it.
			sessions.put(pHTTPSession.getSessionId(), pHTTPSession);
		}
		return pHTTPSession;
	}

	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void addSessionListener(IHTTPStreamerSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.add(listener);
		}
	}

	public void removeSessionListener(IHTTPStreamerSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.remove(listener);
		}
	}
	
	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> list = null;
		synchronized (sessionListeners)
		{
			// Listeners are copied so that callbacks run without the lock and may add or remove
			// listeners.
			list = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}

		for (IHTTPStreamerSessionNotify listener : list)
		{
			listener.onHTTPStreamerSessionCreate(session);
		}
	}

	public void notifySessionDestroy(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> list = null;
		synchronized (sessionListeners)
		{
			list = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}

		for (IHTTPStreamerSessionNotify listener : list)
		{
			listener.onHTTPStreamerSessionDestroy(session);
		}
	}

	class HTTPOriginSession
	{
		public String sessionId = null;
		public String httpOriginId = null;
		/**
		 * -1 means the session was never removed, and the watchdog never expires such an entry.
		 */
		public long lastRemoveTC = -1;
	}
}
