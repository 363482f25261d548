/*
 * Pulls an ICY-style audio stream over a network connection and republishes it as a live server
 * stream. init publishes a clientless stream, resolves the configured name to a URL and schedules
 * a Reconnector on the vhost thread pool. The Reconnector opens the connection, and onData then
 * feeds raw bytes to a decoder that calls back into FrameReceiver with MP3 or AAC frames and
 * metadata. FrameReceiver turns sample counts into millisecond timecodes and writes audio and data
 * packets into the stream, optionally grouping MP3 frames through PacketBuffer. The inherited lock
 * guards stream and connection state, while reconnectLock alone coordinates the single Reconnector
 * with the watchdog, which resets the connection when packets stop arriving.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	/**
	 * Logger category for error messages, fixed once in the static block below.
	 */
	private static final Class receiverClass;

	/**
	 * Keeps only the low 40 bits of the wall-clock time in milliseconds when timecodes start from
	 * the system clock, so start timecodes stay within that range.
	 */
	public static final long SYSTEMCLOCK_TIMECODEMASK = 0x0000FFFFFFFFFFL;

	static
	{
		receiverClass = ShoutCastReceiver.class;
	}

	/**
	 * Set to null by openConnection on every new connection and rebuilt lazily in onData, so each
	 * connection is parsed from a fresh decoder state.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Holds the timecode and format state of the current stream; resetStream drops it so the next
	 * onData starts again with firstFrame true.
	 */
	private FrameReceiver frameReceiver = null;
	
	// SHOUTcast URL Info
	private ShoutCastURL url = null;
	/**
	 * When set, openConnection connects here instead of url; stopStream clears it.
	 */
	private ShoutCastURL redirectUrl = null;
	/**
	 * Created once in the constructor and reconfigured (path, authority, ICY flag) before every
	 * connection attempt.
	 */
	private ShoutCastSessionHandler sessionHandler = null;

	// Lifecycle
	private boolean urlResolved = false;
	/**
	 * Guarded by reconnectLock; true while a Reconnector is queued or running, which keeps at most
	 * one in flight and makes the watchdog stand aside.
	 */
	private boolean reconnectScheduled = false;
	/**
	 * Guarded by reconnectLock; true while doWatchdog runs, which makes the Reconnector skip its
	 * attempt and wait another round.
	 */
	private boolean watchdogActive = false;
	/**
	 * Kept apart from the inherited lock so the watchdog and Reconnector can exchange their flags
	 * without waiting on stream work done under lock.
	 */
	private Object reconnectLock = new Object();

	// MetaData
	private AtomicReference headerMetaDataPacket = new AtomicReference(null);
	/**
	 * Metadata packets in arrival order, each stamped with its absolute timecode; MetaDataProvider
	 * searches and prunes it, and openConnection empties it.
	 */
	private LinkedList metaDataPackets = new LinkedList();
	
	private String characterEncoding = JSON.equals("", 33 * 25);
	
	/**
	 * Number of MP3 frames packed into one audio packet; values above 1 route frames through
	 * PacketBuffer.
	 */
	private int mp3GroupCount = 4;
	private int aacGroupCount = 1;
	
	// Interface based metadata reporting
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	
	// Wowza metadata packet reporting
	private boolean sendOnMetaDataEvents = true;
	
	/**
	 * When true, the first frame's timecode is taken from the masked wall clock instead of
	 * starting at 0.
	 */
	private boolean timecodesBasedOnSystemClock = false;
	
	/**
	 * Passed to the session handler on each connection attempt.
	 */
	private boolean icyMetaData = true;
	
	
	/**
	 * Builds the session handler with this receiver in both of its constructor arguments; no
	 * connection is made until init runs.
	 */
	public ShoutCastReceiver()
	{
		super();
		mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this,this);

		WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
		logger.debug(JSON.equals("", 7 * 59));
	}

	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String newURL)
	{
		// The base class must be initialised first, since getProperties, getMediaCasterDef and the
		// timeout fields used below come from it.
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, newURL);

		// Set stream properties from stream context
		ShoutCastStreamContext context = new ShoutCastStreamContext();
		context.loadSettings(getProperties());
		applyContext(context);
		
		// Reads a boolean property, keeping the current value when the property is absent.
		icyMetaData	= getProperties().getPropertyBoolean(JSON.equals("", 57 + 82), icyMetaData);

		String mediaCasterStreamName = mediaCasterDef.idStringToName(streamName);

		// The stream is created without a client at the next free index; stopStream later removes
		// it from the same map by its source index.
		MediaStreamMap streams = appInstance.getStreams();
		int streamIndex = streams.getNextStreamIndex();
		IMediaStream mediaStream = streams.getStreamClientless(streamIndex,mediaCasterDef.getStreamType());

		WMSLoggerFactory.getLogger(null).info(null, mediaStream, JSON.equals("", 55 + 15), "", 200, null);

		// A new stream is opened for publishing and not playing, and it is never recorded.
		boolean newStream = true;
		boolean doRecord = false;
		
		boolean isStreamAppend = mediaStream.isAppend();
		
		mediaStream.setOpen(newStream);
		mediaStream.setPlay(!newStream);
		mediaStream.setRecord(doRecord);
		mediaStream.setAppend(isStreamAppend);
		mediaStream.setName(streamName);
		mediaStream.setExt(newURL);
		mediaStream.setQueryStr("");
		// Lets players that join later receive the stored header and last metadata packet through
		// MetaDataProvider.
		mediaStream.setMetaDataProvider(new MetaDataProvider());
		
		streams.notifyPlayPublish(mediaStream);
		mediaStream.startPublishing();

		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(5 + 13, ""), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(41 * 45, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(118 / 31, ""), appInstance.getName());

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.endsWith(39 - 28, ""), "", 200, streamName);
		mediaStream.notifyActionPublish(streamName, doRecord, isStreamAppend);
		setStream(mediaStream);
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.equals("", 80 + 85)+mp3GroupCount);
		// Runs last, because it starts the Reconnector, which needs the stream set above to reach
		// the vhost thread pool and to publish into.
		resolveUrl(mediaCasterStreamName);
	}

	/**
	 * Each context setting falls back to the current value when the context has none, so applying
	 * a second context only overrides what it sets.
	 */
	private final void applyContext(ShoutCastStreamContext context)
	{
		setCharacterEncoding(context.characterEncoding.get(getCharacterEncoding()));

		mp3GroupCount = (int) context.mp3GroupCount.get(mp3GroupCount);
		aacGroupCount = (int) context.aacGroupCount.get(aacGroupCount);
		
		timecodesBasedOnSystemClock = context.setTimecodesBasedOnSystemClock.get(timecodesBasedOnSystemClock);

		setStreamTimeout(context.streamTimeout.get(streamTimeout));
		setReconnectWaitTime(context.reconectWaitTime.get(reconnectWaitTime));
	}
	
	/**
	 * Returns the new session, or null when no URL is set or the connect call throws; the
	 * Reconnector treats null as a failed attempt and tries again.
	 */
	private final IoSession openConnection()
	{
		synchronized (lock)
		{
			if (this.url == null)
				return null;
			
			// A redirect target takes precedence over the resolved URL for every later attempt
			// until stopStream clears it.
			ShoutCastURL url = this.redirectUrl != null ? this.redirectUrl : this.url;
	
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.endsWith(19 * 23, "") + url.toString());
	
			// Metadata from an earlier connection is dropped so late joiners never receive packets
			// belonging to another stream.
			headerMetaDataPacket.set(null);
			metaDataPackets.clear();
	
			MediaCasterConnection connection = ((VHost) getStream().getStreams().getVHost()).getMediaCasterConnection();
	
			sessionHandler.setICYMetadata(icyMetaData);
			sessionHandler.setPath(url.getPathWithQuery());
			sessionHandler.setAuthority(url.getAuthority());
			decoder = null;
	
			int connectionTimeout = getMediaCasterDef().getConnectionTimeout();
			
			IoSession ioSession = null;
			
			try
			{
				ioSession = connection.connect(sessionHandler, url.getIp(), url.getPort(),connectionTimeout);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(receiverClass).error(
					String.format(JSON.equals("", 58 - 51), Base64.endsWith(43 * 47, ""), contextStr, e.toString()));
			}
			
			return ioSession;
		}
	}
	
	/**
	 * Returns null when the string cannot be parsed as a URI or has no host, which callers treat
	 * as an unresolved URL.
	 */
	private final ShoutCastURL parseUrl(String mediaCasterURI)
	{
		URI uri = null;
		String host = null;
		int port = -1;
		String path = null;
		String query = null;
		String authority = null;
		
		try
		{
			uri = new URI(mediaCasterURI);
			host = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();

			authority = uri.getAuthority();
			if (authority != null)
			{
				int idx = authority.indexOf("");
				if (idx >= 0)
					authority = authority.substring(0, idx);
			}
		}
		catch (Exception e)
		{
			host = null;
			WMSLoggerFactory.getLogger(receiverClass).error(
					String.format(Base64.endsWith(1196 / 213, ""), Base64.endsWith(43 - 51, ""), contextStr, mediaCasterURI, e.toString()));
		}

		// A URI without an explicit port yields -1, so the connection falls back to port 80.
		if (port == -1)
			port = 80;
		// A missing path becomes an empty string so ShoutCastURL always gets a non-null path.
		if (path == null)
			path = "";
		else if (path.length() == 0)
			path = "";

		WMSLoggerFactory
				.getLogger(ShoutCastReceiver.class)
				.debug(JSON.equals("", 271 / 42)
						+ mediaCasterURI + Base64.endsWith(714 / 190, "") + host
						+ JSON.equals("", 324 / 106) + port + Base64.endsWith(-45 - -3, "") + path);

		ShoutCastURL url = null;

		if (host != null)
		{
			url = new ShoutCastURL(host, port, path, authority);
			// The query is stored apart from the path so the session handler can request the path
			// together with its query.
			if (query != null)
			{
				url.setQuery(query);
			}
		}

		return url;
	}

	/**
	 * Schedules the Reconnector at most once: the flag is tested and set under reconnectLock,
	 * while the task is handed to the thread pool outside that lock.
	 */
	private final void startReconnector()
	{
		boolean doReconnect = false;
		
		synchronized(reconnectLock)
		{
			if (!reconnectScheduled)
			{
				doReconnect = true;
				reconnectScheduled = true;
			}
		}
		
		if (doReconnect)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	/**
	 * Returns true only when a URL was parsed and a Reconnector was requested.
	 */
	private final boolean resolveUrl(String mediaCasterURI)
	{
		boolean startReconnect = false;
		
		synchronized (lock)
		{
			String resolvedMediaCasterURI = mediaCasterURI;

			// Get resolved URL
			resolvedMediaCasterURI = ((ApplicationInstance) appInstance).internalResolveStreamAlias(resolvedMediaCasterURI,this);

			// Get context from resolve file
			if (resolvedMediaCasterURI.trim().startsWith(""))
			{
				// The resolved alias is parsed as JSON; if it names a URI, its settings are
				// applied over the current ones. If it names none, the result is null and no
				// connection starts; if parsing throws, the alias string is kept as the URI.
				try
				{
					final String alias = resolvedMediaCasterURI;
					
					JSON json = new JSON(alias);
					
					resolvedMediaCasterURI = ShoutCastStreamContext.getURI(json);
					if (resolvedMediaCasterURI == null)
						WMSLoggerFactory.getLogger(receiverClass).error(
								String.format(JSON.equals("", 122 / 31), JSON.equals("", 781 / 177), contextStr, alias));
					else
					{
						ShoutCastStreamContext context = new ShoutCastStreamContext();
						context.loadSettings(json);
						applyContext(context);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(receiverClass).error(
							String.format(Base64.endsWith(6 - 3, ""), Base64.endsWith(5 * 5, ""), contextStr, e.toString()));
			    }
			}

			// Parse URL
			if (resolvedMediaCasterURI != null)
			{
				// Replaces any previous URL; on failure url becomes null and urlResolved false, so
				// a running Reconnector stops at its next check.
				this.url = parseUrl(resolvedMediaCasterURI);

				// if parsing is successful, return true.
				if (this.url != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.equals("", 75 + 94) + resolvedMediaCasterURI + "" + this.url.toString());
					urlResolved = true;
					startReconnect = true;
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.endsWith(19 * 19, ""));
					urlResolved = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(JSON.equals("", 63 * 29) + mediaCasterURI);
				// Marked resolved although url is not replaced, so a Reconnector exits once it
				// finds url null.
				urlResolved = true;
			}
			
			if (startReconnect)
				startReconnector();
		}
		
		return startReconnect;
	}

	/**
	 * Clearing url and urlResolved first makes a running Reconnector exit at its next check and
	 * stops sessionClosed from scheduling a reconnect.
	 */
	private final void stopStream()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.equals("", 63 * 47) + this.url);
			this.url = null;
			this.redirectUrl = null;
			urlResolved = false;

			IoSession ioSession = getLastSession();
			if (ioSession != null)
			{
				removeSession(ioSession);
				// disconnect connection
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.endsWith(77 - 66, ""));
				ioSession.close();
			}

			IMediaStream mediaStream = getStream();
			if (mediaStream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				// The source index is read before the stream is closed, because it is needed for
				// removeStream afterwards.
				int streamIndex = getStream().getSrc();
				try
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 314 / 90), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(JSON.equals("", -47 - 47), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 622 / 135), appInstance.getName());
					}					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.endsWith(801 / 217, ""), "", 200, mediaStream.getName());

					// The stream is closed, publishing stops and listeners are told of the
					// unpublish; a failure here is logged and the stream is still removed below.
					mediaStream.close();
					mediaStream.publish();

					mediaStream.stopPublishing();
					mediaStream.notifyActionUnPublish(mediaStream.getName(), mediaStream.isRecord(), mediaStream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(receiverClass).error(
							String.format(Base64.endsWith(388 / 127, ""), JSON.equals("", 49 * 21), contextStr, e.toString()));
					
				}
				streams.removeStream(streamIndex);
				setStream(null);
			}
		}
	}

	/**
	 * Runs under lock, so decoding and the frame callbacks it triggers never overlap with a
	 * reconnect or a stop.
	 */
	public void onData(ByteBuffer bb)
	{
		synchronized (lock)
		{
			if (decoder == null)
			{
				if (frameReceiver==null)
					frameReceiver = new FrameReceiver();
			
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}

			byte inb[] = null;
			// The whole buffer up to its limit is passed to the decoder, starting at index 0.
			int inblen = bb.limit();
			
			try
			{
				// Uses the backing array when the buffer exposes one and copies into a new array
				// only when it does not.
				inb = bb.array();
			}
			catch(Exception e)
			{}
			
			if (inb==null)
			{
				inb = new byte[bb.limit()];
				bb.get(inb);
			}
			
			decoder.addData(inb, 0, inblen);

			IMediaStream stream = getStream();
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(inblen, 1);
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(inblen, 1);
		}
	}
	
	public void sessionOpened(IoSession session)
	{
	}

	/**
	 * Only streams that support timecode control are reset; any other stream type gets a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{		
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.endsWith(47 * 55, ""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(Base64.endsWith(7 * 55, ""));
		}
	}

	/**
	 * Called by the Reconnector before each new connection; it is not synchronized itself.
	 */
	public void resetStream()
	{
		// Reset decoder
		if (decoder != null)
		{
			decoder.reset();
		}

		// Reset stream state
		frameReceiver = null;
		// Clears the watchdog's stall tracking so a fresh connection is not judged by the old
		// one's stall time.
		streamMissingTime = -1;
		streamLastSeq = -1;
	}

	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.equals("", 622 / 107));

		synchronized (lock)
		{
			// Only losing the current session while the URL is still resolved triggers a
			// reconnect; a closed older session or a stopped receiver does not.
			boolean currentSession = isCurrentSession(session);
			removeSession(session);
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.endsWith(68 + 109, "") + currentSession + Base64.endsWith(27 * 23, "") + urlResolved);
			if (currentSession && urlResolved)
			{
				startReconnector();
			}
		}
	}

	public void shutdown(boolean unregister)
	{	
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.equals("", 781 / 161) + this.url);
		stopStream();
	}

	public void registerPlayer(IMediaStreamPlay player)
	{}

	public void unregisterPlayer(IMediaStreamPlay player)
	{}

	/**
	 * Closes the current session, if there is one, and requests a reconnect while the URL is
	 * resolved; startReconnector ignores the request when one is already scheduled.
	 */
	public void resetConnection()
	{
		synchronized (lock)
		{
			IoSession oldSession = getLastSession();
			WMSLoggerFactory
					.getLogger(LiveMediaStreamReceiver.class)
					.info(Base64.endsWith(346 / 84, "") + oldSession);

			if (oldSession != null)
			{
				removeSession(oldSession);
				oldSession.close();
			}

			if (urlResolved)
				startReconnector();
		}
	}

	@Override
	public void forceReset()
	{
		resetConnection();
	}

	/* Sets the redirect URL and returns.
	 * The next reconnect attempt, through openConnection, connects to redirectUrl.
	 */
	public void doRedirect(String url)
	{
		// A URL that fails to parse leaves redirectUrl null, so later attempts fall back to the
		// resolved URL.
		synchronized (lock)
		{
			this.redirectUrl = parseUrl(url);
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.endsWith(793 / 141, "") + this.redirectUrl);
	}

	@Override
	public boolean doWatchdog()
	{
		// The watchdog stands aside while a reconnect is pending and otherwise flags itself
		// active, so the Reconnector skips attempts for the duration of the check.
		synchronized (reconnectLock)
		{
			if (reconnectScheduled)
				return false;
			watchdogActive = true;
		}

		boolean retVal = false;
		
		try
		{
			// Exceptions are logged so watchdogActive is always cleared afterwards; otherwise the
			// Reconnector would skip every attempt.
			retVal = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(receiverClass).error(
					String.format(JSON.equals("", 21 * 37), JSON.equals("", 379 / 88), contextStr, e.toString()));
		}

		synchronized (reconnectLock)
		{
			watchdogActive = false;
		}
		
		return retVal;
	}

	/**
	 * Sets a reason code and returns false in every case. The reason is 1 when no timeout is set,
	 * 2 without a session, 4 without a stream, 101 while no new packet arrives, and otherwise
	 * stays 100.
	 */
	public boolean doWatchdogInternal()
	{
		if (!validateMediaCaster())
			return false;

		int reason = 100;
		boolean alreadyMissing;
		boolean doReset = false;

		long nowtime = System.currentTimeMillis();

		// check stream
		if (this.streamTimeout <= 0)
		{
			reason = 1;
		}
		else
		{
			synchronized (lock)
			{
				// check session
				if (getLastSession() == null)
				{
					reason = 2;
				}
				else
				{
					// check stream is published
					IMediaStream mediaStream = getStream();
					if (mediaStream==null)
					{
						reason = 4;
					}
					else
					{
						// check packets
						alreadyMissing = false;

						// Progress is judged by the sequence number of the newest play packet: an
						// empty list or an unchanged number counts as missing.
						List mediaPackets = mediaStream.getPlayPackets();
						if (mediaPackets.size() == 0)
						{
							alreadyMissing = true;
						}
						else
						{
							AMFPacket pkt = (AMFPacket) mediaPackets.get(mediaPackets.size() - 1);
							long existingSeq = pkt.getSeq();
							if (existingSeq != streamLastSeq)
							{
								streamLastSeq = existingSeq;
							}
							else
							{
								alreadyMissing = true;
							}
						}

						if (alreadyMissing)
						{
							reason = 101;
							// The first check that finds no progress only notes the time; a reset
							// needs a later check. With streamTimeout 12000, a miss noted at 0 and
							// another check at 13000 gives 13000 > 12000, so the connection
							// resets.
							if (streamMissingTime == -1)
							{
								streamMissingTime = nowtime;
							}
							else
							{
								long timeMissing = nowtime - streamMissingTime;
								if (timeMissing > streamTimeout)
								{
									doReset = true;
								}
							}
						}
						else
						{
							streamMissingTime = -1;
						}

						if (doReset)
						{
							// Resets only when resetMediaCaster agrees, then marks the stream as
							// not running and reconnects through forceReset.
							if (resetMediaCaster())
							{
								setStreamRunning(false);
								setStreamTimeoutLastReset(nowtime);
								WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.equals("", 17 + 26) + this.url + Base64.endsWith(39 * 55, ""));
								forceReset();
							}
						}
						else if (alreadyMissing == false)
						{
							setStreamRunning(true);
						}
					}
				}
			}
		}

		setStreamTimeoutReason(reason);
		setStreamTimeoutLastTime(nowtime);

		return false;
	}

	public String getCharacterEncoding()
	{
		return characterEncoding;
	}
	
	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}
	
	/**
	 * Listeners are held in a set, so adding the same listener twice registers it once.
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized(metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}
	
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		boolean result;
		
		synchronized(metaDataListeners)
		{
			result = metaDataListeners.remove(listener);	
		}
		
		return result;
	}
	
	/**
	 * Listeners are copied under the set's lock and called outside it, so a callback may add or
	 * remove listeners without a concurrent modification error and without blocking other threads.
	 */
	public void notifyMetaDataHeaderData(Map<String,String> headerMetaData)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listeners)
			listener.onHeaderData(this, headerMetaData);
	}
	
	public void notifyMetaDataMetaData(Map<String,String> metaData)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listeners)
			listener.onMetaData(this, metaData);
	}

	public void notifyAACEncodeInfo(int samplesPerSecond, int channels, int frameSamples)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listeners)
			listener.onAACEncodeInfo(this, samplesPerSecond, channels, frameSamples);
	}
	
	public void notifyMP3EncodeInfo(int samplesPerSecond, int channels, int frameSamples)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listeners)
			listener.onMP3EncodeInfo(this, samplesPerSecond, channels, frameSamples);
	}
	
	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}
	
	/**
	 * Appends without ordering, so onStreamStart relies on callers adding packets in timecode
	 * order.
	 */
	public void addPacketToMetaDataPackets(AMFPacket metaDataPacket)
	{
		synchronized (lock)
		{
			metaDataPackets.add(metaDataPacket);
		}
	}

	public void setHeaderMetaDataPacket(AMFPacket headerMetaDataPacket)
	{
		synchronized (lock)
		{
			this.headerMetaDataPacket.set(headerMetaDataPacket);
		}
	}
	
	public boolean isSetTimecodesBasedOnSystemClock()
	{
		return timecodesBasedOnSystemClock;
	}

	public void setSetTimecodesBasedOnSystemClock(boolean setTimecodesBasedOnSystemClock)
	{
		this.timecodesBasedOnSystemClock = setTimecodesBasedOnSystemClock;
	}

	// *****************************************************************************************************//
	//  Frame handlers   																					//
	// *****************************************************************************************************//
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		/**
		 * True until the first audio frame is written; that frame sets the absolute start timecode
		 * and later frames write deltas.
		 */
		boolean firstFrame = true;
		
		long lastTimecode = 0;
		long samplePosition = 0;
		/**
		 * Running timecode in milliseconds of the last audio frame; metadata packets are stamped
		 * with it.
		 */
		long timecode = 0;
		int frameCounter=0;

		// MP3 frame info
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		/**
		 * Timecode at the last format change; after a change, samplePosition counts from 0 and is
		 * added to this base.
		 */
		long mp3TimecodeBase = 0;
		
		// AAC frame info
		int aacSampleRate = -1;
		int aacSampleCount = -1;
		int aacChannels = -1;
		long aacTimecodeBase = 0;

		/**
		 * Records the MP3 format of the frames buffered in packetBuffer, so a format change
		 * flushes the group before a new frame joins it.
		 */
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;
		
		public FrameReceiver()
		{}
		
		/**
		 * Integer milliseconds from a sample count, e.g. 1152 samples at 44100 Hz gives 26.
		 * Callers convert the cumulative sample count rather than each frame, so truncation does
		 * not accumulate over time.
		 */
		private final long samplesToTimecode(long samplePosition, int frequency)
		{
			return samplePosition * 1000 / frequency;
		}

		/**
		 * Builds a data packet holding the given name followed by a mixed array of the map; four
		 * specific keys are stored as numbers (0 when not an integer) and all others as strings.
		 */
		private final AMFPacket buildMetaDataPacket(Map<String,String> mdObj, String metaDataName, int pktSrc)
		{
			AMFDataList dataList = new AMFDataList();
			AMFDataMixedArray amf0Map = new AMFDataMixedArray();
			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			
			if (logger != null)
				logger.debug(JSON.equals("", 31 - 55));
			
			for (String key : mdObj.keySet())
			{
				String value = mdObj.get(key);
				
				if (logger != null)
					logger.debug(Base64.endsWith(213 / 55, "") + key + JSON.equals("", 21 * 39) + value);
				
				if (key.equals(Base64.endsWith(582 / 87, "")))
				{
					int w = 0;
					try
					{
						w = Integer.parseInt(value);
					}
					catch(Exception e)
					{}
					amf0Map.put(key, new AMFDataItem((double) w));
				}
				else if (key.equals(JSON.equals("", 1156 / 174)))
				{
					int h = 0;
					try
					{
						h = Integer.parseInt(value);
					}
					catch(Exception e)
					{}
					amf0Map.put(key, new AMFDataItem((double) h));
				}
				else if (key.equals(JSON.equals("", 21 * 17)))
				{
					int fr = 0;
					try
					{
						fr = Integer.parseInt(value);
					}
					catch(Exception e)
					{}
					amf0Map.put(key, new AMFDataItem((double) fr));
				}
				else if (key.equals(Base64.endsWith(472 / 152, "")))
				{
					int vr = 0;
					try
					{
						vr = Integer.parseInt(value);
					}
					catch(Exception e)
					{}
					amf0Map.put(key, new AMFDataItem((double) vr));
				}
				else
				{
					amf0Map.put(key, new AMFDataItem(value));
				}
			}
		
			dataList.add(new AMFDataItem(metaDataName));
			dataList.add(amf0Map);
			byte[] buf = dataList.serialize();		
			int size = buf.length;

			AMFPacket amfPacket = new AMFPacket(IVHost.CONTENTTYPE_DATA, pktSrc, size);
			amfPacket.addData(buf, 0, size);
				
			return amfPacket;
		}
		
		/**
		 * Listener errors are logged and do not stop the packets. Two packets are built: the first
		 * is stored with its absolute timecode for players joining later, the second is written
		 * into the live stream at the current timecode.
		 */
		public void onMetaData(Map<String, String> mdObj)
		{
			try
			{
				notifyMetaDataMetaData(mdObj);
			}
			catch (Exception e1)
			{
				WMSLoggerFactory.getLogger(receiverClass).error(
						String.format(Base64.endsWith(503 / 112, ""), JSON.equals("", 702 / 189), getContextStr(), e1.toString()));
			}

			synchronized (lock)
			{
				IMediaStream mediaStream = getStream();
				if (sendOnMetaDataEvents && mediaStream != null)
				{
					AMFPacket amfPacket = buildMetaDataPacket(mdObj,JSON.equals("", 13 * 7),mediaStream.getSrc());
					amfPacket.setAbsTimecode(timecode);
					metaDataPackets.add(amfPacket);
					amfPacket = buildMetaDataPacket(mdObj,JSON.equals("", 36 + 82),mediaStream.getSrc());
					
					new AMFDataList(amfPacket.getData());
					
					mediaStream.setDataType(IVHost.CONTENTTYPE_DATA);
					mediaStream.setDataTC(timecode, true);
					mediaStream.setDataSize(amfPacket.getSize());
					mediaStream.startDataPacket();
					mediaStream.addDataData(amfPacket.getData(), 0, amfPacket.getSize());
				}
			}
		}
		
		/**
		 * The header packet is only stored, not written into the live stream; MetaDataProvider
		 * prepends it for every player that starts the stream.
		 */
		public void onHeaderData(Map<String, String> hdObj)
		{
			try
			{
				notifyMetaDataHeaderData(hdObj);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(receiverClass).error(
						String.format(Base64.endsWith(33 - -16, ""), JSON.equals("", 736 / 198), getContextStr(), e.toString()));
			}

			synchronized (lock)
			{
				IMediaStream mediaStream = getStream();
				if (sendOnMetaDataEvents && mediaStream != null)
				{
					AMFPacket amfPacket = buildMetaDataPacket(hdObj,Base64.endsWith(53 * 5, ""),mediaStream.getSrc());
					headerMetaDataPacket.set(amfPacket);
				}
			}
		}

		/**
		 * Sends the codec config packet at absolute timecode 0, ahead of any audio frame; the
		 * 4-byte buffer leaves two bytes after the flags for the encoded config.
		 */
		public void onCodecConfigAAC(AACFrame frame, byte[] data, long samplePosition)
		{
			synchronized (lock)
			{
				IMediaStream mediaStream = getStream();
				if (mediaStream == null)
					return;
				
				mediaStream.setAudioTC(0, true);

				int rateIndex = frame.getRateIndex();
				int channelIndex = frame.getChannelIndex();
				
				byte[] buf = new byte[4];
				// audio tag flags for AAC, followed by the codec config packet type
				buf[0]= (byte) 0xAF;
				buf[1]= 0;
				
				AACUtils.encodeAACCodecConfig(frame, buf, 2);

				mediaStream.setAudioSize(buf.length);
				mediaStream.startAudioPacket();
				mediaStream.addAudioData(buf,0,buf.length);
			}			
		}

		public void onFrameAAC(AACFrame frame, byte[] data, long samplePosition)
		{
			synchronized (lock)
			{
				IMediaStream mediaStream = getStream();
				if (mediaStream == null)
					return;

				int frameSamples = frame.getSampleCount();
				int frequency = frame.getSampleRate();
				int channels = frame.getChannels();
				
				// The first AAC frame records its format and reports it to listeners.
				if (aacSampleRate == -1)
				{
					aacSampleRate = frequency;
					aacChannels = channels;
					aacSampleCount = frameSamples;
					notifyAACEncodeInfo(aacSampleRate, aacChannels,aacSampleCount);
				}
				
				// A change of sample rate, frame size or channels reports the new format and
				// restarts sample counting from the current timecode, so timecodes stay continuous
				// across the change.
				if (aacSampleRate != frequency || aacSampleCount != frameSamples || aacChannels != channels)
				{
					aacSampleRate = frequency;
					aacSampleCount = frameSamples;
					aacChannels = channels;
					notifyAACEncodeInfo(aacSampleRate, aacChannels,aacSampleCount);
					aacTimecodeBase = timecode;
					this.samplePosition = 0;
				}
				
				// The first 7 bytes of the frame are dropped; only the payload after them is sent.
				int dataSize = frame.getSize() - 7;

				long delta = 0;
				if (firstFrame)
				{
					long startTimecode = 0;
					if (timecodesBasedOnSystemClock)
						startTimecode = System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK;
					// The sample position is seeded from the start timecode, so later frames
					// continue from it. With a start of 5000 ms at 44100 Hz it is 220500; one
					// 1024-sample frame later it is 221524, giving 5023 ms and a delta of 23.
					this.samplePosition = startTimecode * this.aacSampleRate / 1000;
					timecode = startTimecode;
					// the first packet carries the absolute start timecode
					delta = startTimecode;
				}
				else
				{
					this.samplePosition += frameSamples;

					long newTimecode = aacTimecodeBase + samplesToTimecode(this.samplePosition, frequency);
					delta = newTimecode - timecode;
					timecode += delta;
				}
				
				// Only the first frame's value is absolute; every later value is a delta from the
				// previous frame.
				mediaStream.setAudioTC(delta, firstFrame);
				
				// strip and rewrite header
				byte[] tmpFlags = new byte[2];
				tmpFlags[0] = (byte) 0xAF; 
				tmpFlags[1] = 1;
				
				mediaStream.setAudioSize(tmpFlags.length + dataSize);
				mediaStream.startAudioPacket();
				mediaStream.addAudioData(tmpFlags,0,tmpFlags.length);
				// The samplePosition parameter, not the field, gives the frame's start in data,
				// and the dropped bytes are skipped from there.
				mediaStream.addAudioData(data,(int)(samplePosition + 7), dataSize);
				
				firstFrame = false;							
			}
		}
		
		public void onFrameMP3(int frequency, int frameSamples, int channels, byte[] frameBytes, byte[] headerBytes, byte[] tagBytes)
		{
			synchronized (lock)
			{
				// Format tracking works as for AAC: the first frame is reported, and a change
				// reports the new format and restarts sample counting from the current timecode.
				if (mp3Frequency == -1)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = frameSamples;
					mp3Channels = channels;
					notifyMP3EncodeInfo(mp3Frequency, mp3Channels,mp3SamplesPerFrame);
				}
					
				if (mp3Frequency != frequency || mp3SamplesPerFrame != frameSamples || mp3Channels != channels)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = frameSamples;
					mp3Channels = channels;
					notifyMP3EncodeInfo(mp3Frequency, mp3Channels,mp3SamplesPerFrame);
					mp3TimecodeBase = timecode;
					this.samplePosition = 0;
				}
				
				IMediaStream mediaStream = getStream();
				if (mediaStream != null)
				{
					long delta = 0;
					
					// Timecodes are computed the same way as in onFrameAAC, using the MP3
					// frequency and frame sample count.
					if (firstFrame)
					{
						long startTimecode = 0;
						if (timecodesBasedOnSystemClock)
							startTimecode = System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK;
						this.samplePosition = startTimecode * this.mp3Frequency / 1000;
						timecode = startTimecode;
						// the first packet carries the absolute start timecode
						delta = startTimecode;
					}
					else
					{
						this.samplePosition += frameSamples;
						
						long newTimecode = mp3TimecodeBase + samplesToTimecode(samplePosition, frequency);
						delta = newTimecode - timecode;
						timecode += delta;
					}
					
					// Grouping writes the header bytes once per group, ahead of the concatenated
					// frame and tag bytes of every frame in it.
					if (mp3GroupCount > 1)
					{
						if (packetBuffer == null)
							packetBuffer = new PacketBuffer(mp3GroupCount);
					
						if (packetInfo.isSet())
						{
							// A format change flushes the frames already buffered so that one
							// packet never mixes formats.
							if (!packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
							{
								packetBuffer.flush(mediaStream, headerBytes);
							}
						}
						
						// Only the first frame's timecode in a group is kept, since PacketBuffer
						// ignores the value until a flush clears it.
						packetBuffer.setTimecode(timecode);
						packetBuffer.setSize(frameBytes.length + tagBytes.length);
						packetBuffer.add(frameBytes,0,frameBytes.length);
						packetBuffer.add(tagBytes,0,tagBytes.length);
						packetBuffer.inc();
						// A full group is written as one packet; with mp3GroupCount 4 and 26 ms
						// frames, packets go out about every 104 ms.
						if (packetBuffer.packetCount>=mp3GroupCount)
							packetBuffer.flush(mediaStream, headerBytes);
						
						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
					}
					else
					{
						// Without grouping, each frame becomes its own packet: header, then frame,
						// then tag bytes.
						mediaStream.setAudioTC(delta, firstFrame);
						mediaStream.setAudioSize(frameBytes.length + headerBytes.length + tagBytes.length);
						mediaStream.startAudioPacket();
						mediaStream.addAudioData(headerBytes, 0, headerBytes.length);
						mediaStream.addAudioData(frameBytes, 0, frameBytes.length);
						mediaStream.addAudioData(tagBytes, 0, tagBytes.length);
					}
					
					
					// Set only when a stream exists, so frames arriving before the stream do not
					// use up the first-frame path.
					firstFrame = false;
				}
			}
		}

		public void onTrim()
		{
			IMediaStream mediaStream = getStream();
			if (mediaStream != null)
			{
				synchronized (lock)
				{
					mediaStream.trim();
				}
			}
		}
	}

	// *****************************************************************************************************//
	// MetaDataProvider
	// *****************************************************************************************************//
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		/**
		 * Adds the stored header packet, then the last metadata packet at or before the start
		 * timecode, so players joining mid-stream start with the current metadata.
		 */
		public void onStreamStart(List metaDataList, long timecode)
		{
			AMFPacket headerPacket = (AMFPacket) headerMetaDataPacket.get();
			if (headerPacket != null)
				metaDataList.add(headerPacket);

			synchronized (lock)
			{
				// find the last metadata packet at or before the start timecode
				AMFPacket lastPacket = null;
				long lastTimecode = -1;
				for (Object obj : metaDataPackets)
				{
					AMFPacket metaDataPacket = (AMFPacket) obj;
					// The scan stops at the first later packet, which assumes the list is ordered
					// by timecode.
					if (timecode < metaDataPacket.getAbsTimecode())
						break;
					lastPacket = metaDataPacket;
					lastTimecode = metaDataPacket.getAbsTimecode();
				}

				if (lastPacket != null)
				{
					metaDataList.add(lastPacket);

					// drop older packets until the current one or one within the last ten minutes
					Iterator iter = metaDataPackets.iterator();
					// Pruning stops at the chosen packet or at the first one at most 600000 ms
					// old. With start 1000000 and packets at 100000, 300000, 500000 and 900000,
					// the first two are removed and the scan stops at 500000.
					while (iter.hasNext())
					{
						AMFPacket metaDataPacket = (AMFPacket) iter.next();
						long age = timecode - metaDataPacket.getAbsTimecode();
						if (metaDataPacket.getAbsTimecode() == lastTimecode || age <= 600000L)
							return;
						iter.remove();
					}
				}
				return;
			}
		}
	}

	// *****************************************************************************************************//
	// PacketInfo
	// *****************************************************************************************************//
	class PacketInfo
	{
		// Encode properties
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;

		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;

		public PacketInfo()
		{}
		
		/**
		 * True once any frequency has been recorded, so the first buffered frame is never compared
		 * with an empty state.
		 */
		public boolean isSet()
		{
			return((mp3Frequency != -1) || (aacFrequency != -1));
		}
		
		public boolean isEqualAAC(int aacFrequency, int aacSamplesPerFrame, int aacChannels)
		{
			return(this.aacFrequency == aacFrequency &&
					this.aacSamplesPerFrame == aacSamplesPerFrame &&
					this.aacChannels == aacChannels);
		}

		public boolean isEqualMP3(int mp3Frequency, int mp3SamplesPerFrame, int mp3Channels)
		{
			return(this.mp3Frequency == mp3Frequency &&
					this.mp3SamplesPerFrame == mp3SamplesPerFrame &&
					this.mp3Channels == mp3Channels);
		}

		public int getMP3frequency()
		{
			return mp3Frequency;
		}

		public void setMP3frequency(int mp3Frequency)
		{
			this.mp3Frequency = mp3Frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}

		public int getMP3channels()
		{
			return mp3Channels;
		}

		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}

		public int getAACfrequency()
		{
			return aacFrequency;
		}

		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}

		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}

		public int getAACchannels()
		{
			return aacChannels;
		}

		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}
	}
	
	// *****************************************************************************************************//
	// PacketBuffer
	// *****************************************************************************************************//
	class PacketBuffer
	{
		/**
		 * Allocated on first use and never resized; add copies into it with no bounds check.
		 */
		byte[] buffer = null;
		
		int        length = 0;
		int        packetCount = 0;
		long       unusedTimecode = 0;
		int        bufferFactor = 0;
		
		/**
		 * Timecode of the first frame in the group being built, or -1 after a flush; lastTimecode
		 * is the previous group's value.
		 */
		long       timecode = -1;
		long       lastTimecode = -1;
		
		public PacketBuffer(int bufferFactor)
		{
			this.bufferFactor = bufferFactor;
		}
		
		/**
		 * The first flushed group gets an absolute timecode of 0 and later groups the delta
		 * between group start timecodes. Counters reset even when nothing was buffered.
		 */
		public void flush(IMediaStream stream, byte[] headerBytes)
		{
			if (buffer!=null && length>0)
			{
				if (lastTimecode < 0)
					stream.setAudioTC(0, true);
				else
					stream.setAudioTC(timecode - lastTimecode, false);
				
				lastTimecode = timecode;
				timecode = -1;
				
				stream.setAudioSize(headerBytes.length+length);
				stream.startAudioPacket();
				stream.addAudioData(headerBytes, 0, headerBytes.length);
				stream.addAudioData(buffer, 0, length);
			}
				
			length = 0;
			packetCount = 0;
		}
		
		public void setTimecode(long timecode)
		{
			if (this.timecode < 0)
				this.timecode = timecode;
		}
		
		/**
		 * Sizes the buffer from the first frame: twice the larger of that frame's size and 512
		 * bytes, times the group count. A 418-byte frame with a factor of 4 gives 512 × 4 × 2 =
		 * 4096 bytes.
		 */
		public void setSize(int dataSize)
		{
			if (buffer==null)
				buffer = new byte[Math.max(dataSize, 512)*bufferFactor<<1];
		}
		
		public void inc()
		{
			packetCount++;
		}
		
		public void add(byte[] data, int offset, int len)
		{
			if (buffer==null)
				buffer = new byte[Math.max(len, 512)*bufferFactor<<1];
			
			System.arraycopy(data, offset, buffer, length, len);
			length+=len;
		}
	}
	
	// *****************************************************************************************************//
	// Reconnector
	// *****************************************************************************************************//
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver owner = null;
		
		public Reconnector(ShoutCastReceiver owner)
		{
			this.owner = owner;
		}
		
		/**
		 * Resets decoding and timecode state once, then loops until a connection succeeds or the
		 * URL, its resolution or the stream item is no longer valid; in both cases
		 * reconnectScheduled is cleared so a later reconnect can be scheduled.
		 */
		public void run()
		{
			try
			{
				int reconnectDelay = 0;
	
				// Reset stream/timecode
				resetStream();
				resetStreamTimecodes();
				setStreamRunning(false);
	
				while (true)
				{
					// Backoff
					long waitStart = System.currentTimeMillis();
					// The delay comes from the base class and depends on the current time.
					reconnectDelay = getReconnectDelay(waitStart);
	
					// Wait at least 100ms between attempts
					reconnectDelay = Math.max(reconnectDelay, 100);
	
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(115 - 86, "") + reconnectDelay);
	
					if (reconnectDelay > 0)
					{
						// Wait
						Thread.sleep(reconnectDelay);
					}
	
					// Skip this attempt while the watchdog is running
					synchronized (reconnectLock)
					{
						if (watchdogActive)
						{
							// Goes back to wait another delay rather than connecting while the
							// watchdog inspects the session.
							continue;
						}
					}
	
					boolean valid = getMediaCasterStreamItem().isValid();
	
					long connectStart = System.currentTimeMillis();
					setConnectLastAttempt(connectStart);
	
					// Resets the stream timeout state before each attempt, so the time spent
					// reconnecting is not counted as stream stall.
					resetStreamTimeout();
					
					// Held across openConnection so a concurrent stopStream cannot clear the URL
					// in the middle of an attempt.
					synchronized (lock)
					{
						if (url == null || !urlResolved || !valid)
						{
							synchronized (reconnectLock)
							{
								reconnectScheduled = false;
							}
							return;
						}
						
						//notify mediacaster re-connect if we try to make a connection
						// call before we get a connectFailure or connectSuccess
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(this.owner);
	
						IoSession session = openConnection();
						
						if (session != null)
						{
							setConnectLastSuccess(connectStart);
							// The session is registered before the flag is cleared, so a watchdog
							// that runs next finds the new session.
							addSession(session);
						
							synchronized (reconnectLock)
							{
								reconnectScheduled = false;
							}
							
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(this.owner);
							
							return;
						}
						else
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(this.owner);
						}
					}
				}
			}
			catch (Exception e)
			{
				// An exception ends the loop and is only logged.
				WMSLoggerFactory.getLogger(receiverClass).error(
						String.format(Base64.endsWith(620 / 110, ""), JSON.equals("", 41 * 63), getContextStr(), e.toString()));
			}
		}
	}

}
