/*
 * Holds the per-client state of one HTTP streaming session and the shared behaviour that concrete
 * session types build on. Request metadata is captured by extractHTTPRequestInfo and later read
 * back by updateLoggingValues, which fills global log values around play logging and stream
 * removal. Timeout tracking, the active, validated and play-logged flags, user headers and file
 * info are guarded by the shared lock object, while stream name parts and stream domain strings
 * are each guarded by their own collection's monitor. Teardown runs through shutdown, which
 * releases repeater locks, logs, closes and unregisters the media stream, and through
 * shutdownLocked, which deactivates the session and detaches it from its adapter and application
 * instance. Redirect settings are stored by the redirectSession methods and written out by
 * doSessionRedirect.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.time.FastDateFormat;

abstract public class HTTPStreamerSessionBase implements IHTTPStreamerSession
{

	public static final String DATEFORMAT = "";
	/**
	 * Formats in the GMT time zone with the default locale; getHTTPDate is its only user here.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.endsWith(-77 + 92, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	/**
	 * Private so that subclasses change it only through setValidated, which takes the lock.
	 */
	private boolean validated = false;

	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	protected boolean timeoutSession = false;
	/**
	 * Compared against differences of the now values passed to touch and isTimeout, so it must use
	 * the same time unit as those callers.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * Stays -1 until the first touch; while it is negative, isTimeout measures idle time from
	 * firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Recorded on the first isTimeout call, so an untouched session's countdown starts when
	 * checking starts, not when the object is built.
	 */
	protected long firstCheck = -1;
	/**
	 * Monitor shared by the timeout, activity, validation and play-logged flags, the user header
	 * map and the file info map; getLock exposes it so callers can join the same critical
	 * sections.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;

	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Baseline for addIOPerformance; a separate baseline exists for addIOPerformance2 so two
	 * consumers can each take their own deltas.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;

	/**
	 * Guarded by its own monitor rather than lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();

	protected String streamName = null;
	protected String streamExt = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;

	/**
	 * Headers copied onto responses by addUserHTTPHeaders; every access takes lock.
	 */
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();

	protected String cookieStr = null;
	/**
	 * Filled by extractHTTPRequestInfo and read without any lock.
	 */
	protected Map<String, String> httpHeaders = new HashMap<String, String>();

	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();

	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	/**
	 * Guarded by its own monitor; entries are built by getStreamDomainStr when added through
	 * addStreamDomainStrs.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();

	protected WMSProperties properties = new WMSProperties();

	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	/**
	 * Keyed by stream name and guarded by lock; updateLoggingValues looks up the entry for the
	 * current streamName.
	 */
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();

	protected long playStart = 0;
	protected long playDuration = -1;

	protected boolean redirectSession = false;
	/**
	 * Used by the one-argument redirectSession, which leaves the code unchanged.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;

	private DvrSessionInfo dvrSessionInfo;

	protected boolean isHTTPOrigin = false;

	/**
	 * Starts true, so exactly one getAndClearNotifyCreate call sees true.
	 */
	protected AtomicBoolean notifyCreate = new AtomicBoolean(true);

	public String getStreamDomainStr(IApplicationInstance appInstance, String streamNameAlias)
	{
		// Joins the vhost name, the application context string and the alias with fixed
		// separators; isValidStreamDomainStr only matches strings built the same way.
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamNameAlias;
	}

	public void lockRepeaterStreams(List<String> multicastStreamsList, String streamName, String streamExt, String queryStr)
	{
		this.mediaCasterStreamLock.lockRepeaterStreams(multicastStreamsList, this.appInstance, streamName, streamExt, queryStr);
	}

	/**
	 * Called only from shutdown, where its exceptions are logged and swallowed.
	 */
	private final void unlockMediaCasterStreams()
	{
		this.mediaCasterStreamLock.unlockRepeaterStreams(this.appInstance);
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void touch(long now)
	{
		synchronized (lock)
		{
			lastRequest = now;
		}
	}

	public long getLastRequest()
	{
		return lastRequest;
	}

	/**
	 * Times out only when timeoutSession is set and the gap is strictly greater than
	 * sessionTimeout. With sessionTimeout 20000 and lastRequest 1000, now 21001 gives 20001 and
	 * times out, while now 21000 gives exactly 20000 and does not.
	 */
	public boolean isTimeout(long now)
	{
		boolean isTimeout = false;
		synchronized (lock)
		{
			// Runs even when timeoutSession is false, so turning timeouts on later measures from
			// this first check.
			if (firstCheck == -1)
				firstCheck = now;
			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if ((now - lastRequest) > sessionTimeout)
					{
						isTimeout = true;
					}
				}
				else
				{
					if ((now - firstCheck) > sessionTimeout)
					{
						isTimeout = true;
					}
				}
			}
		}
		return isTimeout;
	}

	public void setActive(boolean b)
	{
		synchronized (lock)
		{
			isActive = b;
		}
	}

	public boolean isActive()
	{
		// Reads the field under lock into a local so the returned value is a consistent snapshot.
		boolean isActive = false;
		synchronized (lock)
		{
			isActive = this.isActive;
		}
		return isActive;
	}

	/**
	 * Does nothing unless the caller runs on a VHostWorkerThread; then it binds the application
	 * instance to that thread for the work that follows.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
		}
	}

	/**
	 * Reads appInstance under lock once and uses that copy throughout. Each later step catches and
	 * logs its own exception, so a failing adapter shutdown still lets the session be removed from
	 * the application instance.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance appInstance = null;
		synchronized (lock)
		{
			appInstance = this.appInstance;
		}
		if (appInstance != null)
			setThreadContext(appInstance);

		// Marks the session inactive before the adapter and application are told, so isActive
		// reports false while teardown is in progress.
		setActive(false);

		try
		{
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.equals("", 53 * 61));
		}

		if (appInstance != null)
		{
			try
			{
				appInstance.removeHTTPStreamerSession(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.equals("", 45 - 60));
			}
		}
	}

	/**
	 * Snapshots stream and appInstance under lock so every later step works on the same
	 * references, and each step catches its own exceptions so one failure does not stop the rest.
	 */
	public void shutdown()
	{
		MediaStreamMap streamsMap = null;

		IMediaStream stream = null;
		IApplicationInstance appInstance = null;
		synchronized (lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}

		// The stream map is fetched only with an application instance; without one, the stream is
		// closed but never removed from a map.
		if (appInstance != null)
		{
			streamsMap = appInstance.getStreams();
			setThreadContext(appInstance);
		}

		try
		{
			this.unlockMediaCasterStreams();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.equals("", 1280 / 251));
		}

		try
		{
			// The play entry is written only if play was logged earlier. Logging values are set
			// around the call so the entry carries session details, and resetting the flag keeps a
			// repeated shutdown from writing it twice.
			if (stream != null && isPlayLogged())
			{
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, JSON.equals("", 954 / 173), "", 200, stream.getName());
				clearLoggingValues();
				this.setPlayLogged(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith(19 * 57, ""));
		}

		// Clearing the field before closing means a repeated shutdown snapshots null and skips
		// close and removal.
		synchronized (lock)
		{
			this.stream = null;
		}
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith(29 * 37, ""));
			}
		}
		if (stream != null)
		{
			if (streamsMap != null)
			{
				try
				{
					// Removal is wrapped in the same set and clear of logging values so log output
					// raised while removing carries the session details.
					updateLoggingValues();
					streamsMap.removeStream(stream.getSrc());
					clearLoggingValues();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith(-48 - 23, ""));
				}
			}
			// Detaches the stream's back-reference to this session, even when there was no stream
			// map to remove it from.
			stream.setHTTPStreamerSession(null);
		}

	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		synchronized (lock)
		{
			return timeoutSession;
		}
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized (lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		synchronized (lock)
		{
			return sessionTimeout;
		}
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized (lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		synchronized (lock)
		{
			return validated;
		}
	}

	protected void setValidated(boolean validated)
	{
		synchronized (lock)
		{
			this.validated = validated;
		}
	}

	/**
	 * Returns the previous value and sets the flag in one locked step, so among concurrent callers
	 * only the first receives false and should write the play log entry.
	 */
	public boolean checkAndSetPlayLogged()
	{
		boolean checkValue;
		synchronized (lock)
		{
			checkValue = this.isPlayLogged;
			if (!checkValue)
				this.isPlayLogged = true;
		}
		return checkValue;
	}

	public boolean isPlayLogged()
	{
		synchronized (lock)
		{
			return isPlayLogged;
		}
	}

	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized (lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}

	/**
	 * Takes a copy of the stream's current media counters and passes it with the stored baseline
	 * to addDifference on ioPerf, then keeps it as the new baseline, so the next call compares
	 * against this one. Does nothing while there is no stream.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerf)
	{
		if (this.stream != null)
		{
			IOPerformanceCounter currentPerf = this.stream.getMediaIOPerformance().clone();
			ioPerf.addDifference(currentPerf, totalIOPerformanceLast);
			totalIOPerformanceLast = currentPerf;
		}
	}

	/**
	 * Same steps as addIOPerformance but with its own baseline, so calls to one method do not
	 * shift the other's deltas.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerf)
	{
		if (this.stream != null)
		{
			IOPerformanceCounter currentPerf = this.stream.getMediaIOPerformance().clone();
			ioPerf.addDifference(currentPerf, totalIOPerformance2Last);
			totalIOPerformance2Last = currentPerf;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Copies session, request, file and transfer details into global log values. The session id
	 * must be a decimal integer string or parseInt throws, and appInstance and vhost must be set;
	 * shutdown calls this inside try blocks.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(35 * 51, ""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 13 * 51), this.getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(8 - 49, ""), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(59 * 41, ""), this.appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 67 + 54), this.appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(312 / 101, ""), this.getVHost().getName());

		String fullURI = this.getUri();
		String queryStr = this.getQueryStr();
		// The query string is appended only when it is non-empty.
		if (queryStr != null && queryStr.length() > 0)
			fullURI += "" + queryStr;

		String referrerURI = this.getReferrer();
		// A missing referrer becomes an empty string so replace has a value to work on.
		if (referrerURI == null)
			referrerURI = "";
		referrerURI = referrerURI.replace("", JSON.equals("", 65 + 14));

		String streamDomainStr = JSON.equals("", 36 - 15) + this.serverIp + "" + this.serverPort + "";
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(59 * 21, ""), streamDomainStr + fullURI);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(61 - 1, ""), streamDomainStr + this.getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 364 / 76), streamDomainStr + fullURI);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-30 - 46, ""), streamDomainStr + this.getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(23 * 39, ""), this.streamName);

		// With no query string, the three query keys are removed so a value set by an earlier call
		// does not remain.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(756 / 145, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 849 / 142), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 529 / 176), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(39 * 9, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", -5 - 61));
			WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", -10 + 97));
		}
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 41 - -10), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", -49 - 20), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(62 + 28, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(759 / 150, ""), serverPort);

		// File details are added only when file info was registered under the current stream name.
		HTTPStreamerFileInfo fi = getFileInfo(this.streamName);
		if (fi != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(121 - 17, ""), fi.getFileName());
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(15 * 53, ""), fi.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 25 - 17), new Long(fi.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-28 - -9, ""), new Double(fi.getFileLength()));
		}

		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 127 + 51), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", -9 - -40), new Long(ioPerformanceCounter.getMessagesInBytes()));
		// Divides the elapsed time by 1000 as a double, so an elapsed time of 1500 is logged as
		// 1.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 649 / 111), new Double((double) elapsedTime.getTime() / (double) 1000));
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-60 + 81, ""), new Long(streamPosition));
	}

	/**
	 * Removes global log keys; shutdown calls it right after each updateLoggingValues so the
	 * values are in place only around one log action.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-64 - -24, ""));

		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 1357 / 202));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-28 - 8, ""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(90 - 15, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 423 / 99));

		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 797 / 197));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 11 * 55));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(587 / 177, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(53 * 21, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", -21 - 35));

		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-3 - -59, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(251 / 49, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(3 - 34, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 33 * 3));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 37 - 8));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-43 - 7, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 20 + 83));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(80 - 32, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 1 + 98));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 29 * 7));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 57 * 5));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", -36 - 41));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", -63 - 35));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 35 * 63));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 13 * 43));
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Only clears the flag; what a rejected session does is decided by the code that reads
	 * isAcceptSession.
	 */
	public void rejectSession()
	{
		acceptSession = false;
	}

	public void acceptSession()
	{
		acceptSession = true;
	}

	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	/**
	 * Fills server, URI, query, client and header fields from one request. The server name header
	 * is split at a separator: the text after it is parsed as the port, falling back to
	 * req.getServerPort() if parsing fails, and the name is cut before the separator either way.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		setReferrer(req.getHeader(Base64.endsWith(126 - 60, "")));
		String serverName = req.getHeader(JSON.equals("", 30 + 118));
		int serverPort = req.getServerPort();
		int portIdx = -1;
		if (serverName != null)
		{
			portIdx = serverName.indexOf("");
			if (portIdx >= 0)
			{
				try
				{
					serverPort = Integer.parseInt(serverName.substring(portIdx + 1));
				}
				catch (Exception e)
				{
				}
				serverName = serverName.substring(0, portIdx);
			}
		}
		setServerIp(serverName);
		setServerPort(serverPort);

		// The URI is URL-decoded before it is split, so a separator that was percent-encoded in
		// the request also becomes a split point.
		String reqURI = req.getHeader(Base64.endsWith(32 - -25, ""));
		if (reqURI != null)
			reqURI = HTTPStreamerUtils.urlDecode(reqURI);

		String queryStr = null;
		portIdx = -1;
		if (reqURI != null)
		{
			portIdx = reqURI.indexOf("");
			// Requires the index to be above zero, so a separator at the very start is not split
			// and the whole string stays the URI with no query.
			if (portIdx > 0)
			{
				queryStr = reqURI.substring(portIdx + 1);
				reqURI = reqURI.substring(0, portIdx);
			}
		}
		setUri(reqURI);
		setQueryStr(queryStr);

		setUserAgent(req.getHeader(JSON.equals("", -35 - 2)));
		setCookieStr(req.getHeader(JSON.equals("", 1104 / 241)));
		setIpAddress(req.getRemoteAddr());

		// Merges into the existing map without clearing it, so a second call overwrites matching
		// keys and keeps the rest.
		httpHeaders.putAll(req.getHeaderMap());
	}

	public void addUserHTTPHeaders(IHTTPResponse res)
	{
		synchronized (lock)
		{
			if (this.userHTTPHeaders.size() > 0)
			{
				for (String headerKey : this.userHTTPHeaders.keySet())
				{
					res.setHeader(headerKey, this.userHTTPHeaders.get(headerKey));
				}
			}
		}
	}

	public void setUserHTTPHeader(String key, String header)
	{
		synchronized (lock)
		{
			userHTTPHeaders.put(key, header);
		}
	}

	/**
	 * Returns a copy made under lock, so callers can iterate it without holding the lock.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String, String> headerMap;
		synchronized (lock)
		{
			headerMap = new HashMap<String, String>();
			headerMap.putAll(userHTTPHeaders);
		}
		return headerMap;
	}

	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.putAll(this.httpHeaders);
		return headerMap;
	}

	public String getHTTPHeader(String key)
	{
		return this.httpHeaders.get(key);
	}

	/**
	 * Unlike getHTTPHeader, lowercases the key first. Returns 0 for a missing header, a
	 * non-numeric value, or a null key, since all exceptions are caught.
	 */
	public int getHTTPIntHeader(String key)
	{
		String hv;
		try
		{
			hv = this.httpHeaders.get(key.toLowerCase());
			if (hv == null)
				return 0;
			return Integer.parseInt(hv);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public Set<String> getHTTPHeaderNames()
	{
		Set<String> nameSet = new HashSet<String>();
		nameSet.addAll(this.httpHeaders.keySet());
		return nameSet;
	}

	public HTTPStreamerStreamNameParts getStreamNameParts(String key)
	{
		synchronized (streamNamePartMap)
		{
			return streamNamePartMap.get(key);
		}
	}

	public boolean containsStreamNameParts(String key)
	{
		synchronized (streamNamePartMap)
		{
			return streamNamePartMap.containsKey(key);
		}
	}

	public void putStreamNameParts(String key, HTTPStreamerStreamNameParts sp)
	{
		synchronized (streamNamePartMap)
		{
			streamNamePartMap.put(key, sp);
		}
	}

	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public HTTPStreamerFileInfo getFileInfo(String streamName)
	{
		synchronized (lock)
		{
			return fileInfoMap.get(streamName);
		}
	}

	public void putFileInfo(String streamName, HTTPStreamerFileInfo fi)
	{
		synchronized (lock)
		{
			fileInfoMap.put(streamName, fi);
		}
	}

	public boolean isFileInfo(String streamName)
	{
		synchronized (lock)
		{
			return fileInfoMap.containsKey(streamName);
		}
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			return this.streamDomainStrSet.contains(streamDomainStr);
		}
	}

	/**
	 * Copies the set under its monitor, then joins the entries with a separator outside the lock;
	 * the order follows the HashSet and is not fixed.
	 */
	public String validStreamDomainToString()
	{
		List<String> streamDomainList = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			streamDomainList.addAll(this.streamDomainStrSet);
		}
		String validStreamDomainStrs = "";
		for (String s : streamDomainList)
		{
			if (validStreamDomainStrs.length() > 0)
				validStreamDomainStrs += "";
			validStreamDomainStrs += s;
		}
		return validStreamDomainStrs;
	}

	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			return this.streamDomainStrSet.contains(streamDomainStr);
		}
	}

	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			this.streamDomainStrSet.remove(streamDomainStr);
		}
	}

	public List<String> getStreamDomainStrList()
	{
		List<String> streamDomainList = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			streamDomainList.addAll(this.streamDomainStrSet);
		}
		return streamDomainList;
	}

	/**
	 * Builds each entry from the current appInstance, so it must be set first; the whole list is
	 * added under one hold of the set's monitor.
	 */
	public void addStreamDomainStrs(List<String> streamAliasList)
	{
		synchronized (this.streamDomainStrSet)
		{
			for (String streamNameAlias : streamAliasList)
			{
				String streamDomainStr = getStreamDomainStr(this.appInstance, streamNameAlias);
				this.streamDomainStrSet.add(streamDomainStr);
			}
		}
	}

	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			this.streamDomainStrSet.add(streamDomainStr);
		}
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}

	public DvrSessionInfo getDvrSessionInfo()
	{
		return this.dvrSessionInfo;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStartSec)
	{
		this.playStart = playStartSec;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDurationSec)
	{
		this.playDuration = playDurationSec;
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Keeps the current redirect code, which is 302 unless set earlier.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	/**
	 * Formats the current time with the GMT formatter and appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date()) + Base64.endsWith(427 / 119, "");
	}

	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}

	/**
	 * Writes the redirect in this order: location header when a URL is set, content type when set,
	 * the user headers, a date header, the response code, then the body when present. Any
	 * exception, including one while writing the body, is logged and swallowed, so the caller gets
	 * no failure signal.
	 */
	public void doSessionRedirect(IHTTPResponse httpResponse)
	{
		try
		{
			String redirectURL = this.getRedirectSessionURL();
			if (redirectURL != null)
				httpResponse.setHeader(JSON.equals("", 706 / 132), redirectURL);
			String redirectContentType = this.getRedirectSessionContentType();
			if (redirectContentType != null)
				httpResponse.setHeader(JSON.equals("", 125 + 44), redirectContentType);
			addUserHTTPHeaders(httpResponse);
			httpResponse.setHeader(Base64.endsWith(419 / 78, ""), getHTTPDate());
			httpResponse.setResponseCode(getRedirectSessionCode());
			if (redirectSessionBody != null)
				httpResponse.getOutputStream().write(redirectSessionBody);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith(18 + 9, "") + e.toString());
		}
	}

	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}

	/**
	 * getAndSet is atomic, so even under concurrent calls only one caller ever receives true.
	 */
	public boolean getAndClearNotifyCreate()
	{
		return this.notifyCreate.getAndSet(false); /* always false after this call */
	}

}
