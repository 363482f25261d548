/*
 * Holds the per-connection state of one streaming client and ties it to a virtual host and an
 * application instance. Incoming request data is queued by addRequestData and drained in arrival
 * order by a ClientWorker run on the host thread pool. Outgoing replies are queued as
 * ResponseFunction objects, which callInternal, ping and shutdownClient add to respFunctions. Each
 * play stream gets a block of three response AMF objects in respAMFObjs after five control slots,
 * and the stream, shared-object and subscription lists each have their own monitor. Teardown goes
 * through shutdownClientInternal, which stops the worker before closing subscriptions, streams and
 * shared objects.
 */
package com.lanteza.wms.client;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class Client implements IClient
{
	/**
	 * Step between byte-received confirmation thresholds: nextConfirmBytesReceived starts at this
	 * value and grows by it each time, giving 625500, 1251000, 1876500 and so on.
	 */
	public static final int CONFIRM_BYTESRECEIVED=625500;
	/**
	 * Returned by getValidationFrequency only when neither an application instance nor a host is
	 * set.
	 */
	public static final int VALIDATIONFREQUENCY=8000;
	/**
	 * Returned by getMaximumPendingWriteBytes only when neither an application instance nor a host
	 * is set.
	 */
	public static final int MAXIMUMPENDINGWRITEBYTES=0;
	/**
	 * Returned by getMaximumPendingReadBytes when no application instance or host is set; 0x080000
	 * is 524288 bytes.
	 */
	public static final int MAXIMUMPENDINGREADBYTES=0x080000;
	/**
	 * Returned by getMaximumSetBufferTime only when neither an application instance nor a host is
	 * set.
	 */
	public static final int MAXIMUMSETBUFFERTIME=0;

	/**
	 * SMALLCHUNKSIZE is the initial send chunk size of every client; LARGECHUNKSIZE is the larger
	 * alternative named in the setSendChunkSize docs.
	 */
	public static final int SMALLCHUNKSIZE=512;
	public static final int LARGECHUNKSIZE=4096;

    /**
     * Parsed by testFlashVersion and isFlashMediaLiveEncoder. Their results are cached in the
     * state fields below, so a later setFlashVer does not change answers that were already
     * computed.
     */
    private String flashVer = Base64.endsWith(87 - 4, "");	// flash version
    /**
     * Counter handed out by incResponseIndex, which returns the value it held before incrementing.
     */
    private int responseIndex=0;
	private int lastRequestType=0;
    private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();			// streams participating in play
    private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();		// streams participating in publish
	/**
	 * Monitor for sendingData, the single-sender flag that canSendData sets and doneSendData
	 * clears.
	 */
	private Object sendLock = new Object();
	private boolean sendingData = false;
	private IVHost vhost = null;
	private boolean acceptConnection = true;
	/**
	 * Reply payload chosen by accept, reject or redirect; reject and redirect keep the previous
	 * payload when passed null.
	 */
	private AMFData acceptConnectionObj = null;
	/**
	 * Created lazily by redirectConnection to carry the redirect target and status; it stays null
	 * after a plain accept or reject.
	 */
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExIsRedirect = false;
	private String acceptConnectionDescription = null;
	/**
	 * Extra reply entries keyed by name, added by addAcceptConnectionAttribute; a repeated key
	 * replaces the earlier value.
	 */
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();
	
	private String streamType = Base64.endsWith(29 - 47, "");
	private String ip = Base64.endsWith(46 + 47, "");
	/**
	 * Wall-clock millis at construction; ping and checkPingTimeout measure elapsed time from this
	 * value.
	 */
	private long connectTime = 0;
	private long pingRoundTripTime = 0;

	/**
	 * Tri-state caches for the version and encoder checks below: 0 means not yet evaluated, 1
	 * true, -1 false.
	 */
	private int flashVersionH264State = 0;
	private int flashVersion90115State = 0;
	private int flashVersion10State = 0;
	private int flashMediaLiveEncoderState = 0;
	private int liveRepeaterState = 0;
	
    private int handshake;								// handshake data storage from connect
    private int debugDumpData=0;

	// leftover data
	private byte [] leftOverData=null;
	/**
	 * Byte count still expected for a split message; set by setLeftOverData and reset to 0 by
	 * clearLeftOverData.
	 */
	private int leftOverMissing=0;
	/**
	 * Chunk stream id of the leftover data, -1 when there is none; a value of 0 or more makes
	 * isLeftOverData true on its own.
	 */
	private int leftOverCID=-1;

	// request AMF objs
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();		// request amf objects

	// chunk sizing
    private int receiveChunkSize=128;
    /**
     * The send side starts at SMALLCHUNKSIZE (512) while the receive side starts at 128; each
     * changes only through its own setter.
     */
    private int sendChunkSize=SMALLCHUNKSIZE;

    /**
     * setPartialFunctions merges into this map rather than replacing it, so existing ids survive
     * unless the argument overwrites them.
     */
    private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();		// partial function list
    private ResponseFunctions respFunctions = new ResponseFunctions();	// respFunctions
    private ResponseStreams respStreams = new ResponseStreams();		// respStreams
    private List<AMFObj> respAMFObjs =new ArrayList<AMFObj>();		// response amf objects
    /**
     * Maps each play stream to the first index of its three-slot block in respAMFObjs; a stream
     * that is absent gives -1 from getRespAFMIndex.
     */
    private Map<IMediaStream, Integer> respAFMIndexes =new HashMap<IMediaStream, Integer>();		// response amf index
    /**
     * setObjectEncoding passes the new encoding to this object as well as to every non-null
     * response object.
     */
    private AMFObj controlAMFObj = new AMFObj(5, 0);		// response amf index for control objects

	private byte lastHandshakeByte=0;

	// i/o
	private List<RequestData> requestDataList=null;
	/**
	 * Drains requestDataList; the worker's monitor also guards that list and the worker's running
	 * flag.
	 */
	private ClientWorker clientWorker = null;
	/**
	 * Set once in the constructor; used in log lines and in the logging values.
	 */
	private int clientId = -1;

	/**
	 * Running totals for this connection. lastIOPerformanceCounter and lastIOPerformanceCounter2
	 * hold the snapshots taken at the previous addIOPerformance and addIOPerformance2 calls.
	 */
	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter lastIOPerformanceCounter = null;
	private IOPerformanceCounter lastIOPerformanceCounter2 = null;

	/**
	 * Media-only counters; output and loss are recorded per track id.
	 */
	private IOPerformanceCounter mediaIOPerformanceCounter = new IOPerformanceCounter();
	
	// value for next confirm.  confirm is sent at every CONFIRM_BYTESRECEIVED bytes in
	private long nextConfirmBytesReceived=CONFIRM_BYTESRECEIVED;
	

	// properties
	private IApplicationInstance appInstance=null;
    private WMSProperties properties=new WMSProperties();
	/**
	 * Last-activity time in millis. It is read and written only under touchLock, so the 64-bit
	 * value is never seen half written.
	 */
	private long touchTime=0;							// last touch time
	private Object touchLock= new Object();
	/**
	 * Set by setIsConnected and cleared at the end of shutdownClientInternal.
	 */
	private boolean connected=false;					// is connected for shutdown
	private int lastStreamId=0;							// last available streamId
	/**
	 * Holds the callbacks for outgoing calls; add returns the number that callInternal writes into
	 * the call message.
	 */
	private ClientCallResults callResults=new ClientCallResults();
	private ClientPingResults pingResults=new ClientPingResults();
	/**
	 * Shared objects this client has joined, kept free of duplicates by registerSharedObject;
	 * shutdown removes the client from each of them.
	 */
	private List<ISharedObject> sharedObjects=new ArrayList<ISharedObject>();
	/**
	 * Every stream registered for this client; removeOpenStreams closes each one during shutdown.
	 */
	private List<IMediaStream> registeredStreams=new ArrayList<IMediaStream>();
	private FastPlaySettings fastPlaySettings=null;
	private boolean validatingConnection=false;
	private long lastValidateTime=0;

	// shutdown 
	private boolean shutdownClient=false;

	// connection holder
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);	

	// connection data
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	private int bufferTime=0;										// connection default buffer time
	private String queryStr="";
	private String referrer="";
	private String pageUrl="";
	private String uri="";
	/**
	 * Selects which of three security label branches updateLoggingValues records.
	 */
	private int protocol=RtmpSessionInfo.PROTOCOL_RTMP;
	private boolean ssl=false;
	private boolean encrypted=false;
	private HostPort serverHostPort=null;
	
	// idle handler
    private boolean immediateIdle=false;
	/**
	 * Guards immediateIdle so that clearImmediateIdle can read it and reset it as one step.
	 */
	private Object immediateIdleLock=new Object();

    // mina
    private IoSession ioSession=null;
    /**
     * Initial idle frequency; the constructor and reparentClient replace it with the host's value.
     */
    private int idleFrequency=500;

    private String streamVideoSampleAccess="";
    private String streamAudioSampleAccess="";
    private String streamReadAccess="";
    private String streamWriteAccess="";
    private String sharedObjectReadAccess="";
    private String sharedObjectWriteAccess="";

    // write listener
    private ClientWriteListener writeListener = new ClientWriteListener(this);
    
    // rtmpt specific
    private long timebase=0;

    // i/o waiting
    private int waitingForIOCount=0;
    /**
     * Guards waitingForIOCount and waitingSince together.
     */
    private Object ioWaitLock = new Object();
    /**
     * Time at which isWaitingForIO first observed the current wait, or -1 after any increment or
     * decrement.
     */
    private long waitingSince=-1;
    
    // live repeater
    private String repeaterOriginUrl=null;
    
	// object encoding, defaults to amf0
	private int objectEncoding = 0;
	
	// client rtp stream
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);

	// rtmp encryption handlers
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	
	// last ping write id
	private long lastPingWriteId = -1;
	
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	
	// live repeater
	private int liveRepeaterCapabilities = 0;
	
	// fc subscription management
	private Object fcSubscribeLock = new Object();
	/**
	 * Created on the first successful fcSubscribe and keyed by the stream name, mapped when
	 * mapping is on; it is read and changed only under fcSubscribeLock.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;
	
	// stream cache
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	
	private boolean validateFMLEConnections = true; 
	
	// counter of received request chunks
	private long lastReqChunkCounter = 0;
	
	// request rtmpt
	private Object requestLock = new Object();
	/**
	 * Created on the first call to getRequestPending.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	/**
	 * Starts at 1; this code reads and writes it only through its getter and setter.
	 */
	private long requestRTMPTSequence = 1L;
	
	//wowz session
	private WOWZSession wowzSession=null;
	
	/**
	 * Tracks one subscribed name. Each successful fcSubscribe adds one acquired media caster item
	 * and increments refCount, each fcUnSubscribe decrements refCount and releases the oldest
	 * item, and fcUnSubscribeAll releases whatever remains.
	 */
	class FCSubscribeHolder
	{
		String key=null;
		String mediaCasterName = null;
		int refCount=0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}

	/**
	 * Creates a client
	 * @param vhost Virtual host
	 */
	public Client(IVHost vhost, int id)
    {
        // Requires a non-null vhost, because its idle frequency is read below.
        super();
        this.vhost=vhost;
        this.clientId=id;

        // Request queue drained by clientWorker; every access to it synchronizes on the worker
        // object.
        this.requestDataList=new ArrayList<RequestData>();
        this.clientWorker=new ClientWorker(this);
        
        // set the connect time
		connectTime=System.currentTimeMillis();
		
		// client idle frequency
		idleFrequency=vhost.getClientIdleFrequency();
		
		connectionHolder.setConnectionType(IVHost.COUNTER_RTMP);
		
		// control objects aka index 0-4
        for(int i=0; i<=4; i++)
        {
            // Pads both lists to five entries so that slots 0-4 exist for control use and
            // per-stream blocks begin at index 5.
            respAMFObjs.add(null);
            reqAMFObjs.add(null);		
        }
        
        // create the objects for index 3 and 4 up front
        respAMFObjs.set(3, new AMFObj(3, objectEncoding));
        // Slots 3 and 4 get real objects up front, and callInternal targets slot 4 through
        // setRetAMFNumber(4); slots 0-2 of the response list stay null.
        respAMFObjs.set(4, new AMFObj(4, objectEncoding));
    }

    
	public void reparentClient(IVHost vhost)
	{
		// Moves the client to another host and re-reads the idle frequency from it; streams,
		// queues and the application instance are left unchanged.
		this.vhost = vhost;
		this.idleFrequency = vhost.getClientIdleFrequency();		
	}
	/**
	 * Specifies the application instance for the client
	 * @param appInstance Application Instance
	 */
	@NoMBean
	public void init(IApplicationInstance appInstance)
    {
        // The instance is stored before the client is handed over, so initClient already sees it.
        // The cast means the argument must be an ApplicationInstance.
        this.appInstance=appInstance;
        ((ApplicationInstance)appInstance).initClient(this);
    }

    public int getClientId()
    {
    	return clientId;
    }
    

	private final void stopWorkerThread()
	{
		// check for existing thread
		if(clientWorker==null)
			return;

		// Returns at once when no worker exists. If the worker is marked running but has no thread
		// yet, its flag is cleared and no wait happens. Otherwise the loop below polls the running
		// flag every 100 ms until it turns false.
		Thread thread;
		int count=0;
		
		// The check-and-clear for a worker with no thread runs under the worker monitor.
		// addRequestData starts the worker under the same lock, so the two cannot interleave.
		synchronized(clientWorker)
		{
			// ask worker to quit
			if (clientWorker.isRunning() == true)
			{
				thread = clientWorker.getThread();
				if (thread == null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.endsWith(276 / 50, "") + getClientId());
					clientWorker.setRunning(false);
					return;
				}
			}

		}

		// wait
		while(clientWorker.isRunning() == true)
		{
			try
			{
				Thread.sleep(100);			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.equals("", 54 - -50) + e.toString());
			}
			// After the 101st sleep, roughly 10.1 seconds, the loop logs and interrupts the worker
			// thread. It then breaks without confirming that the thread has stopped.
			count++;

			// give up waiting after 100 tries
			if (count > 100)
			{

				// dump thread info
				thread = clientWorker.getThread();
				if (thread != null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(JSON.equals("", 264 / 40) + getClientId());
					
					// Each frame is logged with its class, method and line so that a stuck worker
					// can be located.
					StackTraceElement[] elements = thread.getStackTrace();
					if (elements != null)
					{
						for(int i=0;i<elements.length;i++)
						{
							WMSLoggerFactory.getLogger(Client.class).debug(JSON.equals("", -63 - -47) + elements[i].getClassName()+""+elements[i].getMethodName()+JSON.equals("", 9 - -3)+elements[i].getLineNumber());
						}
					}
					try
					{
						thread.interrupt();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(Client.class).error(JSON.equals("", 33 * 33) + e.toString());
					}

					
				}
				else
				{
					WMSLoggerFactory.getLogger(Client.class).debug(JSON.equals("", 91 - 60) + getClientId());
				}
				break;
			}
		}
		
	}
	
	
	// request data
	@NoMBean
	public int getRequestDataSize()
	{
		// Reads the size under the worker monitor, the lock that addRequestData and
		// getNextRequestData also use.
		synchronized(clientWorker)
		{
			return requestDataList.size();
		}
	}
	@NoMBean
	public void addRequestData(ByteBuffer msg, int size, int streamId, List chunkList)
	{
		
		// Queueing and the start check share one lock. The running flag is set before execute, so
		// a second add that arrives in between sees it true and schedules no extra run.
		synchronized(clientWorker)
		{
			requestDataList.add(new RequestData(msg, size, streamId, chunkList));
			
			// start worker if needed
			if(clientWorker.isRunning()==false)
			{
				ThreadPool threadPool=vhost.getThreadPool();
	            clientWorker.setRunning(true);
	            threadPool.execute(clientWorker);
			}
		}
	}
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData rd=null;
		// Takes from the head, so data is handled in arrival order; returns null when the queue is
		// empty.
		synchronized(clientWorker)
		{
			if(requestDataList.size()>0)
				rd=requestDataList.remove(0);
		}
		return rd;
	}
	
	@NoMBean
	public List getRespAMFObjs()
	{
		// Returns the live list, not a copy. Indexes 0-4 are control slots, and each stream block
		// holds data, audio and video in that order.
		return respAMFObjs;
	}
	
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		// Returns -1 for a stream that has no block; any exception during the lookup is logged and
		// also yields -1.
		int rindex=-1;
		try
		{
			Integer iObj=respAFMIndexes.get(stream);
			if(iObj!=null)
				rindex=iObj.intValue();
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(Client.class).error(JSON.equals("", 7 - -33)+e.toString());
		}
		return rindex;
	}
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj aobj=null;
		try
		{
			int index=getRespAFMIndex(stream);
			if(index>=0)
			{
				// Audio is the second slot of the block. Example: a stream at index 8 uses 8 for
				// data, 9 for audio and 10 for video.
				aobj=respAMFObjs.get(index+1);
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith(75 - 1, "")+e.toString());
		}
		return aobj;
	}
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj vobj=null;
		try
		{
			int index=getRespAFMIndex(stream);
			if(index>=0)
			{
				// Video is the third slot of the block, at index + 2; null when the stream has no
				// block.
				vobj=respAMFObjs.get(index+2);
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(Client.class).error(JSON.equals("", 967 / 236)+e.toString());
		}
		return vobj;
	}
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj dobj=null;
		try
		{
			int index=getRespAFMIndex(stream);
			if(index>=0)
			{
				// Data is the first slot of the block, at the index itself; null when the stream
				// has no block.
				dobj=respAMFObjs.get(index+0);
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(Client.class).error(JSON.equals("", -53 - -9)+e.toString());
		}
		return dobj;
	}

    /**
     * Gets the flash version
     */
    public String getFlashVer()
    {
        return flashVer;
    }

    public void setFlashVer(String flashVer)
    {
        this.flashVer = flashVer;
    }

    @NoMBean
    public int getHandshake()
    {
        return handshake;
    }
    
    @NoMBean
    public void setHandshake(int handshake)
    {
        this.handshake = handshake;
    }

    @NoMBean
    public ResponseFunctions getRespFunctions()
    {
        return respFunctions;
    }

    @NoMBean
    public void setRespFunctions(ResponseFunctions respFunctions)
    {
        this.respFunctions = respFunctions;
    }

    @NoMBean
    public int getDebugDumpData()
    {
        return debugDumpData;
    }

    @NoMBean
    public void setDebugDumpData(int debugDumpData)
    {
        this.debugDumpData = debugDumpData;
    }
    
    @NoMBean
    public byte getLastHandshakeByte()
    {
    	return lastHandshakeByte;
    }
    
    @NoMBean
    public void setLastHandshakeByte(byte lastHandshakeByte)
    {
    	this.lastHandshakeByte=lastHandshakeByte;
    }
    
	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}
	@NoMBean
	public int incResponseIndex()
	{
		// Returns the value before incrementing: starting from 0, successive calls return 0, 1, 2.
		int index=responseIndex;
		responseIndex++;
		return index;
	}
	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex=0;
	}
	@NoMBean
	public void setResponseIndex( int index )
	{
		responseIndex=index;
	}

	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}

	@NoMBean
	public void setLastRequestType( int reqType )
	{
		lastRequestType=reqType;
	}
	
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		// Clones the running totals and passes that clone and the previous snapshot to
		// addDifference on the caller's counter. The clone then becomes the new baseline. The
		// value returned is the live total, not the delta.
		IOPerformanceCounter currentIoPerformanceCounter = totalIOPerformanceCounter.clone();
		ioPerformanceCounter.addDifference(currentIoPerformanceCounter, lastIOPerformanceCounter);
		lastIOPerformanceCounter = currentIoPerformanceCounter;
		
		return totalIOPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter ioPerformanceCounter)
	{
		// Works like addIOPerformance but keeps its own baseline, so two callers can each take
		// deltas without consuming each other's.
		IOPerformanceCounter currentIoPerformanceCounter = totalIOPerformanceCounter.clone();
		ioPerformanceCounter.addDifference(currentIoPerformanceCounter, lastIOPerformanceCounter2);
		lastIOPerformanceCounter2 = currentIoPerformanceCounter;
		
		return totalIOPerformanceCounter;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformanceCounter.getMessagesInBytes();
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformanceCounter;
	}
	
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformanceCounter;
	}

	
	@NoMBean
	public long incrementTotalInBytes(long msgInSize)
	{
		return totalIOPerformanceCounter.incrementMessagesIn(msgInSize);
	}

	@NoMBean
	public long incrementTotalOutBytes(long msgOutSize)
	{
		return totalIOPerformanceCounter.incrementMessagesOut(msgOutSize);
	}

	@NoMBean
	public long incrementMediaOutBytes(long msgOutSize, long trackId)
	{
		// Counted per track id, unlike the total in and out counters.
		return mediaIOPerformanceCounter.incrementMessagesOut(msgOutSize, trackId);
	}
	
	@NoMBean
	public long incrementMediaLossBytes(long msgLossBytes, long trackId)
	{
		return mediaIOPerformanceCounter.incrementMessagesLoss(msgLossBytes, trackId);
	}
	
	@NoMBean
	public long incrementTotalLossBytes(long msgLossBytes, long dataTrackId)
	{
		// Loss is recorded in the total counter under the given data track id.
		return totalIOPerformanceCounter.incrementMessagesLoss(msgLossBytes, dataTrackId);
	}
	

	@NoMBean
	public long incrementMediaInBytes(long msgInSize)
	{
		return mediaIOPerformanceCounter.incrementMessagesIn(msgInSize);
	}
	
	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived=nextConfirmBytesReceived;
	}
	
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		// Moves the threshold forward by one step, for example from 625500 to 1251000. Only the
		// threshold changes; the byte counters are not touched.
		nextConfirmBytesReceived+=CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}
	

    /**
     * Gets the applicaion instance
     */
    @NoMBean
    public IApplicationInstance getAppInstance()
    {
        return this.appInstance;
    }
    
    @NoMBean
    public IApplication getApplication()
    {
    	// Requires an application instance; with none this dereferences null.
    	return this.appInstance.getApplication();  	
    }

    /**
     * Sets the applicaion instance
     */
    @NoMBean
    public void setAppInstance(IApplicationInstance appInstance)
    {
        this.appInstance = appInstance;
    }
 
    // allocates a block of three response amf objects (data, audio, video) for the stream
    private final void allocateRespAMFObjs(IMediaStream stream)
    {
    	// A stream that already holds a block keeps it, so repeated adds do not use up extra
    	// slots.
    	if (respAFMIndexes.containsKey(stream))
    		return;
    	
    	boolean dealloc = false;
    	// Scans blocks of three from index 5 while a full block still fits. Example: with size 11
    	// and slot 5 null, index 5 is reused. With size 8 and slot 5 taken, index 5 fails and 8
    	// exceeds 8-3, so three nulls are appended and the stream gets 8, 9 and 10.
    	int index=5;

    	// try to fill a hole in the array.  we begin searching at 5.
    	for(; index<= respAMFObjs.size()-3; index += 3)
	    {
	    	// Only the first slot of a block is tested; releaseRespAMFObjs clears all three slots
	    	// together, which keeps this check valid.
	    	if (respAMFObjs.get(index) == null)
	    	{
	    		dealloc = true;
	    		break;
	    	}
	    		    		
	    }    		
    	
    	if (dealloc == false)
    	{
    		// no free slot found, append a new block
    		respAMFObjs.add(null);
    		respAMFObjs.add(null);
    		respAMFObjs.add(null);
    	}
    	
    	// put the stream in the lookup map with the latest index, and allocate new amf objects
    	respAFMIndexes.put(stream, new Integer(index));
    	// New objects take the current objectEncoding, so blocks allocated after setObjectEncoding
    	// already match it.
    	respAMFObjs.set(index,new AMFObj(index, objectEncoding));
    	respAMFObjs.set(index+1,new AMFObj(index+1, objectEncoding));
    	respAMFObjs.set(index+2,new AMFObj(index+2, objectEncoding));
    }
    
    
    /**
     * The list never shrinks; freed blocks are only reused by allocateRespAMFObjs. The map entry
     * is removed even when the stream had no block.
     */
    private final void releaseRespAMFObjs(IMediaStream stream)
    {
    	try
    	{
	    	// look up the given index and set the element to null so other users can take the index.  we don't do anything with the objects at this point.
	    	int index = getRespAFMIndex(stream);
	    	if (index >= 0)
	    	{
				respAMFObjs.set(index, null);
				respAMFObjs.set(index+1, null);
				respAMFObjs.set(index+2, null);
	    	}
			respAFMIndexes.remove( stream );
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith(105 + 44, "")+e.toString());
    	}
    }
    
    
    /**
     * Adds a play stream
     */
    @NoMBean
    public void addPlayStreams(IMediaStream stream)
    {
    	// The add and the block allocation happen under the playStreams lock, the same lock
    	// getPlayResponse holds while iterating.
    	synchronized (playStreams)
    	{
    		playStreams.add(stream);
    		allocateRespAMFObjs(stream);
    	}
    }
    
    /**
     * get data directly send back to client
     */
    @NoMBean
    public void getStreamSendDirectMessages()
    {
    	// Holds the publishStreams lock while iterating, and handles each publish stream as a
    	// MediaStream.
    	synchronized (publishStreams)
    	{
    		if(publishStreams.size()>0)
    		{
				Iterator<IMediaStream> streamIt = publishStreams.iterator();
				while (streamIt.hasNext())
				{
					IMediaStream stream = streamIt.next();
					((MediaStream) stream).processSendDirectMessages();
				}
    		}
    	}
    }
    
    /**
     * @return GetResp result
     */
    @NoMBean
    public int getPlayResponse()
    {
    	// Calls play on each stream's player under the playStreams lock and queues a stream
    	// response for each call that reports the stream active; streams without a player are
    	// skipped.
    	int activeStreams = 0;
    	
    	synchronized (playStreams)
    	{
    		if(playStreams.size()>0)
    		{
				Iterator<IMediaStream> streamIt = playStreams.iterator();
				while (streamIt.hasNext())
				{
					IMediaStream stream = streamIt.next();
					
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null)
					{
						boolean streamActive = player.play();
						if (streamActive) 
						{
							respStreams.addStreamResponse(stream);
						}
					}
				}
    		}
    	}
    	return activeStreams;
    }
    
    
    
    /**
     * Removes a play stream.
     * @param stream Media stream item
     */
    @NoMBean
    public void removePlayStreams(IMediaStream stream)
    {
    	try
    	{
			// Removal and block release share the playStreams lock with getPlayResponse. The block
			// is released even if the stream was not in the list.
			synchronized (playStreams)
			{
				int index = playStreams.indexOf(stream);
				if (index >= 0)
				{
					playStreams.remove(index);
				}
				releaseRespAMFObjs(stream);
			}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(Client.class).error(JSON.equals("", 58 - -54)+e.toString());
    	}
    }
    
    /**
     * Returns a list of play streams.
     * @return List of play streams
     */
    @NoMBean
    public List getPlayStreams()
    {
        // Returns the live list; callers that iterate it should hold its monitor, as
        // getPlayResponse does.
        return playStreams;
    }
    
    /**
     * Adds a publish stream.
     * @param stream Media stream item
     */
    @NoMBean
    public void addPublishStreams(IMediaStream stream)
    {
        publishStreams.add(stream);
    }
    
    /**
     * Removes a publish stream.
     * @param stream Media stream item
     */
    @NoMBean
    public void removePublishStreams(IMediaStream stream)
    {
    	try
    	{
			this.publishStreams.remove( stream);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith(47 - 20, "")+e.toString());
    	}
    }
    
    /**
     * Gets a list of publish streams.
     * @return List of publish streams
     */
    @NoMBean
    public List getPublishStreams()
    {
        return publishStreams;
    }

	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}
	
	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams=respStreams;
	}

    @NoMBean
    public Map getPartialFunctions()
    {
        return partialFunctions;
    }

    @NoMBean
    public void setPartialFunctions(Map partialFunctions)
    {
    	// Merges the given entries into the existing map; ids that are not in the argument are
    	// kept.
    	this.partialFunctions.putAll(partialFunctions);
    }
    
    @NoMBean
    public void clearPartialFunctions()
    {
        this.partialFunctions.clear();
    }
    
    @NoMBean
    public void addPartialFunction(Integer pfunctionId, RequestFunction requestFunction)
    {
        partialFunctions.put(pfunctionId, requestFunction);
    }

	// rtp
	private final void shutdownRTPStream()
	{
		// Shuts the stream down while holding its own lock, then clears the reference; when no
		// stream is set, nothing happens.
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
	        synchronized(stream.getStreamLock())
	        {
		        stream.shutdown(new RTPRequestStatus());	
	        }
			setRTPStream(null);
		}
	}
	
    /**
     * Shuts down the client's remaining active streams and publishers.
     *
     */
    public void shutdownClientInternal()
    {    
    	// stop work thread
    	stopWorkerThread();
    	
    	// Runs after the worker has stopped or been given up on, so no queued request is processed
    	// while subscriptions, the RTP stream and open streams are torn down in this order.
    	fcUnSubscribeAll();
    	shutdownRTPStream();
    	
		removeOpenStreams();
		
		// logging
	    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.equals("", 43 - 25), "", 200, getClientId()+"");

	    // Shared objects are left after the streams are closed and before the application instance
	    // is told.
	    removeFromSharedObjects();
	    
		if (appInstance != null)
			appInstance.shutdownClient(this);
		
		// End state: disconnected, no queued responses, and the session reference dropped after
		// its write listeners are cleared.
		connected=false;
		respFunctions.clear();
		if(ioSession!=null)
			ioSession.clearWriteListeners();
		ioSession=null;
    }
    
    public void shutdownClient()
    {

    	// Only queues a response function with an empty byte payload; it neither calls
    	// shutdownClientInternal nor changes connected.
    	byte [] data =new byte[0];
        ResponseFunction respFunction = new ResponseFunction(this);
        respFunction.addBytes(data);
        getRespFunctions().add(respFunction);
    }
    
    
    /**
     * Touches the client to set a last active time.
     *
     */
    @NoMBean
    public void touch()
    {
        synchronized(touchLock)
        {
            touchTime=System.currentTimeMillis();
        }
    }

    /**
     * Gets the last active time in milliseconds.
     * @return Active time in milliseconds
     */
    @NoMBean
    public long getTouch()
    {
    	long locTouchTime;
        synchronized(touchLock)
        {
        	locTouchTime=touchTime;
        }

        return locTouchTime;
    }
    
    /**
     * Sets if the client is connected.
     * @param isConnected true if client is connected
     */
    @NoMBean
    public void setIsConnected(boolean isConnected)
    {
        connected=isConnected;
    }

    /**
     * checks if the client is connected.
     * @return true if client is connected
     */
    public boolean isConnected()
    {
        return connected;
    }

	public void doneSendData()
	{
		synchronized (sendLock)
		{
			sendingData = false;
		}
	}
	
	public boolean canSendData()
	{
		// Test-and-set under sendLock. The first caller gets true and sets sendingData, and later
		// callers get false until doneSendData clears it, so every true result must be paired with
		// a doneSendData call.
		boolean canSend = false;
		synchronized (sendLock)
		{
			if (sendingData == false)
			{
				sendingData = true;
				canSend = true;
			}
		}
		return canSend;
	}
   
	// leftover data from prior requests
    @NoMBean
    public byte [] getLeftOverData()
    {
    	return leftOverData;
    }
    @NoMBean
    public int getLeftOverMissing()
    {
    	return leftOverMissing;
    }
    @NoMBean
    public int getLeftOverCID()
    {
    	return leftOverCID;
    }
    @NoMBean
    public void setLeftOverCID(int leftCID)
    {
    	leftOverCID=leftCID;
    }
    
    @NoMBean
    public void setLeftOverData(byte[] data, int offset, int size)
    {
    	// Same as the four-argument form with no missing bytes.
    	setLeftOverData(data, offset, size, 0);
    }

    @NoMBean
    public void setLeftOverData(byte[] data, int offset, int size, int missing)
    {
    	// Copies size bytes starting at offset into a new array. With null data the previous
    	// leftover array is kept, but the missing count still changes.
    	if(data!=null)
    	{
    		leftOverData=new byte[size];
    		System.arraycopy(data, offset, leftOverData, 0, size);
    	}
    	leftOverMissing=missing;
    }

    @NoMBean
    public void setLeftOverData(byte[] data, int offset, int size, int missing, int leftCID)
    {
    	if(data!=null)
    	{
    		leftOverData=new byte[size];
    		System.arraycopy(data, offset, leftOverData, 0, size);
    	}
    	leftOverMissing=missing;
    	// The chunk stream id is set even when data is null, and a value of 0 or more is enough to
    	// make isLeftOverData true.
    	leftOverCID=leftCID;
    }

    @NoMBean
    public void clearLeftOverData()
    {
    	leftOverData=null;
    	leftOverMissing=0;
    	leftOverCID=-1;
    }
    
    @NoMBean
    public boolean isLeftOverData()
    {
    	// True when bytes are held or when only a chunk stream id is remembered; clearLeftOverData
    	// resets both.
    	return leftOverData!=null || leftOverCID>=0;
    }
    
    /**
     *  request amf objects
     */
    @NoMBean
    public List getReqAMFObjs()
    {
    	return reqAMFObjs;
    }
    
    /**
     * Gets the recieved chunk size.
     * @return Received chunk size
     */
    public int getReceiveChunkSize()
    {
        return receiveChunkSize;
    }

    /**
     * Sets the received chunk size.
     * @param receiveChunkSize Received chunk size
     */
    @NoMBean
    public void setReceiveChunkSize(int receiveChunkSize)
    {
        this.receiveChunkSize = receiveChunkSize;
    }
    
    /**
     * Gets the send chunk size.
     * @return Send chunk size
     */
    public int getSendChunkSize()
    {
        return sendChunkSize;
    }

    /**
     * Sets the send chunk size. 
     * @param sendChunkSize Send chunk size
     * @see #LARGECHUNKSIZE
     * @see #SMALLCHUNKSIZE
     */
    @NoMBean
    public void setSendChunkSize(int sendChunkSize)
    {
        this.sendChunkSize = sendChunkSize;
    }

    /**
     * Gets the client properties.
     * @return WMS properties
     */
    @NoMBean
    public WMSProperties getProperties()
    {
        return properties;
    }

    public String getStreamType()
    {
    	return streamType;
    }
    
    public void setStreamType(String streamType)
    {
    	this.streamType=streamType;
    }
   
    public boolean isAcceptConnection()
    {
    	return acceptConnection;
    }
    
    @NoMBean
    public void setAcceptConnection(boolean acceptConnection)
    {
    	this.acceptConnection=acceptConnection;
    }
    

    @NoMBean
    public void acceptConnection()
    {
    	// A null payload still marks the connection accepted, and any earlier payload is replaced
    	// by null.
    	acceptConnection((AMFData)null);
    }
    @NoMBean
    public void acceptConnection(String data)
    {
    	acceptConnection(new AMFDataItem(data));
    }
    
    
    @NoMBean
    public void acceptConnection(AMFData amfData)
    {
    	acceptConnection=true;
    	acceptConnectionObj=amfData;
    }

    @NoMBean
    public void rejectConnection()
    {
    	// Marks the connection rejected without replacing an earlier payload or description, since
    	// both arguments are null.
    	rejectConnection(null, (AMFData)null);
    }
    
    @NoMBean
    public void rejectConnection(String description)
    {
    	rejectConnection(null, new AMFDataItem(description));
    }
    
    @NoMBean
    public void rejectConnection(AMFData amfData)
    {
    	rejectConnection(null, amfData);
    }
    

    @NoMBean
    public void rejectConnection(String description, String data)
    {
    	rejectConnection(description, new AMFDataItem(data));
    }
    
    @NoMBean
    public void rejectConnection(String description, AMFData amfData)
    {
    	// Rejection keeps earlier values wherever null is passed, so a payload set before survives
    	// a later call that gives only a description.
    	acceptConnection=false;
    	
    	if(amfData!=null)
    		acceptConnectionObj=amfData;
    	
    	if(description!=null)
    		acceptConnectionDescription=description;
    }

    @NoMBean
    public void redirectConnection(String url)
    {
    	redirectConnection(url, null, (AMFData)null);
    }
    
    @NoMBean
    public void redirectConnection(String url, String description)
    {
    	redirectConnection(url, description, (AMFData)null);
    }

    @NoMBean
    public void redirectConnection(String url, String description, String data)
    {
    	redirectConnection(url, description, new AMFDataItem(data));
    }
 
    @NoMBean
    public void redirectConnection(String url, String description, AMFData amfData)
    {
    	// Sets the same rejected state as rejectConnection, then records the target URL and 302 in
    	// the extra object under two keys and flags the result as a redirect. Repeated calls reuse
    	// the object and overwrite both entries.
    	acceptConnection=false;
    	
    	if(amfData!=null)
    		acceptConnectionObj=amfData;
    	
    	if(description!=null)
    		acceptConnectionDescription=description;
    	
    	if (acceptConnectionExObj == null) {
    		acceptConnectionExObj=new AMFDataObj();
    	}
    	acceptConnectionExObj.put(JSON.equals("", 82 - 47), new AMFDataItem(url));
    	acceptConnectionExObj.put(JSON.equals("", 90 + 34), new AMFDataItem(302));
    	acceptConnectionExIsRedirect=true;
    }
    
    @NoMBean
    public boolean isAcceptConnectionExIsRedirect() {
    	return acceptConnectionExIsRedirect;
    }

    
    // vhost
    @NoMBean
    public IVHost getVHost()
    {
    	return vhost;
    }

	public int getLastStreamId()
	{
		return lastStreamId;
	}
	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId=lastStreamId;
	}
	
    @NoMBean
    public void call(String method, IModuleCallResult callResult, Object... parameters)
    {
    	// Converts plain Java values to AMF values, then sends through callInternal.
    	AMFData parameters2[] = AMFUtils.convertParams(parameters);
    	
    	callInternal(method, callResult, parameters2);
    	
    }
    
	public void call(String method)
	{
		// Passes no callback and no parameters, so the call id is 0.0.
		callInternal(method, null, null);
	}
	
	@NoMBean
	public void callInternal(String method, IModuleCallResult callResult, AMFData parameters[])
	{
		// 0.0 stands for no callback; otherwise the id comes from callResults and is written into
		// the message.
		double resultObj = 0.0;
		
		if (callResult != null)
		{
			resultObj=callResults.add(callResult);				
		}
        
        
		ResponseFunction responseFunction=new ResponseFunction(this);
        responseFunction.createDefaultMessage(method, resultObj);
		// Sent through control slot 4, created in the constructor, with source 0 and timecode 0.
		responseFunction.setRetAMFNumber(4);
		responseFunction.setSrc(0);
		responseFunction.setTimecode(0L);
		
		// Parameters are appended to the body in order; null means an empty body.
		if (parameters != null)
			for(int i=0;i<parameters.length;i++)
				responseFunction.addBody(parameters[i]);
		
		// Queued on respFunctions rather than written to the session here.
		getRespFunctions().add(responseFunction);
	}
	
	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;			
	}
	
	
	// streams
	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}
	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}
	
	public void closeOpenStream(IMediaStream ms)
	{
		// A null stream, or a stream without a map, is ignored. All later work runs under the
		// stream's own monitor and only while the stream reports itself open.
		if(ms==null)
			return;
		
		MediaStreamMap streamMap=ms.getStreams();
		if(streamMap==null)
			return;
		
		synchronized(ms)
		{
	        if (ms.isOpen() == true)
	        {

	            ms.close();
	            
	            // not a play stream: report the stop to the client and end publishing
	            if(ms.isPlay()==false)
	            {
            		// For a publish stream, each stop notice is queued at most once, because its
            		// flag is cleared right after the message is added.
            		ResponseFunctions respFunctions = null;
            		
            		// Held as a double and passed to the AMFDataItem in each notice body.
            		double clientId = this.getClientId();
            		respFunctions = getRespFunctions();
            		
            		if (ms.isSendRecordStopLogEvent())
            		{
						// Built on the stream's own data slot and tagged with the stream's source
						// id.
						ResponseFunction respFunction=new ResponseFunction(ms.getClient(), ms.getRespAMFDataObj());
						
						respFunction.createDefaultMessage(Base64.endsWith(87 + 68, ""), 0.0);
						respFunction.setSrc(ms.getSrc());
						
						AMFDataObj response=new AMFDataObj();
						response.put(Base64.endsWith(1115 / 239, ""), new AMFDataItem(Base64.endsWith(-2 - 24, "")));
						response.put(JSON.equals("", 15 * 21), new AMFDataItem(JSON.equals("", 971 / 180)));
						response.put(JSON.equals("", 41 * 57), new AMFDataItem(Base64.endsWith(7 * 13, "")+ms.getName()+""));
						response.put(JSON.equals("", 29 * 19), new AMFDataItem(clientId));
						respFunction.addBody(response);
						respFunctions.add(respFunction);
						
            			ms.setSendRecordStopLogEvent(false);
            		}
					
            		if (ms.isSendPublishStopLogEvent())
            		{
						ResponseFunction respFunction=new ResponseFunction(ms.getClient(), ms.getRespAMFDataObj());
						
						respFunction.createDefaultMessage(JSON.equals("", 30 + 12), 0.0);
						respFunction.setSrc(ms.getSrc());
						
						AMFDataObj response=new AMFDataObj();
						response.put(Base64.endsWith(804 / 201, ""), new AMFDataItem(JSON.equals("", 7 * 15)));
						response.put(Base64.endsWith(13 + 98, ""), new AMFDataItem(Base64.endsWith(13 * 19, "")));
						response.put(Base64.endsWith(58 - 8, ""), new AMFDataItem(ms.getName()+JSON.equals("", 59 * 21)));
						response.put(JSON.equals("", 18 - 51), new AMFDataItem(clientId));
						respFunction.addBody(response);
						respFunctions.add(respFunction);
						
						// Listeners on the map are told of the unpublish only when the publish
						// stop notice is actually sent.
						streamMap.notifyPlayUnpublish(ms);
						
            			ms.setSendPublishStopLogEvent(false);
            		}
            		
		            // publish and then stopPublishing always run for publish streams, whether or
		            // not any notices were sent.
		            ms.publish();
		            ms.stopPublishing();
	            }
	            else
	            {
	            	// For play streams the instance drops the stream from its by-name play list;
	            	// this is skipped when there is no instance.
	            	IApplicationInstance appInstance=getAppInstance();
	            	if (appInstance != null)
	            		appInstance.removePlayStreamByName(ms);
	            }

	            // The second pass splits the same way. Play streams log and signal stop once,
	            // guarded by their flag; publish streams release their name in the map and log one
	            // extra event when recording.
	            if (ms.isPlay() == true)
	            {
	            	if (ms.isSendPlayStopLogEvent())
	            	{
	            		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, ms, Base64.endsWith(-27 - 39, ""), "", 200, ms.getName());
	            		ms.setSendPlayStopLogEvent(false);

	            		ms.notifyActionStop();
	            		ms.sendPlayStop(0, ms.getName());
	            	}
	            }
	            else
	            {
		            streamMap.clearStreamName(ms.getName(), ms);

		            if (ms.isRecord())
		            {
			            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, ms, Base64.endsWith(-28 - -10, ""), "", 200, ms.getName());
		            }
		            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, ms, Base64.endsWith(8 - 6, ""), "", 200, ms.getName());

		            ms.notifyActionUnPublish(ms.getName(), ms.isRecord(), ms.isAppend());
	            }
	        }
		}
	}
	
	@NoMBean
	public void removeOpenStreams()
	{
		// Closes a snapshot of the registered streams, so the registeredStreams lock is not held
		// while streams close or are removed from the instance.
		List<IMediaStream> streamList = new ArrayList<IMediaStream>();
		synchronized (registeredStreams)
		{
			streamList.addAll(registeredStreams);
		}
		for(IMediaStream ms : streamList)
		{
			if (ms == null)
				continue;
			closeOpenStream(ms);
			if (appInstance != null)
				appInstance.getStreams().removeStream(this, ms.getSrc());
		}
	}

	// shared objects
	@NoMBean
	public void registerSharedObject(ISharedObject so)
	{
		synchronized (sharedObjects)
		{
			// The contains check keeps the list free of duplicates; both it and remove rely on
			// equals.
			if (sharedObjects.contains(so) == false)
				sharedObjects.add(so);
		}
	}
	
	@NoMBean
	public void unregisterSharedObject(ISharedObject so)
	{
		synchronized (sharedObjects)
		{
			if (sharedObjects.contains(so) == true)
				sharedObjects.remove(so);
		}
	}

	
	/**
	 * The client is removing the session
	 */
	private final void removeFromSharedObjects()
	{
		// Works on a copy, so removeClient runs without the sharedObjects lock held.
		List<ISharedObject> objectsList = new ArrayList<ISharedObject>();
		synchronized (sharedObjects)
		{
			objectsList.addAll(sharedObjects);
		}
		for(ISharedObject so : objectsList)
		{
			so.removeClient(this);
		}
	}

	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized (sharedObjects)
		{
			// Holds the lock for the whole iteration, and every entry is used as a SharedObject.
			for(SharedObject so : (List<SharedObject>)(List)sharedObjects)
			{
				so.getClientUpdates(this);
			}
		}
	}

	// ip
	public String getIp()
	{
		return ip;
	}
	
	public void setIp(String ip)
	{
		this.ip=ip;
	}
	
	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}
	
	@NoMBean
	public void setFastPlaySettings(FastPlaySettings settings)
	{
		this.fastPlaySettings=settings;
	}	
	
	@NoMBean
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings=null;
	}
	
	@NoMBean
	public void updateLoggingDuration()
	{
	    // Divides getTime by 1000.0, so 2500 gives 2.5.
	    WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-50 - 32, ""), new Double(elapsedTimer.getTime()/1000.0));
	}
	
	@NoMBean
	public void clearLoggingValues()
	{
	    // Removes twelve global log keys, one per call.
	    WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 499 / 121));
	    WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 59 * 49));
	    WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 1 - -56));
	    WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(57 * 9, ""));
	    WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 29 - 21));
	    WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-57 - 17, ""));
	    WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(93 + 28, ""));
	    WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 49 + 24));
	    WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 382 / 100));
	    WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 191 / 32));
	    WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(1710 / 250, ""));
	    WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 27 * 61));
	}
	
	@NoMBean
	public void updateLoggingValues()
	{
		// Application and instance names are set only when an instance exists; host name and IP
		// are always set.
		if (appInstance != null)
		{
	    	WMSLoggerFactory.putGlobalLogValue(JSON.equals("", -13 - 61), appInstance.getApplication().getName());
	    	WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 33 * 25), appInstance.getName());
		}
	    WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(43 - 39, ""), getVHost().getName());
	    WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(7 - -38, ""), getIp());
	    //Duration to be filled in later
	    
		if (protocol == RtmpSessionInfo.PROTOCOL_WOWZ)
		{
		    // Each protocol branch records one of three labels: ssl takes precedence over
		    // encrypted, and encrypted over plain.
		    WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(71 + 46, ""), ssl ? Base64.endsWith(9 * 43, "") : encrypted ? Base64.endsWith(99 + 26, "") : JSON.equals("", 322 / 62));
		}
		else if (protocol == RtmpSessionInfo.PROTOCOL_RTMPT)
		{
		    WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(112 - 45, ""), ssl ? JSON.equals("", 17 * 39) : encrypted ? JSON.equals("", 59 * 37) : Base64.endsWith(35 * 13, ""));
		}
		else
		{
		    WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 19 - -16), ssl ? Base64.endsWith(29 * 31, "") : encrypted ? JSON.equals("", 502 / 151) : JSON.equals("", -31 - 14));
		}
		
	    // The full URL is the URI with the query string appended when the query is non-empty.
	    String urlFull=getUri();
	    String query=getQueryStr();
	    if(query.length()>0)
	    	urlFull+=""+query;
	    
	    
	    String referrer=getReferrer();
	    // A null referrer is logged as an empty string.
	    if(referrer==null)
	    	referrer="";
	    referrer.replace("", JSON.equals("", 61 - 2));
	    
	    WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 53 * 19), urlFull);
	    WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 598 / 87), getUri());
	    WMSLoggerFactory.putGlobalLogValue(JSON.equals("", -51 - 4), query);
	    WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 49 - 44), referrer);
	    WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 560 / 89), getFlashVer());
	    WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 13 - 61), new Integer(getClientId()));
	    // Without a server host and port, both the address and the port entries are set to null.
	    WMSLoggerFactory.putGlobalLogValue(JSON.equals("", -25 - 28), getServerHostPort()==null ? null : getServerHostPort().getAddressStr());
	    WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(40 + 31, ""), getServerHostPort()==null ? null : new Integer(getServerHostPort().getPort()));

	    // The byte totals come from the connection-wide counter, not the media counter.
	    WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 49 * 53), new Long(this.totalIOPerformanceCounter.getMessagesOutBytes()));
	    WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(25 * 51, ""), new Long(this.totalIOPerformanceCounter.getMessagesInBytes()));
	}
	
	
	// thread context
	@NoMBean
	public void setThreadContext()
	{
    	// Only the host's worker threads carry a client; on any other thread this call does
    	// nothing.
    	if(Thread.currentThread() instanceof VHostWorkerThread)
    	{
    		((VHostWorkerThread)Thread.currentThread()).setClient(this);
    	}
	}

	
	// ping client
	@NoMBean
	public int ping(IModulePingResult pingResult)
	{
		// The id is the low 32 bits of the elapsed millis since connect, taken as an int. Example:
		// 5000 ms gives 5000, while 3000000000 ms gives -1294967296, because values past
		// 2147483647 wrap negative.
		long elapsedTime = System.currentTimeMillis() - connectTime;
		int rnd = (int)((elapsedTime % 0x100000000L) & 0xffffffffL);
		
    	// Queues a response function with an empty byte payload, then records the elapsed time and
    	// the id so that handlePingResult can match the reply.
    	byte [] data =new byte[0];
        ResponseFunction respFunction = new ResponseFunction(this);
        respFunction.addBytes(data);
        getRespFunctions().add(respFunction);

        pingResults.add(elapsedTime, rnd, pingResult);
        
        return rnd;
	}
	
	@NoMBean
	public void handlePingResult(int rnd, boolean isRecordedPingTime)
	{
		pingResults.handleResult(this, rnd, isRecordedPingTime);
	}
	
	@NoMBean
	public void checkPingTimeout()
	{
		
		long messagesWaiting = 0;
		// With no session, nothing counts as waiting.
		if (ioSession != null)
			messagesWaiting = ioSession.getMessageBytesWaiting();
		
		if (messagesWaiting == 0)
		{
			// only check the ping timeout while no bytes are waiting on the session
			long elapsedTime = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, elapsedTime);
		}
	}
	
	
	// last validate time
	public long getLastValidateTime()
	{
		return lastValidateTime;
	}
	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime=lastValidateTime;
	}
	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}
	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection=validatingConnection;
	}
	public boolean isShutdownClient()
	{
		return shutdownClient;
	}
	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient=shutdownClient;
		// trigger idle processing right away
		if(shutdownClient==true)
			doIdle();
	}
	
	
	// connection data
	
	public long getConnectTime()
	{
		return connectTime;
	}


	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime) 
	{
		this.pingRoundTripTime=pingRoundTripTime;	
	}
	
	
	@NoMBean
	public void setCallResultsStartIndex(int startIndex)
	{
		callResults.setResultIndex(startIndex);
	}
	
	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}
	
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	public File getStreamFile(String streamName)
	{
		return getStreamFile(streamName, JSON.equals("", -42 - -33), false);
	}
	
	public File getStreamFile(String streamName, String ext)
	{
		return getStreamFile(streamName, ext, false);
	}
	
	public File getStreamFile(String streamName, String ext, boolean createDirs)
	{
		
		streamName=streamName.replace("", "");
		// Splits the name into segments; when createDirs is set, all but the last segment are
		// treated as directory names.
		String [] splits=streamName.split(JSON.equals("", 57 * 49));
		
		// Base directory that every created directory and the returned file must resolve inside.
		File storageBase = new File(getAppInstance().getStreamStoragePath()+File.separatorChar);
		
		if (createDirs)
		{
			if (splits.length > 1)
			{
				String curStoragePath = getAppInstance().getStreamStoragePath();
				// Builds the path one segment at a time. Example: three segments create up to two
				// directories. A segment that resolves outside the base is skipped, and creation
				// failures are ignored.
				for(int i = 0; i < splits.length-1; i++)
				{
					curStoragePath = curStoragePath + File.separatorChar + splits[i];
					File curStorageDir = new File(curStoragePath);
					if (!isInsideFolder(storageBase, curStorageDir))
						continue;
					if (!curStorageDir.exists())
					{
						try
						{
							curStorageDir.mkdir();
						}
						catch (Exception e)
						{
							
						}
					}
				}
				
			}
		}
		
		// The file path is the storage path, a separator, the whole name and ext; null is returned
		// if it resolves outside the base. Requires an application instance.
		String lname=getAppInstance().getStreamStoragePath()+File.separatorChar+streamName+""+ext;
		File streamFile = new File(lname);
		if (!isInsideFolder(storageBase, streamFile))
			return null;
		return streamFile;
	}
	
	private static boolean isInsideFolder(File base, File file)
	{
		try
		{
			// Compares canonical paths, which resolve dot segments and links. Adding a trailing
			// separator to the prefix stops a sibling with a longer name from matching, so base
			// /data/s does not contain /data/s2/x. Any IOException counts as outside.
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	public int getBufferTime()
	{
		return bufferTime;
	}
	
	public void setBufferTime(int time)
	{
		bufferTime=time;
	}
	

	@NoMBean
	public AMFObj getResponseAMFObj(int index)
	{
		// Direct index into the response list: slots 0-2 and released blocks return null, and an
		// index past the end throws.
		return respAMFObjs.get(index);
	}

	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr=queryStr;
	}
	
	public String getReferrer()
	{
		return referrer;
	}
	
	public void setReferrer(String referrer)
	{
		this.referrer=referrer;
	}
	
	
	public String getPageUrl()
	{
		return pageUrl;
	}
	
	public void setPageUrl(String pageUrl)
	{
		this.pageUrl=pageUrl;
	}
	
	
	public String getUri()
	{
		return uri;
	}
	
	public void setUri(String uri)
	{
		this.uri=uri;
	}

	public int getProtocol()
	{
		return protocol;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol=protocol;
	}

	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}
	
	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort=serverHostPort;
	}
	
	
	public boolean isSecure()
	{
		return ssl || encrypted;		
	}
	
	public boolean isSSL()
	{
		return ssl;
	}
	
	public void setSSL(boolean ssl)
	{
		this.ssl=ssl;
	}
	
	// immediate idle
	public boolean isImmediateIdle()
	{
		boolean imIdle;
		synchronized(immediateIdleLock)
		{
			imIdle=immediateIdle;
		}
		return imIdle;
	}
	
	public void setImmediateIdle(boolean imIdle)
	{
		synchronized(immediateIdleLock)
		{
			immediateIdle=imIdle;
		}
	}
	
	@NoMBean
	public boolean clearImmediateIdle()
	{
		boolean imIdle;
		
		synchronized(immediateIdleLock)
		{
			// Reads and resets in one locked step, so an idle request set between the read and the
			// reset is never lost.
			imIdle=immediateIdle;
			immediateIdle=false;
		}
		return imIdle;
	}
	
	// mina
	@NoMBean
	public IoSession getIoSession()
	{
		return ioSession;
	}
	
	@NoMBean
	public void setIoSession(IoSession session)
	{
		ioSession=session;
	}	
	
	
	@NoMBean
	public void doIdle()
	{
		// Reads the session once, so a concurrent setIoSession(null) cannot change it mid-method;
		// with no session there is no idle work.
		IoSession localSession=ioSession;
		if (localSession == null)
			return;
		
		// we give back a touch
		touch();

		RtmpSessionInfo rtmpSessionInfo = null;
		
		// if the session is inside its handler, queue the idle instead of firing it now
		boolean notifyIdle=true;
		// Looks up the session info attribute stored under a fixed key.
		rtmpSessionInfo = (RtmpSessionInfo)localSession.getAttribute(Base64.endsWith(15 + 52, ""));
		if (rtmpSessionInfo != null)
		{
			synchronized(localSession)
			{
				// When the session info reports a positive in-handler count, a null message is
				// queued instead of firing the idle event now.
				if (rtmpSessionInfo.getInHandler() > 0)
				{
					// we want to simply queue the message
					rtmpSessionInfo.addMessageQueue(null);
					// A false notifyIdle skips fireSessionIdle, but the idle count below is
					// increased either way.
					notifyIdle=false;
				}
			}
		}
		
		if(notifyIdle==true)
			localSession.getFilterChain().fireSessionIdle(localSession, IdleStatus.BOTH_IDLE);
		((BaseIoSession)localSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
		
		// Touched before and after, so the last-activity time also covers the time spent in idle
		// handling.
		touch();
	}
	

	public int getIdleFrequency()
	{
		return idleFrequency;
	}
	
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency=idleFrequency;
	}

    public String getSharedObjectReadAccess()
    {
    	return sharedObjectReadAccess;
    }
    public void setSharedObjectReadAccess(String sharedObjectReadAccess)
    {
    	this.sharedObjectReadAccess=sharedObjectReadAccess;
    }
    public String getSharedObjectWriteAccess()
    {
    	return sharedObjectWriteAccess;
    }
    public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
    {
    	this.sharedObjectWriteAccess=sharedObjectWriteAccess;
    }
    
    public String getStreamVideoSampleAccess()
    {
    	return streamVideoSampleAccess;
    }
    
    public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
    {
    	this.streamVideoSampleAccess=streamVideoSampleAccess;
    }
    
    public String getStreamAudioSampleAccess()
    {
    	return streamAudioSampleAccess;
    }
    public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
    {
    	this.streamAudioSampleAccess=streamAudioSampleAccess;
    }
    
    
    public String getStreamReadAccess()
    {
    	return streamReadAccess;
    }
    public void setStreamReadAccess(String streamReadAccess)
    {
    	this.streamReadAccess=streamReadAccess;
    }

    public String getStreamWriteAccess()
    {
    	return streamWriteAccess;
    }
    public void setStreamWriteAccess(String streamWriteAccess)
    {
    	this.streamWriteAccess=streamWriteAccess;
    }
    
    @NoMBean
    public ClientWriteListener getWriteListener()
    {
    	return writeListener;
    }
    
    @NoMBean
    public void addAcceptConnectionAttribute(String key, AMFDataObj ex)
    {
    	// AMF objects and strings share one map; a string value is wrapped in an AMFDataItem.
    	acceptConnectionAttributes.put(key, ex);
    }
    
    @NoMBean
    public void addAcceptConnectionAttribute(String key, String value)
    {
    	acceptConnectionAttributes.put(key, new AMFDataItem(value));
    }
    
    public Map getAcceptConnectionAttributes()
    {
        return acceptConnectionAttributes;
    }
    
    public long getTimebase()
    {
    	return timebase;
    }
    
    public void setTimebase(long timebase)
    {
    	this.timebase=timebase;
    }
    
    
    public void incWaitingForIOCount()
    {
    	synchronized (ioWaitLock)
    	{
    		waitingForIOCount++;
    		// Every increment or decrement restarts the wait timing, so isWaitingForIO measures
    		// time since the count last changed.
    		waitingSince=-1;
    	}
    }
    
    public void decWaitingForIOCount()
    {
    	synchronized(ioWaitLock)
    	{
    		waitingForIOCount--;
    		waitingSince=-1;
    	}    	
    }
    public boolean isWaitingForIO()
    {
    	boolean isWaiting;
    	boolean isLongWait=false;
    	long waitingFor=-1;

    	synchronized (ioWaitLock)
    	{
    		// The first check while waiting only records the current time, so a warning can come
    		// only from a later check. Example: with waitingSince set at t, a check at t+61000
    		// warns with 61000.
    		if(waitingForIOCount>0)
    		{
    			long now=System.currentTimeMillis();
    			if(waitingSince<0)
    				waitingSince=now;
    			else if(now - waitingSince > 60000)
    			{
    				isLongWait=true;
    				waitingFor=now - waitingSince;
    			}
    		}
    		// True for any non-zero count, including a negative one.
    		isWaiting=waitingForIOCount!=0;
    	}
    	
    	// Logged after the lock is released, so the lock is not held while logging.
    	if(isLongWait==true)
    		WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.endsWith(1249 / 252, "")+clientId+JSON.equals("", 60 + 19)+waitingFor);
    	
    	return isWaiting;
    }

    public String getRepeaterOriginUrl()
    {
    	String rOriginUrl=repeaterOriginUrl;
    	// The client's own URL takes precedence; the instance value is used only when none is set
    	// here.
    	if(rOriginUrl==null && appInstance!=null)
    		rOriginUrl=appInstance.getRepeaterOriginUrl();
    	return rOriginUrl;
    }
    
    public void setRepeaterOriginUrl(String repeaterOriginUrl)
    {
    	this.repeaterOriginUrl=repeaterOriginUrl;
    }
    
    public int getPingTimeout()
    {
    	// Precedence is the instance, then the host, then 12000; the next four methods follow the
    	// same order, with the class constants as the last resort.
    	if(appInstance!=null)
    		return appInstance.getPingTimeout();
    	else if(vhost!=null)
    		return vhost.getPingTimeout();
    	return 12000;
    }
    
    public int getValidationFrequency()
    {
    	if(appInstance!=null)
    		return appInstance.getValidationFrequency();
    	else if(vhost!=null)
    		return vhost.getValidationFrequency();
    	return VALIDATIONFREQUENCY;
    }
    
    public int getMaximumPendingWriteBytes()
    {
    	if(appInstance!=null)
    		return appInstance.getMaximumPendingWriteBytes();
    	else if (vhost != null)
    		return vhost.getMaximumPendingWriteBytes();
    	return MAXIMUMPENDINGWRITEBYTES;
    }

    public int getMaximumPendingReadBytes()
    {
    	if(appInstance!=null)
    		return appInstance.getMaximumPendingReadBytes();
    	else if (vhost != null)
    		return vhost.getMaximumPendingReadBytes();
    	return MAXIMUMPENDINGREADBYTES;
    }
    
    public int getMaximumSetBufferTime()
    {
    	if(appInstance!=null)
    		return appInstance.getMaximumSetBufferTime();
    	else if (vhost != null)
    		return vhost.getMaximumSetBufferTime();
    	return MAXIMUMSETBUFFERTIME;
    }
    
	public boolean isLiveRepeater()
	{
		// Decided once from the referrer and cached, so later referrer changes do not alter the
		// result.
		if(liveRepeaterState==0)
			liveRepeaterState= referrer.equals(JSON.equals("", -32 - 63))?1:-1;
		return liveRepeaterState>0;
	}
	
	public boolean isFlashVersionH264Capable()
	{
		if (flashVersionH264State == 0)
		{
			// With an empty required list nothing is compared, so a parsed version code yields 0,
			// which is then stored as 1. A -1 result, meaning no version code, stays false.
			int neededVersion[] = {};
			flashVersionH264State = testFlashVersion(neededVersion);
			
			// a parsed version without a difference counts as capable
			if (flashVersionH264State == 0)
				flashVersionH264State = 1;
		}
		return flashVersionH264State > 0;
	}
	
	public boolean isFlashVersion90115()
	{
		if (flashVersion90115State == 0)
		{
			// Same evaluation and caching as isFlashVersionH264Capable.
			int neededVersion[] = {};
			flashVersion90115State = testFlashVersion(neededVersion);
			
			// a parsed version without a difference counts as capable
			if (flashVersion90115State == 0)
				flashVersion90115State = 1;
		}
		return flashVersion90115State > 0;
	}
	
	public boolean isFlashVersion10()
	{
		if (flashVersion10State == 0)
		{
			// Same evaluation and caching as isFlashVersionH264Capable.
			int neededVersion[] = {};
			flashVersion10State = testFlashVersion(neededVersion);
			
			// a parsed version without a difference counts as capable
			if (flashVersion10State == 0)
				flashVersion10State = 1;
		}
		return flashVersion10State > 0;
	}
	
	public boolean isFlashMediaLiveEncoder()
	{
		if (flashMediaLiveEncoderState == 0)
		{
			String flashVer = getFlashVer();
			// A null version leaves the state at 0, so it is checked again on the next call.
			if (flashVer != null)
			{
				// specifically not allowed
				if (flashVer.equals(JSON.equals("", 43 * 21)))
					return false;
				
				// The excluded exact string returns false without caching; otherwise a match on
				// either prefix caches 1, and anything else caches -1.
				boolean canMediaLive = false;
				if (flashVer.startsWith(JSON.equals("", -42 - -1)) || flashVer.startsWith(JSON.equals("", 27 * 15)))
					canMediaLive = true;
				
				flashMediaLiveEncoderState = canMediaLive ? 1 : -1;
			}
		}
		return flashMediaLiveEncoderState > 0;
	}
	
	public int testFlashVersion(int [] neededVersion)
	{
		// Returns -1 without a second space-separated token. Otherwise compares version components
		// to neededVersion in order, up to the shorter length: the first lower one gives -1, the
		// first higher one gives 1, and all equal gives 0. Example: components 10,0,12 against
		// 10,0,45 give -1; against 9 alone they give 1. Non-numeric components are skipped.
		int rc = -1;
		String flashVersion = getFlashVer();
		if (flashVersion != null)
		{
			flashVersion = flashVersion.trim();
			if (flashVersion.length() > 0)
			{
				String [] verSplit = flashVersion.split(" ");
				if (verSplit.length >= 2)
				{
					String verCode = verSplit[1].trim();
					if (verCode.length() > 0)
					{
						String [] codeSplit = verCode.split(Base64.endsWith(63 + 73, ""));

						rc = 0;
						int max = Math.min(neededVersion.length, codeSplit.length);
						for(int i = 0; i < max; i++)
						{
							try
							{
								int verNum = Integer.parseInt(codeSplit[i]);
								if (verNum < neededVersion[i])
								{
									rc = -1;
									break;
								}
								else if (verNum > neededVersion[i])
								{
									rc = 1;
									break;
								}
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
		}
		return rc;
	}



	public boolean isObjectEncodingAMF3()
	{
		// Any non-zero encoding counts as AMF3; only 0 counts as AMF0.
		return objectEncoding != 0;
	}
	
	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;
	}
	
	public void setObjectEncoding(int encoding)
	{
		// Passed to the control object and to every allocated response slot; later allocations
		// read the field directly.
		objectEncoding = encoding;
		controlAMFObj.setObjectEncoding(encoding);
		for(AMFObj amfObj : respAMFObjs)
		{
			if (amfObj == null)
				continue;
			amfObj.setObjectEncoding(encoding);
		}
	}
	
	public int getObjectEncoding()
	{
		return objectEncoding;
	}
	
	public RTPStream getRTPStream()
	{
		return rtpStream.get();
	}
	
	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream.set(rtpStream);
	}
	
	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncrypt)
	{
		this.rtmpEncryptHandlerIn = rtmpEncrypt;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncrypt)
	{
		this.rtmpEncryptHandlerOut = rtmpEncrypt;
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}
	
	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}
	
	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}
	
	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}
	
	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}
	
	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}
	
	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}
	
	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}
	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}
	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTimer;
	}
	
	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	// fc
	public void fcSubscribe(String lname)
	{
		// Lets the stream type settings choose the media caster.
		fcSubscribe(lname, null);
	}
	
	public void fcSubscribe(String lname, String mediaCasterName)
	{
		// The default stream type name is replaced by the client's own type when one is set; an
		// application instance is required.
		String streamTypeName = JSON.equals("", 22 - -53);
		
		String lStreamType = getStreamType();
		if (lStreamType != null)
			streamTypeName = lStreamType;

		boolean useMediaCaster = false;

		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if (streamItem != null)
		{
			if (mediaCasterName == null)
			{
				// With no caster named, the stream type's property supplies a default, and the
				// instance's stream properties may override it.
				String streamPropName = streamItem.getProperties().getPropertyStr(Base64.endsWith(449 / 76, ""), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.endsWith(19 + 16, ""), streamPropName);
			}
			
			// The mapping flag comes from the stream type; an unknown type keeps false and the
			// name as given.
			useMediaCaster = streamItem.getProperties().getPropertyBoolean(Base64.endsWith(24 + 27, ""), useMediaCaster);
		}

		fcSubscribe(lname, mediaCasterName, useMediaCaster);
	}

	public void fcSubscribe(String lname, String mediaCasterName, boolean useMediaCaster)
	{
		// Mapping runs first, so both the holder key and the acquired item use the mapped name.
		if (useMediaCaster)
			lname = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, lname);

		MediaCasterStreamItem mediaCasterStreamItem = null;
		if (mediaCasterName != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock locker = mediaCasterStreams.getLock();
			// acquire runs under the caster map's write lock. An unknown caster name acquires
			// nothing, and a failure is logged, so nothing is recorded in either case.
			locker.writeLock().lock();
			
			try
			{
				MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCasterItem != null)
				{
					mediaCasterStreamItem = mediaCasterStreams.acquire(lname, mediaCasterItem);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.equals("", 13 + 3)+e.toString());
			}
			finally
			{
				locker.writeLock().unlock();
			}
		}
		
		if (mediaCasterStreamItem != null)
		{
			// The map lock is released before fcSubscribeLock is taken, so the two are never held
			// together here; fcUnSubscribe and fcUnSubscribeAll follow the same order.
			synchronized (fcSubscribeLock)
			{
				if (fcSubscribeHolders == null)
					fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();

				FCSubscribeHolder fcSubscribeHolder = fcSubscribeHolders.get(lname);
				if (fcSubscribeHolder == null)
				{
					fcSubscribeHolder = new FCSubscribeHolder();
					fcSubscribeHolder.key = lname;
					fcSubscribeHolder.mediaCasterName = mediaCasterName;
					fcSubscribeHolders.put(fcSubscribeHolder.key, fcSubscribeHolder);
				}
				// Each successful acquire adds one item and one reference, so three subscribes to
				// one name need three releases.
				fcSubscribeHolder.refCount++;
				fcSubscribeHolder.items.add(mediaCasterStreamItem);
			}
		}
	}

	public void fcUnSubscribeAll()
	{
		// Items are moved out under fcSubscribeLock and released afterwards under the caster map's
		// write lock; the holder map itself is emptied.
		List<MediaCasterStreamItem> releaseList = new ArrayList<MediaCasterStreamItem>();
		
		synchronized (fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				Collection<FCSubscribeHolder> fcSubscribeHolderList = fcSubscribeHolders.values();
				for(FCSubscribeHolder fcSubscribeHolder : fcSubscribeHolderList)
				{
					releaseList.addAll(fcSubscribeHolder.items);
					fcSubscribeHolder.items.clear();
				}
				fcSubscribeHolders.clear();
			}
		}
		
		if (releaseList.size() > 0)
		{
			// An application instance is required whenever there is anything to release.
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock locker = mediaCasterStreams.getLock();
			locker.writeLock().lock();
			
			try
			{
				for(MediaCasterStreamItem mediaCasterStreamItem : releaseList)
				{
					mediaCasterStreamItem.release();
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.equals("", 39 * 13)+e.toString());
				e.printStackTrace();
			}
			finally
			{
				locker.writeLock().unlock();
			}
		}
		
	}
	
	
	public void fcUnSubscribe(String lname)
	{
		// Uses the same stream type lookup as fcSubscribe, but reads only the mapping flag.
		String streamTypeName = Base64.endsWith(13 * 25, "");
		
		String lStreamType = getStreamType();
		if (lStreamType != null)
			streamTypeName = lStreamType;
		
		boolean useMediaCaster = false;
		
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if (streamItem != null)
		{
			useMediaCaster = streamItem.getProperties().getPropertyBoolean(JSON.equals("", 22 + 50), useMediaCaster);
		}
		
		fcUnSubscribe(lname, useMediaCaster);
	}
	
	public void fcUnSubscribe(String lname, boolean useMediaCaster) 
	{
		if (useMediaCaster)
			lname = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, lname);

		MediaCasterStreamItem mediaCasterStreamItem = null;
		synchronized (fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				FCSubscribeHolder fcSubscribeHolder = fcSubscribeHolders.get(lname);
				if (fcSubscribeHolder != null)
				{
					// Each call drops one reference and hands back the oldest item; the holder
					// stays in the map, even at zero, until fcUnSubscribeAll runs.
					fcSubscribeHolder.refCount--;
					
					if (fcSubscribeHolder.items.size() > 0)
						mediaCasterStreamItem = fcSubscribeHolder.items.remove(0);
				}
				
			}
		}
		
		if (mediaCasterStreamItem != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock locker = mediaCasterStreams.getLock();
			locker.writeLock().lock();
			
			try
			{
				// Released outside fcSubscribeLock, under the caster map's write lock.
				mediaCasterStreamItem.release();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith(668 / 126, "")+e.toString());
			}
			finally
			{
				locker.writeLock().unlock();
			}
		}
	}

	
	// stream cache keyed by stream id
	public Map<Long, IMediaStream> getStreamCache()
	{
		// Returns the live map keyed by stream id.
		return streamCache;
	}
	
	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}
	
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}	
	
	public long incAndGetLastReqChunkCounter()
	{
		// The first call returns 1; setLastReqChunkCounter can reset the base.
		lastReqChunkCounter+=1;
		return lastReqChunkCounter;
	}
	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}
	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	// request rtmpt
	public Object getRequestLock()
	{
		return requestLock;
	}
	
	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		// Created on the first call; this method does not take the lock returned by
		// getRequestLock.
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		
		return requestPending;
	}
	
	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence)
	{
		this.requestRTMPTSequence = requestRTMPTSequence;
	}
	
	//wowz session

	public WOWZSession getWowzSession() {
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession) {
		this.wowzSession = wowzSession;
	}
}
