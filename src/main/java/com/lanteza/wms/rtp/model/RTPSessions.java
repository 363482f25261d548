/*
 * Keeps one virtual host's RTP sessions in a map keyed by session id, with numeric ids taken from
 * and returned to the server's client id generator. addSession ties each session to this vhost,
 * and removal always returns the id to the generator. Listener notifications run on a copy of the
 * listener list, so the lock is not held while listeners run. The variants that take an
 * application instance notify the listeners and then the application's module functions, each in
 * its own try block, so a failure in one does not stop the other.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String,RTPSession> sessions = new HashMap<String,RTPSession>();
	private IVHost vHost = null;
	
	private List<IRTPSessionNotify> sessionNotifiers = new ArrayList<IRTPSessionNotify>(); 
	
	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	/**
	 * The id is the generator's integer as a decimal string, which releaseSessionId parses back.
	 */
	public String getNextSessionId()
	{
		return Server.getInstance().getClientIdGenerator().getNextId()+"";
	}
	
	/**
	 * Returns a copy, so callers can iterate while sessions are added or removed.
	 */
	public List<String> getSessionIds()
	{
		List<String> list = new ArrayList<String>();
		synchronized(sessions)
		{
			list.addAll(sessions.keySet());
		}
		return list;
		
	}
	
	/**
	 * Non-numeric or negative ids are ignored: "42" releases 42, "abc" releases nothing.
	 */
	public void releaseSessionId(String sessionId)
	{
		int id = -1;
		
		try
		{
			id = Integer.parseInt(sessionId);
		}
		catch(Exception e)
		{}
		
		if(id>=0)
			Server.getInstance().getClientIdGenerator().releaseId(id);
	}
	
	public RTPSession getSession(String sessionId)
	{
		RTPSession result = null;
		
		synchronized(sessions)
		{
			result = sessions.get(sessionId);
		}
		return result;
	}
	
	public RTPSession removeSession(String sessionId)
	{
		RTPSession result = null;
		
		synchronized(sessions)
		{
			result = sessions.remove(sessionId);
		}
		
		// Runs outside the lock whether or not a session was stored under the id.
		releaseSessionId(sessionId);
		
		return result;
	}

	public RTPSession removeSession(RTPSession session)
	{
		RTPSession result = null;
		
		synchronized(sessions)
		{
			result = sessions.remove(session.getSessionId());
		}
		
		releaseSessionId(session.getSessionId());
		
		return result;
	}	
	
	/**
	 * A session whose id is already present replaces the earlier entry.
	 */
	public RTPSession addSession(RTPSession session)
	{
		synchronized(sessions)
		{
			session.setVHost(vHost);
			sessions.put(session.getSessionId(),session);
		}
		return session;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	/*
	 * Notify
	 */

	public void addSessionListener(IRTPSessionNotify notify)
	{
		synchronized(sessionNotifiers)
		{
			sessionNotifiers.add(notify);
		}
	}

	public void removeSessionListener(IRTPSessionNotify notify)
	{
		synchronized(sessionNotifiers)
		{
			sessionNotifiers.remove(notify);
		}
	}

	public void notifySessionCreate(IApplicationInstance appInstance,RTPSession rtpSession) 
	{
		try
		{
			notifySessionCreate(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.equals("", 35*31)+e.toString());
		}
		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.equals("", 117-67)+e.toString());
		}
	}
	
	public void notifySessionDestroy(IApplicationInstance appInstance,RTPSession rtpSession) 
	{
		try
		{
			notifySessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.equals("", -44 - -62)+e.toString());
		}
		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.equals("", 38-62)+e.toString());
		}
	}

	public void notifySessionCreate(RTPSession rtpSession)
	{
		List<IRTPSessionNotify> list = null;
		synchronized(sessionNotifiers)
		{
			list = new ArrayList<IRTPSessionNotify>(sessionNotifiers);
		}

		// An exception from one listener ends the loop, so later listeners are skipped; the
		// application-instance variant catches and logs it.
		for(IRTPSessionNotify _notify : list)
			_notify.onRTPSessionCreate(rtpSession);
	}
	
	public void notifySessionDestroy(RTPSession rtpSession)
	{
		List<IRTPSessionNotify> list = null;
		synchronized(sessionNotifiers)
		{
			list = new ArrayList<IRTPSessionNotify>(sessionNotifiers);
		}

		// Same as creation: a throwing listener stops the remaining ones.
		for(IRTPSessionNotify _notify : list)
			_notify.onRTPSessionDestroy(rtpSession);
	}
}
