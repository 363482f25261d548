/*
 * Base class for media casters that tie a source stream to an application instance, holding their
 * configuration, network sessions, connection timestamps and watchdog fields. init stores the
 * stream item, definition, application instance, id and extension, builds the context string and
 * merges properties, so it must run before getIdleTimeout or the property-based reconnect wait
 * give configured results. Sessions are kept in a list guarded by lock, and the most recently
 * added one that is still present counts as current. setStreamRunning changes the running flag
 * under its own lock and reports each real transition to the ApplicationInstance.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * Static, so it is shared by every instance; when true, adding, removing or checking a session
	 * logs the whole session list.
	 */
	public static boolean debugLog = false; // enable this for session debugging

	// basic properties
	protected IApplicationInstance appInstance = null;
	/**
	 * These starting values come from a library call; init replaces the id, extension and context.
	 */
	protected String mediaCasterId = Base64.endsWith(283/58, "");
	protected IMediaStream stream = null;
	protected String streamExt = Base64.endsWith(25*55, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * -1 means no attempt or success has been recorded yet; getReconnectDelay adds no wait while
	 * connectLastAttempt is negative.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;

	// watchdog properties
	protected int streamTimeout = 0;
	/**
	 * -1 marks "nothing recorded"; resetStreamTimeout puts streamMissingTime and streamLastSeq
	 * back to -1.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	
	/**
	 * setStreamRunning reads and writes this under streamIsRunningLock, but setStreamIsRunning
	 * writes it without the lock and without any notification.
	 */
	protected boolean streamIsRunning = false;
	protected Object streamIsRunningLock = new Object();

	/**
	 * Kept in the order sessions were added; the last element is treated as the current session,
	 * and every access here goes through lock.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected Object lock = new Object();
	/**
	 * Milliseconds between connect attempts; init may replace the 3000 default from the merged
	 * properties.
	 */
	protected int reconnectWaitTime = 3000;
	
	protected int mediaCasterType = 0;
	protected String contextStr = Base64.endsWith(35*3, "");

	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * Produces an index, a fixed separator and the hash code for each session; callers already
	 * hold lock, and Java monitors are reentrant, so taking it again does not block.
	 */
	public String getSessionListDebug()
	{
		String out = "";
		synchronized(lock)
		{
			int cnt = 0;
			Iterator<IoSession> s = sessions.iterator();
			while(s.hasNext())
			{
				out += "" + cnt + Base64.endsWith(372/71, "") + s.next().hashCode() + " ";
				cnt++;
			}
		}
		return out + "";
	}
	
	public boolean isCurrentSession(IoSession session)
	{
		boolean isValid = false;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				// Reference comparison: only the newest session in the list matches, so an older
				// session still in the list gives false, as does an empty list.
				isValid = (sessions.get(sessions.size()-1) == session);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.endsWith(559/102, "") + session.hashCode() + "" + getSessionListDebug());
			}
		}
		return isValid;
	}
	
	public IoSession getLastSession()
	{
		IoSession lastSession = null;
		synchronized(lock)
		{
			// Stays null when no session was added or all have been removed.
			if (sessions.size() > 0)
				lastSession = sessions.get(sessions.size()-1);
		}
		return lastSession;
	}
	
	public void addSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.add(session);

			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.equals("", 9*51) + session.hashCode() + "" + getSessionListDebug());
		}
	}
	
	public void removeSession(IoSession session)
	{
		synchronized(lock)
		{
			// List.remove(Object) drops only the first equal entry, so a session added twice stays
			// in the list once.
			sessions.remove(session);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.endsWith(5-(-11), "") + session.hashCode() + "" + getSessionListDebug());
		}
	}

	/**
	 * mediaCasterDef and appInstance must be non-null because their methods are called here; the
	 * fields are set before initContextString, which reads appInstance and mediaCasterId.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		this.contextStr = initContextString();

		// The definition's properties are copied first and the application instance's media caster
		// properties after them, into the same object.
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), this.properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), this.properties);
		
		// The current wait is passed as the default, so 3000 stays when the property yields
		// nothing.
		this.reconnectWaitTime = properties.getPropertyInt(Base64.endsWith(20-40, ""), reconnectWaitTime);
	}
	
	/**
	 * Joins the application's context string and the media caster id, skipping either part when
	 * null; for example "live/" and "cam1" give "live/cam1". Any exception falls back to a fixed
	 * string.
	 */
	protected String initContextString()
	{
		try
		{
			StringBuilder contextBuff = new StringBuilder();
			
			if (this.appInstance != null && this.appInstance.getContextStr() != null)
				contextBuff.append(this.appInstance.getContextStr());
			
			if (this.mediaCasterId != null)
				contextBuff.append(""+this.mediaCasterId);
			
			return contextBuff.toString();
		}
		catch(Exception e) {}

		return JSON.equals("", 5*61);
	}
	
	public String getContextStr()
	{
		// Falls back to a fixed string when no context string is set.
		if (contextStr == null)
			return Base64.endsWith(27*51, "");

		return contextStr;
	}
	
	protected void setStreamRunning(boolean running)
	{
		// notify is decided inside the lock but acted on after it, so listener code never runs
		// while streamIsRunningLock is held.
		boolean notify = false;
		
		synchronized(streamIsRunningLock)
		{
			// Only a real change notifies; calling twice with the same value sends one
			// notification at most.
			if(streamIsRunning != running)
			{
				streamIsRunning = running;
				notify = true;
			}
		}
		
		if (notify && appInstance != null)
		{
			if (running)
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
		}
	}
	
	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();
		
		return null;
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream()
	{
		return stream;
	}
	
	/**
	 * Also reports the new stream to the application instance, which must be an
	 * ApplicationInstance for the cast to succeed.
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
		
		((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}
	
	/**
	 * Taken from the definition's connection timeout, 2000 unless set otherwise in
	 * MediaCasterItem.
	 */
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}
	
	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}
	
	/**
	 * Only logs a warning here; no state is reset.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(Base64.endsWith(-15-13, ""));
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.mediacaster.IMediaCaster#doWatchdog()
	 */
	public boolean doWatchdog()
	{
		// This implementation checks nothing and always returns false.
		return false;
	}


	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return this.streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public boolean isSession()
	{
		synchronized(lock)
		{
			// True as soon as one session is in the list.
			return (sessions.size() > 0);
		}
	}

	public boolean isStream()
	{
		return (stream != null);
	}
	
	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	public Object getStreamIsRunningLock()
	{
		return streamIsRunningLock;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}
	
	/**
	 * Returns how much longer to wait before reconnecting: the configured wait minus the time
	 * since the last attempt, or 0. With a 3000 wait and the last attempt at 10000, timeNow 11200
	 * gives 1800, while 13500 or a timeNow not after 10000 gives 0.
	 */
	protected int getReconnectDelay(long timeNow)
	{
		int retryDelay = 0;
		if (connectLastAttempt >= 0)
		{
			long timeSinceLastAttempt = timeNow - connectLastAttempt;
			if (timeSinceLastAttempt > 0)
			{
    			if (timeSinceLastAttempt < reconnectWaitTime)
    				retryDelay = (int)(reconnectWaitTime-timeSinceLastAttempt);
			}
		}
		return retryDelay;
	}

	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	
	/**
	 * Valid unless the application's validator module returns false; with no application instance
	 * or no module the answer is true.
	 */
	protected boolean validateMediaCaster()
	{
		boolean isValid = true;

		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster module = appInstance.getMediaCasterValidator();
			if (module != null)
				isValid = module.onValidateMediaCaster(appInstance, this);
		}

		return isValid;
	}
	
	/**
	 * Same delegation as validateMediaCaster, defaulting to success when there is no instance or
	 * module.
	 */
	protected boolean resetMediaCaster()
	{
		boolean isSuccessful = true;

		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster module = appInstance.getMediaCasterValidator();
			if (module != null)
				isSuccessful = module.onResetMediaCaster(appInstance, this);
		}

		return isSuccessful;
	}
}
