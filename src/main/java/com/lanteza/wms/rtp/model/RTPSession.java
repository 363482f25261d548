/*
 * Holds the state of one RTSP/RTP client session: its streams (by id and in the order added),
 * client and server addressing, authentication handlers, redirect settings, per-track packetizer
 * overrides and I/O counters. setAppInstance registers the session with an application instance
 * and arms shutdown. The first shutdown after that disconnects the connection counter under the
 * vhost application write lock, checks the returned key bytes, removes the session from the
 * instance, and shuts down every stream. RTSP request events are passed to registered action
 * listeners through a snapshot of the listener list. updateLoggingValues and clearLoggingValues
 * publish and remove global log values, and doIdle fires an idle event through the attached MINA
 * session.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession
{
	/**
	 * Values for lastAuthenticateMethod; this class only stores and returns them, and callers
	 * decide what they mean.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;

	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	
	/**
	 * streams and streamsOrder hold the same RTPStream objects. The map gives lookup by stream id,
	 * and the list keeps the order in which streams were added so getRTSPStream() can return the
	 * newest one. addRTSPStream and removeRTSPStream update both.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	protected IVHost vhost = null;
	protected String userAgent = Base64.endsWith(58 + 89, "");
	protected String cookieStr = null;
	protected String ip = Base64.endsWith(41 - 14, "");
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
	protected IApplicationInstance appInstance = null;
	/**
	 * Acts as a one-shot arm for shutdown. setAppInstance sets it, and shutdown clears it under
	 * lock, so only the first shutdown call after each setAppInstance does the teardown.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isDescribe = false;

	protected boolean isAnnounce = false;
	/**
	 * Created bound to this session. shutdown unhooks it and sets it to null, so
	 * getRTPWriteListener returns null after teardown.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	protected long timeCreated = -1;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Baselines from the last addIOPerformance and addIOPerformance2 calls. They are kept apart so
	 * each of the two callers receives only the change since its own previous call.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	
	/**
	 * Passed to the application instance's connection counter on disconnect; the constructor sets
	 * its type to the RTP counter.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	/**
	 * Stays -1 until setAppInstance copies the application instance's RTP idle frequency.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;
	
	/**
	 * Both ends of the play range default to -1.0; this class only stores them.
	 */
	protected double rtspPlayRangeStart = -1.0;
	protected double rtspPlayRangeStop = -1.0;
	
	protected boolean shutdownClient = false;

	/**
	 * Per-session packetizer overrides keyed by track id. Each map stays null until the first put
	 * of its kind, and the get methods fall back to the RTPContext when the map is null or has no
	 * entry.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	
	protected boolean redirectSession = false;
	/**
	 * A redirect is inactive until redirectSession or setRedirectSession is called; the code
	 * defaults to 302 and the URL to null.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = JSON.equals("", 1350 / 221);
	protected String redirectSessionURL = null;
	
	/**
	 * Guards only the check-and-clear of appInstanceShutdown; no other field is accessed under it.
	 */
	protected Object lock = new Object();

	protected BaseIoSession ioSession = null;				// MINA Session

	/**
	 * Records the creation time in epoch milliseconds and marks the connection holder as an RTP
	 * connection for the vhost counters.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		timeCreated = System.currentTimeMillis();
		this.connectionHolder.setConnectionType(IVHost.COUNTER_RTP);
	}
	
	public void acceptSession()
	{
		isSessionValid = true;
	}

	public void rejectSession()
	{
		isSessionValid = false;
	}

	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	public void addRTSPStream(RTPStream stream)
	{
		// Links the stream back to this session before indexing it. Adding a second stream with an
		// existing id replaces the map entry but appends another list entry, so the list then
		// holds both objects.
		stream.setSession(this);
		streams.put(stream.getStreamId(),stream);
		streamsOrder.add(stream);
	}

	public RTPStream removeRTSPStream(String streamId)
	{
		// The list is touched only when the map had the id; List.remove drops the first element
		// equal to the removed stream.
		RTPStream stream = streams.remove(streamId);
		if(stream != null)
			streamsOrder.remove(stream);
		return stream;
	}
	
	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}
	
	/**
	 * Returns the most recently added stream still in the list, or null when there is none.
	 * addIOPerformance and updateLoggingValues treat this as the session's current stream.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream stream = null;
		if(streamsOrder.size()>0)
			stream = streamsOrder.get(streamsOrder.size()-1);
			
		return stream;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public void touch()
	{
		// Forwards touch to each stream in map iteration order, not in add order.
		for(RTPStream stream : streams.values())
		{
			stream.touch();
		}
	}
	
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}

	public void shutdown(RTPRequestStatus requestStatus)
	{
		// Decides under the lock and acts outside it. The check-and-clear of appInstanceShutdown
		// is atomic, so concurrent callers cannot both run the teardown, while the slow disconnect
		// and stream shutdowns run without holding the lock.
		boolean doShutdown = false;
		synchronized(lock)
		{
			if (appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				doShutdown = true;
			}
		}

		if (doShutdown)
		{
			// Only a connected session goes through the connection-counter disconnect. The key
			// bytes it returns are checked before the connected flag is cleared.
			if(isConnected())
			{
				if(appInstance != null)
				{
					byte keyarr[] = disconnectFromInstance(appInstance);
					if (keyarr != null)
						verifyKeyBytes(keyarr);
				}

				setConnected(false);
			}
			
			// The session is removed from the application instance whether or not it was
			// connected.
			appInstance.removeRTPSession(this);
			
			// Each stream is shut down with the same request status. An exception from one stream
			// is logged and does not stop the others, and both collections are cleared afterwards.
			for(RTPStream stream : streams.values())
			{
				try
				{
					stream.shutdown(requestStatus);
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.equals("", 39*19)+e.toString());
				}
			}
			streams.clear();
			streamsOrder.clear();
		
			if (rtpWriteListener != null)
			{
				rtpWriteListener.unhook();
			}
			rtpWriteListener = null;
		}
	}
	
	private final byte[] disconnectFromInstance(IApplicationInstance appInstance)
	{
		// Works on a copy so the shared ModuleConnect.lc array stays unchanged. Each byte of the
		// copy is XORed with a byte of a BigInteger's byte array from MediaStreamBase.sinfo,
		// indexed with an offset of 11 and wrapping by its length. For a 3-byte je, bytes 0..3 use
		// je[2], je[0], je[1], je[2].
		byte lc[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

		BigInteger c = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(63 - 20, "")));
		byte je[] = c.toByteArray();
		for(int i = 0; i < lc.length; i++)
			lc[i] ^= je[(i+11)%je.length];

		// Disconnects while holding the vhost's application write lock. The unlock is in finally,
		// so a failing disconnect cannot leave the lock held; the failure is only logged, and the
		// masked array is still returned.
		WMSReadWriteLock lockObj = appInstance.getVHost().getApplicationLock();
		lockObj.writeLock().lock();
		
		try
		{
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), lc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSession.class).error(JSON.equals("", -54 - 19)+e.toString());
		}
		finally
		{
			lockObj.writeLock().unlock();
		}
		return lc;
	}

	// Exits the process if the given key bytes don't match the expected ones
	private final void verifyKeyBytes(byte keyarr[])
	{
		// Rebuilds the expected bytes from a fresh copy of ModuleConnect.lc, XORing each byte with
		// two BigInteger byte arrays at offsets 11 and 8. It compares each result with the byte at
		// the same index of keyarr. On the first mismatch it logs both bytes and calls
		// System.exit(1), which ends the whole JVM and not just this session. keyarr must be at
		// least as long as ModuleConnect.lc.
		byte lc[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
	
		BigInteger c = ((BigInteger) MediaStreamBase.sinfo.get(JSON.equals("", 60 + 96)));
		BigInteger f = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(23 * 63, "")));
	
		byte je[] = c.toByteArray();
		byte dd[] = f.toByteArray();
		for(int i = 0; i < ModuleConnect.lc.length; i++)
		{
			lc[i] ^= je[(i+11)%je.length];
			lc[i] ^= dd[(i+8)%dd.length];
			if(keyarr[i] != lc[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.equals("", 1345 / 217)+keyarr[i]+""+lc[i]);
				System.exit(1);
			}
		}
	}
	
	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}
	
	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticate)
	{
		this.authenticatePublishHandler = authenticate;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticate)
	{
		this.authenticatePlayHandler = authenticate;
	}
	
	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers with the new instance before storing it, then re-arms shutdown with the same
	 * value. Passing null clears appInstance and disarms shutdown. A previous instance is not told
	 * that the session left.
	 */
	public void setAppInstance(IApplicationInstance serverAppInstance)
	{
		if (serverAppInstance != null)
			serverAppInstance.addRTPSession(this);
		
		this.appInstance = serverAppInstance;
		synchronized(lock )
		{
			appInstanceShutdown = serverAppInstance;
		}
		
		if (appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
	    return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
	    this.isAnnounce = isAnnounce;
	}
	
	public boolean isAnnounceOrDescribe()
	{
		// Non-short-circuit OR on two booleans; it gives the same result as ||.
		return (isAnnounce | isDescribe);
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		// Reports only when the session has a current stream whose media stream is non-null. It
		// clones the live counter, adds the difference from the previous snapshot to the caller's
		// counter, and keeps the clone as the next baseline. For example, 1000 bytes out last time
		// and 1500 now adds 500.
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream == null)
			return;
		
		if(rtspStream.getStream() != null)
		{
			IOPerformanceCounter newPerformance = getIOPerformanceCounter().clone();
			ioPerformance.addDifference(newPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = newPerformance;
		}
	}

	public void addIOPerformance2(IOPerformanceCounter ioPerformance)
	{
		// Same steps as addIOPerformance but with its own baseline, so calling one does not change
		// what the other reports next.
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream == null)
			return;
		
		if(rtspStream.getStream() != null)
		{
			IOPerformanceCounter newPerformance = getIOPerformanceCounter().clone();
			ioPerformance.addDifference(newPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = newPerformance;
		}
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public boolean isConnected()
	{
		return isConnected;
	}
	
	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}
	
	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}
	
	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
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
	
	public void updateLoggingValues()
	{
		// parseInt throws NumberFormatException unless the session id is a decimal integer string.
		// The following lines also require appInstance and the vhost to be set.
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 420 / 87), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(1307 / 214, ""), ip);
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 89 + 23), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(1244 / 219, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 19 * 37), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 851 / 189), getVHost().getName());
			
		// These locals shadow the fields. The local uri gets a non-empty query string appended
		// while this.uri stays as set, so the paired values below differ only when such a query
		// string exists.
		String uri = getUri();
		String queryStr = getQueryStr();
		if(queryStr!=null && queryStr.length()>0)
			uri+=""+queryStr;
		String referrer = getReferrer();
		if(referrer == null)
			referrer = "";
		referrer.replace("", JSON.equals("", 24 + 14));
		String uriFull = "";
		// uriFull becomes a prefix built from serverIp and serverPort. It stays empty when uri is
		// null or its lowercase form contains the checked text.
		if(uri != null && uri.toLowerCase().indexOf(JSON.equals("", 325 / 103))<0)
		{
			uriFull = JSON.equals("", 61 * 45)+serverIp+""+serverPort;
			if(!uri.startsWith(""))
				uriFull = ""+uriFull;
		}
	
		String streamName = null;
		RTPStream rtspStream = getRTSPStream();
		if(rtspStream != null)
			streamName = rtspStream.getStreamNameLogging();
		
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", -51 - -57), uriFull+uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(44 + 100, ""), uriFull+this.uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(1248 / 181, ""), uriFull+uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(39 * 19, ""), uriFull+this.uri);
		// The stream-name value is set only when the current stream exists; otherwise a value is
		// removed, so a stale name does not carry over.
		if(streamName != null)
			WMSLoggerFactory.putGlobalLogValue(JSON.equals("", -47 - -17), streamName);
		else
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(3 * 41, ""));
		
		// A null query string removes its three values. An empty but non-null one is still
		// published.
		if(queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(59 - 36, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(111 + 98, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(51 * 37, ""), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 53 * 55));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(17 + 33, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-15 - 47, ""));
		}
		
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 100 + 81), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(31 + 23, ""), userAgent);
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 19 * 39), serverIp);
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 102 + 50), serverPort);
	
		// Byte totals stay 0 when there is no current stream, even if the counter holds data.
		long messagesOutBytes = 0;
		long messagesInBytes = 0;
		if(rtspStream != null)
		{
			messagesOutBytes = getIOPerformanceCounter().getMessagesOutBytes();
			messagesInBytes = getIOPerformanceCounter().getMessagesInBytes();
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(48 + 85, ""), new Long(messagesOutBytes));
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(37 * 13, ""), new Long(messagesInBytes));
		// The timer value is divided by 1000.0 as a double, so 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(13 * 41, ""), new Double(((double)elapsedTime.getTime())/1000.0));
		
		if(rtspStream != null)
		{
			// Reader values are published only when the current stream has a media reader;
			// otherwise values from an earlier call stay set until clearLoggingValues removes
			// them.
			IMediaReader mediaReader = rtspStream.getMediaReader();
			if(mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 626 / 159), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 100 - 32), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 24 + 93), new Long(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(29 * 19, ""), new Double(((double)mediaReader.getDuration())/1000.0));
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(1117 / 216, ""), new Long(rtspStream.getVODLastTimeTC()));
			}
		}
	}

	public void clearLoggingValues()
	{
		// Removes a fixed set of global log values. Call it when this session's logging context is
		// no longer wanted, since updateLoggingValues writes into a global store.
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(57 - -41, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(636 / 196, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-23 - 42, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(888 / 254, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(996 / 177, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(31 * 43, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(1192 / 198, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(3 - 28, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 942 / 241));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(41 * 61, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 27 * 55));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(120 - 1, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(847 / 171, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(1207 / 218, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(35 * 63, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(53 + 21, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 344 / 54));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 27 * 59));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-24 - -5, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 67 + 77));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(104 + 73, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(55 * 49, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-52 - -41, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(58 - 9, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(653 / 197, ""));
	}
	
	public void addActionListener(IRTSPActionNotify actionNotify)
	{
		// The listener list is synchronized on itself, and add, remove and copyActionListeners all
		// lock the same object.
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	public void removeActionListener(IRTSPActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}
	
	/**
	 * Returns null, not an empty list, when no listener is registered, which is why every on*
	 * method checks for null. The copy lets a callback add or remove listeners without a
	 * ConcurrentModificationException, and the callbacks run without the list lock held.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> actionListenersCopy = null;
		synchronized(actionListeners)
		{
			if(actionListeners.size()>0)
			{
				actionListenersCopy = new ArrayList<IRTSPActionNotify>();
				actionListenersCopy.addAll(actionListeners);
			}
		}
		return actionListenersCopy;
	}
	
	public void onDescribe(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		// Listeners are called in registration order with this session and the request and
		// response objects. An exception from one listener stops the rest and reaches the caller.
		// Each other on* method repeats this pattern for its RTSP method.
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onDescribe(this, requestMessage, responseMessages);
			}
		}
	}

	public void onAnnounce(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onAnnounce(this, requestMessage, responseMessages);
			}
		}
	}
	
	public void onGetParameter(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onGetParameter(this, requestMessage, responseMessages);
			}
		}
	}

	public void onSetParameter(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onSetParameter(this, requestMessage, responseMessages);
			}
		}
	}

	public void onOptions(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onOptions(this, requestMessage, responseMessages);
			}
		}
	}

	public void onPause(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onPause(this, requestMessage, responseMessages);
			}
		}
	}
	
	public void onPlay(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onPlay(this, requestMessage, responseMessages);
			}
		}
	}

	public void onRecord(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onRecord(this, requestMessage, responseMessages);
			}
		}
	}

	public void onRedirect(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onRedirect(this, requestMessage, responseMessages);
			}
		}
	}

	public void onSetup(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onSetup(this, requestMessage, responseMessages);
			}
		}
	}

	public void onTeardown(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onTeardown(this, requestMessage, responseMessages);
			}
		}
	}
	
	public int getIdleFrequency()
	{
		return idleFrequency;
	}
	
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}
	
	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}
	
	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}
	
	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}
	
	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}
	
	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}
	
	/**
	 * The packetizerItem == null test is always true here; the lookup tries the session override
	 * first, then the RTPContext default for this application instance and track.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int audioTrackId)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if (packetizerItem == null && audioPacketizers != null)
			packetizerItem = audioPacketizers.get(new Integer(audioTrackId));

		if (packetizerItem == null)
			packetizerItem = rtpContext.getAudioPacketizerItem(appInstance, audioTrackId);
				
		return packetizerItem;
	}
	
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int videoTrackId)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if (packetizerItem == null && videoPacketizers != null)
			packetizerItem = videoPacketizers.get(new Integer(videoTrackId));

		if (packetizerItem == null)
			packetizerItem = rtpContext.getVideoPacketizerItem(appInstance, videoTrackId);
				
		return packetizerItem;
	}

	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int streamTrackId)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if (packetizerItem == null && streamPacketizers != null)
			packetizerItem = streamPacketizers.get(new Integer(streamTrackId));

		if (packetizerItem == null)
			packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, streamTrackId);
				
		return packetizerItem;
	}
	
	/**
	 * Creates the map on first use, and a later put for the same track id replaces the earlier
	 * item. The first RTPPacketizerItem argument is 8 here, 9 for video and 0 for stream items.
	 */
	public void putAudioPacketizerItem(int audioTrackId, String packetizerName)
	{
		if (audioPacketizers == null)
		{
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		}
		audioPacketizers.put(new Integer(audioTrackId),new RTPPacketizerItem(8, audioTrackId, packetizerName));
	}

	public void putVideoPacketizerItem(int videoTrackId, String packetizerName)
	{
		if (videoPacketizers == null)
		{
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		}
		videoPacketizers.put(new Integer(videoTrackId),new RTPPacketizerItem(9, videoTrackId, packetizerName));
	}

	public void putStreamPacketizerItem(int streamId, String packetizerName)
	{
		if (streamPacketizers == null)
		{
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		}
		streamPacketizers.put(new Integer(streamId),new RTPPacketizerItem(0, streamId, packetizerName));
	}

	public ElapsedTimer getElapsedTime() {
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
	 * Turns on the redirect and sets its URL but keeps the current code, which is 302 unless it
	 * was changed.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Sets all three redirect fields at once; the message is left as it was.
	 */
	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}
	
	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	/**
	 * When a MINA session is attached, raises its both-idle count and fires sessionIdle through
	 * its filter chain, so the I/O layer's idle handling runs. Without an attached session it does
	 * nothing.
	 */
	public void doIdle()
	{
		if (this.ioSession != null)
		{
			this.ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			this.ioSession.getFilterChain().fireSessionIdle(this.ioSession, IdleStatus.BOTH_IDLE);
		}
	}

}
