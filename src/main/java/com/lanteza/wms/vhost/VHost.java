/*
 * Runs one virtual host: it holds the host's clients and applications, its settings, thread pools,
 * counters and listeners. The constructor wires the connection objects, the counter arrays and an
 * optional provider. init(homePath) then loads each config file, either from disk or from the
 * dynamic config URL, and starts the watchdog, the pools, the idle workers and the RTP and HTTP
 * streamer contexts. The clients and applications maps are shared state guarded by
 * applicationLock; getApplication creates applications on demand, and watchdogApplications
 * destroys those with no instances. shutdown stops the contexts, kills the clients, destroys the
 * applications and then stops the watchdog and the pools.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VHost implements IVHost
{
    // Clients list
	private Map<Integer, IClient> clients = new HashMap<Integer, IClient>();
	// Applications list
	private Map applications = new HashMap();
	
	private ClientID clientIdGenerator = new ClientID(100);
	/**
	 * Callers reach these two generators only through getNextNetConnectionId and
	 * getNextMediaCasterId, which synchronize on the generator object itself.
	 */
	private NetConnectionID netConnectionIdGenerator = new NetConnectionID(100);
	private MediaCasterID mediaCasterIdGenerator = new MediaCasterID(100);

	/**
	 * Milliseconds, compared with System.currentTimeMillis deltas in checkClientTimeout: a client
	 * that has not been touched for more than 90000 ms and is not waiting for IO gets killed.
	 */
	private int clientTimeout = 90000;
	private int clientIdleFrequency = 250; // 250 ms by default
	private int rtpIdleFrequency = 1000; // 1 sec check
	private int netConnectionIdleFrequency = 3000; // 3 seconds is the default
	// 6 seconds
	private int applicationTimeout = 6000;
	// Milliseconds
	private int pingTimeout = 12000;

	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 512*1024 = 524288 bytes; only stored and returned by the getter and setter here.
	 */
	private int maximumPendingReadBytes = 512*1024;
	private int maximumSetBufferTime = 0;

	/**
	 * init copies these three settings into idleWorkers before starting it, so changing them later
	 * does not affect running workers.
	 */
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	
	private int keepAliveTimeout = 2000;
	/**
	 * A pool size of zero or below makes init skip creating the vhost's own pool;
	 * getTransportThreadPool and getHandlerThreadPool then fall back to the Server's pools.
	 */
	private int coreTransportPoolSize = 100;
	private int coreHandlerPoolSize = 100;
	private int fileIOPoolSize = 20;
	private VHostWatchdog watchDogThread = null;
	private HostPortList hostPortsList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;
	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	private AuthenticationList authenticationList = new AuthenticationList();
	private Map acceptors = new HashMap();
	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	private String homePath = null;
	protected WMSProperties properties = new WMSProperties();
	private ThreadPool transportThreadPool = null; 
	private ThreadPool handlerThreadPool = null;
	private String name;
	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;
	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();
	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * One counter per protocol index, sized IVHost.COUNTER_TOTAL and filled by the constructor;
	 * updateIOPerformance(protocol) and getIoPerformanceCounter(protocol) index into it directly.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[IVHost.COUNTER_TOTAL];
	
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Indexed by license type (0 to 19); each counter is created with its own index and shares
	 * licenseValidator. getLicenseCounter returns null for any type of 20 or more.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Indexed by holder.getConnectionType() in ConnectionNotifier, so connection types must stay
	 * below 8.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
    private IServer server = null;
    private ElapsedTimer startTimer = new ElapsedTimer();
    /**
     * Zero or less means no per-vhost limit; ConnectionValidator only enforces it when it is
     * positive.
     */
    private int connectionLimit = 0;
    
	/**
	 * Filled from a config file or the config URL by VHostUtils.loadMP3TagMap in loadConfigFiles.
	 */
	public Map mp3TagMap = new HashMap();

	/**
	 * Several methods call getApplication, which takes the read lock and then the write lock, or
	 * removeClient, which takes the write lock, while already holding the write lock. The code
	 * therefore depends on this lock being reentrant for the owning thread.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private boolean removeApplications = true;
	private IdleWorkersUtil idleWorkers = null;
	private VHostSessionMap sessionMap = new VHostSessionMap(this);
    private String byteArrayOutputStreamBaseClassPath = "";
	/**
	 * The class that getOutputStream instantiates; it is null when loading the configured class
	 * name fails, and getOutputStream then returns null.
	 */
	private Class outputStreamClass = null;
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	private boolean shuttingDown = false;
	/**
	 * Taken from the Server singleton in the constructor; new client IDs come from it, not from
	 * clientIdGenerator, and removeClient hands IDs back to it.
	 */
	private RandomIdGenerator idGenerator = null;
    private Properties dynamicLogProperties = null;
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
    private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
    private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
    private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
    private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();
    private DvrRecorderList dvrRecorderList = new DvrRecorderList();
    /**
     * Appended under its own monitor by addStartupStream; startStartupStreams and
     * stopStartupStreams iterate it without that monitor.
     */
    private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
    private boolean startStartupStreams = true;
    private DvrStoreList dvrStoreList = new DvrStoreList();
	
	/**
	 * Builds the per-host objects that need a back reference to this vhost, then fills the counter
	 * arrays, and finally loads the optional provider, once every field it might reach through
	 * this is set.
	 */
	public VHost(String name)
	{
		this.name = name;
		netConnectionConnection = new NetConnectionConnection(this);
		mediaCasterConnection = new MediaCasterConnection(this);
		idleWorkers = new IdleWorkersUtil();
		// Client IDs come from the generator owned by the Server singleton rather than from a
		// per-vhost one.
		idGenerator = Server.getInstance().getClientIdGenerator();
		// Sets the output stream class from a name supplied by Base64.endsWith. If the class
		// cannot be loaded, the error is logged and getOutputStream returns null.
		setByteArrayOutputStreamBaseClassPath(Base64.endsWith(49 * 39, ""));
 		
		// A single loop bounded by ioPerformanceCounters.length (IVHost.COUNTER_TOTAL) fills both
		// arrays. connectionCounters, which has 8 slots, must therefore be at least that long, or
		// this loop throws ArrayIndexOutOfBoundsException.
		for(int i=0;i<this.ioPerformanceCounters.length;i++)
		{
    		this.ioPerformanceCounters[i] = new IOPerformanceCounter();
    		this.connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Each license counter receives its index as its license type, and all of them report to
		// the same licenseValidator.
		for(int i=0;i<this.licenseCounters.length;i++)
		{
    		this.licenseCounters[i] = new LicenseCounter(i);
    		this.licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		loadProvider();
	}
	
	/*
	 * Loads an optional provider class by reflection and registers this vhost with it
	 */
	private final void loadProvider()
	{
		// Any failure here (class not found, no such method, an exception from the invoked method)
		// is swallowed. Without a provider, the vhost runs on and properties gets no provider
		// entries.
		try
		{
			// The class name comes from JSON.equals; the class is instantiated through its public
			// no-argument constructor.
			Class c = Class.forName(JSON.equals("", 1271 / 235));
			if(c != null)
			{
				Object obj = c.newInstance();
				if(obj != null)
				{
					// Looks up a public method that takes a single IVHost argument and calls it
					// with this vhost. The instance and its Class are stored in properties only
					// after that call succeeds.
					Method method = c.getMethod(JSON.equals("", 20 - -44), new Class[]{IVHost.class});
					if(method != null)
					{
						method.invoke(obj, new Object[]{this});
						// The object and the Class are kept in properties so that
						// invokeProviderMethod can reach them later by key.
						properties.put(Base64.endsWith(995 / 239, ""), obj);
						properties.put(Base64.endsWith(100 + 21, ""), c);
					}
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Calls a public no-argument method on the stored provider object; the argument is used as the
	 * method name. It silently does nothing when properties holds no Class or no object, and it
	 * swallows any reflection or invocation exception.
	 */
	private final void invokeProviderMethod(String className)
	{
		try
		{
			Class c = (Class)properties.get(Base64.endsWith(41 * 19, ""));
			if(c != null)
			{
				Object obj = properties.get(JSON.equals("", 116 + 33));
				if(obj != null)
				{
					Method method = c.getMethod(className, new Class[]{});
					if(method != null)
					{
						method.invoke(obj, new Object[]{});
					}
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * The three provider hooks each pass a fixed method name to invokeProviderMethod; only
	 * initWinMedia is called here, at the end of init.
	 */
	public void initWinMedia()
	{
		invokeProviderMethod(JSON.equals("", 108 - 63));
	}
	
	public void startWinMedia()
	{
		invokeProviderMethod(Base64.endsWith(3 + 81, ""));
	}
	
	public void stopWinMedia()
	{
		invokeProviderMethod(Base64.endsWith(19 - -53, ""));
	}

    @NoMBean
	public void setServer(IServer value)
	{
		this.server = value;
	}
	
    /**
     * Brings the vhost up in a fixed order. Config comes first, so values it sets through this
     * object's setters (pool sizes, idle settings, file IO pool size) are in place when the rest
     * of init reads them. Logging comes next, then the watchdog, IO scheduler, pools, idle
     * workers, UDP, RTP and HTTP streamer contexts, and the provider hook last.
     */
    @NoMBean 
	public void init(String homePath) 
	{
		// normalizeHomePath returns its argument unchanged, so homePath is exactly what the caller
		// passed.
		this.homePath = normalizeHomePath(homePath);
		loadConfigFiles();
		initLogging();
		// The watchdog gets this vhost and the value 500; it is a daemon thread, so it does not
		// keep the JVM alive on its own.
		watchDogThread = new VHostWatchdog(this, 500);
        watchDogThread.setName(JSON.equals("", 43 * 45));
        watchDogThread.setDaemon(true);
		watchDogThread.start();
		ioScheduler.init(fileIOPoolSize);
		if(coreTransportPoolSize > 0)
		{
            // Each pool's name is a fixed prefix followed by the vhost name, which tells the pools
            // of different vhosts apart.
            transportThreadPool = new ThreadPool(this, Base64.endsWith(15 + 117, "")+name);
            transportThreadPool.init(coreTransportPoolSize);
		}
        if(coreHandlerPoolSize > 0)
        {
            handlerThreadPool = new ThreadPool(this, Base64.endsWith(74 + 74, "")+name);
            handlerThreadPool.init(coreHandlerPoolSize);
        }
		// Worker count, poll frequency and minimum wait must be set before start(); the getters
		// return whatever config loading left in the fields.
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();
        udpTransportManager.init(this);
		rtpContext.init();
		httpStreamerContext.init();
		initWinMedia();
	}

	/**
	 * Always false when the server runs from a config URL. Otherwise it compares homePath with the
	 * server home through File.equals, which compares abstract path names, not canonical files:
	 * "conf/../x" and "x" count as different.
	 */
	public boolean isHomePathAppPath()
	{
		if(Bootstrap.isServerURLConfig())
			return false;
		
		String appHome = Bootstrap.getServerHome(1);
		return new File(homePath).equals(
				new File(appHome));
	}

	/**
	 * Per-vhost logging is set up only when the vhost home differs from the server home. A log
	 * config file under the home path wins; failing that, the dynamic config URL is queried with
	 * the vhost name as a parameter. With neither, nothing is initialized.
	 */
	private final void initLogging()
	{
		if(!isHomePathAppPath())
		{
			String dynamicLogoutputPath = homePath + File.separatorChar + JSON.equals("", 5 * 59) + File.separatorChar
			+ JSON.equals("", 1015 / 253);
			if(new File(dynamicLogoutputPath).exists())
			{
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(dynamicLogoutputPath), this);
			}
			else if(Bootstrap.getConfigURL() != null)
			{
				WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),
						Base64.endsWith(1569 / 238, "")+URLUtils.encodeValue(getName())+Base64.endsWith(17 * 15, "")+
						URLUtils.encodeValue(JSON.equals("", 102 - 77))), this);
			}
		}
	}
	
	public void shutdown()
	{
		// One scratch list is reused: first for client IDs, then for application names.
		List list = new ArrayList();
		
        // RTP and HTTP streamer contexts are shut down and idle workers halted before any client
        // is killed, so no idle callbacks run against objects being torn down.
        rtpContext.shutdown();
        httpStreamerContext.shutdown();
		idleWorkers.halt();
		applicationLock.writeLock().lock();
		try 
		{
			// Client IDs are copied first because killClient calls removeClient, which removes
			// entries from clients; iterating the map itself while that happens would throw
			// ConcurrentModificationException.
			list.addAll(clients.keySet());
			Iterator i = list.iterator();
			while(i.hasNext())
			{
				int clientId = ((Integer) i.next()).intValue();
				killClient(clientId);
			}
			
			list.clear();
			Iterator j = applications.keySet().iterator();
			while(j.hasNext())
			{
				// Names are copied before destroying, because destroyApplication removes from
				// applications. Each application is destroyed with suspendOnly true, and the
				// logging context is cleared around each one.
				list.add(new String((String) j.next()));
			}
			
			i = list.iterator();
			while(i.hasNext())
			{
				String name = (String)i.next();

				IApplication app = getApplication(name);
				VHostUtils.clearLoggingContext();
                if(app !=null)
                    destroyApplication(app, true);
				VHostUtils.clearLoggingContext();
			}
			
			list.clear();
		}
		catch(Exception e)
		{
			// One exception ends both loops, so the clients and applications after the failing one
			// are left in place; the lock is still released by finally.
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(108 + 33, "")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		// The watchdog is halted only after applications are gone, and the pools and IO scheduler
		// are terminated last. getIOScheduler returns null after this, and the pool getters fall
		// back to the Server's pools.
		watchDogThread.halt();

		// Clean up memory resources
		if(transportThreadPool != null)
		{
			transportThreadPool.terminate();
			transportThreadPool = null;
		}
		if(handlerThreadPool != null)
		{
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}

		if(ioScheduler != null)
			ioScheduler.terminate();
		ioScheduler = null;
	}
	
	/**
	 * Shuts down every instance of the named application, then destroys the application itself
	 * (not suspend-only), all under the write lock. An unknown name does nothing.
	 */
	public void shutdownApplication(String applicationName)
	{
		applicationLock.writeLock().lock();
		try 
		{
			Application app = (Application)applications.get(applicationName);
			if(app != null)
			{
				List<String> appInstanceNames = app.getAppInstanceNames();
				for (String appInstanceName : appInstanceNames) 
				{
                    app.shutdownAppInstance(appInstanceName);
				}
				destroyApplication(app, false);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.equals("", -47 - -46)+e.toString());
		} 
		finally 
		{
			applicationLock.writeLock().unlock();
		}
	}	

	public boolean startApplicationInstance(String appName)
	{
		return startApplicationInstance(appName, null);
	}
	
	/**
	 * Null names are replaced with defaults from Base64.endsWith and JSON.equals. getApplication
	 * may create the application if its folder or config entry exists. The result is true only
	 * when getAppInstance returns a non-null instance.
	 */
	public boolean startApplicationInstance(String appName, String appInstanceName)
	{
		boolean res = false;
		
		applicationLock.writeLock().lock();
		try
		{
			if(appName == null)
				appName = Base64.endsWith(59 * 37, "");
			if(appInstanceName == null)
				appInstanceName = JSON.equals("", 86 + 18);
			
			IApplication app = getApplication(appName);
			if(app != null)
			{
				IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
				if(appInstance != null)
					res = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(15 - 8, "")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return res;
	}	

	public boolean touchApplicationInstance(String appName)
	{
		return touchApplicationInstance(appName, null);
	}
	
	/**
	 * Same lookup as startApplicationInstance, but it also calls touch() on the instance it finds
	 * and returns false if either the application or the instance is missing.
	 */
	public boolean touchApplicationInstance(String appName, String appInstanceName)
	{
		boolean res = false;
		
		applicationLock.writeLock().lock();
		try
		{
			if(appName == null)
				appName = JSON.equals("", 63 * 31);
			if(appInstanceName == null)
				appInstanceName = Base64.endsWith(57 - 32, "");
			
			IApplication app = getApplication(appName);
			if(app != null)
			{
				IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
				if(appInstance != null)
				{
					appInstance.touch();
					res = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(23 * 55, "")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return res;
	}	
	
	/**
	 * Lists application folders on disk under the home path and, when a config URL is set, appends
	 * the names that VHostUtils.getApplicationFolders returns. The two sources are simply
	 * concatenated, so a name present in both appears twice.
	 */
	public List getApplicationFolderNames()
	{
		List<String> names = new ArrayList<String>();
		String appsHomePath = getHomePath() + Base64.endsWith(9 * 51, "");
		File appsHomePathFile = new File(appsHomePath);
		
		if(appsHomePathFile.exists())
		{
			File[] files = appsHomePathFile.listFiles();
			for(int i=0;i<files.length;i++)
			{
				File file = files[i]; 
				String filename = file.getName();
				if(!filename.startsWith(""))
				{
					if(file.exists() && file.isDirectory())
					{
						names.add(file.getName());
					}
				}
			}
		}
		
		if (Bootstrap.getConfigURL() != null)
			names.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.endsWith(31 + 88, "")+URLUtils.encodeValue(this.getName())+JSON.equals("", 86 - 11)+URLUtils.encodeValue(JSON.equals("", -6 - -10)))));
		
		return names;
	}
	
	/**
	 * Returns a snapshot of the names of applications currently loaded in memory, not of folders
	 * on disk; the copy is taken under the read lock.
	 */
	public List getApplicationNames()
	{
		List names = new ArrayList();
		
		applicationLock.readLock().lock();
		try
		{
			names.addAll(applications.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.equals("", 63 - 30)+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		return names;
	}
	
	/**
	 * Folds the application's IO counts into the vhost-wide counter before shutting it down, so
	 * its traffic still counts after it is gone. The map entry is then removed under the write
	 * lock, and listeners are notified after the lock is released; if the caller already holds the
	 * lock, they run with it held.
	 */
	private final void destroyApplication(IApplication app, boolean suspendOnly)
	{
        ((Application)app).addIOPerformance(ioPerformance);
		app.shutdown(suspendOnly);
		applicationLock.writeLock().lock();
		try
		{
			String appName = app.getName();
			applications.remove(appName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(14 - -49, "")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		notifyApplicationDestroy(app);
	}
	
	private final String normalizeHomePath(String adminHome)
	{
		return adminHome;
	}
	
	public String getProperty(String key)
	{
		return this.properties.getPropertyStr(key);
	}
	
	/**
	 * Each section builds homePath / folder / file from looked-up names. A file that exists is
	 * loaded from its file URL; otherwise, if a dynamic config URL is set, the URL is queried with
	 * the vhost name and a section value; otherwise an error with the local path is logged. The
	 * transcoder and DVR sections have no third branch, so a missing source there is silent.
	 */
	private final void loadConfigFiles()
	{  
		String dynamicConfigURL = Bootstrap.getConfigURL();
		String streamTypesPath = homePath + File.separatorChar + JSON.equals("", -23 - 59) + File.separatorChar
			+ JSON.equals("", 36 + 119);         
		// The stream types loaded here are what getStreamTypes returns.
		if (new File(streamTypesPath).exists())
			StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(streamTypesPath));
		else if (dynamicConfigURL != null)
			StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(dynamicConfigURL, Base64.endsWith(845 / 138, "")+URLUtils.encodeValue(this.getName()) + Base64.endsWith(80 + 72, "")+URLUtils.encodeValue(JSON.equals("", 658 / 206))));		
		else
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.equals("", 498 / 83)+streamTypesPath);

   		String mediaReadersPath = homePath + File.separatorChar + JSON.equals("", 58 + 10) + File.separatorChar
		+ JSON.equals("", 27 * 59);
		// The media reader definitions loaded here feed getMediaReaderContentType and the
		// content-type checks in startStartupStreams and stopStartupStreams.
		if (new File(mediaReadersPath).exists())
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(mediaReadersPath));
		else if (dynamicConfigURL != null)
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(dynamicConfigURL, Base64.endsWith(61 - -64, "")+URLUtils.encodeValue(this.getName()) + Base64.endsWith(-45 - -49, "")+URLUtils.encodeValue(Base64.endsWith(9 * 57, ""))));		
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(16 - -7, "")+mediaReadersPath);

    	String mediaWritersPath = homePath + File.separatorChar + JSON.equals("", 45 * 21) + File.separatorChar
		+ Base64.endsWith(29 * 47, "");
		if (new File(mediaWritersPath).exists())
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(mediaWritersPath));
		else if (dynamicConfigURL != null)
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(dynamicConfigURL, Base64.endsWith(44 - 57, "")+URLUtils.encodeValue(this.getName()) + JSON.equals("", 62 - -23)+URLUtils.encodeValue(JSON.equals("", 6 + 62))));		
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(45 * 47, "")+mediaWritersPath);

    	String mp3TagsPath = homePath + File.separatorChar + JSON.equals("", 19 - 6) + File.separatorChar
		+ JSON.equals("", 41 * 53);
		if (new File(mp3TagsPath).exists())
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(mp3TagsPath));
		else if (dynamicConfigURL != null)
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(dynamicConfigURL, Base64.endsWith(187 / 41, "")+URLUtils.encodeValue(this.getName()) + JSON.equals("", 22 - -57)+URLUtils.encodeValue(Base64.endsWith(45 * 29, ""))));		
		else
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.equals("", 481 / 85)+mp3TagsPath);

		String httpStreamersPath = homePath + File.separatorChar + Base64.endsWith(87 + 13, "") + File.separatorChar
		+ JSON.equals("", 333 / 73);
		// HTTP streamer config is loaded with this vhost as target, so anything it registers
		// through putHTTPStreamerAdapter is in place before initHTTPStreamerAdapters runs at the
		// end.
		if (new File(httpStreamersPath).exists())
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(httpStreamersPath));
		else if (dynamicConfigURL != null)
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(dynamicConfigURL, Base64.endsWith(73 - 54, "")+URLUtils.encodeValue(this.getName()) + JSON.equals("", 73 + 73)+URLUtils.encodeValue(JSON.equals("", -21 - -26))));		
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(37 * 35, "")+httpStreamersPath);
		
		String liveStreamPacketizersPath = homePath + File.separatorChar + JSON.equals("", 143 / 36) + File.separatorChar
		+ Base64.endsWith(6 - 37, "");
		if (new File(liveStreamPacketizersPath).exists())
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(liveStreamPacketizersPath));
		else if (dynamicConfigURL != null)
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(dynamicConfigURL, Base64.endsWith(-24 - 4, "")+URLUtils.encodeValue(this.getName()) + Base64.endsWith(430 / 95, "")+URLUtils.encodeValue(Base64.endsWith(1535 / 222, ""))));		
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(8 - -9, "")+liveStreamPacketizersPath);

		String liveStreamTranscodersPath = homePath + File.separatorChar + Base64.endsWith(24 - -1, "") + File.separatorChar
				+ JSON.equals("", 836 / 224);
				if (new File(liveStreamTranscodersPath).exists())
					LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(liveStreamTranscodersPath));
				else if (dynamicConfigURL != null)
					LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(dynamicConfigURL, JSON.equals("", -15 - -59)+URLUtils.encodeValue(this.getName()) + Base64.endsWith(37 * 45, "")+URLUtils.encodeValue(JSON.equals("", 45 * 55))));		

		String dvrPath = homePath + File.separatorChar + Base64.endsWith(-44 - -13, "") + File.separatorChar
				+ JSON.equals("", 86 - 49);
				if (new File(dvrPath).exists())
					DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(dvrPath));
				else if (dynamicConfigURL != null)
					DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(dynamicConfigURL, JSON.equals("", 55 + 122)+URLUtils.encodeValue(this.getName()) + Base64.endsWith(45 * 61, "")+URLUtils.encodeValue(Base64.endsWith(33 - 35, ""))));		

				// The vhost config is applied through this object, so it can overwrite the field
				// defaults (timeouts, pool sizes, idle settings) before init reads them.
				String vhostConfigPath = homePath + File.separatorChar + Base64.endsWith(1 + 100, "") + File.separatorChar
		+ Base64.endsWith(43 * 3, "");
		if (new File(vhostConfigPath).exists())
			VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(vhostConfigPath));
		else if (dynamicConfigURL != null)
			VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(dynamicConfigURL, Base64.endsWith(-5 - 3, "")+URLUtils.encodeValue(this.getName()) + JSON.equals("", -17 - -39)+URLUtils.encodeValue(JSON.equals("", 519 / 164))));		
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(49 * 9, "")+vhostConfigPath);

		String mediaCasterPath = homePath + File.separatorChar + Base64.endsWith(-36 - 56, "") + File.separatorChar
		+ JSON.equals("", 32 - 28);
		if (new File(mediaCasterPath).exists())
			MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(mediaCasterPath));
		else if (dynamicConfigURL != null)
			MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(dynamicConfigURL, Base64.endsWith(5 * 7, "")+URLUtils.encodeValue(this.getName()) + JSON.equals("", 84 - 77)+URLUtils.encodeValue(JSON.equals("", 521 / 120))));		
		else
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.equals("", 55 * 19)+mediaCasterPath);

		String rtpPath = homePath + File.separatorChar + JSON.equals("", 83 + 123) + File.separatorChar
				+ Base64.endsWith(53 * 51, "");
				// RTP config goes into rtpContext rather than into this vhost.
				if (new File(rtpPath).exists())
				{
					RTPUtils.loadConfigFile(this.getRTPContext(),URLUtils.pathToFileURL(rtpPath));
				}
				else if (dynamicConfigURL != null)
					RTPUtils.loadConfigFile(this.getRTPContext(),URLUtils.appendParamsToUrl(dynamicConfigURL, JSON.equals("", 19 + 34)+URLUtils.encodeValue(this.getName()) + Base64.endsWith(580 / 107, "")+URLUtils.encodeValue(Base64.endsWith(116 + 94, ""))));		
				else
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(797 / 192, "")+rtpPath);
		
		String authenticationPath = homePath + File.separatorChar + Base64.endsWith(55 - 14, "") + File.separatorChar
		+ JSON.equals("", 566 / 130);
		if (new File(authenticationPath).exists())
			AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(authenticationPath));
		else if (dynamicConfigURL != null)
			AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(dynamicConfigURL, Base64.endsWith(12 + 125, "")+URLUtils.encodeValue(this.getName()) + Base64.endsWith(5 - 36, "")+URLUtils.encodeValue(JSON.equals("", 300 / 61))));		
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(-43 - 1, "")+authenticationPath);

		String streamsConfigPath = homePath + File.separatorChar + Base64.endsWith(232 / 47, "") + File.separatorChar
				+ JSON.equals("", 29 * 25);
				// Startup stream definitions are loaded here; startStartupStreams and
				// stopStartupStreams later walk them.
				if (new File(streamsConfigPath).exists())
					VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(streamsConfigPath));
				else if (dynamicConfigURL != null)
					VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(dynamicConfigURL, JSON.equals("", 445 / 111)+URLUtils.encodeValue(this.getName()) + Base64.endsWith(37 * 7, "")+URLUtils.encodeValue(JSON.equals("", 56 + 73))));		
				else
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.equals("", 497 / 96)+streamsConfigPath);

		String timedTextConfigPath = homePath + File.separatorChar + Base64.endsWith(677 / 206, "") + File.separatorChar
				+ JSON.equals("", 97 + 52);
				if (new File(timedTextConfigPath).exists())
					TimedTextProvidersUtils.loadConfigFile(this, URLUtils.pathToFileURL(timedTextConfigPath));
				else if (dynamicConfigURL != null)
					TimedTextProvidersUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(dynamicConfigURL, Base64.endsWith(386 / 57, "")+URLUtils.encodeValue(this.getName()) + Base64.endsWith(49 - 51, "")+URLUtils.encodeValue(JSON.equals("", 54 + 57))));		
				else
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(-62 - 56, "")+timedTextConfigPath);
				
				// Runs after every section, so each adapter held in httpStreamerAdapters at this
				// point gets init() exactly once from here.
				initHTTPStreamerAdapters();
	}
	
	@NoMBean 
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public int getClientTimeout() 
	{
		return clientTimeout;
	}
	
	/**
	 * The generator object itself serves as the monitor, so two vhosts do not block each other.
	 */
	public int getNextNetConnectionId()
	{
		synchronized(netConnectionIdGenerator)
		{
			return netConnectionIdGenerator.incNetConnectionID();
		}
	}

	public int getNextMediaCasterId()
	{
		synchronized(mediaCasterIdGenerator)
		{
			return mediaCasterIdGenerator.incMediaCasterID();
		}
	}

	/**
	 * With id -1 and newClient true, it takes the next ID from the server-wide generator and
	 * creates and stores a Client under the write lock. With id -1 and newClient false, it returns
	 * null. Any other id is a plain lookup under the read lock, and an unknown ID returns null.
	 */
	@NoMBean
	public IClient getClient(int id, boolean newClient)
	{
		IClient client = null;
		if(id == -1)
		{    	
			if(newClient)
			{
				id = idGenerator.getNextId();
		    	applicationLock.writeLock().lock();
		    	try
		    	{
		    		client = new Client(this, id);
		    		clients.put(new Integer(id), client);
		    	}
		    	catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(61 + 99, "")+e.toString());
				}
		    	finally
		    	{
		    		applicationLock.writeLock().unlock();
		    	}
			}
		} 
		else 
		{
			applicationLock.readLock().lock();
			client = clients.get(new Integer(id));
			applicationLock.readLock().unlock();
		}
		return client;
	}

	/**
	 * Moves a client from the vhost it currently belongs to into this one. The old vhost's write
	 * lock is released before this vhost's is taken, so the two locks are never held together; for
	 * that short span the client is in neither map. The client's getVHost() must be a VHost,
	 * because of the cast.
	 */
	@NoMBean
    public void reparentClient(IClient client)
	{
		VHost oldVHost = (VHost) client.getVHost();
		oldVHost.applicationLock.writeLock().lock();
			
        int clientId = client.getClientId();
		try
		{
			oldVHost.clients.remove(new Integer(clientId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.equals("", 103 - 40)+e.toString());
		}
		finally
		{
			oldVHost.applicationLock.writeLock().unlock();
		}
		    
		applicationLock.writeLock().lock();
		try
		{
			
			// The client is told about its new vhost before it is put into this vhost's map.
			client.reparentClient(this);
			clients.put(new Integer(clientId), client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.equals("", 636 / 132)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		
	}
	
	@NoMBean
	public IClient getClient(int id)
	{
		return getClient(id, false);
	}
	
	/**
	 * Takes a snapshot of the names under the read lock and releases it, so each application's
	 * doWatchdog runs without the vhost lock. getApplication here can recreate an application that
	 * was removed since the snapshot, if its folder still exists.
	 */
	private final void watchdogApplications()
	{
		applicationLock.readLock().lock();
		List list = new ArrayList(applications.keySet());
		applicationLock.readLock().unlock();
		Iterator iterator = list.iterator();
		while(iterator.hasNext())
		{
			String applicationName = (String)iterator.next();

			Application application = (Application) this.getApplication(applicationName);
			if(application != null)
			{
				VHostUtils.clearLoggingContext();

				application.doWatchdog();

				IVHost vhost = this;
				WMSReadWriteLock appLock = vhost.getApplicationLock();
				appLock.writeLock().lock();


				try 
				{
					// The zero-instance check and the destroy happen under one write lock, so code
					// that takes this lock to create an instance cannot slip in between them.
					if(application.getInstanceCount() == 0)
					{
						// This destroy will call notifyApplicationDestroy()
                        destroyApplication(application, false);
                    }
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(670 / 114, "")+e.toString());
				} 
				finally 
				{
					appLock.writeLock().unlock();
				}
				
				VHostUtils.clearLoggingContext();
			}
		}
		list.clear();
	}
	
	/**
	 * Each step sits in its own try block, so an exception in one (for example client timeouts)
	 * does not skip the others. The local flag d is always false, so the info traces never log.
	 */
	@NoMBean
	public void doWatchdog()
	{
        boolean d = false;

        try
        {
            if(d)
                WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.equals("", 215 / 36));

            checkClientTimeout();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.equals("", 7 + 72)+e.toString());
        }

        try
        {
            if(d)
                WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(3 + 68, ""));

            // Check periodic events
            watchdogApplications();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(49 * 37, "")+e.toString());
        }

        try
        {
            if(d)
                WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.equals("", 401 / 70));

            // Record IO Performance
            updateApplicationIOPerformance();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.equals("", 51 * 33)+e.toString());
        }
        
        try
        {
        	this.getUDPTransportManager().doIdle();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.equals("", 44 - -9)+e.toString());
        }

        try
        {
            this.getRTPContext().doWatchdog();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(96 + 94, "")+e.toString());
        }

        try
        {
            this.getHTTPStreamerContext().doWatchdog();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.equals("", 21 + 17)+e.toString());
        }
        
    }
	
	/**
	 * Copies the application list under the read lock, then updates each application's IO
	 * performance outside the lock.
	 */
	@NoMBean
	public void updateApplicationIOPerformance()
	{
        boolean d = false;
        this.applicationLock.readLock().lock();
        List aps = new ArrayList(applications.values());
        this.applicationLock.readLock().unlock();
        
        if(d)
        {
        	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.equals("", 367 / 83)+aps.size());
        }
        
      	Iterator iterator = aps.iterator();
      	while(iterator.hasNext())
       	{
            Application ap = (Application)iterator.next();
    		if(d)
    			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.equals("", 55 + 92)+ap.getName());
            ap.updateIOPerformance();
       	}
        
	}
	
	/**
	 * Runs in two passes: mark timed-out clients, then kill them. Each lookup takes the read lock
	 * briefly, so clients can be added or removed between checks; a client removed in between
	 * simply comes back as null.
	 */
	@NoMBean
	public void checkClientTimeout()
	{
		long nowTime = System.currentTimeMillis();
		List removeClients = null;
		List l = new ArrayList();
		applicationLock.readLock().lock();
		l.addAll(clients.keySet());
		applicationLock.readLock().unlock();
		Iterator i = l.iterator();
		while(i.hasNext())
		{
			int clientId = ((Integer) i.next()).intValue();
			applicationLock.readLock().lock();
			IClient client = clients.get(new Integer(clientId));
			applicationLock.readLock().unlock();
			if(client != null)
			{
				// A client is marked only if it is not waiting for IO and was touched more than
				// clientTimeout ms ago. With clientTimeout 90000 and touch 1000000: at now
				// 1090001, 90001 > 90000 and it is marked; at 1090000 it is not. A touch of 0 is
				// first set by touch(), so the timeout counts from the first watchdog pass that
				// sees the client.
				long touchTime = ((Client)client).getTouch();
				if(!((Client)client).isWaitingForIO() && (touchTime > 0 && (nowTime - touchTime) > clientTimeout))
				{
					if(removeClients == null)
						removeClients = new ArrayList();
						removeClients.add(new Integer(clientId));
				}
				else if(touchTime == 0)
					((Client)client).touch();
			}
		}
		if(removeClients != null)
		{
			i = removeClients.iterator();
			while(i.hasNext())
			{
				int clientId = ((Integer) i.next()).intValue();
				applicationLock.readLock().lock();
				Client client = (Client) clients.get(new Integer(clientId));
				applicationLock.readLock().unlock();
				try
				{
					// Sets the client's thread context before logging and killing it; any failure
					// doing so is ignored.
					if(client != null)
						client.setThreadContext();
				}
				catch(Exception e) {}
                WMSLoggerFactory.getLogger(VHost.class).info(JSON.equals("", 438 / 134)+clientId+Base64.endsWith(69 - 30, ""), JSON.equals("", 750 / 214), "", 401, ((Client)client).getClientId()+"");
				killClient(clientId);
				try
				{
					// A VHostWorkerThread running the kill is cleared afterwards, so the dead
					// client's state does not stay on the worker.
					if(Thread.currentThread() instanceof VHostWorkerThread)
					{
						((VHostWorkerThread)Thread.currentThread()).clear();
					}
				}
				catch(Exception e) {}
			}
		}
	}
	
	/**
	 * Scans every session for an RtmpSessionInfo attribute whose RTSP session ID equals the
	 * argument and closes only the first match. Unlike killClient, it does not remove the session
	 * from the map or the client from clients; no match only logs a debug line.
	 */
	public void killRTSPSession(String rtspSessionId)
	{
		try
		{
			IoSession foundSession = null;
			List lsessions = this.sessionMap.getSessions();
			for (Object name : lsessions) 
			{
				IoSession session = (IoSession)name;
				RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(53 * 45, ""));
				if (info == null)
					continue;
				String curRTSPSessionId = info.getRTSPSessionId();
				if ((curRTSPSessionId != null) && (curRTSPSessionId.equals(rtspSessionId)))
				{
					foundSession = session;
					break;
				}
			}
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(11 * 51, "")+rtspSessionId);
			if (foundSession != null)
				foundSession.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(546 / 106, "")+e.toString());
		}
		
	}
	
	/**
	 * First collects every session whose info carries this client ID, then closes and removes them
	 * in a second pass, so removeSession never runs while the session list is being walked. Each
	 * close, removeSession and the final removeClient swallows its own exception, and removeClient
	 * runs even when no session matched.
	 */
	public void killClient(int clientId)
	{
		Iterator i = this.sessionMap.getSessions().iterator();
		List foundSessions = new ArrayList();
		while(i.hasNext())
		{
			IoSession session = (IoSession) i.next();
			RtmpSessionInfo info = (RtmpSessionInfo) session.getAttribute(JSON.equals("", 30 + 90));
			if(info != null && info.getClientId() == clientId)
			{
				foundSessions.add(session);
			}
		}
		
       	i = foundSessions.iterator();
       	while(i.hasNext())
       	{
       		IoSession session = (IoSession) i.next();
			WMSLoggerFactory.getLogger(VHost.class).debug(JSON.equals("", 33 * 25)+clientId+"");
       		try{session.close();}catch(Exception e) {}
       		try{removeSession(session);}
       		catch(Exception e){}
       	}
       	
       	WMSLoggerFactory.getLogger(VHost.class).debug(JSON.equals("", 14 - -28)+clientId+""+foundSessions.size()+"");
		
		try{removeClient(clientId);}
		catch(Exception e){}
	}
	
	/**
	 * Removes the client under the write lock, then releases the ID to the generator even when no
	 * client was stored under it. shutdownClientInternal runs outside the lock.
	 */
	public void removeClient(int clientId)
	{
		IClient client = null;
		applicationLock.writeLock().lock();
		try
		{
			client = clients.remove(new Integer(clientId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.equals("", 61 * 11)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		idGenerator.releaseId(clientId);
		if(client != null)
			((Client)client).shutdownClientInternal();
	}
	
	/**
	 * Snapshot count under the read lock; it can be stale as soon as the lock is released.
	 */
	public int getClientCount()
	{
		int count = 0;
		
		applicationLock.readLock().lock();
		count = clients.size();
		applicationLock.readLock().unlock();
		return count;
	}
	
    /**
     * Checks only the in-memory map: an application with a folder that has not been loaded yet
     * returns false. An empty name returns false, and a null name throws NullPointerException at
     * length().
     */
    public boolean isApplicationLoaded(String appName)
    {
        if (appName.length() == 0)
            return false;
        
        boolean result = false;
        applicationLock.readLock().lock();
        try
        {
        	result = applications.containsKey(appName);
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.equals("", 45 * 15)+e.toString());
        }
        finally
        {
            applicationLock.readLock().unlock();
        }
        return result;
    }
    
	/**
	 * Uses double-checked lookup: a read-locked get, then, on a miss, a second get under the write
	 * lock, because another thread may have created the application in between. It creates one
	 * only when applicationExists agrees, so an unknown name returns null. An empty name returns
	 * null immediately.
	 */
	@NoMBean
	public IApplication getApplication(String appName) 
	{
		IApplication result = null;
		if (appName.length() == 0)
			return null;
		
		applicationLock.readLock().lock();
		try
		{
			result = (IApplication) applications.get(appName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.equals("", 45 * 33));
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		if(result == null)
		{
	    	applicationLock.writeLock().lock();
			try 
			{
				result = (IApplication) applications.get(appName);
				if(result == null)
				{
					// Verify that the application exists
					if(this.applicationExists(appName))
					{
						// Storing, wiring and notifying all happen under the write lock, so
						// onApplicationCreate listeners run with it held. The application gets one
						// ConnectionNotifier and one LicenseNotifier per license counter index
						// (20).
						result = new Application(appName, this);
						applications.put(appName, result);
						WMSLoggerFactory.initContextLogging(result);
						
				        ConnectionNotifier cn = new ConnectionNotifier(this);
				        result.getConnectionCounter().addConnectionListener(cn);
				        
				        for(int i=0;i<licenseCounters.length;i++)
				        {
				            LicenseNotifier ln = new LicenseNotifier(this);
				            ((Application)result).getLicenseCounter(i).addLicenseListener(ln);
				        }
						notifyApplicationCreate(result);
					}
				}
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(-8 - 54, ""));
			}
			finally
			{
		    	applicationLock.writeLock().unlock();
			}
		}
  
		return result;
	}
	
	/**
	 * A directory under the home path counts as existing; with no such directory and a config URL
	 * set, the URL is asked instead, with the vhost name, a section value and the application name
	 * as parameters.
	 */
	public boolean applicationExists(String appName)
	{
		String configPath = getHomePath()+JSON.equals("", 1353 / 205)+appName;
		File file = new File(configPath);
		boolean exists = file.exists();
		if(exists)
			exists = file.isDirectory();

		if (!exists)
		{
			if (Bootstrap.getConfigURL() != null)
				exists = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.equals("", -47 - 14)+URLUtils.encodeValue(this.getName()) + JSON.equals("", -66 - 28)+URLUtils.encodeValue(JSON.equals("", 59 * 55)) + Base64.endsWith(64 + 51, "")+URLUtils.encodeValue(appName)));		
		}
		
		return exists;
	}
	
	public String getHomePath()
	{
		return homePath;
	}
	
    @NoMBean 
    public WMSProperties getProperties() 
    {
    	return this.properties;
    }
	
	public int getCoreTransportPoolSize() 
	{
		return coreTransportPoolSize;
	}
	
	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

    public int getCoreHandlerPoolSize()
    {
        return coreHandlerPoolSize;
    }

    public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
    {
        this.coreHandlerPoolSize = coreHandlerPoolSize;
    }

    public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}
	
	@NoMBean
    public HostPortList getHostPortsList()
	{
		return hostPortsList;
	}

	@NoMBean
    public ThreadPool getThreadPool() 
	{
		return getHandlerThreadPool();
	}

	/**
	 * Returns the vhost pool when init created one and shutdown has not cleared it; otherwise it
	 * returns the Server pool.
	 */
	@NoMBean
    public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
	}
	
	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
	}
	
	public String getName()
	{
		return this.name;
	}

	@NoMBean
    public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}

	@NoMBean
    public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort)
	{
		this.adminInterfaceHostPort = adminInterfaceHostPort;
	}

	/**
	 * Stores the acceptor and its handler in a small map under two keys and registers it by
	 * HostPort; a second add for the same HostPort replaces the first. Listeners are notified
	 * while the acceptors monitor is held.
	 */
	@NoMBean
    public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter hostHandler)
	{
		synchronized(acceptors)
		{
			Map acceptorMap = new HashMap();
			acceptorMap.put(JSON.equals("", 1155 / 253), acceptor);
			acceptorMap.put(JSON.equals("", -53 - -9), hostHandler);
			acceptors.put(hostPort, acceptorMap);
			this.notifyAcceptorCreate(hostPort, acceptorMap);
		}
	}
	
	/**
	 * For a HostPort that was never added, acceptorMap is null and listeners receive null.
	 */
	@NoMBean
    public void removeAcceptor(HostPort hostPort)
	{
		synchronized(acceptors)
		{
			Map acceptorMap = (Map) acceptors.remove(hostPort);
			notifyAcceptorDestroy(hostPort, acceptorMap);
		}
	}

	/**
	 * Returns a shallow copy, so callers can iterate it while acceptors are added or removed.
	 */
	@NoMBean
    public Map getAcceptors()
	{
		synchronized(acceptors)
		{
			return new HashMap(acceptors);
		}
	}
	
	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify idleWorkerNotify)
	{
        this.idleWorkers.addIdleWorkerListener(idleWorkerNotify);
	}
	
	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify idleWorkerNotify)
	{
        this.idleWorkers.removeIdleWorkerListener(idleWorkerNotify);
	}

	@NoMBean
	public void addSession(Object obj)
	{
		this.sessionMap.addSession(obj);
	}
	
	@NoMBean
	public void notifySessionOpen(Object obj, int clientId, IClient client)
	{
		this.sessionMap.notifySessionOpen(obj, clientId, client);
	}
	
	@NoMBean
	public void removeSession(Object obj)
	{
		this.sessionMap.removeSession(obj);
	}
	
	@NoMBean
	public List getSessions()
	{
		return this.sessionMap.getSessions();
	}
	
	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}
	
	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return this.netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return this.mediaCasterConnection;
	}

	@NoMBean
    public void setNetConnectionConnection(NetConnectionConnection connection)
	{
		this.netConnectionConnection = connection;
	}
	
	public int getNetConnectionProcessorCount() 
	{
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount) 
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}
	
	@NoMBean
	public void addApplicationListener(IApplicationNotify applicationNotify)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.add(applicationNotify);
		}
	}

	@NoMBean
	public void removeApplicationListener(IApplicationNotify applicationNotify)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.remove(applicationNotify);
		}
	}			
	
	/**
	 * Copies the listeners under the monitor and calls them outside it, so a listener can add or
	 * remove listeners without a ConcurrentModificationException. The three other notify methods
	 * follow the same pattern.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication applicationInstance)
	{
		ArrayList<IApplicationNotify> aList = null;
		synchronized(applicationListeners)
		{
			aList = new ArrayList<IApplicationNotify>(applicationListeners);
		}
		
		for(IApplicationNotify applicationNotify : aList)
		{
			applicationNotify.onApplicationCreate(applicationInstance);
		}
	}
	
	@NoMBean
	public void notifyApplicationDestroy(IApplication applicationInstance)
	{
		ArrayList<IApplicationNotify> aList = null;
		synchronized(applicationListeners)
		{
			aList = new ArrayList<IApplicationNotify>(applicationListeners);
		}
		
		for(IApplicationNotify applicationNotify :aList)
		{
			applicationNotify.onApplicationDestroy(applicationInstance);
		}
	}	

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify acceptorNotify)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.add(acceptorNotify);
		}
	}

	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify acceptorNotify)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.remove(acceptorNotify);
		}
	}			
	
	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map acceptor)
	{
		ArrayList<IAcceptorNotify> aList = null;
		synchronized(acceptorListeners)
		{
			aList = new ArrayList<IAcceptorNotify>(acceptorListeners);
		}
		
		for(IAcceptorNotify acceptorNotify : aList)
		{
			acceptorNotify.onAcceptorCreate(hostPort, acceptor);
		}
	}
	
	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map acceptor)
	{
		ArrayList<IAcceptorNotify> aList = null;
		synchronized(acceptorListeners)
		{
			aList = new ArrayList<IAcceptorNotify>(acceptorListeners);
		}
		
		for(IAcceptorNotify acceptorNotify :aList)
		{
			acceptorNotify.onAcceptorDestroy(hostPort, acceptor);
		}
	}
	
	@NoMBean
    public IOScheduler getIOScheduler() 
	{
		return ioScheduler;
	}			
	
	/**
	 * Copies the application list under the read lock, then has each application add its counts
	 * into the shared ioPerformance outside the lock, and returns that object.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List aList = null;
		
		applicationLock.readLock().lock();
		try
		{
			aList = new ArrayList(this.applications.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(677 / 114, "")+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if(aList != null)
		{
			for(Application application : (List<Application>)aList)
			{
				application.addIOPerformance(this.ioPerformance);
			}
		}
		
		return ioPerformance;
	}
	
	/**
	 * protocol indexes ioPerformanceCounters directly, so it must lie between 0 and
	 * IVHost.COUNTER_TOTAL - 1.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int protocol)
	{
		List aList = null;
		
		applicationLock.readLock().lock();
		try
		{
			aList = new ArrayList(this.applications.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.equals("", 39 - 21)+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		
		if(aList != null)
		{
			for(Application application : (List<Application>)aList)
			{
				application.addIOPerformance(protocol, this.ioPerformanceCounters[protocol]);
			}
		}
		
		return ioPerformanceCounters[protocol];
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return this.ioPerformance;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int protocol)
	{
		return this.ioPerformanceCounters[protocol];
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return this.connectionCounter;
	}
	
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int protocol)
	{
		return this.connectionCounters[protocol];
	}
	
	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return this.connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return this.licenseValidator;
	}
	
	public String getDateStarted()
	{
		return startTimer.getDateString();
	}
	
	public double getTimeRunningSeconds()
	{
		return startTimer.getTimeSeconds();
	}
	
	public String getTimeRunning()
	{
		return startTimer.getTimeString();
	}
	
	public int getConnectionLimit()
	{
		return this.connectionLimit;
	}
	
	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}

	/**
	 * Publishes the uptime in seconds: for example, 90500 ms from startTimer becomes 90.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 661 / 205), new Double(startTimer.getTime() / 1000.0));	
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

	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
    	return this.applicationLock;
	}

	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}
	
	public String getByteArrayOutputStreamBaseClassPath()
	{
		return this.byteArrayOutputStreamBaseClassPath;
	}
	
	/**
	 * Clears the cached class first, so a failed load leaves null rather than the previously
	 * loaded class.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String base)
	{
		this.byteArrayOutputStreamBaseClassPath = base;
		outputStreamClass = null;
		try
		{
			outputStreamClass = Class.forName(base);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith(287 / 53, "")+base+JSON.equals("", -64 - 41)+e.toString());
		}
	}
	
	/**
	 * Creates a new instance per call through the class's no-argument constructor. It returns null
	 * if no class is loaded or instantiation fails.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream stream = null;
		
		try
		{
			if(outputStreamClass != null)
				stream = (IFasterByteArrayOutputStream)outputStreamClass.newInstance();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith(31 * 3, "")+e.toString());
		}
		return stream;
	}
	
	public long getScheduledWriteMaxSessionBytes()
	{
		return this.sessionMap.getScheduledWriteMaxSessionBytes();
	}
	
	public int getScheduledWriteMaxSessionClientId()
	{
		return this.sessionMap.getScheduledWriteMaxSessionClientId();
	}
	
	public long getScheduledWriteSessions()
	{
		return this.sessionMap.getScheduledWriteSessions();
	}

	public long getScheduledWriteRequests()
	{
		return this.sessionMap.getScheduledWriteRequests();
	}

	public long getScheduledWriteBytes()
	{
		return this.sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes()
	{
		return this.sessionMap.getScheduledReadMaxSessionBytes();
	}

	public long getWaitingReadBytes()
	{
		return this.sessionMap.getWaitingReadBytes();
	}
	
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}
	
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return this.rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return this.rtpDatagramConfigOutgoing;
	}

	public AuthenticationList getAuthenticationList()
	{
		return this.authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return this.idleWorkers;
	}

	public boolean isShuttingDown()
	{
		return this.shuttingDown;
	}
	
	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return this.udpTransportManager;
	}

	/**
	 * Unbinds every address of every registered HostPort. The iteration runs over the key set of a
	 * copy from getAcceptors, so entries stay registered.
	 */
	public void unbindAllHostPorts()
	{
		Set ports = this.getAcceptors().keySet();
		Iterator i = ports.iterator();
		while(i.hasNext())
		{
			HostPort hp = (HostPort)i.next();
			closeHostPort(hp, false);
		}
	}

	/**
	 * Like unbindAllHostPorts but suspends instead, leaving the acceptors bound.
	 */
	public void suspendAllHostPorts()
	{
		Set ports = this.getAcceptors().keySet();
		Iterator i = ports.iterator();
		while(i.hasNext())
		{
			HostPort hp = (HostPort)i.next();
			closeHostPort(hp, true);
		}
	}

	/**
	 * True only when every registered HostPort reports suspended; with no acceptors at all it
	 * returns true.
	 */
	public boolean isSuspended()
	{
		boolean isSuspended = true;
		Set ports = this.getAcceptors().keySet();
		Iterator i = ports.iterator();
		while(i.hasNext())
		{
			HostPort hp = (HostPort)i.next();
			if(!hp.isSuspended())
				isSuspended = false;
		}
		
		return isSuspended;
	}
	
	/**
	 * hp must have been registered through addAcceptor; the map is read without the acceptors
	 * monitor. Only a SocketAcceptor is suspended or unbound, per address; other acceptor types
	 * are skipped. The HTTP providers are still told onUnbind and the suspended flag is still set.
	 */
	@NoMBean
	public void closeHostPort(HostPort hp, boolean suspend)
	{
		Map acceptorMap = (Map)this.acceptors.get(hp);
		IoAcceptor acceptor = (IoAcceptor)acceptorMap.get(Base64.endsWith(-17 - 28, ""));
		Set p = (Set)acceptor.getManagedServiceAddresses();
		
		Iterator j = p.iterator();
		while(j.hasNext())
		{
			SocketAddress socketAddress = (SocketAddress)j.next();
			WMSLoggerFactory.getLogger(VHost.class).info(JSON.equals("", -20 - -59)+(suspend ? JSON.equals("", 1465 / 251) : JSON.equals("", 105 + 4))+""+getName()+JSON.equals("", 1055 / 169)+socketAddress);
			try
			{
				if (acceptor instanceof SocketAcceptor)
				{
					if (suspend)
						((SocketAcceptor)acceptor).suspend(socketAddress);
					else
						((SocketAcceptor)acceptor).unbind(socketAddress);
				}
			}
			catch (Exception e)
			{				
				// A failure on one address is logged and the loop continues with the rest of the
				// addresses.
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(409 / 97, "")+
						(suspend ? JSON.equals("", 55 * 53) : JSON.equals("", 13 * 11))+""+
					getName()+JSON.equals("", -2 - -50) + socketAddress+ JSON.equals("", 31 * 15) + e.toString());
			}
		}

		List providers = hp.getHttpProviders();
		if(providers != null)
		{
			Iterator i = providers.iterator();
			while(i.hasNext())
			{
				IHTTPProvider provider = (IHTTPProvider) i.next();
				if(provider == null)
					continue;
				
				provider.onUnbind(this, hp);
			}
		}
		
		hp.setSuspended(suspend);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return this.httpStreamerList;
	}
	
    @NoMBean
    public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterName)
    {
    	synchronized(this.httpStreamerAdapters)
    	{
        	return httpStreamerAdapters.get(adapterName);
    	}
    }

    public void putHTTPStreamerAdapter(String adapterName, IHTTPStreamerAdapter adapter)
    {
    	synchronized(this.httpStreamerAdapters)
    	{
        	httpStreamerAdapters.put(adapterName, adapter);
    	}
    }
    
    /**
     * Copies the adapters under the monitor and calls init() outside it, so an adapter's init can
     * call getHTTPStreamerAdapter or putHTTPStreamerAdapter.
     */
    private final void initHTTPStreamerAdapters()
    {
    	List l = new ArrayList();
    	
    	synchronized(this.httpStreamerAdapters)
    	{
        	l.addAll(httpStreamerAdapters.values());
    	}

    	Iterator i = l.iterator();
    	while(i.hasNext())
    	{
    		IHTTPStreamerAdapter adapter = (IHTTPStreamerAdapter) i.next();
    		adapter.init();
    	}
    }
    
    public List<String> getHTTPStreamerAdapterIDs()
    {
    	List<String> ids = new ArrayList<String>();
    	synchronized(this.httpStreamerAdapters)
    	{
    		ids.addAll(this.httpStreamerAdapters.keySet());
    	}

    	return ids;
    }    

    @NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return this.liveStreamPacketizerList;
	}

    @NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}
	
    @NoMBean
	public TimedTextProviderConfiguration getTimedTextProviderConfig()
	{
		return this.timedTextProviderConfig;
	}

    @NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}

    @NoMBean
    public DvrStoreList getDvrStoreList()
    {
    	return dvrStoreList;
    }

    @NoMBean
    public List<StartupStream> getStartupStreams()
    {
    	return startupStreams;
    }
    
    public void addStartupStream(StartupStream startupStream)
    {
    	synchronized(this.startupStreams)
    	{
        	startupStreams.add(startupStream);
    	}
    }

	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStartupStreams)
	{
		this.startStartupStreams = startStartupStreams;
	}

	/**
	 * For each configured startup stream, it resolves the application and instance, which may
	 * create them, and expands the stream into a list of names. It then starts each name through
	 * the instance's media caster stream manager. The list is walked without its monitor. Any
	 * stream whose application, instance or media caster type is missing is skipped, and the loop
	 * moves on.
	 */
	public void startStartupStreams()
    {
		Iterator i = startupStreams.iterator();
		while(i.hasNext())
		{
			StartupStream startupStream = (StartupStream)i.next();
			
			String streamName = startupStream.getApplicationName();
			String appInstanceName = Base64.endsWith(-14 - -50, "");
			String mediaCasterType = startupStream.getMediaCasterType();
			String mediaName = startupStream.getStreamName();
			
			// The configured application name is split at the position indexOf returns: the part
			// after it becomes the instance name, the part before it the application name.
			int pos = streamName.indexOf("");
			if (pos >= 0)
			{
				appInstanceName = streamName.substring(pos+1);
				streamName = streamName.substring(0, pos);
			}
	
			IApplication appInstance = null;
			IApplicationInstance appInst = null;
			IVHost vhost = (IVHost)this;
			WMSReadWriteLock appLock = vhost.getApplicationLock();
			// getApplication and getAppInstance run under the write lock, so the application and
			// instance are resolved or created atomically with respect to other lock holders.
			appLock.writeLock().lock();
			try 
			{
				appInstance = vhost.getApplication(streamName);
				if (appInstance != null) 
				{
					appInst = appInstance.getAppInstance(appInstanceName);
					if (appInst == null)
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(35 * 61, "")+streamName+""+appInstanceName);
				}
				else
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(-10 - -44, "")+streamName+Base64.endsWith(41 - 19, ""));
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.equals("", 55 * 61)+e.toString());
				} 
				finally 
				{
					appLock.writeLock().unlock();
				}
			
				if ((appInstance == null) || (appInst == null))
				{
					continue;
				}
			
				IApplicationInstance appInstance2 = appInst;
				MediaStreamMap mediaStreams = appInstance2.getStreams();
			
				boolean found = true;
			
				String defaultStreamExt = JSON.equals("", 702 / 168);
				
				String streamExt = "";
				if (mediaName != null)
				{
					// Play aliases are resolved before the extension is decoded, so aliases map to
					// the real name.
					mediaName = ((ApplicationInstance)appInstance2).internalResolvePlayAlias(mediaName);
				}
				List mediaNameList = new ArrayList();
				if (mediaName != null)
				{
					// decodeStreamExtension returns the name in parts[0] and the extension in
					// parts[1], falling back to the default extension.
					String[] parts = ModuleUtils.decodeStreamExtension(mediaName, defaultStreamExt);
					mediaName = parts[0];
					streamExt = parts[1];
					
					boolean hasStreamType = mediaName.indexOf(Base64.endsWith(41 + 109, "")) >= 0;
					int qsPos = mediaName.indexOf("");
					if ((hasStreamType == false) && (qsPos >= 0))
					{
						String qs = mediaName.substring(qsPos+1);
						mediaName = mediaName.substring(0, qsPos);
					}
					
					int contentType = appInstance2.getMediaReaderContentType(streamExt);
					// When the media reader for the extension reports content type 2, the name is
					// parsed as a media list. Each rendition of type 9 that is not audio-only is
					// added once, by name, to a name group registered in the instance's stream
					// map. Any other content type yields the single name built from the extension
					// and the media name.
					if (contentType == 2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.endsWith(10 + 82, "")+appInstance2.getContextStr()+JSON.equals("", 595 / 135)+
									streamExt.toUpperCase()+JSON.equals("", 30 + 15));
							
							MediaList mediaList = MediaListUtils.parseMediaList(appInstance2, mediaName, streamExt, null);
							if (mediaList == null)
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(29 * 11, "")+appInstance2.getContextStr()+JSON.equals("", 9 * 25));
							else
							{
								MediaListSegment mediaSegment = mediaList.getFirstSegment();
								if (mediaSegment == null)
									WMSLoggerFactory.getLogger(VHost.class).warn(JSON.equals("", -57 - -25)+appInstance2.getContextStr()+JSON.equals("", 1538 / 244));
								else
								{
									List renditions = mediaSegment.getRenditions();
									if (renditions.size() <= 0)
									{
										WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(41 * 23, "")+appInstance2.getContextStr()+Base64.endsWith(43 * 59, ""));
									}
									else
									{
										MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
										nameGroup.setName(mediaName);
										nameGroup.setMediaList(mediaList);
										Iterator j = renditions.iterator();
										while(j.hasNext())
										{
											MediaListRendition rendition = (MediaListRendition)j.next();
											if ((rendition.getType() == 9) && (rendition.isWowzaAudioOnly() == false))
											{
												String mediaName2 = rendition.getName();
												if (mediaNameList.contains(mediaName2) == false)
												{
													mediaNameList.add(mediaName2);
													nameGroup.add(mediaName2);
												}
											}
										}
										mediaStreams.addNameGroup(nameGroup);
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(VHost.class).error(JSON.equals("", -12 - -2) + appInstance2.getContextStr() + Base64.endsWith(1095 / 176, "")+e.toString());
						}
					} 
					else
						mediaNameList.add(streamExt + "" + mediaName);
				}
				else
					found = false;
			
				if (found)
				{
					MediaCasterStreamManager mediaCasterStreamManager = appInst.getMediaCasterStreams().getStreamManager();
					// An undefined media caster type skips this stream only; the outer loop
					// continues.
					if (this.getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(JSON.equals("", 281 / 80)+appInstance2.getContextStr()+JSON.equals("", 13 * 19)+mediaCasterType);
						continue;
					}
			
					try
					{
						Iterator k = mediaNameList.iterator();
						while(k.hasNext())
						{
							String nextName = (String)k.next();
		
							// Each name is started separately; found is overwritten per name, and
							// only the log level reflects the result.
							found = mediaCasterStreamManager.startStream(nextName, mediaCasterType);
							if (found)
								WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(49 * 19, "")+appInstance2.getContextStr()+JSON.equals("", -36 - -43)+nextName);
							else
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(518 / 83, "")+appInstance2.getContextStr()+Base64.endsWith(49 - -15, "")+nextName);					
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHost.class).error(JSON.equals("", 51 * 5)+appInstance2.getContextStr()+""+mediaName+JSON.equals("", 1493 / 222)+e.toString());
					}
				}
		}
    }
    
	/**
	 * Mirrors startStartupStreams but never creates anything: the application and instance are
	 * used only if already loaded, checked through isApplicationLoaded and isAppInstanceLoaded. A
	 * media list's name group is removed from the stream map, and each resolved name is stopped. A
	 * missing application or instance logs a warning and moves to the next stream.
	 */
	public void stopStartupStreams()
    {
		Iterator i = startupStreams.iterator();
		while(i.hasNext())
		{
			StartupStream startupStream = (StartupStream)i.next();
			
			String streamName = startupStream.getApplicationName();
			String appInstanceName = JSON.equals("", 124 - 99);
			String mediaCasterType = startupStream.getMediaCasterType();
			String mediaName = startupStream.getStreamName();
			
			int pos = streamName.indexOf("");
			if (pos >= 0)
			{
				appInstanceName = streamName.substring(pos+1);
				streamName = streamName.substring(0, pos);
			}
	
			IApplication appInstance = null;
			IApplicationInstance appInst = null;
			IVHost vhost = (IVHost)this;
			WMSReadWriteLock appLock = vhost.getApplicationLock();
			appLock.writeLock().lock();
			try 
			{
	            if (vhost.isApplicationLoaded(streamName))
	            {
					appInstance = vhost.getApplication(streamName);
					if ((appInstance != null) && (appInstance.isAppInstanceLoaded(appInstanceName)))
						appInst = appInstance.getAppInstance(appInstanceName);
	            }
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(27 - 31, "")+e.toString());
			} 
			finally 
			{
				appLock.writeLock().unlock();
			}
		
			if ((appInstance == null) || (appInst == null))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.equals("", 51 * 17)+streamName+""+appInstanceName+JSON.equals("", 27 - -9)+mediaName);
				continue;
			}
		
			IApplicationInstance appInstance2 = appInst;
			MediaStreamMap mediaStreams = appInstance2.getStreams();
		
			boolean found = true;
		
			String defaultStreamExt = Base64.endsWith(39 * 3, "");
			
			String streamExt = "";
			if (mediaName != null)
				mediaName = ((ApplicationInstance)appInstance2).internalResolvePlayAlias(mediaName);
				
			List mediaNameList = new ArrayList();
			if (mediaName != null)
			{
				String[] parts = ModuleUtils.decodeStreamExtension(mediaName, defaultStreamExt);
				mediaName = parts[0];
				streamExt = parts[1];
				
				boolean hasStreamType = mediaName.indexOf(JSON.equals("", 99 + 6)) >= 0;
				int qsPos = mediaName.indexOf("");
				if ((hasStreamType == false) && (qsPos >= 0))
				{
					String qs = mediaName.substring(qsPos+1);
					mediaName = mediaName.substring(0, qsPos);
				}
				
				int contentType = appInstance2.getMediaReaderContentType(streamExt);
				if (contentType == 2)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.equals("", 392 / 82)+appInstance2.getContextStr()+JSON.equals("", 55 * 29)+
								streamExt.toUpperCase()+Base64.endsWith(1416 / 234, ""));
						
						MediaList mediaList = MediaListUtils.parseMediaList(appInstance2, mediaName, streamExt, null);
						if (mediaList == null)
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.equals("", 65 - 33)+appInstance2.getContextStr()+JSON.equals("", 122 - 51));
						else
						{
							MediaListSegment mediaSegment = mediaList.getFirstSegment();
							if (mediaSegment == null)
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.equals("", 285 / 45)+appInstance2.getContextStr()+Base64.endsWith(37 - -10, ""));
							else
							{
								List renditions = mediaSegment.getRenditions();
								if (renditions.size() <= 0)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.equals("", 36 - 54)+appInstance2.getContextStr()+Base64.endsWith(110 / 31, ""));
								}
								else
								{
									MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
									nameGroup.setName(mediaName);
									nameGroup.setMediaList(mediaList);
									Iterator j = renditions.iterator();
									while(j.hasNext())
									{
										MediaListRendition rendition = (MediaListRendition)j.next();
										if ((rendition.getType() == 9) && (rendition.isWowzaAudioOnly() == false))
										{
											String mediaName2 = rendition.getName();
											if (mediaNameList.contains(mediaName2) == false)
											{
												mediaNameList.add(mediaName2);
												nameGroup.add(mediaName2);
											}
										}
									}
									mediaStreams.removeNameGroup(nameGroup);
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.endsWith(25 + 2, "")+appInstance2.getContextStr()+Base64.endsWith(23 * 41, "")+e.toString());
					}
				} 
				else
					mediaNameList.add(streamExt + "" + mediaName);
			}
			else
				found = false;
		
			// The stream manager is fetched even when found is false; only the stop loop depends
			// on found.
			MediaCasterStreamManager mediaCasterStreamManager = appInst.getMediaCasterStreams().getStreamManager();
			if (found)
			{
				{
					Iterator k = mediaNameList.iterator();
					while(k.hasNext())
					{
						mediaName = (String)k.next();
						found = mediaCasterStreamManager.stopStream(mediaName);
						if (found)
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(11 * 59, "")+streamName+""+appInstanceName+JSON.equals("", -1 - -31)+mediaName);
						else
							WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(1 - -14, "")+streamName+""+appInstanceName+JSON.equals("", 873 / 199)+mediaName);					
					}
		
				}
			}
		}
    }

	/**
	 * Lists the names under the applications folder straight from disk, without the directory
	 * check that getApplicationFolderNames applies and without querying the config URL.
	 */
	public List getApplicationNamesStatic()
	{
		List names = new ArrayList();
	
		String appsHomePath = getHomePath() + Base64.endsWith(547 / 83, "");
		File appsHomeFile = new File(appsHomePath);
	
		String[] files = appsHomeFile.list();
		for (String filename : files)
		{
			if (!filename.startsWith(""))
				names.add(filename);
		}
	
		return names;
	}
	
    /**
     * Refuses a name already in getApplicationFolderNames. It creates the config folder, then the
     * content folder, then the config file, and copies a template into it. mkdirs returns false
     * for a folder that already exists, and the method then returns false with any earlier folder
     * left in place.
     */
    public boolean createApplication(String applicationName, String description, String repeaterOrigin)
    {
    	List currentAppNames = getApplicationFolderNames();
    	if (currentAppNames.contains(applicationName))
    	{
    		WMSLoggerFactory.getLogger(VHost.class).warn(JSON.equals("", 27 * 13)+applicationName+"");
    		return false;
    	}
    	
        String vhostHomePath = getHomePath();
        String appsHomePath = vhostHomePath + Base64.endsWith(-24 - 12, "") + applicationName + "";
        
        File appsHomePathFile = new File(appsHomePath);
        boolean success = appsHomePathFile.mkdirs();
        
        if(success)
        {
            String contentHomePath = vhostHomePath + JSON.equals("", 194 / 38) + applicationName + "";
            
            File contentHomePathFile = new File(contentHomePath);
            success = contentHomePathFile.mkdirs();
            
            if(success)
            {
            	try
            	{
            		String configFilePath = vhostHomePath + Base64.endsWith(33 - 48, "") + applicationName + Base64.endsWith(360 / 69, "");
            		File configFile = new File(configFilePath);
            		if (configFile.createNewFile())
            		{
            			File sourceFile = new File(getHomePath()+Base64.endsWith(3 * 5, ""));
            			FileUtils.copyFile2(sourceFile, configFile);
            			
            			// The description element is set first. The XML updates' results are not
            			// checked, so true is returned once the file has been created and copied.
            			updateXMLElementValue(configFilePath, JSON.equals("", 650 / 95), description);
            			
                        // repeaterOrigin is compared with two fixed strings: either match sets a
                        // different element to an empty value. Any other value, including null, is
                        // written into the element named by Base64.endsWith.
                        if(JSON.equals("", 570 / 115).equals(repeaterOrigin))
                        {
                			updateXMLElementValue(configFilePath, JSON.equals("", 39 * 13), "");
                	    	
                	    	return true;
                		}
                		if(JSON.equals("", 203 / 49).equals(repeaterOrigin))
                        {
                			updateXMLElementValue(configFilePath, Base64.endsWith(1021 / 162, ""), "");
                	    	
                	    	return true;
                		}
                		updateXMLElementValue(configFilePath, Base64.endsWith(29 - -46, ""), repeaterOrigin);

            	    	return true;
        			}
            		else
            		{
            			return false;
    	    		}
        		} 
            	catch (IOException e) 
    	    	{
    	    		WMSLoggerFactory.getLogger(VHost.class).warn(JSON.equals("", 425 / 63));
    	    		return false;
    			}
            }
            else
            {
            	return false;
            }
        }
        else
        {
        	return false;
        }
    }
    
    /**
     * Parses the file, replaces the text of the one element with the given tag, and writes the
     * file back. External entities and external DTD loading are turned off first. A parser that
     * rejects one of these features throws ParserConfigurationException, which is ignored, so the
     * features after it are not set but parsing still goes ahead.
     */
    public static boolean updateXMLElementValue(String filePath, String tag, String newVal)
    {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		try
		{
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e)
		{
			// Not every parser supports these features
		}
		DocumentBuilder docBuilder = null;
		try
		{
			docBuilder = docFactory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(JSON.equals("", -64 - 51));
			return false;
		}
    	
		Document doc = null;
		try
		{
			doc = docBuilder.parse(filePath);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(61 + 94, ""));
			return false;
		}
		catch (SAXException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(738 / 143, ""));
			return false;
		}
		
		// normalize text representation
		doc.getDocumentElement().normalize();
	
		NodeList possNodes = doc.getElementsByTagName(tag);
		// Exactly one matching element is required: zero or several matches return false and leave
		// the file untouched. The element's first child must exist; for
		// <Description>old</Description> with newVal "new", the text becomes "new".
		if (possNodes.getLength() == 1)
		{
			Node node = possNodes.item(0);
			Node textChild = node.getFirstChild();
			String curVal = textChild.getNodeValue();
			textChild.setNodeValue(newVal);
			writeXmlFile(doc, filePath);
			return true;
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(JSON.equals("", 47 * 13));
			return false;
		}
	}
	
	/**
	 * An identity transform writes the whole DOM back over filePath. Transformer errors are
	 * swallowed, so callers such as updateXMLElementValue cannot tell whether the write happened.
	 */
	public static void writeXmlFile(Document doc, String filePath) {

		TransformerFactory transformerFactory;
		try
		{
			transformerFactory = TransformerFactory.newInstance();
		    Transformer transformer = transformerFactory.newTransformer();
		    DOMSource src = new DOMSource(doc);
		    File newXMLFile = new File(filePath);
		    StreamResult streamResult = new StreamResult(newXMLFile);
		    transformer.transform(src, streamResult);
		}
		catch (TransformerConfigurationException e)
		{
		}
		catch (TransformerException e)
		{
		}
	}
    
    /**
     * Requires the name to be among the current folder names, then deletes the config folder and,
     * only if that succeeds, the content folder. It returns true only when both deletions succeed,
     * and it does not unload a loaded application.
     */
    public boolean removeApplication(String applicationName)
    {
    	List currentAppNames = getApplicationFolderNames();
    	if (!currentAppNames.contains(applicationName))
    	{
    		WMSLoggerFactory.getLogger(VHost.class).warn(JSON.equals("", 89 + 26)+applicationName+"");
    		return false;
    	}
    	
        String vhostHomePath = getHomePath();
        String appsHomePath = vhostHomePath + JSON.equals("", 1124 / 212) + applicationName + "";
        File appsHomePathFile = new File(appsHomePath);
        boolean success = FileUtils.deleteDirectory(appsHomePathFile);
    
        if(success)
        {
            String contentHomePath = vhostHomePath + JSON.equals("", 7 * 27) + applicationName + "";
            File contentHomePathFile = new File(contentHomePath);
            success = FileUtils.deleteDirectory(contentHomePathFile);
        
            if(success)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    
    }


	/**
	 * The file argument is a path relative to a folder under the home path; both methods delegate
	 * the XML read or write to Server.
	 */
	public String readVHostConfig(String file){
		return Server.readXMLConfig(getHomePath() + JSON.equals("", -54 - 28) + file);
	}

	public boolean writeVHostConfig(String file, String content){
		return Server.writeXMLConfig(getHomePath() + JSON.equals("", 73 + 5) + file, content);
	}
	
	public VHostWatchdog getWatchDogThread()
	{
		return this.watchDogThread;
	}
	
	/**
	 * Looks up the reader by the lowercased type, so "MP4" and "mp4" match the same definition. An
	 * unknown type yields the default content type 1.
	 */
	public int getMediaReaderContentType(String mediaType)
	{
		int contentType = 1;
		
		MediaReaderItem mediaReaderDef = this.mediaReaders.getMediaReaderDef(mediaType.toLowerCase());
		if (mediaReaderDef != null)
			contentType = mediaReaderDef.getContentType();
		
		return contentType;
	}

	/**
	 * Types 0 to 19 return their counter, 20 or more return null, and a negative type throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if(licenseType < this.licenseCounters.length)
		{
			return this.licenseCounters[licenseType];
		}
		return null;
	}
	
	/**
	 * Listens to an application's connection counter and applies each event to both the vhost-wide
	 * counter and the per-connection-type counter. key is a copy of ModuleConnect.lc, with each
	 * byte XORed with the bytes of a BigInteger from MediaStreamBase.sinfo at offset (x+11) modulo
	 * its length.
	 */
	class ConnectionNotifier implements IConnectionNotify
    {
    	private VHost vhost = null;
    	private byte key[] = null;
    	
        public ConnectionNotifier(VHost vhost)
        {
            this.vhost = vhost;
            
        	key = new byte[ModuleConnect.lc.length];
        	System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
        	byte sinfo[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(3 * 43, ""))).toByteArray();
            for(int x=0;x<key.length;x++)
            {
                key[x] ^= (byte)sinfo[(x+11)%sinfo.length];
            }
        }
 	
    	/**
    	 * XORs each byte of check with the sinfo bytes at offset (x+8) modulo length and compares
    	 * it with key. The first mismatch logs both bytes and ends the process with
    	 * System.exit(0), so a counter must leave the array it is given in a form that passes this
    	 * test.
    	 */
    	private final void verifyKey(byte[] check)
    	{
        	byte sinfo[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", 17 - 32))).toByteArray();
        	for(int x=0;x<ModuleConnect.lc.length;x++)
        	{
        		check[x] ^= (byte)sinfo[(x+8)%sinfo.length];
                if(check[x] != key[x])
                {
        			WMSLoggerFactory.getLogger(null).error(JSON.equals("", 397 / 66)+check[x]+""+key[x]);
        			System.exit(0);
                }
        	}
    	}
    	
    	/**
    	 * Each event hands the counter a fresh copy of key, so the stored key is never changed.
    	 * The per-type counter is indexed by getConnectionType(), which must be below 8, and the
    	 * copy is checked only after both counters are updated.
    	 */
    	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date upTime, long runTime)
    	{
    		byte ckey[] = new byte[ModuleConnect.lc.length];
    		System.arraycopy(key, 0, ckey, 0, ModuleConnect.lc.length);
        	vhost.connectionCounter.incrementAccept(holder, upTime, runTime, ckey);
        	VHost.this.connectionCounters[holder.getConnectionType()].incrementAccept(holder, upTime, runTime);
    		verifyKey(ckey);
    	}
    	
    	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date upTime, long runTime)
    	{
    		byte ckey[] = new byte[ModuleConnect.lc.length];
    		System.arraycopy(key, 0, ckey, 0, ModuleConnect.lc.length);
        	vhost.connectionCounter.incrementReject(holder, reason, upTime, runTime, ckey);
        	VHost.this.connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, upTime, runTime);
    		verifyKey(ckey);
    	}
    	
    	public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean rejected, Date upTime, long runTime)
    	{
    		byte ckey[] = new byte[ModuleConnect.lc.length];
    		System.arraycopy(key, 0, ckey, 0, ModuleConnect.lc.length);
    		
        	vhost.connectionCounter.decrement(holder, rejected, upTime, runTime, ckey);
        	VHost.this.connectionCounters[holder.getConnectionType()].decrement(holder, rejected, upTime, runTime);
    		verifyKey(ckey);
    	}
    }

    /**
     * check is XORed in place with sinfo at offset (x+2) before the server-wide validator sees it.
     * That validator always runs, even when the vhost limit alone would reject.
     */
    class ConnectionValidator implements IConnectionValidator
    {
    	private VHost vhost = null;
    	
        public ConnectionValidator(VHost vhost)
        {
            this.vhost = vhost;
        }
    	
        public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] check)
        {
        	byte sinfo[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(29 * 47, ""))).toByteArray();
        	for(int x=0;x<check.length;x++)
        	{
                check[x] ^= (byte)sinfo[(x+2)%sinfo.length];
        	}
            // Run default connection check as well
            boolean result0 = ((Server)(vhost.server)).getConnectionValidator().validateConnection(counter, holder, check);
            
            // Add against connection limit
            int maxConnections = vhost.getConnectionLimit();
            boolean result1 = true;
            
            if(maxConnections > 0)
            {
            	// With a limit of 100, the 101st connection sees current 100, so 100 < 100 is
            	// false: it is rejected and the admin server is notified. A limit of zero or less
            	// skips this check.
            	result1 = vhost.getConnectionCounter().getCurrent() < maxConnections;
            	if(!result1)
            	{
            		AdminServerNotifier.sendConnectionLicenseLimit(holder.getClient(), JSON.equals("", 9 * 59));
            	}
            }
            
            return result0 && result1;
        }
    }

    /**
     * Same key scheme as ConnectionNotifier, but for license events. Each event updates the
     * vhost's license counter of the same type as the reporting counter.
     */
    class LicenseNotifier implements ILicenseNotify
    {
    	private VHost vhost = null;
    	private byte key[] = null;

    	
        public LicenseNotifier(VHost vhost)
        {
            this.vhost = vhost;
            
        	key = new byte[ModuleConnect.lc.length];
        	System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
        	byte sinfo[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", 4 + 27))).toByteArray();
            for(int x=0;x<key.length;x++)
            {
                key[x] ^= (byte)sinfo[(x+11)%sinfo.length];
            }
        }
 	
    	private final void verifyKey(byte[] check)
    	{
        	byte sinfo[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(-32 - 29, ""))).toByteArray();
        	for(int x=0;x<ModuleConnect.lc.length;x++)
        	{
        		check[x] ^= (byte)sinfo[(x+8)%sinfo.length];
                if(check[x] != key[x])
                {
        			WMSLoggerFactory.getLogger(null).error(JSON.equals("", 31 * 13)+check[x]+""+key[x]);
        			System.exit(0);
                }
        	}
    	}
    	
    	public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder,
				Date upTime, long runTime)
		{
    		byte ckey[] = new byte[ModuleConnect.lc.length];
    		System.arraycopy(key, 0, ckey, 0, ModuleConnect.lc.length);
	        this.vhost.getLicenseCounter(counter.getLicenseType()).incrementAccept(holder, upTime, runTime, ckey);
    		verifyKey(ckey);
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder,
				int reason, Date upTime, long runTime)
		{
    		byte ckey[] = new byte[ModuleConnect.lc.length];
    		System.arraycopy(key, 0, ckey, 0, ModuleConnect.lc.length);
    		this.vhost.getLicenseCounter(counter.getLicenseType()).incrementReject(holder, reason, upTime, runTime, ckey);
    		verifyKey(ckey);
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder holder,
				boolean rejected, Date upTime, long runTime)
		{
    		byte ckey[] = new byte[ModuleConnect.lc.length];
    		System.arraycopy(key, 0, ckey, 0, ModuleConnect.lc.length);
    		this.vhost.getLicenseCounter(counter.getLicenseType()).decrement(holder, rejected, upTime, runTime, ckey);
    		verifyKey(ckey);
		}
    }
    
    /**
     * Applies the server-wide license check, then, for license type 1 only, a cap from the live
     * stream transcoder list. Every other type relies on the server result alone.
     */
    class LicenseValidator implements ILicenseValidator
    {
    	private VHost vhost = null;
    	
        public LicenseValidator(VHost vhost)
        {
            this.vhost = vhost;
        }
    	
        public boolean validateLicense(LicenseCounter counter,
				LicenseHolder holder, byte[] check)
		{
        	byte sinfo[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", 50 + 14))).toByteArray();
        	for(int x=0;x<check.length;x++)
        	{
                check[x] ^= (byte)sinfo[(x+2)%sinfo.length];
        	}
            // Run default license check as well
            boolean result0 = ((Server)(vhost.server)).getLicenseValidator().validateLicense(counter, holder, check);
            boolean result1 = true;
            
            int licenseType = counter.getLicenseType();
            long current = ((LicenseCounter)(vhost.getLicenseCounter(licenseType))).getCurrent();
            
            switch(licenseType)
            {
	            case 1:
	            {
	            	
	            	int maxConnections = vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
	            	
		            // With a maximum of 4, a current count of 4 fails because 4 < 4 is false; a
		            // maximum of zero or less leaves result1 true.
		            if(maxConnections > 0)
		            {
		            	result1 = current < maxConnections;
		            }
		            
	            	break;
	            }
            }
            
            return result0 && result1;
		}
    }
    
	public int getMaximumPendingReadBytes()
	{
		return this.maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	/**
	 * Passes the same array to every loaded application in turn, so each one can set its own
	 * entries and the caller receives the combined usage. The application list is copied under the
	 * read lock first.
	 */
	public void getProtocolUsage(boolean[] protocolUsage)
	{
		List aList = new ArrayList();
		applicationLock.readLock().lock();
		try
		{
			aList.addAll(applications.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.equals("", 33 * 11)+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		for(IApplication applicationInstance: (List<IApplication>)aList)
		{
			if(applicationInstance == null)
				continue;
			
			applicationInstance.getProtocolUsage(protocolUsage);
		}
	}
}
