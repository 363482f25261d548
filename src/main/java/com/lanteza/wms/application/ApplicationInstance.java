package com.lanteza.wms.application;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	/**
	 * Not empty after construction, because the constructor passes the name through fixName;
	 * setName stores its argument without that check.
	 */
	private String applicationName = "";
	/**
	 * Built in the constructor with this instance as owner; shutdownDvrRecorders, getStreamCount
	 * and getPublishStreamIdByName read it, and the media caster start and reset methods register
	 * media-list name groups in it.
	 */
	private MediaStreamMap streamMap = null;
	private IApplication application = null;
	/**
	 * Copied onto each client in initClient, so setStreamType only reaches clients initialized
	 * after the change; the constructor also looks this type up in the vhost stream types when
	 * packetizers are configured.
	 */
	private String streamType = Base64.endsWith(374 / 92, "");
	
	/**
	 * Filled by the configuration load; the constructor reads two boolean flags from it right
	 * after loadAppConfig, so those entries must be present by then to have any effect.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	
	/**
	 * Copied onto each client in initClient; like the access strings further down, a later change
	 * reaches only clients initialized afterwards.
	 */
	private boolean acceptConnection = true;
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";
	/**
	 * Live client list guarded by clientsLock; readers copy it under the read lock and iterate the
	 * copy, and writers add or remove under the write lock.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Cumulative count raised by initClient, addRTPSession, registerPlayRTPSession for a newly
	 * listed session and addHTTPStreamerSession; no method in this class lowers it when something
	 * leaves.
	 */
	private int clientCountTotal = 0;
	/**
	 * Guards clients, rtpSessions, rtpSessionsByName, the three HTTP streamer collections,
	 * publishers, clientCountTotal and lastTouchTime; getClientsLockObj hands it out so other code
	 * can take the same lock.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	private ISharedObjects sharedObjects = new SharedObjects(false);
	/**
	 * Persistent store; init points it at getRsoStoragePath() and loads it, and shutdownClient
	 * removes each departing client from this store and the in-memory one.
	 */
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>(); 
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>(); 

	// performance/statistics stuff
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter(); 
	/**
	 * Per-protocol counters indexed by the IVHost.COUNTER_* constants; every slot is created in
	 * the constructor, and updateIOPerformance(int) feeds a slot only from the session type that
	 * matches its index.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[IVHost.COUNTER_TOTAL];
	
	/**
	 * Clone kept by the last addIOPerformance(IOPerformanceCounter) call as the baseline for the
	 * next difference; null until that method first runs.
	 */
	private IOPerformanceCounter lastIOPerformance = null;
	/**
	 * Per-index baselines for addIOPerformance(int, IOPerformanceCounter), each null until that
	 * index is first requested.
	 */
	private IOPerformanceCounter[] lastIOPerformances = new IOPerformanceCounter[IVHost.COUNTER_TOTAL];
	
	/**
	 * Aggregate connection counter; the constructor attaches a ConnectionNotifier that mirrors
	 * accepts, rejects and disconnects into connectionCounters, and after the configuration load
	 * installs connectionValidator.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	
	/**
	 * Twenty counters, each created with its own index as its type and sharing licenseValidator;
	 * getLicenseCounter returns null for any type of 20 or more.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Per-connection-type counters fed by ConnectionNotifier; they are created in the loop that
	 * runs over ioPerformanceCounters, so this array needs at least IVHost.COUNTER_TOTAL slots,
	 * and every connection type reported must be below 8.
	 */
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	
	/**
	 * Source for getDateStarted, getTimeRunning, getTimeRunningSeconds and the uptime value
	 * published by updateLoggingDuration.
	 */
	private ElapsedTimer uptimeTimer = new ElapsedTimer(); 
	/**
	 * Wall-clock millis stamped by shutdownClient, removeRTPSession and removeHTTPStreamerSession,
	 * so it holds the time of the latest departure of any session kind.
	 */
	private long clientRemoveTime = 0;
	
	/**
	 * Two-way play-stream index, both maps guarded by the playStreamsByName monitor: name to its
	 * streams, and each stream back to its single name; a name whose list empties is removed.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();
	
	private MediaCasterStreamMap mediaCasterStreamMap = null;
	
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> packetizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> transcoderListeners = new HashSet<ILiveStreamTranscoderNotify>();

	private ModuleFunctions moduleFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();

	/**
	 * These timeouts, maximumPendingWriteBytes and maximumSetBufferTime are replaced with the
	 * vhost values in the constructor whenever a vhost exists; maximumPendingReadBytes keeps its
	 * own default until set.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	private int maximumPendingReadBytes = 512 * 1024; // 512K
	private int maximumSetBufferTime = 0;
	
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	
	private String[] allowDomains = null;
	
	/**
	 * Any value of zero or less leaves each client's own idle frequency untouched, because
	 * initClient applies only a positive value.
	 */
	private int clientIdleFrequency = -1;
	
	/**
	 * Replaced by the vhost RTP idle frequency in the constructor when a vhost exists.
	 */
	private int rtpIdleFrequency = -1;
	
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	
	
	/**
	 * Fallback returned by both RTP authentication getters whenever the matching publish or play
	 * override is null.
	 */
	private String defaultRtpAuthenticationMethod = Base64.endsWith(43 * 15, "");
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	
	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;
	
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;
	
	/**
	 * Every RTP session known to the instance; registerPlayRTPSession and removeRTPSession also
	 * keep rtpSessionsByName in step with it, while addRTPSession adds only here.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
	
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * Six protocol slots indexed by each session's getSessionProtocol() value; the constructor
	 * fills every slot, so lookups never meet a null list, and sessions with a protocol outside 0
	 * to 5 appear only in httpStreamerSessions.
	 */
	@SuppressWarnings("unchecked")
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[6];
	/**
	 * Per-protocol maps from stream name to sessions, one map per slot created in the constructor;
	 * a name key is dropped once its list empties.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByNameAndProtocol = new HashMap[6];
	
	/**
	 * Publishers guarded by clientsLock; readers get copies from getPublishers.
	 */
	private List<Publisher> publishers = new ArrayList<Publisher>();
	
	/**
	 * Limit on how many missing directory levels ensureStorageDirectories walks up through; zero
	 * or less turns that directory creation off.
	 */
	private int maxStorageDirDepth = 25;
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	
	/**
	 * Raw configuration strings kept as given; the name lists below hold the trimmed, non-empty
	 * names split from them by the matching setters.
	 */
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	
	private List<String> liveStreamPacketizerNames = new ArrayList<String>();
	private List<String> liveStreamTranscoderNames = new ArrayList<String>();
	
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();
	
	/**
	 * Defaults to this instance, whose resolve methods delegate to the alias-file helpers in
	 * MediaCasterUtils; every internalResolve method goes through this field.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	
	/**
	 * Cache of HTTP streamer contexts by streamer name, filled lazily by
	 * getHTTPStreamerApplicationContext under this map's monitor.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	
	/**
	 * Stays null until a range is added, and while it is null isRTPIncomingDatagramPortValid
	 * rejects every port.
	 */
	private List<DatagramPortRange> rtpIncomingPortRanges = null;
	
	/**
	 * Control hooks default to this instance, so its isLiveStreamPacketize, isLiveStreamTranscode
	 * and shouldDvrRecord answers apply until a setter installs another object.
	 */
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	
	/**
	 * Holds -1 until touch() first runs; read and written under clientsLock.
	 */
	private long lastTouchTime = -1;
	private int applicationInstanceTouchTimeout = 5000;
	
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = JSON.equals("", 15 * 13);
	private String rtspConnectionAddressType = JSON.equals("", -35 - 22);
	private String rtspOriginIpAddress = Base64.endsWith(-15 - -60, "");
	private String rtspOriginAddressType = Base64.endsWith(47 - -16, "");
	
	/**
	 * Default true; the constructor may override it from the properties, and initClient copies it
	 * onto each client.
	 */
	private boolean validateFMLEConnections = true;
	
	protected WMSProperties dvrProperties = new WMSProperties();
	
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();
	
	private IMediaListProvider mediaListProvider = null;
	/**
	 * Transport mode for RTP/RTSP media casters, UDP unless changed through
	 * setMediacasterRTPRTSPRTPTransportMode.
	 */
	private int mediacasterRTPRTSPTransportMode = RTPMediaCaster.RTSPTRANSPORTMODE_UDP; 
	
	/**
	 * Read from the properties in the constructor after the configuration load.
	 */
	private boolean debugAppTimeout = false;
	
	/**
	 * Raw provider string; vodTimedTextProviderNames holds the trimmed names split from it by
	 * setVODTimedTextProviderList.
	 */
	private String vodTimedTextProviderList;
	private ArrayList<String> vodTimedTextProviderNames = new ArrayList<String>();
	
	protected WMSProperties timedTextProperties = new WMSProperties();

	/**
	 * Package-private, so instances are built from this package. The order of steps matters:
	 * collections and counters are created first, vhost defaults are copied next, the
	 * configuration load runs after that, and the property flags are read last from what it
	 * loaded.
	 */
	ApplicationInstance(String appName, IApplication application)
	{		
		// fixName maps an empty name to a fixed default and throws NullPointerException for null,
		// so a null application name fails construction here.
		this.applicationName = fixName(appName);
		this.application = application;
		this.streamMap = new MediaStreamMap(this);
		this.mediaCasterStreamMap = new MediaCasterStreamMap(this);
		
		this.transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		this.dvrApplicationContext = new DvrApplicationContext(this);
		
		// Registered before any connection is counted, so every accept, reject and disconnect is
		// mirrored into the per-type counters.
		ConnectionNotifier createNotify = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(createNotify);
		
		// Both per-protocol arrays are filled here so later code can index any slot from 0 to 5
		// without checking for null.
		for(int i=0;i<httpStreamerSessionsByNameAndProtocol.length;i++)
			httpStreamerSessionsByNameAndProtocol[i] = new HashMap<String, List<IHTTPStreamerSession>>();
			
		for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>(); 
		
		// One loop fills ioPerformanceCounters and connectionCounters together, bounded by the
		// length of the first array.
		for(int i=0;i<ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		
		// Each license counter gets its index as its type and the shared licenseValidator, which
		// forwards checks to the owning application.
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Timeouts and limits come from the vhost first so that the configuration load that
		// follows can still replace them; without a vhost the field defaults stay.
		IVHost virtualHost = application.getVHost();
		if (virtualHost != null)
		{
	
			this.applicationTimeout = virtualHost.getApplicationTimeout();
			this.pingTimeout = virtualHost.getPingTimeout();
			this.validationFrequency = virtualHost.getValidationFrequency();
			this.maximumPendingWriteBytes = virtualHost.getMaximumPendingWriteBytes();
			this.maximumSetBufferTime = virtualHost.getMaximumSetBufferTime();
			this.rtpIdleFrequency = virtualHost.getRTPIdleFrequency();
		}
		
        // Runs after the vhost defaults are copied, so any setter the configuration load calls on
        // this instance wins over them, and the packetizer list it sets is tested below.
        loadAppConfig();
                
		// Installed only after the configuration load has run.
		connectionCounter.setConnectionValidator(connectionValidator);
		
		// Both flags are read only now, after the configuration load filled properties; each keeps
		// its field default when its key is absent.
		debugAppTimeout = properties.getPropertyBoolean(Base64.endsWith(-62 - 12, ""), debugAppTimeout);
		
		validateFMLEConnections = properties.getPropertyBoolean(JSON.equals("", 49 - 10), validateFMLEConnections);
		
		// Only when packetizers are configured: looks up the definition of the stream type and
		// logs a warning when a boolean flag in its properties is missing or false; the packetizer
		// list is kept either way, and an unknown stream type logs nothing.
		if (liveStreamPacketizerNames.size() > 0)
		{
			String streamType = getStreamType();
			StreamItem streamDef = getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamDef != null)
			{
				if (!streamDef.getProperties().getPropertyBoolean(JSON.equals("", 55 * 47), false))
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(55 + 51, "")+getContextStr()+Base64.endsWith(73 - 42, "")+streamType+Base64.endsWith(16 - -62, "")+liveStreamPacketizerList+JSON.equals("", 27 - -8));
				}
			}
		}
	}

	/**
	 * Must run after construction and before shared objects are used: it points the persistent
	 * store at the shared-object storage path, creating the default directories when none is
	 * configured, and loads what is stored there.
	 */
	public void init()
	{

		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}

	/**
	 * Copies the instance-level defaults onto the client, adds it to clients and raises
	 * clientCountTotal under the write lock, then tells the client listeners. Settings changed on
	 * this instance later are not pushed to clients initialized earlier.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);
		
		// Only a positive idle frequency is applied; the default -1 leaves the client's own value
		// in place.
		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());
		
		// The add and the count change happen under one write lock, so getClientCount and
		// getClientCountTotal never see one without the other.
		clientsLock.writeLock().lock();
		try
		{
			clients.add(client);
			clientCountTotal++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(45 * 39, "")+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		
		// Listeners run after the write lock is released, so no clientsLock is held while their
		// code runs.
		notifyClientConnect(client);
	}
	
	/**
	 * Copies ModuleConnect.lc, XORs byte i with byte (i+11) of the first value from
	 * MediaStreamBase.sinfo and byte (i+8) of the second, each index taken modulo that array's
	 * length, and compares the result with chksum byte by byte. With a 5-byte first array, byte 0
	 * uses its index 1 and byte 1 its index 2. The first mismatch logs both bytes and ends the JVM
	 * through System.exit(1); chksum must be at least as long as lc.
	 */
	private static void verifyModuleConnectChecksum(byte chksum[])
	{
		byte myChksum[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, myChksum, 0, ModuleConnect.lc.length);
		BigInteger f = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(35 * 17, ""));
		BigInteger e = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(94 + 3, ""));
		byte filter1[] = f.toByteArray();
		byte filter2[] = e.toByteArray();

		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			myChksum[i] ^= filter1[(i + 11) % filter1.length];
			myChksum[i] ^= filter2[(i + 8) % filter2.length];
			if (chksum[i] != myChksum[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.equals("", 90 + 31) + chksum[i] + "" + myChksum[i]);
				System.exit(1);
			}
		}
	
	}
	
	/**
	 * Tears a client down in a fixed order: module onDisconnect, client listeners, shared-object
	 * membership, removal from clients, folding its IO into the instance counters, then the
	 * connection counter release and the check that follows it. Each stage has its own try block,
	 * so a failure in one is logged and the later stages still run.
	 */
	public void shutdownClient(IClient client)
	{
		try
		{
			// Modules hear of the disconnect first, while the client is still listed in clients
			// and in both shared-object stores.
			ModuleFunctions modFunctions = getModFunctions();
			if (modFunctions != null)
				modFunctions.onDisconnect(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(127 - 69, "")+e.toString());
		}

		try
		{
			// Listeners are told before the client leaves the list, so a getClients call from a
			// listener still includes it.
			notifyClientDisconnect(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(33 * 17, "")+e.toString());
		}

		try
		{
			// The client is taken out of both stores so neither keeps it as a member after it
			// leaves.
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(-32 - -13, "")+e.toString());
		}

		clientsLock.writeLock().lock();
		try
		{
			this.clients.remove(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(-24 - 33, "")+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// The client's final IO totals go into the aggregate counter and the RTMP slot before it
		// is forgotten; a client that is not a Client fails the cast, which is caught and logged.
		try
		{
			((Client) client).addIOPerformance(ioPerformanceCounter);
			((Client) client).addIOPerformance2(ioPerformanceCounters[IVHost.COUNTER_RTMP]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(1018 / 172, "")+e.toString());
		}
		
		try
		{
			// Builds a copy of ModuleConnect.lc XORed with the first sinfo value at offset 11, the
			// same first step verifyModuleConnectChecksum applies, and hands it to
			// connectionCounter.disconnect.
			ConnectionHolder connectionHolder = null;
			byte[] chksum = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, chksum, 0, ModuleConnect.lc.length);
	        BigInteger f = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(49 - -58, ""));
	        byte filter1[] = f.toByteArray();
	        
			for(int i=0;i<chksum.length;i++)
			{
				chksum[i] ^= filter1[(i + 11) % filter1.length];
			}
		
	        // The connection counter is released under the vhost-wide application write lock
	        // rather than clientsLock, so it is serialized with other holders of that vhost lock.
	        WMSReadWriteLock applicationLock = getVHost().getApplicationLock();
	        applicationLock.writeLock().lock();
	        try
	        {
	    		connectionHolder = ((Client)client).getConnectionHolder();
	        	connectionCounter.disconnect(connectionHolder, chksum);
	        }
	        catch (Exception e)
	        {
	        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(29 * 41, "")+e.toString());
	        }
	        finally
	        {
	        	applicationLock.writeLock().unlock();
	        }
			
			// Runs after the application lock is released and compares the array as disconnect
			// left it; a mismatch ends the process.
			verifyModuleConnectChecksum(chksum);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(48 + 5, "")+e.toString());
		}
		
		// set when the last client disconnected
		clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Kills every client listed at call time through the vhost, holding the vhost application
	 * write lock for the whole pass. The list is copied under the read lock first, so the loop is
	 * unaffected if killing a client removes it from clients; a failure for one client is logged
	 * with its id and the others are still killed.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = application.getVHost();
		
        WMSReadWriteLock applicationLock = vhost.getApplicationLock();
        applicationLock.writeLock().lock();
        try
        {        
    		List<IClient> clientsCopy = new ArrayList<IClient>();
    		
    		clientsLock.readLock().lock();
    		try
    		{
    			clientsCopy.addAll(clients);
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", 51 - -40)+e.toString());
    		}
    		finally
    		{
    			clientsLock.readLock().unlock();
    		}
    		
    		Iterator<IClient> itorClients = clientsCopy.iterator();
    		while (itorClients.hasNext())
    		{
    			IClient client = itorClients.next();
    			// Null entries are skipped rather than passed to the vhost.
    			if (client == null)
    				continue;

    			try
    			{
    				vhost.killClient(client.getClientId());
    			}
    			catch (Exception e)
    			{
    		    	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(100 - 30, "")+client.getClientId()+JSON.equals("", 1 - -49)+e.toString());
    			}
    		}
        }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(-40 - 54, "")+e.toString());
	    }
	    finally
	    {
	    	applicationLock.writeLock().unlock();
	    }
	}
	
	/**
	 * Stops the media casters, removes the DVR recorder of every stream, calls the modules'
	 * onAppStop and then sends an unload notification for every module, in that order.
	 */
	public void shutdown(boolean async, boolean force)
	{
		//
		// Shutdown media casters
		//
		this.mediaCasterStreamMap.shutdown(true);

		//
		// Shutdown DVR recorders for streams
		//
		shutdownDvrRecorders();

		//
		// Notify the modules of the application shutdown
		//
		ModuleFunctions modFunctions = getModFunctions();

		// Modules receive onAppStop before the module listeners hear about the unloads.
		modFunctions.onAppStop(this);
		notifyModuleUnloadAll();
	}
	
	/**
	 * Removes the DVR recorder registered under each stream name currently in streamMap.
	 */
	protected void shutdownDvrRecorders() 
	{
		for(IMediaStream stream : streamMap.getStreams())
    	{
			String streamName = stream.getName();
    		streamMap.removeDvrRecorder(streamName);
    	}
	}
	

	/**
	 * Returns the name unchanged unless it is empty, in which case a fixed default instance name
	 * is returned; a null name throws NullPointerException.
	 */
	public static String fixName(String appName)
	{
		if (appName.length() == 0)
			return Base64.endsWith(91 + 35, "");
		
		return appName;
	}

	/**
	 * Loads configuration from the application's config path when that file exists; otherwise,
	 * when the bootstrap has a configuration URL, loads from that URL with the vhost name, a fixed
	 * value and the application name appended as encoded parameters; with neither it logs the path
	 * and the instance keeps its defaults.
	 */
	private final void loadAppConfig()
	{		
		String applicationPath = application.getConfigPath();
		File f = new File(applicationPath);
		if (f.exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(applicationPath));
		}
		else
		{
			if (Bootstrap.getConfigURL() != null)
			{
				ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.equals("", 143 / 44)+URLUtils.encodeValue(getVHost().getName())+JSON.equals("", 24 - -55)+URLUtils.encodeValue(Base64.endsWith(546 / 152, ""))+JSON.equals("", 1463 / 240)+URLUtils.encodeValue(getApplication().getName())));
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", 27 * 7)+applicationPath);
			}
		}

	}

	/**
	 * Sends a load notification for each module in moduleList, looking each item up by the key
	 * being iterated.
	 */
	public void notifyModuleLoadAll()
	{
		Iterator<String> itorModuleItems = moduleList.getModuleItems().keySet().iterator();
		while (itorModuleItems.hasNext())
		{
			String moduleName = itorModuleItems.next();
			ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
			notifyModuleLoad(moduleItem);
		}

	}

	/**
	 * Unload counterpart of notifyModuleLoadAll, used by shutdown after onAppStop.
	 */
	public void notifyModuleUnloadAll()
	{
		Iterator<String> itorModuleItems = moduleList.getModuleItems().keySet().iterator();
		while (itorModuleItems.hasNext())
		{
			String moduleName = itorModuleItems.next();
			ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
			notifyModuleUnload(moduleItem);
		}
	}

	public IApplication getApplication()
	{
		return this.application;
	}

	public String getName()
	{
		return this.applicationName;
	}

	public void setName(String appName)
	{
		this.applicationName = appName;
	}

	public MediaStreamMap getStreams()
	{
		return streamMap;
	}

	public IVHost getVHost()
	{
		return application.getVHost();
	}

	/**
	 * With no streamStorageDir configured, derives applicationPath, then a fixed subdirectory,
	 * then the instance name, creating each of those two levels with a single mkdir; for
	 * application path /apps/live and instance inst1 that is /apps/live, the subdirectory, then
	 * inst1 under it. The derived path is not stored, so the directories are checked on every
	 * call, and creation failures are logged while the path is still returned.
	 */
	public String getStreamStoragePath()
	{
		String storageDir = this.streamStorageDir;
		if (storageDir.length() == 0)
		{
			String vhostApplicationsDir = application.getApplicationPath() + File.separatorChar + Base64.endsWith(9 + 107, "");
			
			try
			{
		    	File f = new File(vhostApplicationsDir);
		    	if (!f.exists())
		    		f.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(697 / 100, "")+e.toString());	
			}
			
			storageDir = vhostApplicationsDir + File.separatorChar + this.applicationName;
			
			try
			{
		    	File f = new File(storageDir);
		    	if (!f.exists())
		    		f.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", 102 + 90)+e.toString());	
			}
		}
		

		return storageDir;
	}
	
	/**
	 * Same derivation as getStreamStoragePath, for stream keys; a non-empty streamKeyDir is
	 * returned as is.
	 */
	public String getStreamKeyPath()
	{
		String storageDir = this.streamKeyDir;
		if (storageDir.length() == 0)
		{
			String vhostApplicationsDir = application.getApplicationPath() + File.separatorChar + Base64.endsWith(-27 - -24, "");
	
			try
			{
		    	File f = new File(vhostApplicationsDir);
		    	if (!f.exists())
		    		f.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(3 * 19, "")+e.toString());	
			}
			
			storageDir = vhostApplicationsDir + File.separatorChar + this.applicationName;
			
			try
			{
		    	File f = new File(storageDir);
		    	if (!f.exists())
		    		f.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", 359 / 82)+e.toString());	
			}
		}
		

		return storageDir;
	}

	/**
	 * Same derivation for persistent shared objects, used by init; a non-empty rsoStorageDir is
	 * returned as is.
	 */
	public String getRsoStoragePath()
	{
		String rsoDir = rsoStorageDir;
		if (rsoDir.length() == 0)
		{
			String vhostApplicationsDir = application.getApplicationPath() + File.separatorChar + Base64.endsWith(9 * 19, "");
	
			try
			{
		    	File f = new File(vhostApplicationsDir);
		    	if (!f.exists())
		    		f.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", -38 - 3)+e.toString());	
			}
			
			rsoDir = vhostApplicationsDir + File.separatorChar + this.applicationName;
	
			try
			{
		    	File f = new File(rsoDir);
		    	if (!f.exists())
		    		f.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", -62 - 8)+e.toString());	
			}
		}
		

		return rsoDir;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamType()
	{
		return this.streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public boolean isAcceptConnection()
	{
		return this.acceptConnection;
	}

	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}
	
	public WMSReadWriteLock getClientsLockObj()
	{
		return this.clientsLock;
	}
	
	/**
	 * Counts only entries in clients; RTP and HTTP streamer sessions are not included.
	 */
	public int getClientCount()
	{
		int clientCount = 0;
		
		clientsLock.readLock().lock();
		try
		{
			clientCount = clients.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", 45 + 68)+e.toString());	
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return clientCount;
	}
	
	/**
	 * Unlike getClientCount, this total includes RTP and HTTP sessions and is not lowered on
	 * departure.
	 */
	public int getClientCountTotal()
	{
		int clientCount = 0;
		
		clientsLock.readLock().lock();
		try
		{
			clientCount = clientCountTotal;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", 415 / 104)+e.toString());	
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return clientCount;
	}

	public void incClientCountTotal()
	{
		clientsLock.readLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", 62 - 27)+e.toString());	
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	}

	/**
	 * Returns a fresh copy, so callers may iterate or change it without holding clientsLock.
	 */
	public List<IClient> getClients()
	{
		List<IClient> clientsCopy = new ArrayList<IClient>();
		
		clientsLock.readLock().lock();
		try
		{
			clientsCopy.addAll(clients);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", 691 / 153)+e.toString());	
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return clientsCopy;
	}

	/**
	 * Returns null for every id after logging a warning; id lookups go through getClientById,
	 * which asks the vhost.
	 */
	public IClient getClient(int clientId)
	{
		IClient client = null;

		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(64 + 124, ""));
		
		return client;
	}
	
	public IClient getClientById(int clientId)
	{
		return getVHost().getClient(clientId);
	}

	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}

	/**
	 * true selects the persistent store, false the in-memory one; the no-argument overload picks
	 * the in-memory one.
	 */
	public ISharedObjects getSharedObjects(boolean persistentSO)
	{
		return persistentSO ? persistentSharedObjects : sharedObjects;
	}

	/**
	 * The set is a HashSet, so adding the same listener twice keeps one entry and one removal
	 * takes it out.
	 */
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(packetizerListeners)
		{
			packetizerListeners.add(listener);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(packetizerListeners)
		{
			packetizerListeners.remove(listener);
		}
	}
	
	/**
	 * Packetizers that are also IDvrStreamManager instances go only to the DVR stream-manager
	 * listeners and the method returns; packetizer listeners do not hear about them. The Destroy
	 * and Init variants below route the same way.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer,String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
				
		// Copies the listener set under its monitor and calls the listeners outside it, so a
		// listener may add or remove listeners during its callback; an exception thrown by one
		// listener ends the loop and reaches the caller. Every notify method in this class follows
		// this pattern.
		List<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized(packetizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}
		
		for(ILiveStreamPacketizerActionNotify listener : listeners)
		{
			listener.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
		}
	}
	
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		List<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized(packetizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}
		
		for(ILiveStreamPacketizerActionNotify listener : listeners)
		{
			listener.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
		}
	}
	
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer,String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		
		List<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized(packetizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}
		
		for(ILiveStreamPacketizerActionNotify listener : listeners)
		{
			listener.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
		}
	}

	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(transcoderListeners)
		{
			transcoderListeners.add(listener);
		}
	}

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(transcoderListeners)
		{
			transcoderListeners.remove(listener);
		}
	}
	
	/**
	 * Each transcoder event passes the input stream along with the transcoder to every listener.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder,IMediaStream inputStream)
	{		
		List<ILiveStreamTranscoderNotify> listeners = null;
		synchronized(transcoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}
		
		for(ILiveStreamTranscoderNotify listener : listeners)
		{
			listener.onLiveStreamTranscoderCreate(liveStreamTranscoder,inputStream);
		}
	}
	
	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder,IMediaStream inputStream)
	{
		List<ILiveStreamTranscoderNotify> listeners = null;
		synchronized(transcoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}
		
		for(ILiveStreamTranscoderNotify listener : listeners)
		{
			listener.onLiveStreamTranscoderDestroy(liveStreamTranscoder,inputStream);
		}
	}
	
	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder,IMediaStream inputStream)
	{
		List<ILiveStreamTranscoderNotify> listeners = null;
		synchronized(transcoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}
		
		for(ILiveStreamTranscoderNotify listener : listeners)
		{
			listener.onLiveStreamTranscoderInit(liveStreamTranscoder,inputStream);
		}
	}

	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.add(listener);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.remove(listener);
		}
	}
	
	/**
	 * Media reader events are fanned out with the copy-then-call pattern; all but the create event
	 * also carry the stream being read.
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		List<IMediaReaderActionNotify> listeners = null;
		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify listener : listeners)
		{
			listener.onMediaReaderCreate(mediaReader);
		}
	}
	
	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{	
		List<IMediaReaderActionNotify> listeners = null;
		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify listener : listeners)
		{
			listener.onMediaReaderInit(mediaReader,stream);
		}
	}
	
	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> listeners = null;
		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify listener : listeners)
		{
			listener.onMediaReaderOpen(mediaReader,stream);
		}
	}
	
	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> listeners = null;
		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify listener : listeners)
		{
			listener.onMediaReaderExtractMetaData(mediaReader,stream);
		}		
	}
	
	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{		
		List<IMediaReaderActionNotify> listeners = null;
		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify listener : listeners)
		{
			listener.onMediaReaderClose(mediaReader,stream);
		}		
	}

	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}
	
	/**
	 * Puts IMediaCasterNotify2 listeners into the same set; that type must extend
	 * IMediaCasterNotify for this add to compile.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	/**
	 * Removes either kind of listener, since both live in one set.
	 */
	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.remove(listener);
		}
	}
	
	/**
	 * Create, destroy, player and source-stream events go to every media caster listener,
	 * whichever interface it was added through.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : listeners)
		{
			listener.onMediaCasterCreate(mediaCaster);
		}
	}
	
	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : listeners)
		{
			listener.onMediaCasterDestroy(mediaCaster);
		}
	}
	
	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		List<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : listeners)
		{
			listener.onRegisterPlayer(mediaCaster, player);
		}
	}
	
	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		List<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : listeners)
		{
			listener.onUnRegisterPlayer(mediaCaster, player);
		}
	}
	
	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream sourceStream)
	{
		List<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : listeners)
		{
			listener.onSetSourceStream(mediaCaster, sourceStream);
		}
	}
	
	/**
	 * Connect and stream start/stop events reach only listeners that implement
	 * IMediaCasterNotify2; plain IMediaCasterNotify listeners are skipped.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : listeners)
		{
			if (listener instanceof IMediaCasterNotify2)
			{
				((IMediaCasterNotify2)listener).onConnectStart(mediaCaster);
			}
		}
	}
	
	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : listeners)
		{
			if (listener instanceof IMediaCasterNotify2)
			{
				((IMediaCasterNotify2)listener).onConnectSuccess(mediaCaster);
			}
		}
	}
	
	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : listeners)
		{
			if (listener instanceof IMediaCasterNotify2)
			{
				((IMediaCasterNotify2)listener).onConnectFailure(mediaCaster);
			}
		}
	}
	
	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : listeners)
		{
			if (listener instanceof IMediaCasterNotify2)
			{
				((IMediaCasterNotify2)listener).onStreamStart(mediaCaster);
			}
		}
	}
	
	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : listeners)
		{
			if (listener instanceof IMediaCasterNotify2)
			{
				((IMediaCasterNotify2)listener).onStreamStop(mediaCaster);
			}
		}
	}

	public void addClientListener(IClientNotify listener)
	{
		synchronized(clientListeners)
		{
			clientListeners.add(listener);
		}
	}

	public void removeClientListener(IClientNotify listener)
	{
		synchronized(clientListeners)
		{
			clientListeners.remove(listener);
		}
	}
	
	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.add(listener);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.remove(listener);
		}
	}

	/**
	 * Media writer events are delivered with the copy-then-call pattern to every writer listener.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		List<IMediaWriterActionNotify> listeners = null;
		synchronized(mediaWriterListeners)
		{
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		
		for(IMediaWriterActionNotify listener : listeners)
		{
			listener.onWriteComplete(stream, file);
		}
	}

	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata)
	{
		List<IMediaWriterActionNotify> listeners = null;
		synchronized(mediaWriterListeners)
		{
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		
		for(IMediaWriterActionNotify listener : listeners)
		{
			listener.onFLVAddMetadata(stream, metadata);
		}
	}

	public void addModuleListener(IModuleNotify listener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.add(listener);
		}
	}

	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.remove(listener);
		}
	}

	/**
	 * Called per module by notifyModuleLoadAll and notifyModuleUnloadAll below.
	 */
	public void notifyModuleLoad(ModuleItem moduleItem)
	{
		List<IModuleNotify> listeners = null;
		synchronized(moduleListeners)
		{
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}
		
		for(IModuleNotify listener : listeners)
		{
			listener.onModuleLoad(moduleItem);
		}
	}

	public void notifyModuleUnload(ModuleItem moduleItem)
	{
		List<IModuleNotify> listeners = null;
		synchronized(moduleListeners)
		{
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}
		
		for(IModuleNotify listener : listeners)
		{
			listener.onModuleUnload(moduleItem);
		}
	}

	/**
	 * initClient calls this after the client is listed, and shutdownClient calls
	 * notifyClientDisconnect before the client is removed.
	 */
	public void notifyClientConnect(IClient client)
	{
		List<IClientNotify> listeners = null;
		synchronized(clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for(IClientNotify listener : listeners)
		{
			listener.onClientConnect(client);
		}

	}

	public void notifyClientDisconnect(IClient client)
	{
		List<IClientNotify> listeners = null;
		synchronized(clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for(IClientNotify listener : listeners)
		{
			listener.onClientDisconnect(client);
		}

	}
	
	/**
	 * Accept and reject events go to the same client listener set as connect and disconnect.
	 */
	public void notifyClientAccept(IClient client)
	{
		List<IClientNotify> listeners = null;
		synchronized(clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for(IClientNotify listener : listeners)
		{
			listener.onClientAccept(client);
		}	
	}

	public void notifyClientReject(IClient client)
	{
		List<IClientNotify> listeners = null;
		synchronized(clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for(IClientNotify listener : listeners)
		{
			listener.onClientReject(client);
		}	
	}

	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		// Stream listeners are kept by streamMap, not by this instance.
		streamMap.addMediaStreamListener(listener);
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		streamMap.removeMediaStreamListener(listener);
	}
	
	public void addSharedObjectListener(ISharedObjectNotify soListener, boolean persistentSO)
	{
		// The flag picks which store receives the listener, so the same flag must be passed to
		// remove it again.
		ISharedObjects sharedObjects = persistentSO ? this.persistentSharedObjects : this.sharedObjects;
		sharedObjects.addSharedObjectListener(soListener);
	}

	public void removeSharedObjectListener(ISharedObjectNotify soListener, boolean persistentSO)
	{
		ISharedObjects sharedObjects = persistentSO ? this.persistentSharedObjects : this.sharedObjects;
		sharedObjects.removeSharedObjectListener(soListener);
	}

	// performance/statistics stuff
	
	public IOPerformanceCounter updateIOPerformance()
	{
		// Snapshots clients, RTP sessions and HTTP sessions under the read lock, copying only
		// non-empty collections, then asks each member outside the lock to add its IO into the
		// aggregate counter, and returns that counter.
		List<IClient> clientsCopy = null;

		List<RTPSession> rtpSessionsCopy = null;

		List<IHTTPStreamerSession> httpSessionsCopy = null;
		
		clientsLock.readLock().lock();
		try
		{
			if (clients.size() > 0)
			{
				clientsCopy = new ArrayList<IClient>();
				clientsCopy.addAll(clients);
			}
			
			if (rtpSessions.size() > 0)
			{
				rtpSessionsCopy = new ArrayList<RTPSession>();
				rtpSessionsCopy.addAll(rtpSessions);
			}
			
			if (httpStreamerSessions.size() > 0)
			{
				httpSessionsCopy = new ArrayList<IHTTPStreamerSession>();
				httpSessionsCopy.addAll(httpStreamerSessions);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", 1564 / 228)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (clientsCopy != null)
		{
			Iterator<IClient> itorClient = clientsCopy.iterator();
			while (itorClient.hasNext())
			{
				IClient client = itorClient.next();
				((Client) client).addIOPerformance(ioPerformanceCounter);
			}
		}
		
		if (httpSessionsCopy != null)
		{
			Iterator<IHTTPStreamerSession> httpSessionFirefox = httpSessionsCopy.iterator();
			while (httpSessionFirefox.hasNext())
			{
				IHTTPStreamerSession httpSession = httpSessionFirefox.next();
				httpSession.addIOPerformance(ioPerformanceCounter);
			}
		}
		
		if (rtpSessionsCopy != null)
		{
			Iterator<RTPSession> rtpSessionsCopyFirefox = rtpSessionsCopy.iterator();
			while (rtpSessionsCopyFirefox.hasNext())
			{
				RTPSession rtpSession = rtpSessionsCopyFirefox.next();
				rtpSession.addIOPerformance(ioPerformanceCounter);
			}
		}

		return ioPerformanceCounter;
	}
	
	/**
	 * Refreshes one per-protocol counter: RTMP clients for COUNTER_RTMP, RTP sessions for
	 * COUNTER_RTP, and the mapped HTTP slot for the three HTTP counters; any other index leaves
	 * the counter as it was and returns it.
	 */
	public IOPerformanceCounter updateIOPerformance(int index)
	{
		List<IClient> clientsCopy = null;

		List<RTPSession> rtpSessionsCopy = null;

		List<IHTTPStreamerSession> httpSessionsCopy = null;
		
		// This local hides the aggregate field, so every addition below goes to the slot chosen by
		// index.
		IOPerformanceCounter ioPerformanceCounter = ioPerformanceCounters[index];


		clientsLock.readLock().lock();
		try
		{
			if (index == IVHost.COUNTER_RTMP && clients.size() > 0)
			{
				clientsCopy = new ArrayList<IClient>();
				clientsCopy.addAll(clients);
			}
			
			if (index == IVHost.COUNTER_RTP && rtpSessions.size() > 0)
			{
				rtpSessionsCopy = new ArrayList<RTPSession>();
				rtpSessionsCopy.addAll(rtpSessions);
			}
			
			// Maps counter to session slot: COUNTER_HTTPSMOOTH to 0, COUNTER_HTTPCUPERTINO to 1,
			// COUNTER_HTTPSANJOSE to 2, the same mapping removeHTTPStreamerSession uses when
			// folding a departing session.
			if (index == IVHost.COUNTER_HTTPCUPERTINO || index == IVHost.COUNTER_HTTPSMOOTH || index == IVHost.COUNTER_HTTPSANJOSE)
			{
				int httpIndex = -1;
				
				// map the counter index to the HTTP session protocol
				switch(index)
				{
					case IVHost.COUNTER_HTTPCUPERTINO:
						httpIndex = 1;
						break;
					case IVHost.COUNTER_HTTPSMOOTH:
						httpIndex = 0;
						break;
					case IVHost.COUNTER_HTTPSANJOSE:
						httpIndex = 2;
						break;
				}
				
				// Guards the mapped slot against the array bounds and copies nothing from an empty
				// slot.
				if (httpIndex >= 0 && httpIndex < httpStreamerSessionsByProtocol.length && httpStreamerSessionsByProtocol[httpIndex].size() > 0)
				{
					httpSessionsCopy = new ArrayList<IHTTPStreamerSession>();
					httpSessionsCopy.addAll(httpStreamerSessionsByProtocol[httpIndex]);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(21 * 59, "")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (clientsCopy != null)
		{
			Iterator<IClient> itorClient = clientsCopy.iterator();
			while (itorClient.hasNext())
			{
				IClient client = itorClient.next();
				((Client) client).addIOPerformance2(ioPerformanceCounter);
			}
		}
		
		if (httpSessionsCopy != null)
		{
			Iterator<IHTTPStreamerSession> httpSessionFirefox = httpSessionsCopy.iterator();
			while (httpSessionFirefox.hasNext())
			{
				IHTTPStreamerSession httpSession = httpSessionFirefox.next();
				httpSession.addIOPerformance2(ioPerformanceCounter);
			}
		}
		
		if (rtpSessionsCopy != null)
		{
			Iterator<RTPSession> rtpSessionsCopyFirefox = rtpSessionsCopy.iterator();
			while (rtpSessionsCopyFirefox.hasNext())
			{
				RTPSession rtpSession = rtpSessionsCopyFirefox.next();
				rtpSession.addIOPerformance2(ioPerformanceCounter);
			}
		}

		return ioPerformanceCounter;
	}
	
	/**
	 * The first argument is a counter index despite its name: the method refreshes that slot,
	 * clones it, passes the clone and the previous clone for that index to the caller's
	 * addDifference, and keeps the clone as the next baseline. Two consumers calling with the same
	 * index would each see only the changes since the other's call.
	 */
	public IOPerformanceCounter addIOPerformance(int httpIndex, IOPerformanceCounter ioPerformance)
	{
		updateIOPerformance(httpIndex);
		
		IOPerformanceCounter currentIOPerformance = ioPerformanceCounters[httpIndex].clone();
		ioPerformance.addDifference(currentIOPerformance, lastIOPerformances[httpIndex]);
		lastIOPerformances[httpIndex] = currentIOPerformance;
		
		return ioPerformanceCounters[httpIndex];
	}

	/**
	 * Aggregate version of the method above, with lastIOPerformance as the single baseline.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		updateIOPerformance();
		
		IOPerformanceCounter currentIOPerformance = ioPerformanceCounter.clone();
		ioPerformance.addDifference(currentIOPerformance, lastIOPerformance);
		lastIOPerformance = currentIOPerformance;
		
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * Indexed by an IVHost.COUNTER_* constant; an index outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public IOPerformanceCounter getIOPerformanceCounter(int filterIO)
	{
		return ioPerformanceCounters[filterIO];
	}

	/**
	 * The message getters read the aggregate counter as last refreshed; none of them refreshes it
	 * first.
	 */
	public long getMessagesInCount()
	{
		return ioPerformanceCounter.getMessagesInCount();		
	}
	
	public long getMessagesInCountRate()
	{
		return ioPerformanceCounter.getMessagesInCountRate();		
	}

	public long getMessagesOutCount()
	{
		return ioPerformanceCounter.getMessagesOutCount();		
	}
	
	public long getMessagesOutCountRate()
	{
		return ioPerformanceCounter.getMessagesOutCountRate();		
	}

	public long getMessagesInBytes()
	{
		return ioPerformanceCounter.getMessagesInBytes();		
	}
	
	public double getMessagesInBytesRate()
	{
		return ioPerformanceCounter.getMessagesInBytesRate();		
	}

	public long getMessagesOutBytes()
	{
		return ioPerformanceCounter.getMessagesOutBytes();		
	}
	
	public double getMessagesOutBytesRate()
	{
		return ioPerformanceCounter.getMessagesOutBytesRate();		
	}
	
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * Indexed by connection type, 0 to 7.
	 */
	public ConnectionCounterSimple getConnectionCounter(int filterIO)
	{
		return connectionCounters[filterIO];
	}
	
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return uptimeTimer.getDateString();		
	}
	
	public String getTimeRunning()
	{
		return uptimeTimer.getTimeString();		
	}
	
	public double getTimeRunningSeconds()
	{
		return uptimeTimer.getTimeSeconds();
	}
	
	/**
	 * Publishes uptime as a global logging value by dividing getTime() by 1000.0, so 90500 becomes
	 * 90.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 35 + 15), new Double(uptimeTimer.getTime()/1000.0));
	}
	
	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}
	
	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}
	
	/**
	 * Passes a null argument array to the varargs overload.
	 */
	public void broadcastMsg(List<IClient> filterClients, String name)
	{
		broadcastMsg(filterClients, name, null);
	}
	
	/**
	 * Converts the arguments to AMF once and sends the same array, with null as the second
	 * argument, to each non-null client in the given list through callInternal; each entry must be
	 * a Client or the cast throws.
	 */
	public void broadcastMsg(List<IClient> filterClients, String name, Object ... args)
	{
		AMFData[] amfArgs = AMFUtils.convertParams(args);

		for (IClient client : filterClients)
		{
			if (client == null)
				continue;

			((Client)client).callInternal(name, null, amfArgs);
		}
	}

	public void broadcastMsg(String name)
	{
		broadcastMsg(name, null);
	}
	
	/**
	 * Sends to every client listed in clients, using a copy taken under the read lock; entries of
	 * this copy are not tested for null.
	 */
	public void broadcastMsg(String name, Object ... args)
	{
		AMFData[] amfArgs = AMFUtils.convertParams(args);
		List<IClient> clientsCopy = null;
		
		clientsLock.readLock().lock();
		try
		{
			clientsCopy = new ArrayList<IClient>(clients);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", 41 * 35)+e.toString());	
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		for (IClient client : clientsCopy)
		{
			((Client)client).callInternal(name, null, amfArgs);
		}
	}
	
	/**
	 * Calls removePlayStreamByName first inside the same monitor, so a stream sits under at most
	 * one name. Moving stream S from name a to name b takes S out of a's list, drops a if that
	 * list empties, and appends S to b's list.
	 */
	public void addPlayStreamByName(IMediaStream stream, String name)
	{
		synchronized(playStreamsByName)
		{
			removePlayStreamByName(stream);
			
			playStreamNames.put(stream, name);
			
			List<IMediaStream> streams = playStreamsByName.get(name);
			if (streams != null)
			{
				streams.add(stream);
			}
			else
			{
				List<IMediaStream> newStreams = new ArrayList<IMediaStream>();
				newStreams.add(stream);
				playStreamsByName.put(name, newStreams);
			}
		}
	}

	/**
	 * Unknown streams are ignored; an emptied list removes its name, so every key maps to a
	 * non-empty list.
	 */
	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized(playStreamsByName)
		{
			String streamName = playStreamNames.get(stream);
			if (streamName != null)
			{
				playStreamNames.remove(stream);
				
				List<IMediaStream> streams = playStreamsByName.get(streamName);
				if (streams != null)
				{
					streams.remove(stream);
					
					if (streams.size() == 0)
						playStreamsByName.remove(streamName);
				}
			}
		}
	}

	/**
	 * Snapshot of list sizes per name, built under the monitor into a new map.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> playCountsByName = new HashMap<String, Integer>();
		
		synchronized(playStreamsByName)
		{
			Iterator<String> itorNames = playStreamsByName.keySet().iterator();
			while (itorNames.hasNext())
			{
				String streamName = itorNames.next();
				List<IMediaStream> playStreams = playStreamsByName.get(streamName);

				playCountsByName.put(streamName, new Integer(playStreams.size()));
			}
		}
		
		return playCountsByName;
	}

	/**
	 * Returns 0 for a name with no play streams.
	 */
	public int getPlayStreamCount(String name)
	{
		int playCount = 0;
		
		synchronized(playStreamsByName)
		{
			List<IMediaStream> playStreams = playStreamsByName.get(name);
			
			if (playStreams != null)
			{
				playCount = playStreams.size();
			}
		}
		
		return playCount;
	}

	/**
	 * Returns a copy, or null rather than an empty list when the name has no play streams.
	 */
	public List<IMediaStream> getPlayStreamsByName(String name)
	{
		List<IMediaStream> playStreams = null;
		
		synchronized(playStreamsByName)
		{
			List<IMediaStream> playStreamList = playStreamsByName.get(name);
			
			if (playStreamList != null)
			{
				playStreams = new ArrayList<IMediaStream>(playStreamList);
			}
		}
		
		return playStreams;
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreamMap;
	}
	
	/**
	 * The watchdog work is done by the media caster stream map.
	 */
	public void doWatchdog()
	{
		mediaCasterStreamMap.doWatchdog();
	}

	public int getStreamCount()
	{
		return streamMap.getCount();
	}

	public ModuleFunctions getModFunctions()
	{
		return moduleFunctions;
	}

	public ModuleList getModuleList()
	{
		return moduleList;
	}

	/**
	 * Returns null when the module is not listed.
	 */
	public Object getModuleInstance(String moduleName)
	{
		Object moduleInstance = null;
		
		ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
		if (moduleItem != null)
		{
			moduleInstance = moduleItem.getInstance();
		}
		
		return moduleInstance;
	}

	/**
	 * Returns -1 when no published stream has that name, otherwise the stream's getSrc value.
	 */
	public int getPublishStreamIdByName(String name)
	{
		IMediaStream mediaStream = streamMap.getStream(name);
		return mediaStream == null ? -1 : mediaStream.getSrc();
	}
	
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}
	
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}
	
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}
	
	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}
	
	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String originUrl)
	{
		this.repeaterOriginUrl = originUrl;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}


	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}
	
	/**
	 * null clears the domains; otherwise the string is split on a fixed separator, each piece
	 * trimmed and empty pieces dropped. Pieces " a.com ", " " and "b.com" give [a.com, b.com];
	 * when no piece survives the field stays null rather than an empty array.
	 */
	public void parseAllowDomains(String allowDomains)
	{
		if (allowDomains == null)
		{
			this.allowDomains = null;
			return;
		}
    	
		this.allowDomains = null;
		
		List<String> alloDomainsList = new ArrayList<String>();
		String domains[] = allowDomains.split(Base64.endsWith(-14 - 13, ""));
		for(int i=0;i<domains.length;i++)
		{
			String domain = domains[i].trim();
			if (domain.length() > 0)
			{
				alloDomainsList.add(domain);
			}
		}
		
		if (alloDomainsList.size() > 0)
			this.allowDomains = alloDomainsList.toArray(new String[0]);
	}
	
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	/**
	 * Builds a map from four fixed placeholder names to the vhost name, vhost home path,
	 * application name and instance name, leaving the vhost entries out when there is no vhost,
	 * and expands the given path with it through SystemUtils.expandEnvironmentVariables.
	 */
	public String decodeStorageDir(String storageDir)
	{
		Map<String, String> dirMap = new HashMap<String, String>();
		
		if (getVHost() != null)
		{
			dirMap.put(JSON.equals("", -9 - 62), getVHost().getName());
			dirMap.put(Base64.endsWith(-66 - 55, ""), getVHost().getHomePath());
		}
		
		dirMap.put(JSON.equals("", -31 - 62), getApplication().getName());		
		if (this != null)
			dirMap.put(Base64.endsWith(25 * 25, ""), getName());
		
		String decodedStorageDir = SystemUtils.expandEnvironmentVariables(storageDir, dirMap);
		
		WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 1328 / 240)+storageDir+""+decodedStorageDir);
		
		return decodedStorageDir;
	}

	/**
	 * Creates the missing directories of an expanded storage path, provided no more than
	 * maxStorageDirDepth levels are missing.
	 */
	private final void ensureStorageDirectories(String storageDir)
	{
		if (maxStorageDirDepth <= 0)
		{
			// max storage depth disabled
			return;
		}
		
		ArrayList<String> dirSegments = new ArrayList<String>();
		
		String normalizePath = storageDir.replace("", "");
		
		File file = new File(normalizePath);
		WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(-29 - 49, "")+file);
		
		// Paths starting with this fixed prefix are returned from without creating anything.
		if (normalizePath.startsWith(Base64.endsWith(-21 - 7, "")))
		{
			return;
		}
		
		// walk up to the first existing parent, collecting the missing segments
		int currentDepth = 0;
		// Walks upward until an existing directory is found, putting each missing level at the
		// front of dirSegments; for /data/a/b with only /data present the segments become /a then
		// /b and the depth reaches 2. A null parent, reached at the root, also ends the walk.
		while(!file.exists())
		{
			String parent = file.getParent();	
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(768 / 184, "")+parent);
			if (parent == null)
				break;
			
			// The segment is the child's path text minus its parent's, leading separator included,
			// so appending the segments to the parent rebuilds the original path.
			String dirSegment = file.toString().substring(parent.length(), file.toString().length());
			WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 721 / 132)+dirSegment);
			dirSegments.add(0, dirSegment);
			file = new File(parent);
			
			currentDepth++;
			
			if (currentDepth >= maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(-39 - -41, "")+maxStorageDirDepth+Base64.endsWith(33 * 39, "")+storageDir);
				break;
			}
		}

		// When the depth limit was reached nothing is created, not even the levels already
		// collected.
		if (currentDepth >= maxStorageDirDepth)
			return;
		
		// Rebuilds from the absolute path of the deepest existing ancestor, one mkdir per level:
		// /data becomes /data/a, then /data/a/b.
		String dirName = file.getAbsolutePath();
		for(String dirSegment : dirSegments)
		{
			dirName += dirSegment;
			file = new File(dirName);
			try
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(830 / 147, "")+file);
				file.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(29 + 21, "")+dirName+Base64.endsWith(55 * 41, "")+e.toString());
				// An exception stops creation of deeper levels; mkdir returning false throws
				// nothing, so the loop carries on after such a level.
				break;
			}
		}
	}

	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	/**
	 * Stores the expanded path, not the raw one, and creates its missing directories at once; a
	 * non-empty value replaces the derived default in getStreamStoragePath.
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		
		ensureStorageDirectories(this.streamStorageDir);
	}
	
	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	/**
	 * Same expansion and directory creation for the stream key directory used by getStreamKeyPath.
	 */
	public void setStreamKeyDir(String streamKeyDir)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		
		ensureStorageDirectories(this.streamKeyDir);
	}
	
	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}

	/**
	 * Same expansion and directory creation for the shared-object directory used by
	 * getRsoStoragePath and so by init.
	 */
	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		
		ensureStorageDirectories(this.rsoStorageDir);
	}
		
	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	public String getRTPPublishAuthenticationMethod()
	{
		// A null override falls back to defaultRtpAuthenticationMethod; the play getter below does
		// the same.
		return rtpPublishAuthenticationMethod != null ? rtpPublishAuthenticationMethod : defaultRtpAuthenticationMethod;
	}

	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod)
	{
		this.rtpPublishAuthenticationMethod = rtpPublishAuthenticationMethod;
	}

	public String getRTPPlayAuthenticationMethod()
	{
		return rtpPlayAuthenticationMethod != null ? rtpPlayAuthenticationMethod : defaultRtpAuthenticationMethod;
	}

	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod)
	{
		this.rtpPlayAuthenticationMethod = rtpPlayAuthenticationMethod;
	}

	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRTCPWaitTime;
	}

	public void setRTPMaxRTCPWaitTime(int rtpMaxRTCPWaitTime)
	{
		this.rtpMaxRTCPWaitTime = rtpMaxRTCPWaitTime;
	}

	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}

	public void setRTPAVSyncMethod(int rtpAVSyncMethod)
	{
		this.rtpAVSyncMethod = rtpAVSyncMethod;
	}
	
	/**
	 * Returns a copy of the sessions indexed under this name, empty when the name is unknown.
	 */
	public List<RTPSession> getRTPSessions(String name)
	{
		List<RTPSession> rtpSessionsCopy = new ArrayList<RTPSession>();
		
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> rtpNameSessions = rtpSessionsByName.get(name);
			
			if (rtpNameSessions != null)
			{
				rtpSessionsCopy.addAll(rtpNameSessions);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(109 + 13, "")+e.toString());	
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtpSessionsCopy;		
	}

	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> rtpSessionsCopy = new ArrayList<RTPSession>();
		
		clientsLock.readLock().lock();
		try
		{
			rtpSessionsCopy.addAll(rtpSessions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(56 - -19, "")+e.toString());	
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtpSessionsCopy;		
	}
	

	/**
	 * Counts per indexed name; sessions added only through addRTPSession are not indexed and so do
	 * not appear.
	 */
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> rtpSessionCountByName = new HashMap<String, Integer>();

		clientsLock.readLock().lock();
		try
		{
			Iterator<String> itorRtpSessionsByName = rtpSessionsByName.keySet().iterator();
			while (itorRtpSessionsByName.hasNext())
			{
				String name = itorRtpSessionsByName.next();
				List<RTPSession> rtpSessionSet = rtpSessionsByName.get(name);
				rtpSessionCountByName.put(name, new Integer(rtpSessionSet.size()));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", 27 * 35)+e.toString());	
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtpSessionCountByName;
	}

	public int getRTPSessionCount(String name)
	{
		int rtpCount = 0;
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> rtpNameSessions = rtpSessionsByName.get(name);
			
			if (rtpNameSessions != null)
			{
				rtpCount = rtpNameSessions.size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(-8 - -7, "")+e.toString());	
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtpCount;
	}

	public int getRTPSessionCount()
	{
		int rtpCount = 0;
		clientsLock.readLock().lock();
		try
		{
			rtpCount = rtpSessions.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", 74 + 110)+e.toString());	
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtpCount;
	}

	/**
	 * Counts and appends without a duplicate check and without touching the name index;
	 * registerPlayRTPSession does both, so a session passed to addRTPSession and then
	 * registerPlayRTPSession is counted once and listed once.
	 */
	public void addRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			
			rtpSessions.add(rtpSession);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", 7 + 27)+e.toString());	
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Indexes the session under its RTSP stream name when both the stream and its name exist,
	 * keeping one entry per name, and lists and counts it only if it is not already in
	 * rtpSessions.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> rtpSessionsSet = rtpSessionsByName.get(streamName);
					if (rtpSessionsSet == null)
					{
						rtpSessionsSet = new ArrayList<RTPSession>();						
						rtpSessionsByName.put(streamName, rtpSessionsSet);
					}
					
					if (!rtpSessionsSet.contains(rtpSession))
					{
						rtpSessionsSet.add(rtpSession);
					}
				}
			}
			
			if (!rtpSessions.contains(rtpSession))
			{
				clientCountTotal++;
				
				rtpSessions.add(rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", 38 - 28)+e.toString());	
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds the session's IO into the aggregate and RTP counters before taking the lock, then
	 * unindexes it; the lookup uses the stream name at removal time, so it finds the registration
	 * entry only if that name is unchanged.
	 */
	public void removeRTPSession(RTPSession rtpSession)
	{
		rtpSession.addIOPerformance(ioPerformanceCounter);
		rtpSession.addIOPerformance2(ioPerformanceCounters[IVHost.COUNTER_RTP]);
		
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> rtpSessionsSet = rtpSessionsByName.get(streamName);
					if (rtpSessionsSet != null)
					{
						rtpSessionsSet.remove(rtpSession);
						
						if (rtpSessionsSet.size() <= 0)
						{
							rtpSessionsByName.remove(streamName);
						}
					}
				}
			}

			// Marks this departure for getClientRemoveTime.
			clientRemoveTime = System.currentTimeMillis();

			rtpSessions.remove(rtpSession);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(3 * 25, "")+e.toString());	
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * A protocol outside 0 to 5 yields an empty list rather than an error.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
	{
		List<IHTTPStreamerSession> sessionsCopy = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				sessionsCopy.addAll(httpStreamerSessionsByProtocol[protocol]);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(44 - 5, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return sessionsCopy;		
	}
	
	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> httpSessionsCopy = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			httpSessionsCopy.addAll(httpStreamerSessions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(16 + 51, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return httpSessionsCopy;		
	}

	/**
	 * The range check uses the per-protocol list array, which has the same six slots as the name
	 * maps it then indexes.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String name)
	{
		List<IHTTPStreamerSession> sessionsCopy = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> nameSessions = httpStreamerSessionsByNameAndProtocol[protocol].get(name);
				if (nameSessions != null)
				{
					sessionsCopy.addAll(nameSessions);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", -6 - 55)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return sessionsCopy;		
	}

	/**
	 * Collects the sessions under this name from every protocol slot into one list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String name)
	{
		List<IHTTPStreamerSession> sessionsCopy = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			for(int protocol=0;protocol<httpStreamerSessionsByProtocol.length;protocol++)
			{
				List<IHTTPStreamerSession> nameSessions = httpStreamerSessionsByNameAndProtocol[protocol].get(name);
				if (nameSessions != null)
				{
					sessionsCopy.addAll(nameSessions);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(198 / 41, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return sessionsCopy;		
	}

	/**
	 * Counts per name for one protocol slot; an out-of-range protocol gives an empty map.
	 */
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol)
	{
		Map<String, Integer> httpSessionCountByName = new HashMap<String, Integer>();

		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByNameAndProtocol.length)
			{
				Iterator<String> itorRtpSessionsByName = httpStreamerSessionsByNameAndProtocol[protocol].keySet().iterator();
				while (itorRtpSessionsByName.hasNext())
				{
					String name = itorRtpSessionsByName.next();
					List<IHTTPStreamerSession> httpSessionSet = httpStreamerSessionsByNameAndProtocol[protocol].get(name);
					httpSessionCountByName.put(name, new Integer(httpSessionSet.size()));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(42 + 2, "")+e.toString());	
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return httpSessionCountByName;
	}

	/**
	 * Sums the per-name list sizes over all six protocol slots.
	 */
	public int getHTTPStreamerSessionCount(String name)
	{
		int httpCount = 0;
		clientsLock.readLock().lock();
		try
		{
			for(int protocol=0;protocol<httpStreamerSessionsByNameAndProtocol.length;protocol++)
			{
				List<IHTTPStreamerSession> httpSessions = httpStreamerSessionsByNameAndProtocol[protocol].get(name);
				if (httpSessions != null)
				{
					httpCount += httpSessions.size();
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", 50 - 32)+e.toString());	
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return httpCount;
	}

	public int getHTTPStreamerSessionCount(int protocol, String name)
	{
		int httpCount = 0;
		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByNameAndProtocol.length)
			{
				List<IHTTPStreamerSession> httpSessions = httpStreamerSessionsByNameAndProtocol[protocol].get(name);
				if (httpSessions != null)
				{
					httpCount = httpSessions.size();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(777 / 154, "")+e.toString());	
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return httpCount;
	}

	/**
	 * Size of one protocol slot; an out-of-range protocol gives 0.
	 */
	public int getHTTPStreamerSessionCount(int protocol)
	{
		int httpCount = 0;
		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByNameAndProtocol.length)
			{
				httpCount = httpStreamerSessionsByProtocol[protocol].size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(911 / 222, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return httpCount;
	}

	public int getHTTPStreamerSessionCount()
	{
		int httpCount = 0;
		clientsLock.readLock().lock();
		try
		{
			httpCount = httpStreamerSessions.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(39 * 45, "")+e.toString());	
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return httpCount;
	}

	/**
	 * Raises clientCountTotal on every call, even for a session already listed, while the main
	 * list, the protocol slot and the name index each skip duplicates. A protocol outside 0 to 5
	 * leaves the session only in the main list, and a null stream name keeps it out of the name
	 * index.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;

			if (!httpStreamerSessions.contains(httpStreamerSession))
			{
				httpStreamerSessions.add(httpStreamerSession);			
			}

			int sessionProtocol = httpStreamerSession.getSessionProtocol();
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
			{
				if (!httpStreamerSessionsByProtocol[sessionProtocol].contains(httpStreamerSession))
				{
					httpStreamerSessionsByProtocol[sessionProtocol].add(httpStreamerSession);
				}
				
				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> nameSessions = httpStreamerSessionsByNameAndProtocol[sessionProtocol].get(streamName);
					if (nameSessions == null)
					{
						nameSessions = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByNameAndProtocol[sessionProtocol].put(streamName, nameSessions);
					}

					if (!nameSessions.contains(httpStreamerSession))
					{
						nameSessions.add(httpStreamerSession);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", 611 / 95)+e.toString());	
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds the session's IO into the aggregate counter and, for protocol 0, 1 or 2, into
	 * COUNTER_HTTPSMOOTH, COUNTER_HTTPCUPERTINO or COUNTER_HTTPSANJOSE respectively, before taking
	 * the lock and unindexing it; other protocols add only to the aggregate.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		try
		{
			httpStreamerSession.addIOPerformance(ioPerformanceCounter);
			int sessionProtocol = httpStreamerSession.getSessionProtocol();
			if (sessionProtocol == 0)
			{
				httpStreamerSession.addIOPerformance2(ioPerformanceCounters[IVHost.COUNTER_HTTPSMOOTH]);
			}	
			else if (sessionProtocol == 1)
			{
				httpStreamerSession.addIOPerformance2(ioPerformanceCounters[IVHost.COUNTER_HTTPCUPERTINO]);
			}	
			else if (sessionProtocol == 2)
			{
				httpStreamerSession.addIOPerformance2(ioPerformanceCounters[IVHost.COUNTER_HTTPSANJOSE]);
			}				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", 21 + 24)+e.toString());	
		}
		
		clientsLock.writeLock().lock();
		try
		{
			// Marks this departure for getClientRemoveTime.
			clientRemoveTime = System.currentTimeMillis();
			
			httpStreamerSessions.remove(httpStreamerSession);
			
			int sessionProtocol = httpStreamerSession.getSessionProtocol();
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[sessionProtocol].remove(httpStreamerSession);
				
				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> nameSessions = httpStreamerSessionsByNameAndProtocol[sessionProtocol].get(streamName);
					if (nameSessions != null)
					{
						nameSessions.remove(httpStreamerSession);
						
						if (nameSessions.size() <= 0)
						{
							httpStreamerSessionsByNameAndProtocol[sessionProtocol].remove(streamName);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(29 * 31, "")+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

	}

	/**
	 * Returns a copy taken under the read lock.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> publishersCopy = new ArrayList<Publisher>();
		
		clientsLock.readLock().lock();
		try
		{
			publishersCopy.addAll(publishers);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(476 / 145, "")+e.toString());	
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return publishersCopy;		
	}
	

	public int getPublisherCount()
	{
		int httpCount = 0;
		clientsLock.readLock().lock();
		try
		{
			httpCount = publishers.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(96 - 78, "")+e.toString());	
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return httpCount;
	}

	/**
	 * Appends without a duplicate check; removePublisher takes out one matching entry.
	 */
	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.add(publisher);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", 29 * 3)+e.toString());	
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.remove(publisher);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(-46 - 28, "")+e.toString());	
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return this.httpStreamerProperties;
	}
	
	public WMSProperties getDvrProperties()
	{
		return this.dvrProperties;
	}

	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}
	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * Stores the raw string and rebuilds liveStreamPacketizerNames from it under the list's
	 * monitor, so containsLiveStreamPacketizer sees the whole old list or the whole new one.
	 * Pieces are split on a fixed separator, trimmed and empty ones dropped; names the vhost does
	 * not define are warned about but kept. Pieces " p1", "" and "p2 " give [p1, p2]; null empties
	 * the list.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
		
		String lspNames[] = null;
		
		if (liveStreamPacketizerList != null)
		{
			lspNames = liveStreamPacketizerList.replace("", "").replace("", "").split(Base64.endsWith(57 * 57, ""));
		}
		
		IVHost vhost = getVHost();
		LiveStreamPacketizerList lspl = null;
		if (vhost != null)
			lspl = vhost.getLiveStreamPacketizerList();
		
		synchronized(liveStreamPacketizerNames)
		{
			liveStreamPacketizerNames.clear();
			if (lspNames != null)
			{
				for(int i=0;i<lspNames.length;i++)
				{
					String lspName = lspNames[i].trim();
					if (lspName.length() > 0)
					{
						if (lspl != null && !lspl.containsLiveStreamPacketizerDef(lspName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.equals("", 504 / 77)+getApplication().getName()+""+getName()+Base64.endsWith(-18 - -11, "")+lspName);
						}
						liveStreamPacketizerNames.add(lspName);
					}
				}
			}
			
		}				
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * Same split, validation against the vhost transcoder definitions and rebuild as
	 * setLiveStreamPacketizerList, for liveStreamTranscoderNames.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
		
		String lstNames[] = null;
		
		if (liveStreamTranscoderList != null)
		{
			lstNames = liveStreamTranscoderList.replace("", "").replace("", "").split(JSON.equals("", -46 - -38));
		}
		
		IVHost vhost = getVHost();
		LiveStreamTranscoderList lstl = null;
		if (vhost != null)
			lstl = vhost.getLiveStreamTranscoderList();
		
		synchronized(liveStreamTranscoderNames)
		{
			liveStreamTranscoderNames.clear();
			if (lstNames != null)
			{
				for(int i=0;i<lstNames.length;i++)
				{
					String lstName = lstNames[i].trim();
					if (lstName.length() > 0)
					{
						if (lstl != null && !lstl.containsLiveStreamTranscoderDef(lstName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(25 * 63, "")+getApplication().getName()+""+getName()+JSON.equals("", -8 - -39)+lstName);
						}
						liveStreamTranscoderNames.add(lstName);
					}
				}
			}
		}
	}

	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * Same split and rebuild for HTTP streamer names; the local array hides the field, so the
	 * field is reached through this.
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;
		
		String httpStreamerNames[] = null;
		
		if (httpStreamerList != null)
		{
			httpStreamerNames = httpStreamerList.replace("", "").replace("", "").split(Base64.endsWith(-51 - -44, ""));
		}
		
		IVHost vhost = getVHost();
		HTTPStreamerList httpStreamerDefList = null;
		if (vhost != null)
			httpStreamerDefList = vhost.getHTTPStreamerList();
		
		synchronized(this.httpStreamerNames)
		{
			this.httpStreamerNames.clear();
			if (httpStreamerNames != null)
			{
				for(int i=0;i<httpStreamerNames.length;i++)
				{
					String httpStreamerName = httpStreamerNames[i].trim();
					if (httpStreamerName.length() > 0)
					{
						if (httpStreamerDefList != null && !httpStreamerDefList.containsHTTPStreamerDef(httpStreamerName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(494 / 141, "")+getApplication().getName()+""+getName()+JSON.equals("", 1504 / 248)+httpStreamerName);
						}
						
						this.httpStreamerNames.add(httpStreamerName);
					}
				}
			}
		}
	}
	
	/**
	 * Exact, case-sensitive match against the trimmed names, read under the list's monitor; the
	 * three contains methods below work the same way.
	 */
	public boolean containsHTTPStreamer(String name)
	{
		boolean contains = false;
		synchronized(httpStreamerNames)
		{
			contains = httpStreamerNames.contains(name);
		}
		return contains;
	}
	
	public boolean containsLiveStreamPacketizer(String name)
	{
		boolean contains = false;
		synchronized(liveStreamPacketizerNames)
		{
			contains = liveStreamPacketizerNames.contains(name);
		}
		return contains;
	}

	public boolean containsDvrRecorder(String name)
	{
		boolean contains = false;
		synchronized(dvrRecorderNames)
		{
			contains = dvrRecorderNames.contains(name);
		}
		return contains;
	}
	
	public boolean containsLiveStreamTranscoder(String name)
	{
		boolean contains = false;
		synchronized(liveStreamTranscoderNames)
		{
			contains = liveStreamTranscoderNames.contains(name);
		}
		return contains;
	}

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}

	/**
	 * Returns the cached context for the streamer name; when none is cached and
	 * instantiateRequired is true, it resolves the definition from the vhost, loads the named
	 * class, creates it, calls init with this instance and the definition, and caches it on
	 * success. Each missing piece logs a warning and returns null; the whole lookup runs under the
	 * cache's monitor, so one context is created per name.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String streamerName, boolean instantiateRequired)
	{
		IHTTPStreamerApplicationContext httpStreamerConfig = null;
		
		synchronized(httpStreamerContexts)
		{
			httpStreamerConfig = httpStreamerContexts.get(streamerName);
			// With instantiateRequired false the method returns the cached context or null and
			// creates nothing.
			if (httpStreamerConfig == null && instantiateRequired)
			{
				IVHost vhost = getVHost(); 
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.equals("", 495 / 111));
					return null;
				}
				
				HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
				if (httpStreamerList == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(-18 - -58, ""));
					return null;
				}
				
				HTTPStreamerItem httpStreamerItem = httpStreamerList.getHTTPStreamerDef(streamerName);
				if (httpStreamerItem == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(72 + 95, "")+streamerName);
					return null;
				}
				
				String configurationClassStr = httpStreamerItem.getApplicationContextClass();
				
				if (configurationClassStr == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.equals("", 15 * 43)+streamerName);
					return null;
				}
				
			    // A class that fails to load or build is logged and nothing is cached, so the next
			    // call with instantiateRequired tries again.
			    try
			    {				    	

			    	Class<?> configurationClass = Class.forName(configurationClassStr);
			    	if (configurationClass != null)
				    {
			    		httpStreamerConfig = (IHTTPStreamerApplicationContext)configurationClass.newInstance();
			    		httpStreamerConfig.init(this, httpStreamerItem);
				    }
			    	else
			    	{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(105 + 101, "")+streamerName+Base64.endsWith(11 - -43, ""));
					}
			    	
			    }
			    catch(Exception e)
			    {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(51 * 55, "")+streamerName+Base64.endsWith(57 + 23, "")+e.toString());
			    }
			    
			    if (httpStreamerConfig != null)
			    	httpStreamerContexts.put(streamerName, httpStreamerConfig);
			}
		}
		
		return httpStreamerConfig;
	}


	/**
	 * Creates the range list on first use; ranges accumulate and are never merged.
	 */
	public void addRTPIncomingDatagramPortRange(int portStart, int portEnd)
	{
		if (rtpIncomingPortRanges == null)
			rtpIncomingPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingPortRanges.add(new DatagramPortRange(portStart, portEnd));
	}

	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpIncomingPortRanges == null)
			rtpIncomingPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingPortRanges.add(DatagramPortRange.createAllPorts());
	}
	
	/**
	 * No list means every port is refused; one range is tested directly, and with several the port
	 * is accepted if any range accepts it.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (rtpIncomingPortRanges == null)
			return false;
		
		if (rtpIncomingPortRanges.size() == 1)
		{
			DatagramPortRange portRange = rtpIncomingPortRanges.get(0); 
			return portRange.isValid(port);
		}
		
		boolean isValid = false;
		
		for(DatagramPortRange portRange : rtpIncomingPortRanges)
		{
			if (portRange.isValid(port))
			{
				isValid = true;
				break;
			}
		}
		
		return isValid;
	}
	
	public String readAppInstConfig(String appInstConfigFile)
	{
		// Reads the XML file named by appending the given name to getStreamStoragePath(), which
		// may create the default directories first.
		return Server.readXMLConfig(getStreamStoragePath()+""+appInstConfigFile);
	}

	public boolean writeAppInstConfig(String appInstConfigFile, String appInstConfig)
	{
		return Server.writeXMLConfig(getStreamStoragePath()+""+appInstConfigFile, appInstConfig);
	}
	
	/**
	 * Default packetizer control: every stream is packetized.
	 */
	public boolean isLiveStreamPacketize(String encoderName, IMediaStream stream)
	{
		return true;
	}
	
	public boolean isLiveStreamTranscode(String encoderName, IMediaStream stream)
	{
		// Default transcoder control: streams that are themselves transcode results are not
		// transcoded again.
		return !stream.isTranscodeResult();
	}
	
	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}
	
	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}
	
	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}
	
	public boolean resetMediaCasterStream(String streamName)
	{
		return resetMediaCasterStream(streamName, JSON.equals("", 31 + 9));
	}

	/**
	 * For content type 2 it parses the media list and collects the names of renditions of type 9
	 * that pass the second flag test, deduplicated, registering them as a name group under
	 * streamName; other types use the extension prefix joined to the name. Each collected name
	 * that has a media caster is force-reset, and a missing one is logged.
	 */
	public boolean resetMediaCasterStream(String streamName,String streamExt)
	{
		boolean resetSuccess = true;
	    
		IApplicationInstance appInstance = this;
		
	    try
	    {
			List<String> streamNames = new ArrayList<String>();
			
			int contentType = appInstance.getMediaReaderContentType(streamExt);
			if (contentType == 2)
			{
			    try
			    {
			    	MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
			    	if (mediaList == null)
			    	{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(944 / 206, "")+appInstance.getContextStr()+JSON.equals("", -32 - -33));
			    	}
			    	else
			    	{
				    	MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				    	
				    	if (mediaListSegment == null)
				    	{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(-41 - 42, "")+appInstance.getContextStr()+JSON.equals("", 1436 / 215));
				    	}
				    	else
				    	{
							List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
							
							if (mediaListRenditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.equals("", 39 * 45)+appInstance.getContextStr()+JSON.equals("", 728 / 117));
							}
							else
							{
								MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
								mediaStreamMapGroup.setName(streamName);
								mediaStreamMapGroup.setMediaList(mediaList);
					
								for(MediaListRendition mediaListRendition : mediaListRenditions)
								{
									String auxAudioStreamName = mediaListRendition.getName();
									
									// A rendition counts only when its type is 9 and the second
									// test on it returns false; duplicates are kept out of both
									// the name list and the group.
									if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
									{
										if (!streamNames.contains(auxAudioStreamName))
										{
											streamNames.add(auxAudioStreamName);
											mediaStreamMapGroup.add(auxAudioStreamName);
										}
									}
									
								}
				
								// The group is registered only when the media list yielded a
								// segment with renditions.
								streamMap.addNameGroup(mediaStreamMapGroup);
							}
				    	}
			    	}
			    }
			    catch (Exception e)
			    {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", 17 * 49)+appInstance.getContextStr()+JSON.equals("", -26 - -15)+e.toString());
			    }
			}
			else
			{
				// For any other content type the single name is the extension prefix joined to the
				// stream name.
				streamNames.add(streamExt+""+streamName);
			}
	
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			
			resetSuccess = true;
			for(String mcStreamName : streamNames)
			{
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.getMediaCaster(mcStreamName);
				if (mediaCasterStreamItem != null)
				{
					IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
					
					mediaCaster.forceReset();
					
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.endsWith(84 + 16, "")+appInstance.getContextStr()+JSON.equals("", -60 - -27)+mcStreamName);					
				}		
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.equals("", 53 * 61)+appInstance.getContextStr()+Base64.endsWith(533 / 83, "")+mcStreamName);
				}
			}
	    }
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", -18 - 63)+appInstance.getContextStr()+JSON.equals("", 3 * 37)+e.toString());
	    }
	    
	    // The result starts true and is not set false anywhere, so callers learn of failures only
	    // from the log.
	    return resetSuccess;
	}

	public boolean startMediaCasterStream(String streamName, String profileName)
	{
		String streamExt = Base64.endsWith(-66 - 41, "");
		String defaultStreamExt = "";
		
		// Splits an extension off the name, using a fixed default when the name carries none.
		String[] decodedStreamName = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		
		streamName = decodedStreamName[0];
		streamExt = decodedStreamName[1];
		
		// truncate the stream name at the split marker unless the name holds the other marker
		boolean hasPrefixMarker = streamName.indexOf(Base64.endsWith(358 / 71, "")) >= 0;
		int splitIndex = streamName.indexOf("");
		if (!hasPrefixMarker && splitIndex >= 0)
		{
			streamName.substring(splitIndex + 1);
			streamName = streamName.substring(0, splitIndex);
		}
		
		// Expansion to media caster names happens in the three-argument overload.
		return startMediaCasterStream(streamName, streamExt, profileName);
	}
	
	/**
	 * Expands the name as resetMediaCasterStream does, checks that the profile names a media
	 * caster definition on the vhost, and starts a media caster stream for every collected name.
	 * Returns true only if the profile exists and every start succeeded; an exception from
	 * startStream is logged and leaves the result as it stood.
	 */
	public boolean startMediaCasterStream(String streamName, String streamExt, String profileName)
	{
		boolean isStreamStarted = false;

		IApplicationInstance appInstance = this;
		
	    try
	    {
			List<String> streamNames = new ArrayList<String>();
			
			int contentType = appInstance.getMediaReaderContentType(streamExt);
			if (contentType == 2)
			{
			    try
			    {
			    	MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
			    	if (mediaList == null)
			    	{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.equals("", 45 * 3)+appInstance.getContextStr()+JSON.equals("", -26 - 6));
			    	}
			    	else
			    	{
				    	MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				    	
				    	if (mediaListSegment == null)
				    	{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.equals("", -50 - 61)+appInstance.getContextStr()+Base64.endsWith(59 * 25, ""));
				    	}
				    	else
				    	{
							List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
							
							if (mediaListRenditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.equals("", 51 * 21)+appInstance.getContextStr()+JSON.equals("", 9 * 21));
							}
							else
							{
								MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
								mediaStreamMapGroup.setName(streamName);
								mediaStreamMapGroup.setMediaList(mediaList);
					
								for(MediaListRendition mediaListRendition : mediaListRenditions)
								{
									
									if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
									{
										String auxAudioStreamName = mediaListRendition.getName();
										if (!streamNames.contains(auxAudioStreamName))
										{
											streamNames.add(auxAudioStreamName);
											mediaStreamMapGroup.add(auxAudioStreamName);
										}
									}
									
								}
				
								streamMap.addNameGroup(mediaStreamMapGroup);
							}
				    	}
			    	}
			    }
			    catch (Exception e)
			    {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(3 * 25, "")+appInstance.getContextStr()+JSON.equals("", 4 - -8)+e.toString());
			    }
			}
			else
			{
				streamNames.add(streamExt+""+streamName);
			}
	
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreamMap.getStreamManager();
			
			// The profile is checked after any name group was registered, so an unknown profile
			// returns false while the group stays in streamMap.
			if (vhost.getMediaCasterList().getMediaCasterDef(profileName) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.equals("", 60 - 28)+appInstance.getContextStr()+JSON.equals("", 745 / 114)+profileName);
				return false;
			}
			
			// Starts true and is cleared by any failed start; when the media list yielded no
			// names, nothing is started and true is returned.
			isStreamStarted = true;
	
			try
			{
				for(String mcStreamName : streamNames)
				{
					if (mediaCasterStreamManager.startStream(mcStreamName, profileName))
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.equals("", -58 - 35)+appInstance.getContextStr()+Base64.endsWith(5 * 35, "")+mcStreamName);
					}
					else
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(86 - 48, "")+appInstance.getContextStr()+JSON.equals("", 981 / 171)+mcStreamName);
						isStreamStarted = false;
					}
				}
			}
		    catch (Exception e1)
		    {
				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.endsWith(-5 - -37, "")+appInstance.getContextStr()+JSON.equals("", 29 * 19)+e1.toString());
		    }
	    }
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(7 * 35, "")+appInstance.getContextStr()+JSON.equals("", 112 - 61)+e.toString());
	    }

	    return isStreamStarted;
	}

	/**
	 * Stops the stream under the name exactly as given; no extension expansion is applied, unlike
	 * the start method.
	 */
	public void stopMediaCasterStream(String streamName)
	{
	    try
	    {
			MediaCasterStreamManager mediaCasterStreamManager = getMediaCasterStreams().getStreamManager();

			if (mediaCasterStreamManager.stopStream(streamName))
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.equals("", 53 * 25)+streamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.equals("", 70 + 120)+streamName);
			}
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(-27 - -43, "")+e.toString());
	    }
	}

	public String getContextStr()
	{
		// Joins the application name and the instance name; used as the prefix of this class's log
		// lines.
		return application.getName()+""+getName();
	}

	public List<String> getPublishStreamNames()
	{
		return streamMap.getPublishStreamNames();
	}
	
	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}
	
	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}
	
	public void touch()
	{
		// Stamped under the write lock so getLastTouchTime, which takes the read lock, sees a
		// whole value.
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(1249 / 222, "")+e.toString());	
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public long getLastTouchTime()
	{
		long retVal = 0;
		clientsLock.readLock().lock();
		try
		{
			retVal = lastTouchTime;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.equals("", 48 + 34)+e.toString());	
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return retVal;
	}
	
	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}
	
	public void setApplicationInstanceTouchTimeout(int applicationInstanceTouchTimeout)
	{
		this.applicationInstanceTouchTimeout = applicationInstanceTouchTimeout;
	}
	
	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}
	
	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		this.rtspBindIpAddress = rtspBindIpAddress;
	}
	
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	// helper methods to workout different stream name alias 
	
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
	{
		// Default alias resolution when this instance is its own provider; stream aliases below
		// use the stream alias file in the same way.
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}

	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
	}
	
	// internal method to handle all the different types of play alias requests

	public String internalResolvePlayAlias(String streamName)
	{
		// All internal resolution goes through streamNameAliasProvider, which is this instance
		// unless replaced.
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		// A provider implementing IMediaStreamNameAliasProvider2 receives the requesting client;
		// any other provider gets only the name. The HTTP session, RTP session and packetizer
		// overloads below choose the same way.
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		}
		else
		{
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
		}
	}

	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpStreamerSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, httpStreamerSession);
		}
		else
		{
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
		}
	}
	
	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
		}
		else
		{
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
		}
	}

	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);
		}
		else
		{
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
		}
	}

	// internal method to handle all the different types of stream alias requests

	public String internalResolveStreamAlias(String streamName)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}
	
	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
	{		
		// Stream-alias counterpart: the media caster is passed only to a provider implementing
		// IMediaStreamNameAliasProvider2.
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		}
		else
		{
			return streamNameAliasProvider.resolveStreamAlias(this, streamName);
		}
	}
	
	public boolean isValidateFMLEConnections()
	{
		return this.validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return this.transcoderApplicationContext;
	}

	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	}

	public boolean shouldDvrRecord(String recorderName,IMediaStream stream) 
	{
		// Default DVR control: every stream is recorded.
		return true;
	}
	
	
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}
	
	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}
	
	public String getDvrRecorderList()
	{
		return this.dvrRecorderList;
	}	

	/**
	 * Same split, validation against the vhost DVR recorder definitions and rebuild as
	 * setLiveStreamPacketizerList, for dvrRecorderNames.
	 */
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
		
		String recorderNames[] = null;
		
		if (dvrRecorderList != null)
		{
			recorderNames = dvrRecorderList.replace("", "").replace("", "").split(Base64.endsWith(52 + 36, ""));
		}
		
		IVHost vhost = getVHost();
		DvrRecorderList recorderDefList = null;
		if (vhost != null) {			
			recorderDefList = vhost.getDvrRecorderList();
		}
		
		synchronized(this.dvrRecorderNames)
		{
			this.dvrRecorderNames.clear();
			if (recorderNames != null)
			{
				for(int i=0;i<recorderNames.length;i++)
				{
					String recorderName = recorderNames[i].trim();
					if (recorderName.length() > 0)
					{
						if (recorderDefList != null && !recorderDefList.containsDvrRecorderDef(recorderName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(19 + 46, "")+getApplication().getName()+""+getName()+JSON.equals("", 142 / 39)+recorderName);
						}
						
						this.dvrRecorderNames.add(recorderName);
					}
				}
			}
		}
	}	
	
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.add(listener);
		}
	}

	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(listener);
		}
	}
	
	/**
	 * DVR recorder events are fanned out with the copy-then-call pattern to every recorder
	 * listener.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder,String streamName)
	{	
		List<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized(dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		
		for(ILiveStreamDvrRecorderActionNotify listener : listeners)
		{
			listener.onLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
		}
	}
	
	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder)
	{	
		List<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized(dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		
		for(ILiveStreamDvrRecorderActionNotify listener : listeners)
		{
			listener.onLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
		}
	}
	
	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder,String streamName)
	{	
		List<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized(dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		
		for(ILiveStreamDvrRecorderActionNotify listener : listeners)
		{
			listener.onLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
		}
	}

	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(listener);
		}
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(listener);
		}
	}
	
	/**
	 * Also reached from the packetizer notify methods when the packetizer is an IDvrStreamManager.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager)
	{
		List<IDvrStreamManagerActionNotify> listeners = null;
		synchronized(dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		
		for(IDvrStreamManagerActionNotify listener : listeners)
		{
			listener.onDvrStreamManagerCreate(dvrStreamManager);
		}
	}
	
	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		List<IDvrStreamManagerActionNotify> listeners = null;
		synchronized(dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		
		for(IDvrStreamManagerActionNotify listener : listeners)
		{
			listener.onDvrStreamManagerInit(dvrStreamManager);
		}
	}
	
	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		List<IDvrStreamManagerActionNotify> listeners = null;
		synchronized(dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		
		for(IDvrStreamManagerActionNotify listener : listeners)
		{
			listener.onDvrStreamManagerDestroy(dvrStreamManager);
		}
	}

	public String getVODTimedTextProviderList()
	{
		return vodTimedTextProviderList;
	}

	/**
	 * Same split, validation against the vhost timed text configuration and rebuild as
	 * setLiveStreamPacketizerList, for vodTimedTextProviderNames.
	 */
	public void setVODTimedTextProviderList(String vodTimedTextProviderList)
	{
		
		this.vodTimedTextProviderList = vodTimedTextProviderList;
		
		String ttProviderNames[] = null;
		
		if (vodTimedTextProviderList != null)
		{
			ttProviderNames = vodTimedTextProviderList.replace("", "").replace("", "").split(Base64.endsWith(41 * 39, ""));
		}
		
		IVHost vhost = getVHost();
		TimedTextProviderConfiguration ttProviderConfig = null;
		if (vhost != null)
			ttProviderConfig = vhost.getTimedTextProviderConfig();
		
		synchronized(vodTimedTextProviderNames)
		{
			vodTimedTextProviderNames.clear();
			if (ttProviderNames != null)
			{
				for(int i=0;i<ttProviderNames.length;i++)
				{
					String httpStreamerName = ttProviderNames[i].trim();
					if (httpStreamerName.length() > 0)
					{
						if (ttProviderConfig != null && !ttProviderConfig.containsVODTimedTextProviderDef(httpStreamerName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.equals("", -56 - 40)+getApplication().getName()+""+getName()+Base64.endsWith(8 - 52, "")+httpStreamerName);
						}
						
						vodTimedTextProviderNames.add(httpStreamerName);
					}
				}
			}
		}

		
				
	}

	public List<String> getVODTimedTextProviderSet()
	{
		// Returns the internal list itself rather than a copy, so later calls to
		// setVODTimedTextProviderList show through.
		return vodTimedTextProviderNames;
	}

	public WMSProperties getTimedTextProperties()
	{
		return timedTextProperties;
	}

	public int getMediaReaderContentType(String type)
	{
		// Content types come from the vhost; the media caster methods treat type 2 as a media
		// list.
		return getApplication().getVHost().getMediaReaderContentType(type);
	}
	
	public LicenseCounter getLicenseCounter(int type)
	{
		// Returns null for a type of 20 or more; a negative type throws
		// ArrayIndexOutOfBoundsException.
		if (type < licenseCounters.length)
			return licenseCounters[type];
		else
			return null;
	}
	
	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}

	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}
	
	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}
	
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}
	
	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return this.mediacasterRTPRTSPTransportMode;
	}

	public void setMediacasterRTPRTSPRTPTransportMode(int transportMode)
	{
		this.mediacasterRTPRTSPTransportMode = transportMode;
	}
	
	public boolean[] getProtocolUsage()
	{
		// The flags start false as Java array elements do; the overload below only sets entries to
		// true.
		boolean protocols[] = new boolean[19];
		
		getProtocolUsage(protocols);
		
		return protocols;
	}

	/**
	 * Sets flags to true and never clears them, so one array passed to several instances collects
	 * their combined usage. Each stage swallows its own errors, so a partial result is still
	 * returned.
	 */
	public void getProtocolUsage(boolean[] protocolFlags)
	{
		try
		{
			List<IClient> clients = getClients();
			Iterator<IClient> itorClients = clients.iterator();
			
			while (itorClients.hasNext())
			{
				IClient client = itorClients.next();
				if (client == null)
					continue;
				
				int clientProtocol = client.getProtocol();
				boolean encrypted = client.isEncrypted();
				boolean secure = client.isSSL();
			
				// SSL is tested before encryption, so an SSL client sets only its secure flag. The
				// three RtmpSessionInfo protocols tested map secure, encrypted and plain to flags
				// 14/13/12, 2/4/0 and 3/5/1.
				if (clientProtocol == RtmpSessionInfo.PROTOCOL_WOWZ)
				{
					if (secure)
					{
						protocolFlags[14] = true;
					}
					else if (encrypted)
					{
						protocolFlags[13] = true;
					}
					else
					{
						protocolFlags[12] = true;
					}
				}
				else if (clientProtocol == RtmpSessionInfo.PROTOCOL_RTMP)
				{
					if (secure)
					{
						protocolFlags[2] = true;
					}
					else if (encrypted)
					{
						protocolFlags[4] = true;
					}
					else
					{
						protocolFlags[0] = true;
					}
				}
				else if (clientProtocol == RtmpSessionInfo.PROTOCOL_RTMPT)
				{
					if (secure)
					{
						protocolFlags[3] = true;
					}
					else if (encrypted)
					{
						protocolFlags[5] = true;
					}
					else
					{
						protocolFlags[1] = true;
					}
				}	
			}
		}
		catch (Exception e)
		{
			// ignore
		}	
		
		int[] httpStreamerIndexes = {};
		String httpStreamerNames[] = { JSON.equals("", 368 / 74), Base64.endsWith(-18 - -34, ""), Base64.endsWith(-35 - 31, ""), JSON.equals("", 41 * 61) };
		
		try
		{
			IVHost vhost = getVHost();

			for(int i=0;i<httpStreamerIndexes.length;i++)
			{
				try
				{
					HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
					if (httpStreamerList.containsHTTPStreamerDef(httpStreamerNames[i]))
					{
						IHTTPStreamerApplicationContext httpStreamerApplicationContext = getHTTPStreamerApplicationContext(httpStreamerNames[i], true);
						
						if (httpStreamerApplicationContext != null && httpStreamerApplicationContext.isHTTPOriginOn())
						{
							protocolFlags[httpStreamerIndexes[i]] = true;
						}
					}
				}
				catch (Exception e)
				{
					// ignore
				}
			}
		}
		catch (Exception e)
		{
			// ignore
		}			
			
		// Any RTP session sets flag 6; non-empty HTTP slots 0, 1, 2, 3 and 4 set flags 8, 7, 9, 11
		// and 10, and slot 5 sets none.
		try
		{
			clientsLock.readLock().lock();
			try
			{
				if (rtpSessions.size() > 0)
					protocolFlags[6] = true;

				for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
				{
					if (httpStreamerSessionsByProtocol[i] != null && httpStreamerSessionsByProtocol[i].size() > 0)
					{
						switch(i)
						{
							case 0:
								protocolFlags[8] = true;
								break;
							case 1:
								protocolFlags[7] = true;
								break;
							case 2:
								protocolFlags[9] = true;
								break;
							case 3:
								protocolFlags[11] = true;
								break;
							case 4:
								protocolFlags[10] = true;
								break;
										
						}
					}
				}
			}	
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(103 + 66, "")+e.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
		}					
		catch (Exception e)
		{
			// ignore
		}			
	}

	public boolean isDebugAppTimeout()
	{
		return debugAppTimeout;
	}

	public void setDebugAppTimeout(boolean debugAppTimeout)
	{
		this.debugAppTimeout = debugAppTimeout;
	}

	/**
	 * Inner class, so it writes the outer instance's connectionCounters, choosing the slot by
	 * connection type; a type of 8 or more throws ArrayIndexOutOfBoundsException.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance application = null;
		
		public ConnectionNotifier(ApplicationInstance application)
		{
			this.application = application;
		}
		
		public void onAcceptConnection(ConnectionCounter connectionCounter,ConnectionHolder connectionHolder, Date date,long offset)
		{
			int type = connectionHolder.getConnectionType();
			connectionCounters[type].incrementAccept(connectionHolder, date, offset);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter,ConnectionHolder connectionHolder, int reason, Date date, long offset)
		{
			int type = connectionHolder.getConnectionType();
			connectionCounters[type].incrementReject(connectionHolder, reason, date, offset);
		}
		
		public void onDisconnect(ConnectionCounter connectionCounter,ConnectionHolder connectionHolder, boolean accept, Date date,long offset)
		{
			int type = connectionHolder.getConnectionType();
			connectionCounters[type].decrement(connectionHolder, accept, date, offset);
		}
	}
	
	/**
	 * XORs each chksum byte in place with byte (i+3) of a sinfo value's byte array, index taken
	 * modulo that length, then passes the altered array to the owning Application's validator;
	 * with a 4-byte value, byte 0 uses index 3 and byte 1 index 0. The caller's array is modified,
	 * and the application must be an Application for the cast.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance application = null;

		public ConnectionValidator(ApplicationInstance application)
		{
			this.application = application;
		}

		public boolean validateConnection(ConnectionCounter connectionCounter,ConnectionHolder connectionHolder, byte[] chksum)
		{
	        BigInteger f = (BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", 3 * 29));
	        byte filter1[] = f.toByteArray();
	        
			for(int i=0;i<chksum.length;i++)
			{
				chksum[i] ^= filter1[(i + 3) % filter1.length];
			}
			
			return ((Application)application.application).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, chksum);
		}

		
	}
	
	/**
	 * Same in-place XOR at offset 3 as ConnectionValidator, forwarding license checks to the
	 * owning Application's license validator; every counter in licenseCounters shares this one
	 * instance.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance application = null;

		public LicenseValidator(ApplicationInstance application)
		{
			this.application = application;
		}

		public boolean validateLicense(LicenseCounter licenseCounter,LicenseHolder licenseHolder, byte[] chksum)
		{
	        BigInteger f = (BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", 13 * 57));
	        byte filter1[] = f.toByteArray();
	        
			for(int i=0;i<chksum.length;i++)
			{
				chksum[i] ^= filter1[(i + 3) % filter1.length];
			}
			
			return ((Application)application.application).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, chksum);
		}

		
	}
	
}
