/*
 * Pulls a live stream from a remote server over a NetConnection and republishes it locally as a
 * clientless stream in the application instance. init creates and opens the local stream, then
 * connect resolves the stream alias into a list of source URLs and submits a Reconnector to the
 * vhost thread pool, which tries each URL in turn until a session opens. The callback chain runs
 * in order: HandshakeResult sends the connect call, ConnectResult sends a follow-up call answered
 * by StreamCreateResult, and StreamCreateResult issues the call naming the source stream.
 * StreamOnStatus then drives local publish and unpublish notifications. The watchdog, the idle
 * ping handler and the session-closed callback recover by calling resetConnection or
 * startReconnector. The URL array, its index, tryConnect and netConnection are shared under the
 * inherited `lock`, and the reconnector flags under lockReconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	/**
	 * Class literal passed to WMSLoggerFactory by nearly every log call in this class.
	 */
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;

	/**
	 * While true, a closed current session or a reset restarts the reconnector; connect sets it
	 * only when URLs decode, and disconnect clears it so no further attempts are made.
	 */
	protected boolean tryConnect = false;
	/**
	 * URL index the next Reconnector run starts from; connect sets it to 0, resetConnection to its
	 * argument, and advanceTryConnectStart to the URL after the current one.
	 */
	protected int tryConnectStart = 0;
	
	/**
	 * Guarded by lockReconnector; startReconnector sets it so that at most one Reconnector is
	 * submitted at a time, and the Reconnector clears it on each of its exit paths.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * Set while doWatchdog runs; a Reconnector that wakes during that time skips its attempt and
	 * sleeps again.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();

	/**
	 * Source URLs decoded from the resolved alias, with liveMediaStreamURLIndex selecting the one
	 * in use; null after disconnect. Reads of the current element are made under lock.
	 */
	protected LiveMediaStreamURL liveMediaStreamURL[] = null;
	protected int liveMediaStreamURLIndex = 0;

	/**
	 * Replaced by a fresh NetConnection at the start of each Reconnector run, so callbacks read
	 * the connection of the latest attempt.
	 */
	protected NetConnection netConnection = null;
	/**
	 * Installed on every new NetConnection by the Reconnector; its onResult starts the connect
	 * call once the transport handshake completes.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	/**
	 * Single idle handler shared by all connections; HandshakeResult installs it after each
	 * handshake.
	 */
	protected IdleHandler idleHandler = new IdleHandler(this);
	/**
	 * Timecode offset taken from the source's publish status by StreamOnStatus and cleared by
	 * resetStream.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * True once a local publish has been announced, so the matching unpublish is announced only
	 * once by whichever path handles it first.
	 */
	protected boolean notifyUnpublish = false;

	/**
	 * Optional stream type sent to the server after a successful connect; null skips that call.
	 */
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;
	
	/**
	 * Label inserted into log messages; the Reconnector rebuilds it from the application, instance
	 * and stream name of the URL it is trying.
	 */
	protected String contextStr = JSON.equals("", -34-(-31));
	
	/**
	 * When true, a particular status code from the source makes StreamOnStatus reset the
	 * connection onto the next URL.
	 */
	protected boolean resetOnStreamNotFound = false;

	/**
	 * Key used to decrypt a secure token returned in the connect reply; while null the token is
	 * not answered and only a warning is logged.
	 */
	protected String originSharedSecret = null;

	
	public LiveMediaStreamReceiver()
	{
		// Type code read by the MediaCaster base class to tell this caster kind apart.
		mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(855/147, ""));	
	}
	
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String extension)
	{
		// Base init runs first because the properties, mediaCasterDef and appInstance used below
		// come from it.
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, extension);

		// Settings from the caster properties are applied first; connect may later override them
		// from a JSON context in the alias.
		LiveMediaStreamContext mediaStreamContext = new LiveMediaStreamContext();
		mediaStreamContext.loadSettings(getProperties());
		applyContext(mediaStreamContext);				

		MediaStreamMap streams = appInstance.getStreams();
		// The local stream takes the next free index in the stream map and has no client behind
		// it.
		int streamId = streams.getNextStreamIndex();
		IMediaStream stream = streams.getStreamClientless(streamId, mediaCasterDef.getStreamType());
		
		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.endsWith(111+49, ""), "", 200, null);
		
		// The receiver does not record; the append flag is carried over from the stream's current
		// setting.
		boolean isRecord = false;
		boolean isAppend = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(extension);
		stream.setQueryStr("");
		// Binds the local stream to the configured live packetizer and repeater so received
		// packets feed them.
		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());
		// setStream must precede connect, because startReconnector reaches the thread pool through
		// getStream().
		setStream(stream);
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(20-60, "")+streamName+JSON.equals("", 204/53)+stream.getName());
		// The lower-cased name is compared against four prefixes; a match only logs a warning and
		// initialisation continues.
		String streamLowerName = streamName.toLowerCase();
		if (streamLowerName.startsWith(Base64.endsWith(59*39, "")) || streamLowerName.startsWith(Base64.endsWith(320/59, ""))
				|| streamLowerName.startsWith(JSON.equals("", 85+17)) || streamLowerName.startsWith(Base64.endsWith(55*45, "")))
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(149/34, "")+streamName+JSON.equals("", 11-54));
		
		// The publish action is announced before any connection attempt, so it happens even if
		// every source URL later fails.
		stream.notifyActionPublish(streamName, isRecord, isAppend);

		// The stream name is mapped back through the caster definition's id string to get the
		// identifier whose alias connect resolves.
		String idMediaCasterUrl = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(streamName)).getName();
		connect(idMediaCasterUrl);
		
	}
	
	/**
	 * Each setting's get(default) supplies the current value as the default, so settings absent
	 * from the context keep their earlier values. A null context changes nothing.
	 */
	private final void applyContext(LiveMediaStreamContext mediaStreamContext)
	{
		if (mediaStreamContext == null)
			return;
	
		// Timeout and reconnect wait are stored in the base class and read by the watchdog and by
		// getReconnectDelay.
		setStreamTimeout(mediaStreamContext.streamTimeout.get(getStreamTimeout()).intValue());
		setReconnectWaitTime(mediaStreamContext.reconectWaitTime.get(getReconnectWaitTime()).intValue());
		setStreamType = mediaStreamContext.setStreamType.get(setStreamType);
		callFCSubscribe = mediaStreamContext.callFCSubscribe.get(callFCSubscribe);
		removeDefaultAppInstance = mediaStreamContext.removeDefaultAppInstance.get(removeDefaultAppInstance);
		resetOnStreamNotFound = mediaStreamContext.resetOnStreamNotFound.get(resetOnStreamNotFound);
		
		this.originSharedSecret = mediaStreamContext.secureTokenOriginSharedSecret.get(this.originSharedSecret);
	}


	private final void advanceTryConnectStart()
	{
		// Moves the next start to the URL after the current one, wrapping; for example, with 3
		// URLs and index 2, (2+1) % 3 gives 0. ConnectResult calls this before closing a rejected
		// session, so the restart triggered by sessionClosed tries a different URL.
		synchronized(lock)
		{
			int nextIndex = liveMediaStreamURLIndex + 1;
			tryConnectStart = nextIndex % liveMediaStreamURL.length;
		}
	}

	/**
	 * @param idStr - stream id or alias that is resolved and decoded into the source URLs
	 * @return false if the resolved URL could not be decoded
	 */
	public boolean connect(String idStr)
	{
		// Stays false unless the alias decodes into URLs; a true result also means a Reconnector
		// has been requested.
		boolean success = false;

		// The cast is needed to reach internalResolveStreamAlias, which resolves the identifier
		// through the application's alias rules.
		ApplicationInstance applicationInstance = (ApplicationInstance)appInstance;

		// search app's alias
		String aliasStreamName = applicationInstance.internalResolveStreamAlias(idStr, this);
		
		// A resolved alias that passes this prefix check is parsed as a JSON context. The URI
		// inside it becomes the alias to decode, and the context's settings override those from
		// the properties. A missing URI or a parse error is logged, and the exception path also
		// nulls the alias.
		if (aliasStreamName.trim().startsWith(""))
		{
			try
			{
				String aliasContextStr = aliasStreamName;
				JSON contextJSON = new JSON(aliasStreamName);
				aliasStreamName = LiveMediaStreamContext.getURI(contextJSON);
				if (aliasStreamName == null)
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.equals("",15*45),JSON.equals("", 25*13),contextStr,aliasContextStr));
				else
				{
					LiveMediaStreamContext mediaStreamContext = new LiveMediaStreamContext();
					mediaStreamContext.loadSettings(contextJSON);
					applyContext(mediaStreamContext);				
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.endsWith(827/234, ""),Base64.endsWith(11-6, ""),contextStr,e.toString()));
				aliasStreamName = null;
			}
		}
	
		// Under lock, the URL list is replaced; on success the start index returns to 0 and a
		// Reconnector is requested, and on failure tryConnect is cleared so session closes do not
		// trigger reconnects.
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(aliasStreamName);
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(748/112, "")+aliasStreamName+""+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				tryConnect = true;
				tryConnectStart = 0;			
				success = true;
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(49*41, "")+aliasStreamName);
				tryConnect = false;
			}
		}
		
		return success;
		
	}
	
	public void resolveURL()
	{
		// Repeats connect's alias resolution from mediaCasterId but only replaces the URL list. It
		// does not apply context settings, touch tryConnect or start a reconnector, so the next
		// Reconnector run picks the new list up.
		String idStr = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId)).getName();
		ApplicationInstance applicationInstance = (ApplicationInstance)appInstance;

		// search app's alias
		String aliasStreamName = applicationInstance.internalResolveStreamAlias(idStr, this);
		
		// Same JSON-context handling as connect, except that context settings are not applied
		// here.
		if (aliasStreamName.trim().startsWith(""))
		{
			try
			{
				JSON contextJSON = new JSON(aliasStreamName);
				String aliasContextStr = aliasStreamName;
				aliasStreamName = LiveMediaStreamContext.getURI(contextJSON);
				if (aliasStreamName == null)
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.endsWith(87+52, ""),JSON.equals("", 72+120),contextStr,aliasContextStr));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.endsWith(61*55, ""),Base64.endsWith(45*13, ""),contextStr,e.toString()));
				aliasStreamName = null;
			}
		}

		synchronized(lock)
		{
			// The index is left unchanged; the Reconnector reduces it modulo the new list length
			// when it next starts.
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(aliasStreamName);				
		}
	}


	private final void startReconnector()
	{
		boolean start = false;

		// Check-and-set under lockReconnector so that concurrent callers (connect,
		// resetConnection, sessionClosed) submit only one Reconnector; the submission itself
		// happens outside the lock.
		synchronized(lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				start = true;
			}
		}

		if (start)
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
	}
	
	private final IoSession connectSession()
	{
		// Called by the Reconnector while it holds lock; it opens a transport session to the
		// current URL and returns null if the connect throws, which makes the Reconnector move on
		// to the next URL.
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(-9-(-21), "")+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

		if (liveMediaStreamURL == null)
			return null;

		// Connection timeout comes from the caster definition, not from the per-stream context
		// settings.
		int timeout = getMediaCasterDef().getConnectionTimeout();
		
		IoSession newSession = null;
		
		String domain = null;
		int port = -1;
		
		try
		{
			synchronized(lock)
			{
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				// A new HandshakeResult is passed here for this attempt; its onResult sends the
				// connect call once the handshake completes.
				netConnection.connect(domain, port, timeout, new HandshakeResult(this));
				newSession= netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(29*19, "")+domain+""+port+JSON.equals("", 43*23)+e.toString());
		}

		return newSession;
	}

	public void resetConnection(int startWith)
	{
		synchronized(lock)
		{
			// The given index becomes the start URL of the next Reconnector run; a Reconnector
			// that is already running keeps the index it chose when it started.
			tryConnectStart = startWith;
			
			IoSession lastSession = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(-54-(-22), "")+lastSession);
			if (lastSession != null)
			{
				// The session is removed from the caster before it is closed.
				removeSession(lastSession);
				lastSession.close();
			}

			// Timecodes are reset and any announced publish is withdrawn, so local players see the
			// stream stop before the reconnect.
			resetStreamTimecodes();
			
			MediaStreamMap streams = getAppInstance().getStreams();

			// unpublishes the stream but doesn't close stream
			if (notifyUnpublish)
			{
				streams.notifyPlayUnpublish(getStream());
				notifyUnpublish = false;
			}

			// Only reconnects while tryConnect is set; after disconnect this method just tears
			// down the session.
			if (tryConnect)
				startReconnector();
		}
	}
	
	@Override
	public void forceReset()
	{
		// Restarts from the first URL in the list.
		resetConnection(0);
	}
	
	

	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			// Only streams that implement IMediaStreamTimecodeControl can have their timecodes
			// reset; any other stream type only logs a warning.
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(-57-31, ""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.equals("", 648/125));
		}
	}

	public void resetStream()
	{
		// Run at the start of each Reconnector run. It clears the timecode offset, publish flag,
		// missing-data tracking and running flag, so the watchdog starts fresh for the new
		// connection.
		IMediaStream stream = getStream();

		streamTimecodeOffset = 0;
		// Cleared without announcing an unpublish; resetConnection and StreamOnStatus are the
		// paths that announce it.
		notifyUnpublish = false;
		streamMissingTime = -1;
		streamLastSeq = -1;
		setStreamRunning(false);
		
		// Close the stream
		if (stream != null)
		{
			// The stream is closed and reopened under its own monitor, so it stays in the stream
			// map, open and ready to receive from the next connection.
			synchronized(stream)
			{
				stream.close();
				
				// puts the stream into "open" mode
				stream.setOpen(true);

				WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(-63-(-5), "")+stream.getName());
			}
		}
	}

	public void disconnect()
	{
		// Full stop: the URL list is nulled and tryConnect cleared first, so the session close
		// below and any running Reconnector do not reconnect.
		synchronized(lock)
		{
			IoSession lastSession = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 35*35)+lastSession);
			liveMediaStreamURL = null;
			tryConnect = false;
			if (lastSession != null)
			{
				removeSession(lastSession);
				lastSession.close();
			}
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				// The stream id is read before teardown so the stream can be removed from the map
				// afterwards.
				int streamId = getStream().getSrc();
				try
				{
					// The close, publish, stopPublishing and unpublish-notify sequence is wrapped
					// in try/catch; if it throws, the error is logged and the stream is still
					// removed from the map and detached.
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.endsWith(5*41, ""),JSON.equals("", 37*15),contextStr,e.toString()));
				}
				streams.removeStream(streamId);
				setStream(null);
			}
		}
	}

	/**
	 * Player registration hooks are empty; this receiver does not track its players.
	 */
	public void registerPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}
	
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(-56-(-50), ""));
	}

	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(1116/247, ""));
		synchronized(lock)
		{
			// Only the close of the current session restarts the reconnector; closes of older
			// sessions just remove them.
			boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);
			WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 21*57)+isCurrentSession+Base64.endsWith(80+1, "")+tryConnect);
			if (isCurrentSession && tryConnect)
				startReconnector();
		}
	}
	
	public void shutdown(boolean doNotify)
	{
		// The doNotify flag is not consulted; shutdown performs the same full disconnect in every
		// case.
		WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", -1-1)+liveMediaStreamURL);
		disconnect();
	}
	
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}
	
	public NetConnection getNetConnection()
	{
		NetConnection nc = null;
		// Read under lock because the Reconnector replaces the field for each attempt.
		synchronized(lock)
		{
			nc = netConnection;
		}
		return nc;
	}
	

	public boolean isTryConnect() {
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect) {
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart() {
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart) {
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning() {
		synchronized(lockReconnector)
		{
		return isReconnectorRunning;
		}
	}

	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex) {
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType) {
		this.setStreamType = setStreamType;
	}
	
	@Override
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	@Override
	public void setStreamIsRunning(boolean streamIsRunning) {
		this.streamIsRunning = streamIsRunning;
	}

	public void setStreamTimecodeOffset(long streamTimecodeOffset) {
		this.streamTimecodeOffset = streamTimecodeOffset;
	}

	public long getNetConnectionLastValidateTime()
	{
		// Returns -2 when there is no connection yet; the field is copied to a local so the null
		// check and the call use the same instance.
		long t = -2;
		NetConnection nc = netConnection;
		if (nc != null)
			t=nc.getLastValidateTime();
		return t;
	}

	public long getNetConnectionLastIdlePingTime()
	{
		// Same -2 sentinel and local copy as getNetConnectionLastValidateTime.
		long t = -2;
		NetConnection nc = netConnection;
		if (nc != null)
			t=nc.getLastIdlePingTime();
		return t;
	}


	/**
	 * Runs the watchdog check unless the reconnector is currently running.
	 */
	@Override
	public boolean doWatchdog()
	{
		// Returns false without checking while a Reconnector is running. Otherwise it sets
		// isReconnectorWatchdog so a Reconnector that wakes meanwhile skips its attempt.
		// Exceptions from the check are logged, and the flag is cleared afterwards on every path.
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
		}

		boolean watchdogResult = false;
		try
		{
			watchdogResult = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.endsWith(449/118, ""),JSON.equals("", -37-(-24)),contextStr,e.toString()));
		}
		
		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}	
		
		return watchdogResult;

	}

	
	public boolean doWatchdogInternal()
	{
		try
		{
			// Adds this connection's I/O counters into the application instance's performance
			// counter on each check.
			synchronized(lock)
			{
				IApplicationInstance appInstance = null;
				if (getStream() != null && netConnection != null)
				{
					appInstance = getAppInstance();
					if (appInstance != null)
					{
						IOPerformanceCounter ioPerformanceCounter = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(ioPerformanceCounter);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(-43-(-54), ""),JSON.equals("", 480/135),contextStr,e.toString()));
		}
		
		// The result of this method is false in every case; its effects are the timeout reason,
		// the running flag and any connection reset.
		if (validateMediaCaster())
		{
			int newTimeoutReason;

			boolean timeoutMediaCaster = false;
				
			long curTime = System.currentTimeMillis();

			// reasons: 1 timeout disabled, 2 no session, 3 no URL, 4 no stream, 100 running, 101 missing data
			if (streamTimeout <= 0)
				newTimeoutReason = 1;
			else
			{
				// The data-progress test runs only when a timeout is set and a URL list, a current
				// session and a stream all exist.
				synchronized(lock)
				{
					if (liveMediaStreamURL == null)
						newTimeoutReason = 3;
					else
					{
						IoSession lastSession = getLastSession();
						if (lastSession == null)
							newTimeoutReason = 2;
						else
						{
							IMediaStream stream = getStream();
							if (stream == null)
								newTimeoutReason = 4;
							else
							{
								newTimeoutReason = 100;
								// Test liveRepeater
								boolean streamMissingSegment = false;
								if (stream.getLiveStreamRepeater() != null)
								{
									String packetizerName = stream.getLiveStreamPacketizer();
									if (packetizerName != null)
									{
										String streamName = stream.getName();
										if (streamName != null)
										{
											streamName = MediaCasterItem.parseIdString(streamName).getName();
											// Names containing this marker are decoded back to a
											// stream name, so the packetizer lookup uses the
											// source stream's name.
											if (streamName.indexOf(Base64.endsWith(37*21, "")) >= 0)
											{
												String newName = LiveMediaStreamURL.decodeURLToStreamName(streamName);
												if (newName != null)
													streamName = newName;
											}

											ILiveStreamPacketizer liveStreamPacketizer = stream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);
											if (liveStreamPacketizer == null)
												streamMissingSegment = true;
											else
											{
												long liveRepeaterLastSequence = liveStreamPacketizer.getRepeaterLastSeqence();
	
												if (liveRepeaterLastSequence != streamLastSeq)
												{
													streamLastSeq = liveRepeaterLastSequence;
												}
												else
												{
													streamMissingSegment = true;
												}
											}
										}
									}
								}
								else
								{
									List<AMFPacket> playPackets = stream.getPlayPackets();
			
									if (playPackets.size() == 0)
										streamMissingSegment = true;
									else
									{
										AMFPacket lastPacket = playPackets.get(playPackets.size() - 1);

										long pSeq = lastPacket.getSeq();
										if (pSeq != streamLastSeq)
										{
											streamLastSeq = pSeq;
										}
										else
										{
											streamMissingSegment = true;
										}
									}
								}
								
								if (streamMissingSegment)
								{
									newTimeoutReason = 101;
									
									// The first check that finds no progress records the time, and
									// later checks measure from it. For example, with
									// streamTimeout 12000 and missing data first seen at 1000, a
									// check at 13001 gives a delta of 12001 > 12000 and times out.
									// Any progress resets the marker to -1.
									if (streamMissingTime == -1)
										streamMissingTime = curTime;
									else
									{
										long delta = curTime - streamMissingTime;
										
										if (delta > streamTimeout)
											timeoutMediaCaster = true;
									}
								}
								else
									streamMissingTime = -1;
								
								if (timeoutMediaCaster)
								{
									// On timeout the stream is marked not running, and if
									// resetMediaCaster allows it, the reset time is recorded and
									// the connection restarts at the next URL. For example, index
									// 1 of 2 URLs gives (1+1) % 2 = 0.
									setStreamRunning(false);
									if (liveMediaStreamURL.length > 0)
									{
										if (resetMediaCaster())
										{
											setStreamTimeoutLastReset(curTime);

											int startWith = liveMediaStreamURLIndex + 1;
											startWith %= liveMediaStreamURL.length;

											WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(25-6, ""));
											resetConnection(startWith);
										}
									}
								}
								else
								{
									// The stream is marked running only when this check saw new
									// data.
									if (!streamMissingSegment)
										setStreamRunning(true);
								}
									
							}
						}
					}
				}
			}
				
			// Reason and check time are recorded on every validated pass, including the 1 to 4
			// cases where no data test ran.
			setStreamTimeoutReason(newTimeoutReason);
			setStreamTimeoutLastTime(curTime);

		}
		return false;
	}

	/**
	 * Handles the reply to the connect call. An accepted reply moves on to secure-token handling,
	 * client id, stream type and the follow-up call. A rejected or missing reply closes the
	 * session so sessionClosed can reconnect to the next URL.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public ConnectResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
            // The info object sits at index 3 of the reply parameters.
            AMFDataObj infoObj = getParamObj(params, 3);
            if (infoObj != null)
            {
        		int serverCapabilities = 0;
                // The capability value defaults to 0 when absent; when present it arrives as a
                // Double and is truncated to int.
                if (infoObj.containsKey(Base64.endsWith(63*13, "")))
                    serverCapabilities = ((Double)infoObj.get(Base64.endsWith(43*13, "")).getValue()).intValue();
                
                netConnection.setLiveRepeaterCapabilities(serverCapabilities);
                
                // The value read here is discarded.
                infoObj.getString(JSON.equals("", 125-38));
                String connectCode = infoObj.getString(JSON.equals("", 868/184));
                
                if (MediaCaster.debugLog)
                	WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 1365/236)+contextStr+JSON.equals("", 23*63)+connectCode);

                // Only this connect code counts as accepted; any other code goes to the rejection
                // branch below.
                if (connectCode.equals(JSON.equals("", -62-18)))
                {
                	String secureToken = infoObj.getString(JSON.equals("", 51+39));
                	if (secureToken != null)
                	{
                		if (originSharedSecret == null)
                		{
                			WMSLoggerFactory.getLogger(CLASS).warn(JSON.equals("", 645/145));
                		}
                		else
                		{
                			String encodedStr = null;
                			try
                			{
                				// A decrypt failure is swallowed and leaves encodedStr null, which
                				// is logged and leaves the token unanswered; the connect flow
                				// continues either way.
                				encodedStr = TEA.decrypt(secureToken, originSharedSecret);
                			}
                			catch(Exception e){}
                			if (encodedStr == null)
                			{
                				WMSLoggerFactory.getLogger(CLASS).warn(JSON.equals("", 47+70));
                			}
                			else
                			{
			                	WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(43-16, ""));
								AMFDataItem secureTokenResponseItem = new AMFDataItem(encodedStr);
								conn.call(JSON.equals("", 22-(-4)), null, secureTokenResponseItem);
                			}
                		}
                	}
                	// The client id assigned by the server is stored on the connection before any
                	// further calls are sent.
                	int clientId = infoObj.getInt(Base64.endsWith(51*21, ""));
                	conn.setClientId(clientId);
                	if (MediaCaster.debugLog)
                		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(104-99, "")+contextStr+JSON.equals("", 947/247)+clientId);
                	
                	// Request the stream type be set
        			if (setStreamType != null)
        			{
        				WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(8+92, "")+setStreamType);
        				conn.call(JSON.equals("", 67-14), null, new AMFDataItem(setStreamType));
        			}

        			if (MediaCaster.debugLog)
        				WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 29*3)+contextStr+Base64.endsWith(1150/202, "")+clientId);
                    // Create a stream
                    conn.call(Base64.endsWith(1243/241, ""), new StreamCreateResult(receiver));
                }
                else
                {
                	WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(49+36, "")+connectCode);
            		// Advancing the start before closing the session makes the reconnect triggered
            		// by sessionClosed try the next URL instead of retrying this one.
            		advanceTryConnectStart();
                	IoSession session = getLastSession();
                	if (session != null)
                		session.close();
                }
            }
            else
            {
            	// A reply without an info object is handled the same way as a rejected connect.
            	WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 25*35));
        		advanceTryConnectStart();
            	IoSession session = getLastSession();
            	if (session != null)
            		session.close();
            }

		}
	}
	
	/**
	 * Runs after the transport handshake; it builds the connection object from the current URL and
	 * sends the connect call, whose reply goes to ConnectResult.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		
		public HandshakeResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			AMFDataObj connectionObj = new AMFDataObj();

			// The idle handler is installed here, so ping validation starts only after a handshake
			// has completed.
			netConnection.setIdleHandler(idleHandler);

			String scopeStr = null;
			String connectURLStr = null;
			String application = null;
			synchronized(lock)
			{
				// The application path is the URL's application plus its instance. An empty
				// instance is replaced by a fixed name, and the instance is appended unless
				// removeDefaultAppInstance is set and it equals the compared name.
				application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				String appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				if (appInstance.length() == 0)
					appInstance = JSON.equals("", 86+29);
				if (!removeDefaultAppInstance || !Base64.endsWith(252/84, "").equals(appInstance))
					application += "" + appInstance;
				
				// The outer-class qualifier is needed because the local variable appInstance above
				// shadows the field.
				String queryString = LiveMediaStreamReceiver.this.appInstance.getRepeaterQueryString();
				if (queryString != null)
				{
					// The repeater query string is trimmed, adjusted by the prefix checks below
					// and appended to both the scope and the URL; a null query string becomes
					// empty.
					queryString = queryString.trim();
					if (queryString.startsWith(""))
						queryString = queryString.substring(1);
					if (queryString.startsWith(""))
						queryString = queryString.substring(1);
					if (queryString.length() > 0)
						queryString = "" + queryString;					
				}
				else
					queryString = "";
				scopeStr = application + queryString;	
				
				// The connect URL combines the current URL's domain and port with the application
				// path and query string built above.
				connectURLStr = Base64.endsWith(37-25, "")
						+ liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + ""
						+ liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + ""
						+ application + queryString;
			}
			
			// The scope and URL vary per attempt; the remaining entries carry the same fixed
			// values on every connect.
			connectionObj.put(Base64.endsWith(32-(-18), ""), new AMFDataItem(scopeStr));
			connectionObj.put(JSON.equals("", 31*21), new AMFDataItem(JSON.equals("", 35+99)));
			connectionObj.put(JSON.equals("", 467/68), new AMFDataItem(Base64.endsWith(119+20, "")));
			connectionObj.put(JSON.equals("", 37*43), new AMFDataItem(connectURLStr));
			connectionObj.put(JSON.equals("", 231/60), new AMFDataItem(false));
			connectionObj.put(JSON.equals("", 19*59), new AMFDataItem(3191.0));
			connectionObj.put(Base64.endsWith(25-11, ""), new AMFDataItem(252.0));
			connectionObj.put(Base64.endsWith(1082/163, ""), new AMFDataItem());
			connectionObj.put(Base64.endsWith(243/79, ""), new AMFDataItem(4096.0));
			connectionObj.put(Base64.endsWith(39*29, ""), new AMFDataItem(1));
			
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 17*9)+contextStr+Base64.endsWith(1052/184, "")+scopeStr);
			
			// Send the connect call
			conn.callConnect(new ConnectResult(receiver), connectionObj);
			
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(43*19, ""));

		}
	}
	
	/**
	 * Uses idle notifications from the connection to check liveness with a ping at most once every
	 * 10 seconds, and forwards session open and close events to the receiver.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver receiver = null;
		public long lastPing = -1;
		public boolean inPing = false;
		
		public IdleHandler(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onIdle(INetConnection connection, IoSession session)
		{
			long currentTime = System.currentTimeMillis();
			long idleValidatePingTimeDelta = 10000;
			long lastValidateTime = connection.getLastValidateTime();
			// The first idle call after validation time is unset only records the current time; a
			// ping is sent later, once more than 10000 ms have passed without validation.
			if (lastValidateTime == 0)
				connection.setLastValidateTime(currentTime);
			else if (!connection.isValidatingConnection())
			{
				if (idleValidatePingTimeDelta > 0)
				{
					if ((currentTime - lastValidateTime) > idleValidatePingTimeDelta)
					{
						if (MediaCaster.debugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(10-53, "")+contextStr+Base64.endsWith(-39-45, ""));

						// The validating flag stays set until PingResult clears it, so idle calls
						// in between do not send overlapping pings.
						connection.setValidatingConnection(true);
						// Save the time when the ping was sent and then check that the bytes
						// have been flushed to the network before marking the connection dead.
						long pingWrittenTime = System.currentTimeMillis();
						connection.setLastValidateTime(pingWrittenTime);
						connection.ping(new PingResult(connection, pingWrittenTime));
					}
				}
			}
		}

		public void onSessionOpened(INetConnection connection, IoSession session)
		{
			receiver.sessionOpened(session);
		}
		
		public void onSessionClosed(INetConnection connection, IoSession session)
		{
			receiver.sessionClosed(session);
		}

	}
	
	/**
	 * Takes a snapshot of the session's written byte count and first write-request id when the
	 * ping is sent, so the result can tell whether traffic moved in the meantime.
	 */
	class PingResult implements INetConnectionPingResult
	{
		private long pingTime = 0;
		private long writtenBytes = 0;
		private long firstWriteRequestId = -1;
		
		public PingResult(INetConnection connection, long pingTime)
		{
			this.pingTime = pingTime;
			IoSession session = ((NetConnection)connection).getSession();
			if (session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteRequestId = session.getFirstWriteRequestId();
			}
		}

		public void onResult(INetConnection connection, long requestId, int resultCode, boolean alive)
		{
			// The session is read again when the result arrives, to compare its counters with the
			// snapshot.
			IoSession session = ((NetConnection)connection).getSession();

			long newWrittenBytes = 0;
			long newFirstWriteRequestId = -1;
			long lastPingWriteId = ((NetConnection)connection).getLastPingWriteId();
			if (session != null)
			{
				newWrittenBytes = session.getWrittenBytes();
				newFirstWriteRequestId = session.getFirstWriteRequestId();
			}
			
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(-35-47, "")+contextStr+Base64.endsWith(-19-63, "")+alive);

			// A not-alive result is overridden when the pending write differs from the last
			// ping's. For example, 5000 bytes written at ping time and 5200 now, or a validate
			// time changed by another path, both count as alive.
			if (!alive && (lastPingWriteId == -1 || lastPingWriteId != newFirstWriteRequestId))
			{
				if (writtenBytes > 0 && newWrittenBytes > 0 && writtenBytes != newWrittenBytes)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(JSON.equals("", 102+126)+connection.getClientId()+Base64.endsWith(11*51, "")+writtenBytes+""+newWrittenBytes);
					// There are things written to the socket... assume connection is still alive
					alive = true;
				}
				
				if (pingTime != connection.getLastValidateTime())
				{
					// The validate time changed since the ping was sent
					WMSLoggerFactory.getLogger(CLASS).debug(JSON.equals("", 305/86)+connection.getClientId()+JSON.equals("", -45-34)+pingTime+""+ connection.getLastValidateTime());
					alive = true;
				}
			}
			
			((NetConnection)connection).setLastPingWriteId(newFirstWriteRequestId);
			
			if (!alive)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.equals("", 51*35));
				// A connection judged dead is reset and reconnects from the first URL.
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(59*5, ""));
				// On a live result the flag is cleared and the validate time restamped, so the
				// next ping comes after another 10 seconds of idling.
				connection.setValidatingConnection(false);
				connection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * Performs the connection attempts. It resets the local stream, builds a fresh NetConnection,
	 * then loops: sleep, check that connecting is still wanted, try the current URL, and on
	 * failure rotate to the next URL. It returns on success, when stopped, or on an exception.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver receiver = null;
		
		public Reconnector(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void run()
		{
			try
			{
				// The local stream is closed and reopened before any attempt, so old data and
				// publish state do not carry into the new connection.
				resetStream();

				IApplicationInstance appInstance = getAppInstance();

				IMediaStream stream = getStream();
	
				// Each run uses a new NetConnection with the vhost's next id, bound to the shared
				// handshake callback and to the local stream as its target.
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				
				netConnection.setTargetStream(stream);

				
				synchronized(lock)
				{
					// The start index is wrapped into range; for example, a tryConnectStart of 3
					// with 3 URLs gives index 0.
					liveMediaStreamURLIndex = tryConnectStart;
					liveMediaStreamURLIndex %= liveMediaStreamURL.length;
					
					String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String appInstance1 = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String name = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					contextStr = application + "" + appInstance1 + "" + name;
				}
				
				while(true)
				{
					long curTime = System.currentTimeMillis();
					int wait = getReconnectDelay(curTime);
					// The delay has a 100 ms floor; a computed delay of 0 still sleeps 100 ms.
					wait = Math.max(wait, 100);
					WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 59*51)+wait);
					
					if (wait > 0)
						Thread.sleep(wait);

					synchronized(lockReconnector)
					{
						// While the watchdog is running, the attempt is skipped and the loop goes
						// back to sleep.
						if (isReconnectorWatchdog)
							continue;
					}
				
					// Stream-item validity is read before taking lock and checked together with
					// the URL list and tryConnect.
					boolean isStreamValid = getMediaCasterStreamItem().isValid();
		
					long lastAttemptTime = System.currentTimeMillis();
					setConnectLastAttempt(lastAttemptTime);
					resetStreamTimeout();
					synchronized(lock)
					{
						// The run stops without connecting once the URL list is gone, tryConnect
						// is cleared or the stream item is invalid, and it clears the running flag
						// so a later request can start a new run.
						if (liveMediaStreamURL == null || !tryConnect || !isStreamValid)
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							return;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
						IoSession session = connectSession();

						// On success the session is registered before the running flag is cleared,
						// so a session close arriving afterwards can start a new run.
						if (session != null)
						{
							setConnectLastSuccess(lastAttemptTime);
							addSession(session);
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							return;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
						// A failed attempt moves to the next URL, wrapping; for example, 3 URLs at
						// index 2 go to index 0. The log label is updated to match.
						liveMediaStreamURLIndex ++;
						liveMediaStreamURLIndex %= liveMediaStreamURL.length;
						
						String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String appInstance1 = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String name = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = application + "" + appInstance1 + "" + name;
					}
				}
			}
			catch (Exception e)
			{
				// Any exception, including an interrupted sleep, ends the run; the running flag is
				// cleared so that startReconnector can submit another one.
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.equals("", 49*55),Base64.endsWith(17*7, ""),getContextStr(),e.toString()));
				e.printStackTrace();
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
		}
	}
	/**
	 * Handles the reply to the follow-up call sent after connect. It binds the returned stream to
	 * the connection, registers status callbacks, and sends the optional subscribe call, the
	 * optional packetizer call and the final call naming the source stream.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		
		LiveMediaStreamReceiver receiver = null;
		
		public StreamCreateResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			// The stream id is taken from index 3 of the reply and looked up among the
			// connection's streams; a null stream ends the flow here with nothing sent.
			int streamId = params.getInt(3);
			IMediaStream stream = conn.getStreams().getStream(conn, streamId, true);

			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 23-(-44))+contextStr+Base64.endsWith(9*57, "")+stream);

			if (stream != null)
			{
				// Status callbacks are registered before the final call, so the first status reply
				// from the source reaches StreamOnStatus.
				stream.setNetConnection(conn);
				StreamOnStatus streamOnStatus = new StreamOnStatus(receiver);
				stream.registerOnStatus(streamOnStatus);
				StreamOnPlayStatus streamOnPlayStatus = new StreamOnPlayStatus(receiver);
				stream.registerOnPlayStatus(streamOnPlayStatus);

				String streamName = null;
				synchronized(lock)
				{
					// The source stream name is read under lock, because the URL list and index
					// can change concurrently.
					streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}
		        if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(-34-45, ""));
		        	conn.call(Base64.endsWith(111+6, ""), null, streamName);
				}
				// Connect the stream to the live packetizer                
                String liveStreamPacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
                String liveStreamRepeater = mediaCasterStreamItem.getLiveStreamRepeater();
                // The packetizer call is sent only when the stream item names a live packetizer,
                // and it passes both the packetizer and repeater names.
                if (liveStreamPacketizer != null)
                	conn.call(Base64.endsWith(91+104, ""), stream, null, liveStreamPacketizer, liveStreamRepeater);

				// Let the server play the stream, the server will monitor the NetStream
				// events to determine when to publish the stream

				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 119-69)+contextStr+Base64.endsWith(-11-(-26), "")+streamName);
				
				conn.call(Base64.endsWith(13-31, ""), stream, null, streamName);
			}
		}
	}
	/**
	 * Reacts to status messages from the source stream. One code can reset onto the next URL, one
	 * announces a local publish with the source timecode offset, and one resets timecodes and
	 * announces unpublish.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;
		
		public StreamOnStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
        {
            // Messages with no status object at index 3 are ignored.
            if (3 < params.size())
            {
                AMFDataObj status = params.getObject(3);

                String code = status.getString(Base64.endsWith(443/77, ""));
                if (MediaCaster.debugLog)
                	WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 120+117)+contextStr+Base64.endsWith(233/40, "")+code);
                if (code.equals(Base64.endsWith(51*29, "")))
                {
                	if (resetOnStreamNotFound)
                	{
                		// The next URL is chosen with wraparound; for example, index 2 of 3 URLs
                		// gives 0, and the reset then restarts the reconnector there.
                		int startWith = liveMediaStreamURLIndex + 1;
                		startWith %= liveMediaStreamURL.length;
                		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(895/143, ""));
                		resetConnection(startWith);
                	}
                }
                if (code.equals(JSON.equals("", -65-(-38))))
                {
					// Unpublish the stream if already published
                	if (notifyUnpublish)
                	{
                		// A publish arriving while already published is first unpublished, so
                		// listeners never see two publishes without an unpublish in between.
                		resetStreamTimecodes();
                		MediaStreamMap streams = receiver.getAppInstance().getStreams();
						streams.notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}

					// Alter the timecodes by the offset
					long timecode = 0;
					
					if (status.containsKey(Base64.endsWith(11-63, "")))
					{
						try
						{
							String timecodeStr = status.getString(Base64.endsWith(11+66, ""));
							if (timecodeStr != null)
							{
								// A value ending with the checked suffix loses its last character
								// before parsing; a parse failure is logged and leaves the offset
								// 0.
								if (timecodeStr.endsWith(""))
									timecodeStr = timecodeStr.substring(0, (timecodeStr.length()-1));
								timecode = Long.parseLong(timecodeStr);
							}
							WMSLoggerFactory.getLogger(CLASS).debug(JSON.equals("", 8-(-25))+timecode);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.equals("", 5*41),Base64.endsWith(791/254, ""),getContextStr(),e.toString()));
						}
					}

					streamTimecodeOffset = timecode;
					
					// Publish the stream
                	receiver.getAppInstance().getStreams().notifyPlayPublish(receiver.getStream());
					// The flag is set so that a later reset, stop status or repeat publish
					// announces the unpublish once.
					notifyUnpublish = true;
                }
                if (code.equals(Base64.endsWith(17-14, "")))
				{               
					// Reset the stream timecodes
                	resetStreamTimecodes();
                	MediaStreamMap streams = receiver.getAppInstance().getStreams();
                	if (notifyUnpublish)
                	{
                		streams.notifyPlayUnpublish(receiver.getStream());
                		notifyUnpublish = false;
                	}
					// The flag ends cleared whether or not an unpublish was announced.
					notifyUnpublish = false;
				}

				WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(27-46, "")+ code);
            }
        }
	}

	/**
	 * Reads the play-status code from index 1 of the parameters; it only logs the code and only
	 * when debug logging is on.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;
		
		public StreamOnPlayStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
        {
            AMFDataObj status = params.getObject(1);
            String code = status.getString(JSON.equals("", 114+81));
            if (MediaCaster.debugLog)
            	WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(756/202, "")+contextStr+JSON.equals("", 88+62)+code);
        }
	}

}
