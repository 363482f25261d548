/*
 * Base class for HTTP streaming adapters. It holds per-adapter settings that init reads from the
 * streamer item and properties, and it checks request context strings against the configured
 * filters. A request usually goes through three calls in order. getHTTPStreamerAppContext finds
 * the application context while holding the vhost application write lock. getOrCreateSession then
 * finds or registers a session while holding the shared session lock. Finally markSessionValid
 * checks and accepts the connection with the application's connection counter, creates and sets up
 * a clientless play stream, and logs the result after the lock is released. resolveStreamName
 * caches resolved stream names per session, and the DVR helpers pick packetizers, stream versions
 * and stores. The connection helpers build byte arrays from a shared static array, and the private
 * verify methods end the process when a recomputed array does not match.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Setup order matters: setProperties, setHTTPStreamerItem and setVHost must all run before init.
 * init reads the item and the vhost's session registry, and the session methods synchronize on the
 * lock that init stores.
 */
public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	/**
	 * Class used to select the logger for most of the log calls in this class and in QuickFilter.
	 */
	private final static Class<HTTPStreamerAdapterBase> ownerClass = HTTPStreamerAdapterBase.class;

	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	
	//QUERY String Constants
	public static final String QUERYSTR_SESSIONID ="";
	public static final String QUERYSTR_AUDIOONLY="";
	public static final String QUERYSTR_PLAYSTART="";
	public static final String QUERYSTR_PLAYDURATION="";
	public static final String DATEFORMAT="";
	
	/**
	 * setProperties merges into this one instance and never replaces it, so keys set earlier
	 * survive unless a later call overwrites them.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	/**
	 * Filled only by init. While it is empty, canHandle returns false for every context string.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();

	/**
	 * Null until init copies them from the streamer item. isLive, isRepeater and the non-DVR
	 * branch of markSessionValid compare against or assign these names.
	 */
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * The DVR packetizer and repeater names are fixed when the object is built, and init does not
	 * change them.
	 */
	protected String dvrPacketizer = JSON.equals("", 53 + 124);
	protected String dvrRepeater = Base64.endsWith(269 / 70, "");
	/**
	 * A new session gets newSessionTimeout, and it switches to validSessionTimeout once
	 * markSessionValid accepts it. init can override both from properties, keeping these values as
	 * defaults.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;
	
	/**
	 * Copied from the item in init. getHTTPStreamerAppContext returns a context only when the
	 * application instance contains an HTTP streamer with this name.
	 */
	protected String httpStreamerAdapterName = null;
	
	protected String ID = "";
	/**
	 * FastDateFormat instances are immutable and thread-safe, so adapters can share this formatter
	 * across request threads. It formats in the GMT time zone.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(
			JSON.equals("", 175 / 56), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	protected IDvrPlayerAdapter dvrPlayerAdapter;
	/**
	 * Stays at -1 until setSessionProtocol is called. getOrCreateSession turns it into a protocol
	 * name when it builds the HTTP origin id.
	 */
	protected int sessionProtocol = -1;
	protected long lastHTTPOriginLicenseCheck = -1;
	/**
	 * Set in init from the vhost's session registry, so every user of that registry shares this
	 * lock. Synchronizing on it before init has run throws NullPointerException.
	 */
	protected Object httpSessionLock = null;

	/**
	 * These strings become the stream name passed to createStream: the repeater string for
	 * repeater instances and the base string otherwise. Both default to empty and can be
	 * overridden by properties in init.
	 */
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";
	
	public HTTPStreamerAdapterBase()
	{
		super();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Splits the item's request filter string, trims each piece and builds a QuickFilter for each
	 * piece that is still non-empty. For example, a piece made only of spaces trims to length 0
	 * and is dropped. It then copies the packetizer, repeater and adapter names, takes the session
	 * lock, and reads the timeout and stream-type overrides.
	 */
	public void init()
	{
		if(httpStreamerItem != null )
		{
			String requestFilter = httpStreamerItem.getRequestFilter();
			if(requestFilter != null)
			{
				String[] splitFilters = requestFilter.split(JSON.equals("", 61 * 11));
				for(int i = 0; i < splitFilters.length; i++)
				{
					String filter = splitFilters[i].trim();
					
					if(filter.length() > 0)
					{
						filters.add(new QuickFilter(filter));
					}
				}
			}
		}

		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer(); 
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		
		httpStreamerAdapterName = httpStreamerItem.getName();
		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();

		WMSProperties props = getProperties();
		// Each property lookup uses the current field value as its default, so a missing key
		// leaves the timeouts at 3000 and 12000.
		newSessionTimeout = props.getPropertyInt(JSON.equals("", -10 - 5), newSessionTimeout);
		validSessionTimeout = props.getPropertyInt(Base64.endsWith(871 / 144, ""), validSessionTimeout);

		streamTypeBaseStr = props.getPropertyStr(Base64.endsWith(53 * 37, ""), streamTypeBaseStr);
		streamTypeRepeaterStr = props.getPropertyStr(JSON.equals("", 25 * 13), streamTypeRepeaterStr);
	}
	
	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}

	public String getID()
	{
		return ID;
	}

	public void setID(String ID)
	{
		this.ID = ID;
	}

	/**
	 * audioOnly does not affect the result: DVR requests get the DVR packetizer name and all other
	 * requests get null.
	 */
	protected String determineDvrId(boolean isDvr,boolean audioOnly) 
	{
		String dvrId = null;
		if (isDvr) 
			dvrId = dvrPacketizer;
		return dvrId;
	}

	/**
	 * Audio-only takes priority over DVR. For example, (isDvr true, audioOnly true) gives 3,
	 * (true, false) gives 1 and (false, false) gives 2.
	 */
	protected int determineSessionType(boolean isDvr, boolean audioOnly)
	{
		int type=0;
		if(audioOnly) type=3;
			else if(isDvr) type=1;
				else type=2;
		return type;
	}

	/**
	 * Returns false for a null instance. Otherwise both conditions must hold: a DVR packetizer or
	 * DVR repeater is configured, and a query parameter matches one fixed name after upper-casing.
	 * Because of the upper-casing, the parameter's letter case does not matter. origParamMap must
	 * not be null.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> origParamMap)
	{
		if (appInstance == null)
		{
			return false;
		}

		boolean dvrEntryFound = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean dvrRepeaterFound = appInstance.containsLiveStreamPacketizer(dvrRepeater);
		
		boolean queryParamFound = false;
		for (String queryParamName : origParamMap.keySet())
		{
			if (queryParamName.toUpperCase().equals(Base64.endsWith(-31 - 41, "")))
			{
				queryParamFound = true;
				break;
			}
		}

		// DVR playback only when the query asks for it and a DVR packetizer or repeater is configured
		return (queryParamFound && (dvrEntryFound || dvrRepeaterFound));
	}

	/**
	 * Builds a new map and leaves the input untouched. It drops every key whose upper-case form
	 * equals one fixed name. For example, a three-entry map with one such key, in any letter case,
	 * gives a two-entry copy.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> origQueryParamMap)
	{
		Map<String, String> queryParamMapNoDvr = new HashMap<String, String>();

		for (String queryParamName : origQueryParamMap.keySet())
		{
			if (!queryParamName.toUpperCase().equals(JSON.equals("", 38 + 11)))
				queryParamMapNoDvr.put(queryParamName, origQueryParamMap.get(queryParamName));	
		}

		return queryParamMapNoDvr;
	}

	/**
	 * Checks the session's DVR info cache first. On a miss it asks the player adapter, and it
	 * stores the answer back only when both the answer and the session info are non-null. Without
	 * a session, nothing is cached and every call recomputes.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, IHTTPStreamerSession httpStreamerSession, String originalStreamName)
	{
		String dvrStreamVersion = null;

		DvrSessionInfo dvrSessionInfo = null;
		if(httpStreamerSession != null)
			dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();

		if(dvrSessionInfo != null)
			dvrStreamVersion = dvrSessionInfo.getStreamVersionName(originalStreamName, false);

		if (dvrStreamVersion == null)
		{
			dvrStreamVersion = determineDvrStreamVersion(null, dvrStreamManager, originalStreamName);
			
			if(dvrStreamVersion != null && dvrSessionInfo != null)
				dvrSessionInfo.putStreamVersionMapping(originalStreamName, dvrStreamVersion);
		}
		return dvrStreamVersion;
	}
	
	/**
	 * Any exception from the player adapter is logged and the method returns null. When a caller
	 * passes a map and both names are known, the version is also recorded under the original
	 * stream name.
	 */
	protected String determineDvrStreamVersion(Map<String, String> originalStreamToVersionMap, IDvrStreamManager dvrManager, String originalStreamName)
	{
		String dvrStreamVersion = null;
		try
		{
			dvrStreamVersion = dvrPlayerAdapter.determineStreamVersion(dvrManager, originalStreamName);
			
			if (originalStreamName != null && dvrStreamVersion != null && originalStreamToVersionMap != null)
				originalStreamToVersionMap.put(originalStreamName, dvrStreamVersion);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.equals("", 22 - 6), Base64.endsWith(28 - 50, ""), dvrManager.getContextStr(), originalStreamName, e.toString()), e);
		}
		
		return dvrStreamVersion;
	}	
	
	/**
	 * True when the instance has either the live packetizer or the live repeater configured.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean result = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean result2 = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		
		return (result || result2);
	}

	/**
	 * True when either the live repeater or the DVR repeater is configured. markSessionValid uses
	 * this to pick the stream type and to decide whether initStream restarts the player.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(dvrRepeater);
	}
	
	/**
	 * Checks the filters in order and returns on the first match.
	 */
	public boolean canHandle(String contextStr)
	{
		for (QuickFilter filter : filters)
		{
			if (filter.matches(contextStr))
				return true;
		}
		return false;
	}

	/**
	 * Does nothing when the context has no repeater MediaCaster definition. Failures are logged
	 * and not thrown, so callers carry on whether or not the repeat started.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext, String inStreamName )
	{
		try
		{
			MediaCasterItem streamItem = httpStreamerAppContext.getRepeaterMediaCasterDef();
			if (streamItem != null)
				httpStreamerAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(inStreamName,liveStreamPacketizer, liveStreamRepeater, streamItem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.endsWith(227 / 60, "")+ e.toString());
		}

	}

	/**
	 * Same as startLiveStreamRepeat, but acquires the MediaCaster stream with the DVR packetizer
	 * and DVR repeater names.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext, String inStreamName )
	{
		// start dvr live ingestor
		try
		{
			MediaCasterItem streamItem = httpStreamerAppContext.getRepeaterMediaCasterDef();
			if(streamItem!=null){
			httpStreamerAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(inStreamName, dvrPacketizer,
					dvrRepeater, streamItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.equals("", 41 - -15)+ e.toString());
		}	
	}
	
	/**
	 * Takes the next free index from the instance's stream map and gets a stream with no client
	 * attached under that index.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamName)
	{
		MediaStreamMap streams = appInstance.getStreams();
		int streamId = streams.getNextStreamIndex();
		IMediaStream stream = streams.getStreamClientless(streamId, streamName);
		
		return stream;
	}

	/**
	 * Splits any extension from the name, marks the stream open and playing, and assigns the name
	 * with a null group. For repeater streams an existing player is reset, interrupted and then
	 * started, in that order, so playback restarts on the new name.
	 */
	protected void initStream(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamParams, boolean isRepeater)
	{
		String streamGroupName = null;
		String streamExt = null;
		String[] outParamArray = ModuleUtils.decodeStreamExtension(streamName, JSON.equals("", 79 + 70));
		streamName = outParamArray[0];
		streamExt = outParamArray[1];
		
		boolean wantThumb = streamName.indexOf(Base64.endsWith(-24 - -51,"")) >= 0;
		int ext = streamName.indexOf("");
		if (!wantThumb && ext >= 0)
			streamName = streamName.substring(0, ext);
		
		stream.setOpen(true);
		stream.setPlay(true);
		
		stream.setName(streamName, streamGroupName, streamExt, streamParams, 0, -1, 1);
		stream.setIsPlaying(true);

		// restart playback for repeater streams
		IMediaStreamPlay player = stream.getPlayer();
		if (isRepeater && player != null)
		{
			player.reset(true);
			player.interruptPlay();
			player.startPlay();
		}
	}

	/**
	 * Writes each header name and value to standard output, not to the logger.
	 */
	protected void dumpHeaders(IHTTPRequest req)
	{
		for(String headerName : req.getHeaderNames())
		{
			String headerValue = req.getHeader(headerName);
			System.out.println(headerName+""+headerValue);
		}
	}

	// extracts the session id value from a query string
	protected String parseSessionId(String queryString)
	{
		String sessionId = null;
		if (queryString != null && queryString.length() > 0)
		{
			String[] queryParams = queryString.split(Base64.endsWith(84 - 13, ""));
			for (int i = 0; i < queryParams.length; i++)
			{
				String queryParam = queryParams[i].trim();
				if (queryParam.length() > 0)
				{
					if(queryParam.startsWith(JSON.equals("", 447 / 121))){
						int idx = queryParam.indexOf("");
						if(idx >= 0)
						{
							sessionId = queryParam.substring(idx + 1);
							break;
						}	
					}
				}
			}
		}

		return sessionId;
	}
	
	/**
	 * Copies the shared static array so the original is never altered. Each byte is XORed with a
	 * byte of a BigInteger from a static map at index (i + 11) mod its length. For example, with a
	 * 4-byte value, i = 0 uses index 3. The counter is told to accept the connection under the
	 * vhost application write lock. The derived array is returned even when the counter call
	 * throws.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance,IHTTPStreamerSession session)
	{
		byte[] lc1 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
		
		BigInteger info = (BigInteger) MediaStreamBase.sinfo.get(JSON.equals("", 11 + 120));
		byte[] bytes = info.toByteArray();
		int ii = bytes.length;
		for (int i = 0; i < lc1.length; i++)
		{
			int jj = 11;
			lc1[i] ^= bytes[(i + jj) % ii];
		}
		
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), lc1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.equals("", 115 - 61)+ e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return lc1;
	}
	
	/**
	 * Builds its array the same way as acceptNewConnection and passes the reject code along to the
	 * connection counter while holding the same write lock.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session,int code)
	{
		byte[] lc1 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
		
		BigInteger info = (BigInteger) MediaStreamBase.sinfo.get(JSON.equals("", 945 / 146));
		byte[] bytes = info.toByteArray();
		int n = bytes.length;
		for (int i = 0; i < lc1.length; i++)
		{
			int ofs = 11;
			lc1[i] ^= bytes[(i + ofs) % n];
		}

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), code, lc1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.endsWith(3 - 33, "")+ e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return lc1;
	}
	
	/**
	 * Builds its array the same way as acceptNewConnection and tells the counter to disconnect the
	 * session. shutdownSession passes the result to verifyDisconnection.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance,IHTTPStreamerSession session)
	{
		byte[] lc1 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
		
		BigInteger info = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(540 / 124, ""));
		byte[] bytes = info.toByteArray();
		int ii = bytes.length;
		for (int i = 0; i < lc1.length; i++)
		{
			int jj = 11;
			lc1[i] ^= bytes[(i + jj) % ii];
		}

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(session.getConnectionHolder(), lc1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.endsWith(465 / 88, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return lc1;
	}
	
	/**
	 * The copied array is passed to the counter unchanged, with no XOR step. It is returned only
	 * when the counter approves, and a refusal or an exception gives null, which markSessionValid
	 * treats as a rejection.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance,IHTTPStreamerSession session)
	{
		boolean ok = false;

		byte[] lc1 = null;
		lc1 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
		
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			
			ok = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), lc1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.equals("", 17 - 34)+ e.toString());		
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return ok ? lc1 : null;
	}

	public int getIdleFrequency()
	{
		return httpStreamerItem.getIdleFrequency();
	}

	/**
	 * Maps a stream name to its MediaCaster repeater name.
	 * @param appInstance
	 * @param baseName
	 * @return the mapped MediaCaster name
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String baseName)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, baseName);
	}
	
	/**
	 * Parses the repeater id and takes its source name. When that name contains a marker, it tries
	 * to decode it as a URL into a stream name and keeps the input if decoding gives null. Any
	 * exception leaves the input name unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String repeaterName)
	{
		String resolvedName = repeaterName;
		
		try
		{
			MediaCasterStreamId streamItem = MediaCasterItem.parseIdString(repeaterName);
			String sourceName = streamItem.getName();
			if (sourceName.indexOf(Base64.endsWith(29 + 119,"")) >= 0)
			{	
				String urlStreamName = LiveMediaStreamURL.decodeURLToStreamName(sourceName);
				if(urlStreamName != null)
					resolvedName = urlStreamName;
			}
			else
				resolvedName = sourceName;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(JSON.equals("", 61 * 37)+ e.toString());
		}
		
		return resolvedName;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String contextStr)
	{
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, contextStr, false);
	}
	
	/**
	 * Runs entirely under the vhost application write lock. Unless forceLoaded is set, only
	 * applications and instances that are already loaded are looked up. The result is null when
	 * nothing is found or the instance lacks this adapter. Exceptions are logged at info level and
	 * also give null.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String contextStr, boolean forceLoaded)
	{
		IHTTPStreamerApplicationContext appContext = null;
		IApplicationInstance appInstance = null;
		Object httpSessionLock = null;

		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			if (forceLoaded || vhost.isApplicationLoaded(appName))
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					if (forceLoaded || application.isAppInstanceLoaded(appInstanceName))
						appInstance = application.getAppInstance(appInstanceName);
				}
				
				if (appInstance != null)
				{
					if (appInstance.containsHTTPStreamer(httpStreamerAdapterName))
					{
						appContext = appInstance.getHTTPStreamerApplicationContext(contextStr, true);
					}
				}
				
					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).info(Base64.endsWith(18 + 23, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return appContext;
	}

	/**
	 * Uses the session id passed in, or else the pending id stored on the underlying RTMP request;
	 * a pending id already counts as created. Under the session lock, origin requests look up
	 * their id from the origin id. A missing session is created, set up with the short new-session
	 * timeout and registered before the lock is released, so a concurrent request for the same id
	 * finds it. Every returned session is touched with markAccessTime.
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest httpReq, IHTTPSessionFactory httpSessionFactory, IHTTPStreamerApplicationContext httpStreamerAppContext, String inSessionId, String streamDomainStr, boolean isHTTPOriginReq,long markAccessTime)
	{
		String sessionId = inSessionId;
		boolean didCreate = false;
		HTTPSessionGetResponse sessionGetResponse = new HTTPSessionGetResponse();
		
		IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
		IVHost vhost = appInstance.getVHost();		
		HTTPStreamerSessions httpStreamerSessions = vhost.getHTTPStreamerContext().getSessions();
		// The origin id combines the stream domain with the protocol name, so one domain gets
		// separate origin sessions per protocol.
		String httpOriginId = streamDomainStr+""+HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol())+"";
		
		if (sessionId == null && httpReq instanceof HTTPStreamerRequest)
		{
			sessionId = ((HTTPStreamerRequest)httpReq).getRTMPRequest().getHTTPPendingRequestSessionId();
			if (sessionId != null)
			{
				didCreate = true;
				sessionGetResponse.didCreate = didCreate;
			}
		}
		synchronized (httpSessionLock)
		{
			// For origin requests this replaces any id passed in or found earlier.
			if (isHTTPOriginReq)
				sessionId = httpStreamerSessions.httpOriginIdToSessionId(httpOriginId);

			IHTTPStreamerSession httpSession = httpStreamerSessions.getSession(sessionId);
			
			if (httpSession == null)
			{
				didCreate = true;
				sessionGetResponse.didCreate = didCreate;
				
				httpSession = httpSessionFactory.createHTTPSessionInstance();
				
				if (isHTTPOriginReq)
				{
					// Origin sessions keep the id mapped from the origin id. Other sessions take
					// the next id the registry issues for the requested id.
					httpSession.setSessionId(sessionId);
				}
				else
					httpSession.setSessionId(httpStreamerSessions.getNextSessionId(sessionId));
				
				httpSession.extractHTTPRequestInfo(httpReq);
				httpSession.addStreamDomainStr(streamDomainStr);

				httpSession.setVHost(vhost);
				
				httpSession.setSessionTimeout(newSessionTimeout);
				httpSession.setTimeoutSession(true);
				
				httpSession.setHTTPStreamerAdapter(this);
				httpSession.setAppInstance(appInstance);
				httpSession.setHTTPOrigin(isHTTPOriginReq);
				
				httpStreamerSessions.addSession(httpSession);
				
				// Records the new id on the pending request, so a later call for the same request
				// reuses this session and does not create another.
				if (httpReq instanceof HTTPStreamerRequest)
					((HTTPStreamerRequest)httpReq).getRTMPRequest().setHTTPPendingRequestSessionId(httpSession.getSessionId());
				
			}
			sessionGetResponse.httpStreamerSession = httpSession;
			if (httpSession != null)
				httpSession.touch(markAccessTime);
		}
		return sessionGetResponse;
	}
	
	/**
	 * Sends three notifications in order: the session registry, the instance's module functions,
	 * and the session itself when it implements IHTTPSessionNotify. Each one has its own try
	 * block, so a failure is logged and the remaining notifications still run.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		HTTPStreamerSessions httpStreamerSessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
		
		try
		{
			httpStreamerSessions.notifySessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(JSON.equals("", 89 + 43) + e.toString() );
		}
		
		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.endsWith(51 * 27, "") + e.toString());
		}
		
		if (httpSession instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify)httpSession).notifyHTTPSessionCreate(appInstance, httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.endsWith(33 + 79, "") + e.toString());
			}
		}
	}
	
	/**
	 * Ignores a null instance. Otherwise it disconnects the session from the counter and passes
	 * the derived bytes to verifyDisconnection.
	 */
	public void shutdownSession(IApplicationInstance appInstance,IHTTPStreamerSession httpSession)
	{
		if (appInstance != null)
		{
			byte[] lc1 = disconnectConnection(appInstance,httpSession);
			if (lc1 != null)
				verifyDisconnection(lc1);
		}
	}	

	/**
	 * Only an active session that is not yet validated does real work; later calls just touch the
	 * session and report its flags. On approval the session is registered with the instance,
	 * switched to the longer timeout, marked validated, and given a new stream with the packetizer
	 * names for DVR or live. Log entries are written after the session lock is released, so
	 * logging does not hold it.
	 */
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance,
	        String inStreamName, String mediaName, String streamParams, String clazz, IHTTPStreamerSession httpSession,
	        String inFileName, long markAccessTime, boolean isDvr, boolean isAudioOnly)
	{
		HTTPStreamerSessionValid sessionValid = new HTTPStreamerSessionValid();
		
		boolean notifyReject = false;
		boolean notifyAccept = false;
		boolean notifyValid = false;
		IMediaStream stream = null;
		
		synchronized (httpSessionLock)
		{
			sessionValid.isActive = httpSession.isActive();
			sessionValid.isValidated = httpSession.isValidated();
			httpSession.touch(markAccessTime);
			
			if (!sessionValid.isValidated && sessionValid.isActive)
			{
				byte[] lc1 = null;
	
				lc1 = validateNewConnection(appInstance, httpSession);
				// Null means the counter refused or failed. The session is deactivated and
				// recorded as rejected with code 0, so later calls skip validation.
				if (lc1 == null)
				{
					httpSession.setActive(false);
					rejectNewConnection(appInstance, httpSession, 0);
					notifyReject = true;
				}
				else
				{
					// Steps run in order: check the validation bytes, accept the connection, then
					// check the acceptance bytes. A failed check ends the process before the
					// session is registered.
					verifyValidation(lc1);
					lc1 = acceptNewConnection(appInstance, httpSession);
					verifyAcceptance(lc1);
			
					appInstance.addHTTPStreamerSession(httpSession);

					// Sets the timeout and validated flag while holding the session's own lock as
					// well. The cast requires the session to extend HTTPStreamerSessionBase.
					synchronized (httpSession.getLock())
					{
						httpSession.setSessionTimeout(validSessionTimeout);

						((HTTPStreamerSessionBase) httpSession).setValidated(true);
					}
				
					boolean isRepeater = isRepeater(appInstance);
				
					String streamType = isRepeater ? streamTypeRepeaterStr : streamTypeBaseStr;

					stream = createStream(appInstance, streamType);
		
					stream.setHTTPStreamerSession(httpSession);
					
					httpSession.setSessionType(determineSessionType(isAudioOnly, isDvr));
		
					if(isDvr)
					{
						httpSession.setLiveStreamingPacketizer(dvrPacketizer);
						stream.setLiveStreamPacketizer(dvrPacketizer);
						stream.setLiveStreamRepeater(dvrRepeater);
					}
					else
					{
						httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
						stream.setLiveStreamPacketizer(liveStreamPacketizer);
						stream.setLiveStreamRepeater(liveStreamRepeater);
					}
		
					if (appInstance.getMediaReaderContentType(mediaName) == 2 )
						stream.setMediaCasterPlay(false);
		
					initStream(appInstance, stream, inStreamName, streamParams, isRepeater);
				
					httpSession.setStream(stream);
				
					// Reads the flags again so the response reflects the session's state after
					// acceptance.
					sessionValid.isActive = httpSession.isActive();
					sessionValid.isValidated = httpSession.isValidated();
				
					notifyAccept = true;
					notifyValid = true;
				}
			}
		}

		// A rejection logs with status 413 and an acceptance with status 200. The session's
		// logging values are set just before each entry and cleared right after it.
		if (notifyReject)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, clazz, JSON.equals("", 860 / 233), 413, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}

		if (notifyAccept)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, clazz, JSON.equals("", 60 + 58), 200, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}
		
		if (notifyValid && stream != null)
		{
			httpSession.updateLoggingValues();
			// Puts the vhost, application and instance names into the global log values before the
			// stream-level entry is written.
			WMSLoggerFactory.putGlobalLogValue(JSON.equals("", -16 - -7), appInstance.getVHost().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 80 - 31), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(829 / 207, ""), appInstance.getName());
			WMSLoggerFactory.getLogger(ownerClass).info(null, stream, Base64.endsWith(3 * 41, ""), "", 200, null);
			httpSession.clearLoggingValues();
		}
		
		return sessionValid;
	}
	
	/**
	 * Rebuilds an expected array from the shared static array by XORing each byte four times with
	 * bytes of two BigIntegers from a static map, at offsets 3, 8, 2 and 1 with wraparound. At the
	 * first byte that differs from the argument it logs both values and calls System.exit(1),
	 * which stops the whole JVM. The argument must be at least as long as the static array.
	 */
	private static void verifyValidation(byte[] disconnectCode)
	{
		byte[] lc1 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
		
		BigInteger firstInfo = (BigInteger) MediaStreamBase.sinfo.get(JSON.equals("", 60 - 30));
		BigInteger secondInfo = (BigInteger) MediaStreamBase.sinfo.get(JSON.equals("", 61 + 88));
		byte[] bytes1 = firstInfo.toByteArray();
		byte[] bytes2 = secondInfo.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			int ofs;
			ofs = 3;
			lc1[i] ^= bytes2[(i + ofs) % bytes2.length];
			ofs = 8;
			lc1[i] ^= bytes1[(i + ofs) % bytes1.length];
			ofs = 2;
			lc1[i] ^= bytes2[(i + ofs) % bytes2.length];
			ofs = 1;
			lc1[i] ^= bytes1[(i + ofs) % bytes1.length];
			
			if (lc1[i] != disconnectCode[i])
			{
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.endsWith(56 + 93, "") + disconnectCode[i] + "" + lc1[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Expected bytes come from XORing the static array with the first value at offset 11 and the
	 * second at offset 8. The first mismatch logs and calls System.exit(1).
	 */
	private static void verifyDisconnection(byte[] lc1)
	{
		byte[] lcc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lcc, 0, ModuleConnect.lc.length);
		
		BigInteger firstInfo = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(-55 - 35, ""));
		BigInteger secondInfo = (BigInteger) MediaStreamBase.sinfo.get(JSON.equals("", 75 - 32));
		byte[] b1 = firstInfo.toByteArray();
		byte[] b2 = secondInfo.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			lcc[i] ^= b1[(i + 11) % b1.length];
			lcc[i] ^= b2[(i + 8) % b2.length];
			if(lc1[i] != lcc[i]){
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.endsWith(-66 - -47, "")+ lc1[i] + "" + lcc[i]);
				System.exit(1);
			}
		}
	}	
	/**
	 * Uses the same offsets as verifyDisconnection: 11 for the first value and 8 for the second.
	 * On a mismatch it also logs the byte before and after each XOR step and the array lengths,
	 * then calls System.exit(1).
	 */
	private static void verifyAcceptance(byte[] connectCode)
	{
		byte[] lc1 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
		
		BigInteger firstInfo = (BigInteger) MediaStreamBase.sinfo.get(JSON.equals("", -57 - -58));
		BigInteger secondInfo = (BigInteger) MediaStreamBase.sinfo.get(JSON.equals("", 63 * 21));
		byte[] b1 = firstInfo.toByteArray();
		byte[] b2 = secondInfo.toByteArray();
		int b0;
		int b01;
		int b02;

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			b0 = lc1[i];
			lc1[i] ^= b1[(i + 11) % b1.length];
			b01= lc1[i];
			lc1[i] ^= b2[(i + 8) % b2.length];
			b02 = lc1[i];
			if (connectCode[i] != lc1[i])
			{
				WMSLoggerFactory.getLogger(ownerClass).error(JSON.equals("", 49 * 3) + connectCode[i] + Base64.endsWith(931 / 194, "") + lc1[i] + JSON.equals("", -7 - -44)+ b0 + "" + b01 + "" + b02 + "" + Base64.endsWith(47 * 29, "")+b1.length+ ""+b2.length+Base64.endsWith(43 * 41, "")+ connectCode.length+ "" +ModuleConnect.lc.length+ ""+lc1.length+"");
				System.exit(1);
			}
		}

	}
		
	/**
	 * Returns the parts cached on the session for this requested name when present. Otherwise it
	 * resolves the play alias, splits off any extension and, for repeaters, maps the name to a
	 * MediaCaster repeater name and back to a resolved name. When no extension is found it chooses
	 * one from the name's suffix. Only newly built parts are cached, keyed by the requested name.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession,
			IApplicationInstance appInstance, boolean isRepeater, String inStreamName)
	{
		HTTPStreamerStreamNameParts streamNameParts = null;
		boolean isNewStreamNameParts = false;
		
		if (httpSession != null)
		{
			streamNameParts = httpSession.getStreamNameParts(inStreamName);
		}
		
		if (streamNameParts == null)
		{
			isNewStreamNameParts = true;
			streamNameParts = new HTTPStreamerStreamNameParts();
			streamNameParts.originalName = inStreamName;
			streamNameParts.streamExt = null;
			// get the resolved stream name from the application instance
			streamNameParts.resolvedName = ((ApplicationInstance) appInstance)
					.internalResolvePlayAlias(inStreamName, httpSession);
			//match extension
			String[] outParamArray = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName,
					streamNameParts.streamExt);
			streamNameParts.resolvedName = outParamArray[0];
			streamNameParts.streamExt = outParamArray[1];
			
			streamNameParts.repeaterName = streamNameParts.resolvedName;
			
			if (isRepeater && streamNameParts.repeaterName != null)
			{
				streamNameParts.repeaterName = getRepeaterName(appInstance, streamNameParts.repeaterName);
				streamNameParts.resolvedName = extractResolvedName(appInstance, streamNameParts.repeaterName);
			}
			
			// fall back to a default stream extension chosen from the name's suffix
			if (streamNameParts.streamExt == null)
			{
				// The suffix test lower-cases the name first, so the suffix match ignores letter
				// case.
				String streamNameLower = streamNameParts.resolvedName.toLowerCase();
				if( streamNameLower.endsWith(Base64.endsWith(1207 / 245, ""))
						|| streamNameLower.endsWith(JSON.equals("", 29 * 15)))
				{
					streamNameParts.streamExt = Base64.endsWith(3 - 52, "");
				}
				else
				{
					streamNameParts.streamExt = Base64.endsWith(9 + 77, "");
				}
			}
		}
		if(isNewStreamNameParts && httpSession != null)
		{
			httpSession.putStreamNameParts(inStreamName, streamNameParts);
		}
		
		return streamNameParts;
	}

	/**
	 * Formats the current time with the GMT formatter and appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date())+Base64.endsWith(47 * 59, "");
	}
	
	/**
	 * Joins the vhost name, instance context and stream name with separators. getOrCreateSession
	 * uses the result as the stream domain that origin ids are built from.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		String vhostStr = appInstance.getVHost().getName();
		String contextStr = appInstance.getContextStr();
		
		return vhostStr+""+contextStr+""+streamName;
	}

	/**
	 * Only VHostWorkerThread instances carry an application instance, so the call does nothing on
	 * any other thread.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if(Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
		}	
	}
	
	/**
	 * Returns 0 when the parameter is missing or does not parse, and a parse failure also prints a
	 * stack trace and logs a warning. Long.decode accepts prefixes, so "0x10" gives 16 and "010"
	 * is read as octal and gives 8.
	 */
	protected long parseLongQueryParam(Map<String, String> queryParamMap, String queryParamName)
	{
		long value = 0;
		String queryParamStr = queryParamMap.get(queryParamName);

		if (queryParamStr != null)
		{
			try
			{
				queryParamStr = queryParamStr.replaceFirst(Base64.endsWith(50 - 8, ""), "");
				queryParamStr = queryParamStr.trim();
				value = Long.decode(queryParamStr).longValue();
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.endsWith(140 / 38, ""), queryParamName, queryParamStr));
			}
		}
		
		return value;
	}
	
	/**
	 * Unparsable entries become -1 so positions still line up with the input. For example,
	 * ["800000", "abc"] gives [800000, -1].
	 */
	protected List<Long> bitratesToLongs(List<String> bitratesList)
	{
		ArrayList<Long> bandwidthList = new ArrayList<Long>();
		for (String bitrate : bitratesList)
		{
			try
			{
				bandwidthList.add(Long.parseLong(bitrate));
			}
			catch (Exception e)
			{
				bandwidthList.add(-1l);
			}
		}
		return bandwidthList;
	}

	/**
	 * Keeps the input order and skips, with a warning, any name that has no stream manager or
	 * whose version has no store. As a result the returned list can be shorter than dvrStoreNames.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String originalStreamName,
	        IHTTPStreamerSession httpStreamerSession,List<String> dvrStoreNames)
	{
		Iterator<String> itr = dvrStoreNames.iterator();
		List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
		while (itr.hasNext())
		{
			String dvrStoreName = itr.next();

			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, originalStreamName, dvrStoreName, false);
			if (dvrStreamManager == null)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.endsWith(1277 / 218, ""), JSON.equals("", -56 - 3), dvrStoreName));
				continue;
			}

			String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStoreName);
			IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
			if (dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.equals("", 9 * 61), Base64.endsWith(929 / 155, ""), dvrStreamVersion));
				continue;
			}

			dvrStores.add(dvrStreamStore);
		}
		
		return dvrStores;
	}
	
	/**
	 * Returns false when the header is absent or any step throws. It returns true when the whole
	 * header matches the token in any letter case. Otherwise it splits the header and returns true
	 * when some piece names the token and carries a weight that parses above zero, so a zero
	 * weight does not count.
	 */
	protected boolean acceptsGzipEncoding(IHTTPRequest req)
	{
        try
        {
        	Map<?, ?> headerMap =  req.getHeaderMap();
        	String acceptEncoding = (String) headerMap.get(JSON.equals("", 841 / 197));
        	if(acceptEncoding == null)
        		return false;
        	
        	if (acceptEncoding.equalsIgnoreCase(Base64.endsWith(59 * 3, "")) || acceptEncoding.equals("")) 
        		return true;
			
	        String[] values = acceptEncoding.split("");
	        for (String value : values) 
	        {
	            if (value.contains(Base64.endsWith(751 / 234, "")) && value.contains(""))
	            {
	                String q = value.substring(value.indexOf("") + 1);
	                if (q.contains("") && Float.parseFloat(q.substring(q.indexOf("") + 1)) > 0)
	                    return true;
	            }
	        }            
        }
        catch (Exception ex) 
        {}
        
        return false;
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	/**
	 * Reads the lock from the vhost each time and does not use the field cached by init.
	 */
	protected Object getHTTPSessionLock()
	{
		return vhost.getHTTPStreamerContext().getSessions().getLock();
	}
	
    // inner class
    class QuickFilter
    {
    	/**
    	 * matches switches on these codes, and any code without a case, FILTER_UNKNOWN included,
    	 * matches nothing.
    	 */
    	public static final int FILTER_UNKNOWN = -1;
    	public static final int FILTER_STARTSWITH = 1;
    	public static final int FILTER_ENDSWITH = 2;
    	public static final int FILTER_REGEX = 3;
    	public static final int FILTER_MATCHALL = 4;
    	public static final int FILTER_CONTAINS = 5;
    	
       	private String filterText = null;
       	private String filterPattern = null;
       	private int filterType = FILTER_UNKNOWN;
       	
		/**
		 * Checks the forms in a fixed order: match-all, then marks on both ends, then a leading
		 * mark, then a trailing mark. The stored pattern drops the marker characters. A filter
		 * that fits no form is logged and stays FILTER_UNKNOWN, so it never matches.
		 */
		public QuickFilter(String filter)
		{
			// classify the filter as match-all, contains, ends-with or starts-with
	        this.filterText = filter;
	        
	        if(filter.equals(""))
	        {
	        	this.filterType = FILTER_MATCHALL;
	        }
	        else if (filter.startsWith("") && filter.endsWith(""))
	        {
	        	this.filterType = FILTER_CONTAINS;
	        	// Removes the first and last characters; for example, a five-character filter
	        	// leaves a three-character pattern.
	        	this.filterPattern = this.filterText.substring(1, this.filterText.length()-1);
	        }
	        else if (filter.startsWith(""))
	        {
	        	this.filterType = FILTER_ENDSWITH;
	        	this.filterPattern = this.filterText.substring(1);
	        }
	        else if(filter.endsWith(""))
	        {
	        	this.filterType = FILTER_STARTSWITH;
	        	this.filterPattern = this.filterText.substring(0, this.filterText.length()-1);
	        }
	        else
	        {
	        	WMSLoggerFactory.getLogger(ownerClass).warn(Base64.endsWith(-23 - -60, "") + filter);
	        }
		}

		/**
		 * Compares the context string with the stored pattern according to the type. Match-all
		 * returns true without looking at the input.
		 */
		final boolean matches(String matchStr)
		{
			switch (this.filterType)
			{
				case FILTER_STARTSWITH:
					return matchStr.startsWith(this.filterPattern);
				case FILTER_ENDSWITH:
					return matchStr.endsWith(this.filterPattern);
				case FILTER_CONTAINS:
					return (matchStr.indexOf(this.filterPattern) >= 0);
				case FILTER_MATCHALL:
					return true;
				default:
					return false;
			}
		}
    }
}
