package com.lanteza.wms.server;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class Server implements IServer
{
	// the server's files in the server home's conf folder
	public static final String CONFIG_FILE = "Server.xml";
	public static final String LOG_CONFIG_FILE = "log4j.properties";
	public static final String GUID_FILE = "Server.guid";

	public static ILogNotify logNotifier = null;

	private static Server instance = null;

	public boolean debugWOWZProtocol = false;

	private WMSProperties properties = new WMSProperties();
	private VHostList vhostList = new VHostList();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;
	private HostPort commandInterfaceHostPort = null;
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private SocketAcceptor commandInterfaceAcceptor = null;
	private ServerShutdownHook shutdownHook = null;
	private ServerWatchdog watchdog = null;
	private boolean running = false;
	private ElapsedTimer startTimer = new ElapsedTimer();

	private int coreTransportPoolSize = 20;
	private int coreHandlerPoolSize = 20;
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();

	private String[] userAgents = null;
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = null;
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();
	private boolean acceptWOWZConnections = true;
	private boolean initiateWOWZConnections = true;

	private String serverGUID = null;
	private String adminGUID = null;
	private String sessionGUID = UUID.randomUUID().toString();

	// the acceptors bound for each virtual host
	private Map<String, Map<HostPort, SocketAcceptor>> vhostAcceptors = new HashMap<String, Map<HostPort, SocketAcceptor>>();

	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[IVHost.COUNTER_TOTAL];
	private Map<String, IOPerformanceCounter[]> lastVHostIoPerformance = new HashMap<String, IOPerformanceCounter[]>();
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[IVHost.COUNTER_TOTAL];
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[20];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private ConnectionValidator connectionValidator = new ConnectionValidator();
	private LicenseValidator licenseValidator = new LicenseValidator();

	public Server()
	{
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseTrackers[i] = new LicenseSessionTracker();
		}
	}

	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	// the licence's hidden strings are not decoded: the string is returned as it is
	public static String fS(byte[] key, String str)
	{
		return str;
	}

	// a serial key is accepted only through the licence's hidden data, which nothing holds: no key is accepted
	public static boolean decodeSS(String key)
	{
		return false;
	}

	public static String readXMLConfig(String path)
	{
		try
		{
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig: " + path + ": " + e.toString());
		}
		return null;
	}

	public static boolean writeXMLConfig(String path, String content)
	{
		try
		{
			Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig: " + path + ": " + e.toString());
		}
		return false;
	}

	public synchronized void start()
	{
		if (running)
			return;

		String confPath = Bootstrap.getServerHome(2) + File.separatorChar + "conf" + File.separatorChar;
		WMSLoggerFactory.initializeLogging(new File(confPath + LOG_CONFIG_FILE).toURI().toString());
		WMSLoggerFactory.getLogger(Server.class).info("Server start: home " + Bootstrap.getServerHome(1) + ", release " + ReleaseInfo.getVersion() + " build " + ReleaseInfo.getBuildNumber());
		startTimer = new ElapsedTimer();

		loadGUIDs(confPath + GUID_FILE);
		ServerUtils.loadConfigFile(this, confPath + CONFIG_FILE);
		notifyServerCreate();
		notifyServerConfigLoaded();

		transportThreadPool = new ThreadPool(null, "ServerTransport");
		transportThreadPool.init(coreTransportPoolSize);
		handlerThreadPool = new ThreadPool(null, "ServerHandler");
		handlerThreadPool.init(coreHandlerPoolSize);
		if (udpPortManager.isDatagramPortSharing())
		{
			udpPortSharingManager = new UDPPortSharingManager();
			udpPortSharingManager.init(this);
		}

		VHostSingleton.setServer(this);
		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		vhostList.loadConfig();
		for (String vhostName : new ArrayList<String>(vhostList.getVHostMap().keySet()))
			startVHost(vhostName);

		startCommandInterface();

		shutdownHook = new ServerShutdownHook(this);
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		watchdog = new ServerWatchdog(this, 500);
		watchdog.start();
		running = true;

		notifyServerInit();
		WMSLoggerFactory.getLogger(Server.class).info("Server started: " + VHostSingleton.getVHostNames().size() + " virtual host(s) running");
	}

	public synchronized void stop()
	{
		if (!running)
			return;
		running = false;

		WMSLoggerFactory.getLogger(Server.class).info("Server stop");
		notifyServerShutdownStart();

		watchdog.halt();
		stopCommandInterface();
		for (Object vhostName : VHostSingleton.getVHostNames())
			stopVHost((String)vhostName);

		adminAgent.shutdown();
		if (udpPortSharingManager != null)
			udpPortSharingManager.shutdown();
		udpPortSharingManager = null;
		handlerThreadPool.terminate();
		transportThreadPool.terminate();

		notifyServerShutdownComplete();
		WMSLoggerFactory.getLogger(Server.class).info("Server stopped after " + startTimer.getTimeString());
	}

	// stops the server and ends the program; when the program is already ending (the shutdown hook) it only stops the server
	public void stopServer()
	{
		boolean exiting = false;
		try
		{
			if (shutdownHook != null)
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
		}
		catch (IllegalStateException e)
		{
			exiting = true;
		}
		stop();
		if (!exiting)
			System.exit(0);
	}

	private final void loadGUIDs(String guidPath)
	{
		Properties guids = new Properties();
		File guidFile = new File(guidPath);
		try
		{
			if (guidFile.exists())
			{
				InputStream in = new FileInputStream(guidFile);
				guids.load(in);
				in.close();
			}
			serverGUID = guids.getProperty("serverGUID");
			adminGUID = guids.getProperty("adminGUID");
			if (serverGUID == null || adminGUID == null)
			{
				if (serverGUID == null)
					serverGUID = UUID.randomUUID().toString();
				if (adminGUID == null)
					adminGUID = UUID.randomUUID().toString();
				guids.setProperty("serverGUID", serverGUID);
				guids.setProperty("adminGUID", adminGUID);
				OutputStream out = new FileOutputStream(guidFile);
				guids.store(out, "server and command interface ids");
				out.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.loadGUIDs: " + guidPath + ": " + e.toString());
		}
	}

	private final void startCommandInterface()
	{
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		if (commandInterfaceHostPort == null)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("Server.startCommandInterface: no command interface host port in the server configuration");
			return;
		}

		try
		{
			DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
			codecFactory.register(CommandInterfaceRequestDecoder.class);
			codecFactory.register(CommandInterfaceRequestEncoder.class);
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			commandInterfaceHostPort.configureSocketAcceptor(config);
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));

			commandInterfaceAcceptor = new SocketAcceptor(commandInterfaceHostPort.getProcessorCount(), handlerThreadPool.getExecutor());
			commandInterfaceAcceptor.bind(new InetSocketAddress(commandInterfaceHostPort.getAddress(), commandInterfaceHostPort.getPort()), new CommandInterface(this), config);
			WMSLoggerFactory.getLogger(Server.class).info("Command interface listening: " + commandInterfaceHostPort.toString());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startCommandInterface: " + commandInterfaceHostPort.toString() + ": " + e.toString());
		}
	}

	private final void stopCommandInterface()
	{
		if (commandInterfaceAcceptor != null)
		{
			commandInterfaceAcceptor.unbind(new InetSocketAddress(commandInterfaceHostPort.getAddress(), commandInterfaceHostPort.getPort()));
			commandInterfaceAcceptor = null;
		}
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	public boolean isVHostRunning(String vhostName)
	{
		return VHostSingleton.getVHostNames().contains(vhostName);
	}

	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
		try
		{
			vhost.getConnectionCounter().addConnectionListener(new ConnectionNotifier());
			for (int i = 0; i < licenseCounters.length; i++)
				vhost.getLicenseCounter(i).addLicenseListener(new LicenseNotifier());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.onNewVHost: " + vhost.getName() + ": " + e.toString());
		}
	}

	public void startVHost(String vhostName)
	{
		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		if (vhostItem == null || isVHostRunning(vhostName))
			return;

		WMSLoggerFactory.getLogger(Server.class).info("VHost start: " + vhostName + ", home " + vhostItem.getConfigDir());
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName, true);
		vhost.setConnectionLimit(vhostItem.getConnectionLimit());
		VHostSingleton.init(vhostName, vhostItem.getConfigDir());

		Map<HostPort, SocketAcceptor> acceptors = new HashMap<HostPort, SocketAcceptor>();
		synchronized (vhostAcceptors)
		{
			vhostAcceptors.put(vhostName, acceptors);
		}
		List<HostPort> hostPorts = new ArrayList<HostPort>(vhost.getHostPortsList());
		if (vhost.getAdminInterfaceHostPort() != null)
			hostPorts.add(vhost.getAdminInterfaceHostPort());
		for (HostPort hostPort : hostPorts)
			bindHostPort(vhost, hostPort, acceptors);

		vhost.startWinMedia();
		if (vhost.isStartStarupStreams())
			vhost.startStartupStreams();
	}

	private final void bindHostPort(VHost vhost, HostPort hostPort, Map<HostPort, SocketAcceptor> acceptors)
	{
		try
		{
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			hostPort.configureSocketAcceptor(config);
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));

			ServerHandler handler = new ServerHandler(vhost.getName(), false, hostPort, this);
			IoHandlerAdapter hostHandler = new ServerHandlerThreaded(handler, vhost.getHandlerThreadPool().getExecutor());
			SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount(), vhost.getTransportThreadPool().getExecutor());
			acceptor.bind(new InetSocketAddress(hostPort.getAddress(), hostPort.getPort()), hostHandler, config);
			acceptors.put(hostPort, acceptor);
			vhost.addAcceptor(hostPort, acceptor, hostHandler);

			for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
				httpProvider.onBind(vhost, hostPort);
			WMSLoggerFactory.getLogger(Server.class).info("VHost " + vhost.getName() + " listening: " + hostPort.toString());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.bindHostPort: " + vhost.getName() + " " + hostPort.toString() + ": " + e.toString());
		}
	}

	public void stopVHost(String vhostName)
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		if (vhost == null)
			return;

		WMSLoggerFactory.getLogger(Server.class).info("VHost stop: " + vhostName);
		vhost.stopStartupStreams();
		vhost.stopWinMedia();

		Map<HostPort, SocketAcceptor> acceptors = null;
		synchronized (vhostAcceptors)
		{
			acceptors = vhostAcceptors.remove(vhostName);
		}
		if (acceptors != null)
		{
			for (Map.Entry<HostPort, SocketAcceptor> entry : acceptors.entrySet())
			{
				HostPort hostPort = entry.getKey();
				entry.getValue().unbind(new InetSocketAddress(hostPort.getAddress(), hostPort.getPort()));
				for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
					httpProvider.onUnbind(vhost, hostPort);
				vhost.removeAcceptor(hostPort);
			}
		}

		VHostSingleton.shutdown(vhostName);
		synchronized (lastVHostIoPerformance)
		{
			lastVHostIoPerformance.remove(vhostName);
		}
	}

	public void doWatchdog()
	{
		boolean protocolUsage[] = new boolean[19];
		for (Object vhostName : VHostSingleton.getVHostNames())
		{
			VHost vhost = (VHost)VHostSingleton.getInstance((String)vhostName);
			if (vhost == null || vhost.isShuttingDown())
				continue;

			try
			{
				IOPerformanceCounter[] last = null;
				synchronized (lastVHostIoPerformance)
				{
					last = lastVHostIoPerformance.get(vhostName);
					if (last == null)
					{
						last = new IOPerformanceCounter[ioPerformanceCounters.length + 1];
						for (int i = 0; i < last.length; i++)
							last[i] = new IOPerformanceCounter();
						lastVHostIoPerformance.put((String)vhostName, last);
					}
				}

				IOPerformanceCounter current = vhost.updateIOPerformance().clone();
				ioPerformance.addDifference(current, last[ioPerformanceCounters.length]);
				last[ioPerformanceCounters.length] = current;
				for (int i = 0; i < ioPerformanceCounters.length; i++)
				{
					current = vhost.updateIOPerformance(i).clone();
					ioPerformanceCounters[i].addDifference(current, last[i]);
					last[i] = current;
				}

				vhost.getProtocolUsage(protocolUsage);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.doWatchdog: " + vhostName + ": " + e.toString());
			}
		}
		protocolUsageTracker.update(protocolUsage);
	}

	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue("x-duration", new Double(startTimer.getTime() / 1000.0));
	}

	public void addServerListener(IServerNotify serverListener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(serverListener);
		}
	}

	private final List<IServerNotify> getServerListeners()
	{
		synchronized (serverListeners)
		{
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	private final void notifyServerCreate()
	{
		for (IServerNotify serverListener : getServerListeners())
		{
			try
			{
				serverListener.onServerCreate(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerCreate: " + e.toString());
			}
		}
	}

	private final void notifyServerConfigLoaded()
	{
		for (IServerNotify serverListener : getServerListeners())
		{
			try
			{
				if (serverListener instanceof IServerNotify2)
					((IServerNotify2)serverListener).onServerConfigLoaded(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerConfigLoaded: " + e.toString());
			}
		}
	}

	private final void notifyServerInit()
	{
		for (IServerNotify serverListener : getServerListeners())
		{
			try
			{
				serverListener.onServerInit(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerInit: " + e.toString());
			}
		}
	}

	private final void notifyServerShutdownStart()
	{
		for (IServerNotify serverListener : getServerListeners())
		{
			try
			{
				serverListener.onServerShutdownStart(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerShutdownStart: " + e.toString());
			}
		}
	}

	private final void notifyServerShutdownComplete()
	{
		for (IServerNotify serverListener : getServerListeners())
		{
			try
			{
				serverListener.onServerShutdownComplete(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerShutdownComplete: " + e.toString());
			}
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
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

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	// true when the logging of the context was loaded before; the first call marks it loaded
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized (dynamicLogContexts)
		{
			return !dynamicLogContexts.add(contextName);
		}
	}

	public boolean isAcceptWOWZConnections()
	{
		return acceptWOWZConnections;
	}

	public boolean isInitiateWOWZConnections()
	{
		return initiateWOWZConnections;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int protocol)
	{
		return ioPerformanceCounters[protocol];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int protocol)
	{
		return connectionCounters[protocol];
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		return licenseTrackers[licenseType];
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	// a transcoder is let run only through the licence's hidden data
	public void registerLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] check)
	{
		applyLicenseInfo(check, 13);
	}

	private static final void applyLicenseInfo(byte[] check, int offset)
	{
		byte info[] = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
		for (int i = 0; i < check.length; i++)
			check[i] = (byte)(check[i] ^ info[(i + offset) % info.length]);
	}

	private static final byte[] licenseKey()
	{
		byte key[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, key.length);
		applyLicenseInfo(key, 11);
		return key;
	}

	// the sessions of one licence type: current, peak and accepted since the last report
	public static class LicenseSessionTracker
	{
		private long current = 0;
		private long peak = 0;
		private long accepted = 0;

		public synchronized void accept()
		{
			current++;
			accepted++;
			if (current > peak)
				peak = current;
		}

		public synchronized void disconnect()
		{
			if (current > 0)
				current--;
		}

		public synchronized long[] getAndClear(byte[] check)
		{
			applyLicenseInfo(check, 6);
			long values[] = new long[]{current, peak, accepted};
			peak = current;
			accepted = 0;
			return values;
		}
	}

	// the protocols in use: now, and at any time since the last report
	public static class ProtocolUsageSessionTracker
	{
		private boolean current[] = new boolean[19];
		private boolean used[] = new boolean[19];

		public synchronized void update(boolean[] protocolUsage)
		{
			for (int i = 0; i < protocolUsage.length; i++)
			{
				current[i] = protocolUsage[i];
				used[i] |= protocolUsage[i];
			}
		}

		public synchronized boolean[][] getAndClear(byte[] check)
		{
			applyLicenseInfo(check, 6);
			boolean values[][] = new boolean[][]{current.clone(), used};
			used = current.clone();
			return values;
		}
	}

	class ConnectionNotifier implements IConnectionNotify
	{
		private byte key[] = licenseKey();

		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date upTime, long runTime)
		{
			connectionCounter.incrementAccept(holder, upTime, runTime, key.clone());
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, upTime, runTime);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date upTime, long runTime)
		{
			connectionCounter.incrementReject(holder, reason, upTime, runTime, key.clone());
			connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, upTime, runTime);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean rejected, Date upTime, long runTime)
		{
			connectionCounter.decrement(holder, rejected, upTime, runTime, key.clone());
			connectionCounters[holder.getConnectionType()].decrement(holder, rejected, upTime, runTime);
		}
	}

	class LicenseNotifier implements ILicenseNotify
	{
		private byte key[] = licenseKey();

		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date upTime, long runTime)
		{
			licenseCounters[counter.getLicenseType()].incrementAccept(holder, upTime, runTime, key.clone());
			licenseTrackers[counter.getLicenseType()].accept();
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date upTime, long runTime)
		{
			licenseCounters[counter.getLicenseType()].incrementReject(holder, reason, upTime, runTime, key.clone());
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean rejected, Date upTime, long runTime)
		{
			licenseCounters[counter.getLicenseType()].decrement(holder, rejected, upTime, runTime, key.clone());
			licenseTrackers[counter.getLicenseType()].disconnect();
		}
	}

	// the last step of the connection check that the application instance, the application and the virtual host began
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] check)
		{
			applyLicenseInfo(check, 1);
			return true;
		}
	}

	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] check)
		{
			applyLicenseInfo(check, 1);
			return true;
		}
	}
}
