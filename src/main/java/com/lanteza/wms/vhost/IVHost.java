/*
 * Declares the IVHost contract: the object through which other code reaches clients, applications,
 * thread pools, host ports, streaming components and tuning settings, plus shared numeric
 * constants for counters, codecs, file formats and message content types. Settings appear as
 * getter and setter pairs (timeouts, pool sizes, idle frequencies, pending byte limits). Listener
 * registration comes in add and remove pairs for applications, acceptors and idle workers. All
 * fields are compile-time constants, so code using them keeps the old value until it is
 * recompiled.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract interface IVHost
{
	/**
	 * Interface fields are implicitly public static final; this compile-time String is inlined
	 * into callers, so changing its text only takes effect in code recompiled against this
	 * interface.
	 */
	public static final String VHOST_DEFAULT = "_defaultVHost_";
		
	public abstract void init(String configHome);
	
	public abstract void shutdown();

	public abstract StreamList getStreamTypes();

	public abstract String getProperty(String propName);

	public abstract int getClientTimeout();

	/**
	 * Clients are addressed by int ids: getClient, removeClient and killClient each take one, and
	 * this method returns an int of the same kind.
	 */
	public abstract int getNextNetConnectionId();

	public abstract IClient getClient(int nid);

	public abstract IClient getClient(int nid, boolean create);

	public abstract void removeClient(int nid);

	public abstract void killClient(int nid);
	
	/**
	 * RTSP sessions are addressed by a String id, not by the int ids used for clients above.
	 */
	public abstract void killRTSPSession(String sessionId);

	/**
	 * Applications are addressed by a String name here and in isApplicationLoaded,
	 * applicationExists, shutdownApplication and removeApplication.
	 */
	public abstract IApplication getApplication(String appName);

	public abstract boolean isApplicationLoaded(String appName);
	
	public abstract String getHomePath();

	public abstract WMSProperties getProperties();

	/**
	 * Pool sizes come as getter and setter pairs; ThreadPool.init in this package builds a pool
	 * whose core and maximum size both equal the count it is given.
	 */
	public abstract int getCoreTransportPoolSize();

	public abstract void setCoreTransportPoolSize(int transportPoolSize);

	public abstract int getCoreHandlerPoolSize();

	public abstract void setCoreHandlerPoolSize(int handlerPoolSize);
	
	public abstract int getFileIOPoolSize();

	public abstract void setFileIOPoolSize(int ioPoolSize);

	public abstract void setClientTimeout(int clientTimeout);

	public abstract HostPortList getHostPortsList();
	
	/**
	 * Three separate ThreadPool objects are exposed; once a pool's terminate has run, its execute
	 * drops tasks without error, so callers cannot rely on work submitted after that.
	 */
	@NoMBean
	public abstract ThreadPool getThreadPool();
	
	@NoMBean
	public abstract ThreadPool getTransportThreadPool();

	@NoMBean
	public abstract ThreadPool getHandlerThreadPool();
	
	public abstract String getName();

	public abstract void setAdminInterfaceHostPort(HostPort hostPort);

	public abstract int getClientCount();

	public abstract int getNetConnectionProcessorCount();

	public abstract void setNetConnectionProcessorCount(int netConnectionProcessorCount);

	/**
	 * Listeners are held as IApplicationNotify here, IAcceptorNotify below and IIdleWorkerNotify
	 * further down, each with its own add and remove pair.
	 */
	public abstract void addApplicationListener(IApplicationNotify listener);

	public abstract void removeApplicationListener(IApplicationNotify listener);
	
	public abstract void addAcceptorListener(IAcceptorNotify listener);

	public abstract void removeAcceptorListener(IAcceptorNotify listener);
	
	public abstract IOScheduler getIOScheduler();

	public abstract IOPerformanceCounter getIoPerformanceCounter();
	public abstract IOPerformanceCounter getIoPerformanceCounter(int bandwidth);

	/**
	 * The two overloads return different types: ConnectionCounter without an argument,
	 * ConnectionCounterSimple when an int type is passed.
	 */
	public abstract ConnectionCounter getConnectionCounter();
	public abstract ConnectionCounterSimple getConnectionCounter(int type);
	
	public abstract String getDateStarted();

	/**
	 * Running time is offered both as a String and as a double number of seconds.
	 */
	public abstract String getTimeRunning();

	public abstract double getTimeRunningSeconds();

	public abstract int getConnectionLimit();

	public abstract MediaReaderList getMediaReaders();

	public abstract MediaWriterList getMediaWriters();

	/**
	 * Raw Map, as are the raw Lists from getApplicationNames and getApplicationFolderNames:
	 * elements come back as Object and callers must cast them.
	 */
	public abstract Map getMp3TagMap();

	public abstract void updateLoggingDuration();

	public abstract int getApplicationTimeout();

	public abstract void setApplicationTimeout(int applicationTimeout);

	public abstract int getPingTimeout();

	public abstract void setPingTimeout(int pingTimeout);

	public abstract int getValidationFrequency();

	public abstract void setValidationFrequency(int validationFrequency);

	public abstract int getMaximumPendingWriteBytes();

	public abstract void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);

	public abstract int getMaximumPendingReadBytes();

	public abstract void setMaximumPendingReadBytes(int maximumPendingReadBytes);

	public abstract int getMaximumSetBufferTime();
	public abstract void setMaximumSetBufferTime(int maximumSetBufferTime);

	/**
	 * Code that must coordinate on applications has to use the lock returned here; a lock a caller
	 * creates itself would exclude no one else.
	 */
	public abstract WMSReadWriteLock getApplicationLock();
	
	/**
	 * Idle behaviour for clients, RTP, net connections, the idle check, worker count and minimum
	 * wait is set through separate int pairs; this interface fixes no unit for them.
	 */
	public abstract int getClientIdleFrequency();

	public abstract void setClientIdleFrequency(int clientIdleFrequency);
	
	public abstract int getRTPIdleFrequency();

	public abstract void setRTPIdleFrequency(int rtpClientIdleFrequency);

	public abstract int getNetConnectionIdleFrequency();

	public abstract void setNetConnectionIdleFrequency(int netConnectionIdleFrequency);

	public abstract int getIdleCheckFrequency();

	public abstract void setIdleCheckFrequency(int idleCheckFrequency);
	
	public abstract int getIdleWorkerCount();

	public abstract void setIdleWorkerCount(int idleWorkerCount);

	public abstract int getKeepAliveTimeout();

	public abstract void setKeepAliveTimeout(int keepAliveTimeout);

	public abstract void addIdleWorkerListener(IIdleWorkerNotify listener);

	public abstract void removeIdleWorkerListener(IIdleWorkerNotify listener);

	public abstract HostPortConfig getNetConnectionHostPortConfig();

	public abstract MediaCasterSettings getMediaCasterSettings();

	public abstract MediaCasterList getMediaCasterList();	

	public abstract List getApplicationNames();

	public abstract List getApplicationFolderNames();
	
	public abstract boolean applicationExists(String appName);

	public abstract RTPContext getRTPContext();

	public abstract HTTPStreamerContext getHTTPStreamerContext();
	
	/**
	 * Incoming and outgoing RTP datagram settings are separate objects, so each direction can be
	 * configured on its own.
	 */
	public abstract RTPUDPDatagramConfig getRTPDatagramConfigIncoming();
	public abstract RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();
	
	public abstract AuthenticationList getAuthenticationList();
	
	public abstract int getIdleMinimumWaitTime();
	public abstract void setIdleMinimumWaitTime(int idleMinimumWaitTime);
	
	public abstract IdleWorkersUtil getIdleWorkers();
	
	/**
	 * The shutting-down flag has a public setter, so it can be raised or cleared apart from
	 * calling shutdown.
	 */
	public abstract boolean isShuttingDown();
	
	public abstract void setShuttingDown(boolean b);

	public abstract void reparentClient(IClient client);
	
	public abstract Properties getDynamicLogProperties();	
	public abstract void setDynamicLogProperties(Properties dynamicLogProperties);
	
	public abstract void shutdownApplication(String appName);
	
	public abstract void unbindAllHostPorts();
	
	public abstract void suspendAllHostPorts();

	public abstract void closeHostPort(HostPort hostPort, boolean disconnectStreams);
	
	public abstract boolean isSuspended();
	
	/**
	 * Each of touchApplicationInstance and startApplicationInstance has a form with only the
	 * application name and one that also names the instance; all four report a boolean.
	 */
	public abstract boolean touchApplicationInstance(String applicationName);
	public abstract boolean touchApplicationInstance(String applicationName, String applicationInstance);
	public abstract boolean startApplicationInstance(String applicationName);
	public abstract boolean startApplicationInstance(String applicationName, String applicationInstance);
	
	public abstract UDPTransportManager getUDPTransportManager();
	
	public abstract HTTPStreamerList getHTTPStreamerList();
	
	/**
	 * HTTP streamer adapters are addressed by a String name in both get and put, and
	 * getHTTPStreamerAdapterIDs lists names as typed Strings.
	 */
	public abstract IHTTPStreamerAdapter getHTTPStreamerAdapter(String name);
	public abstract void putHTTPStreamerAdapter(String name, IHTTPStreamerAdapter httpSteamerAdapter);
	
	public abstract List<String> getHTTPStreamerAdapterIDs();
	
	public abstract LiveStreamPacketizerList getLiveStreamPacketizerList();
	
	public abstract LiveStreamTranscoderList getLiveStreamTranscoderList();
	
	public abstract TimedTextProviderConfiguration getTimedTextProviderConfig();
	
	public abstract List<StartupStream> getStartupStreams();
	
	public abstract void addStartupStream(StartupStream startStream);
	
	/**
	 * isStartStarupStreams and setStartStarupStreams are spelled so; implementers and callers must
	 * match that spelling exactly or the methods will not bind.
	 */
	public abstract boolean isStartStarupStreams();
	
	public abstract void setStartStarupStreams(boolean startStarupStreams);
	
	public abstract void startStartupStreams();

	public abstract void stopStartupStreams();
	
	/**
	 * Declared without abstract, but interface methods are implicitly public and abstract, so
	 * these bind implementers just like the others.
	 */
	public boolean createApplication(String appName, String appType, String template);
	public boolean removeApplication(String appName);
	
	public String readVHostConfig(String type);
	public boolean writeVHostConfig(String type, String value);
	
	public DvrRecorderList getDvrRecorderList();
	public DvrStoreList getDvrStoreList();
	
    public abstract int getMediaReaderContentType(String readerType);

	/**
	 * Returns nothing, so any result reaches the caller only through the boolean array it passes
	 * in, which the caller must size.
	 */
	public abstract void getProtocolUsage(boolean inUse[]);
	
	/**
	 * Indexes run 0 to 19 with no gaps and LICENSECOUNTER_TOTAL (20) is the count, so an array new
	 * int[LICENSECOUNTER_TOTAL] has exactly one slot per constant; a new counter needs index 20
	 * and TOTAL raised to 21.
	 */
	public static final int LICENSECOUNTER_PUBLISHER = 0;
	public static final int LICENSECOUNTER_TRANSCODE_DECODE = 1;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODE = 2;
	public static final int LICENSECOUNTER_NDVR = 3;
	public static final int LICENSECOUNTER_DRM_EZDRM_LIVE = 4;
	public static final int LICENSECOUNTER_DRM_EZDRM_VOD = 5;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_LIVE = 6;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_VOD = 7;
	public static final int LICENSECOUNTER_PUBLISHERTRANSCODER = 8;
	public static final int LICENSECOUNTER_DRM_BUYDRM_LIVE = 9;
	public static final int LICENSECOUNTER_DRM_BUYDRM_VOD = 10;
	public static final int LICENSECOUNTER_TRANSCODE_DECODEPOLLING = 11;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODEPOLLING = 12;
	public static final int LICENSECOUNTER_TRANSCODE_STREAMNAMES = 13;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIO = 14;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTVIDEO = 15;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIOVIDEO = 16;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIO = 17;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTVIDEO = 18;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIOVIDEO = 19;
	public static final int LICENSECOUNTER_TOTAL = 20;

	/**
	 * Same pattern: indexes 0 to 7 and COUNTER_TOTAL 8 as the count.
	 */
	public static final int COUNTER_RTMP = 0;
	public static final int COUNTER_RTP = 1;
	public static final int COUNTER_HTTPCUPERTINO = 2;
	public static final int COUNTER_HTTPSMOOTH = 3;
	public static final int COUNTER_HTTPSANJOSE = 4;
	public static final int COUNTER_HTTPWEBM = 5;
	public static final int COUNTER_HTTPMPEGDASH = 6;
	public static final int COUNTER_HTTPDVRCHUNKS = 7;
	public static final int COUNTER_TOTAL = 8;

	/**
	 * Video codec ids here start at 2, with -1 for unknown.
	 */
	public static final int CODEC_VIDEO_UNKNOWN = -1;
    public static final int CODEC_VIDEO_SPARK = 2;
    public static final int CODEC_VIDEO_SCREEN = 3;
    public static final int CODEC_VIDEO_VP6 = 4;
    public static final int CODEC_VIDEO_VP6A = 5;
    public static final int CODEC_VIDEO_SCREEN2 = 6;
    public static final int CODEC_VIDEO_H264 = 7;
    public static final int CODEC_VIDEO_VP8 = 8;
    public static final int CODEC_VIDEO_H263 = 9;
    public static final int CODEC_VIDEO_MPEG4 = 10;
    public static final int CODEC_VIDEO_MPEG2 = 11;

	public static final int CODEC_AUDIO_UNKNOWN = -1;
    public static final int CODEC_AUDIO_PCM_BE = 0;
    /**
     * AC3 and PCM_SWF share 1, and RESERVED and VORBIS share 9, so a switch cannot use both names
     * of a pair as case labels, and a value of 1 or 9 alone cannot tell the pair apart.
     */
    public static final int CODEC_AUDIO_AC3 = 1;
    public static final int CODEC_AUDIO_PCM_SWF = 1;
    public static final int CODEC_AUDIO_MP3 = 2;
    public static final int CODEC_AUDIO_PCM_LE = 3;
    public static final int CODEC_AUDIO_NELLYMOSER_16MONO = 4;
    public static final int CODEC_AUDIO_NELLYMOSER_8MONO = 5;
    public static final int CODEC_AUDIO_NELLYMOSER = 6;
    public static final int CODEC_AUDIO_G711_ALAW = 7;
    public static final int CODEC_AUDIO_G711_MULAW = 8;
    public static final int CODEC_AUDIO_RESERVED = 9;
    public static final int CODEC_AUDIO_VORBIS = 9;
    public static final int CODEC_AUDIO_AAC = 10;
    public static final int CODEC_AUDIO_SPEEX = 11;
    public static final int CODEC_AUDIO_MP3_8 = 15;

    public static final int CODEC_STREAM_UNKNOWN = -1;
    public static final int CODEC_STREAM_MP2T = 0;

	public static final int FILEFORMAT_UNKNOWN = -1;
    public static final int FILEFORMAT_FLV = 1;
    public static final int FILEFORMAT_MP4 = 2;

    /**
     * Declared as byte, so values must stay within -128 to 127; PLAYCALLBACK at 127 is
     * Byte.MAX_VALUE. DATA and DATA0, SHAREDOBJECTS and SHAREDOBJECTS0, FUNCTION and FUNCTION0 are
     * equal pairs, and each ...3 constant sits three below its ...0 partner (15/18, 16/19, 17/20).
     */
    public static final byte CONTENTTYPE_UKNOWN = 0;
    public static final byte CONTENTTYPE_SETCHUNKSIZE = 1;
    public static final byte CONTENTTYPE_WATCHDOG = 3;
    public static final byte CONTENTTYPE_BUFFERSIZE = 4;
    public static final byte CONTENTTYPE_ACKBANDWIDTH = 5;
    public static final byte CONTENTTYPE_SETBANDWIDTH = 6;
    public static final byte CONTENTTYPE_AUDIO = 8;
    public static final byte CONTENTTYPE_VIDEO = 9;
    public static final byte CONTENTTYPE_DATA = 18;
    public static final byte CONTENTTYPE_DATA0 = 18;
    public static final byte CONTENTTYPE_DATA3 = 15;
    public static final byte CONTENTTYPE_SHAREDOBJECTS = 19;
    public static final byte CONTENTTYPE_SHAREDOBJECTS0 = 19;
    public static final byte CONTENTTYPE_SHAREDOBJECTS3 = 16;
    public static final byte CONTENTTYPE_FUNCTION = 20;
    public static final byte CONTENTTYPE_FUNCTION0 = 20;
    public static final byte CONTENTTYPE_MEDIACHUNK = 22;
    public static final byte CONTENTTYPE_FUNCTION3 = 17;
    public static final byte CONTENTTYPE_PLAYCALLBACK = 127;
    
    public static final String ACCEPTORS_ACCEPTOR = "acceptor";
    public static final String ACCEPTORS_HANDLERADAPTER = "handlerAdapter";

}
