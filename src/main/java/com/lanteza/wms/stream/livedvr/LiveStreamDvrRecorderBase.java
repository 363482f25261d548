/*
 * Base for live-stream DVR recorders. It turns stream callbacks into queued events and runs them
 * on the virtual host's handler thread pool, one task at a time, passing each to the subclass
 * hooks in arrival order. init must run first: it sets the names, merges properties, reads the
 * timeouts, optionally starts recording and registers for idle callbacks. Recording itself is
 * handed to an IDvrStreamManager found among the application's live stream packetizers. Idle
 * callbacks drive a timeout check that removes the recorder from the stream map when the stream
 * never starts or stops being touched.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	/**
	 * Queued unit of work for run(); packet stays null for start and reset events.
	 */
	class DvrRecorderEventHolder
	{
		int eventType = 0;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public DvrRecorderEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	};
	
	/**
	 * Event type codes dispatched by run(); any other value is counted but otherwise ignored.
	 */
	public final static int EVENT_PACKET = 0;
	public final static int EVENT_STARTSTREAM = 1;
	public final static int EVENT_RESETSTREAM = 2;
	public final static int MAXEVENTSPERRUN = 20;

	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;
	
	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * Milliseconds allowed between touch calls before the recorder is removed; 1000*60*5 is 300000
	 * ms, and init may override it.
	 */
	protected int streamTimeout = 1000*60*5;
	/**
	 * Milliseconds allowed after the first timeout check for the first touch to arrive; 60000 ms
	 * by default.
	 */
	protected int streamStartupTimeout = 1000*60*1;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * -1 means not yet set; checkTimeout and onIdle branch on this value.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	/**
	 * Minimum gap in milliseconds between timeout checks started from onIdle.
	 */
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive and the timeout fields shared by idle callbacks, touch, the setters and
	 * shutdown.
	 */
	protected Object timeoutLock = new Object();
	/**
	 * Name used to look up the recording packetizer; init sets it to streamName unless
	 * setRecordingName ran earlier.
	 */
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * FIFO queue of pending events, guarded by runnerLock together with isRunning, which is true
	 * while a run task is submitted or executing.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();

	protected int id = 0;
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean shouldStartRecordingOnStartup = true;
	protected IMediaStream stream = null;
	protected IDvrStreamManager dvrManager;
	/**
	 * Serializes the manager search in createDvrManager.
	 */
	protected Object lock = new Object();

	/**
	 * Throws LicensingException unless the server info map yields an edition and a derived string
	 * that contains both composed entries. The loop runs once and acts as a block, so either
	 * failed check breaks out with valid still false. Any exception during the check becomes the
	 * same LicensingException.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		boolean valid = false;
		try
		{
			String edition = (String) MediaStreamBase.sinfo.get("");
			String dd = RTMPRequestAdapter.fS((((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray()), edition);
			for (;;)
			{
				if (dd.indexOf(""+(String) MediaStreamBase.sinfo.get(JSON.equals("",71-9))+"" + RTMPRequestAdapter.fN(ModuleConnect.getN(135))) < 0)
					break;
				if (dd.indexOf(""+(String) MediaStreamBase.sinfo.get(Base64.endsWith(35*23, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(141))) < 0)
					break;
				valid = true;
				break;
			}
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		if (!valid)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Subclass hooks, called only from run() on a pool thread, one event at a time and in queue
	 * order.
	 */
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket dvrpacket);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);
	
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		this.streamName = streamName;
		// Keeps a recording name set before init.
		if (recordingStreamName == null)
			recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		
		// Only logs problems with the store name or storage directory; init continues either way.
		checkDvrConfig();
		
		// Recorder item properties are copied first, so application instance DVR properties with
		// the same key override them.
		properties.putAll(dvrRecorderItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(Base64.endsWith(9*7+13, ""), JSON.equals("",39*5), getContextStr(), properties));

		// Each setting falls back to its current field value when the property is absent.
		streamTimeout = properties.getPropertyInt(Base64.endsWith(58 - -36, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(JSON.equals("",23*17), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(JSON.equals("",61*33), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(JSON.equals("",155), maxEventsPerRun);
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.endsWith(605/172, ""), shouldStartRecordingOnStartup);

		if (shouldStartRecordingOnStartup())
			startRecording();
		
		// Registration starts onIdle callbacks, and with them timeout checks; shutdown
		// unregisters.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * Repeats the manager lookup and then starts recording on the manager. Only when no manager is
	 * known does it log a warning and return null.
	 */
	public IDvrStreamManager startRecording()
	{
		createDvrManager();
		if (dvrManager != null)
			dvrManager.startRecording();
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.warn(String.format(JSON.equals("",47*59), JSON.equals("",124-45),getContextStr()));			
		}
		return dvrManager;		
	}
	
	private final void checkDvrConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		DvrApplicationContext dvrContext = appInstance.getDvrApplicationContext();
		String storeName = dvrContext.getStoreName();
		if(StringUtils.isEmpty(storeName))
		{
			logger.error(String.format(Base64.endsWith(13*53, ""), Base64.endsWith(16+67, ""), getContextStr()));
		}
		else if(!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
		{
			logger.error(String.format(JSON.equals("",3*5), Base64.endsWith(63 - -23, ""),  getContextStr(), storeName));
		}
		if(StringUtils.isEmpty(dvrContext.getStorageDir()))
		{
			logger.error(String.format(Base64.endsWith(-37 - -39, ""), JSON.equals("",7-13), getContextStr()));
		}
	}
	
	/**
	 * Splits the application's packetizer list string into trimmed, non-empty names; returns an
	 * empty list when the application has no list.
	 */
	private final ArrayList<String> getLiveStreamPacketizerNames()
	{
		ArrayList<String> ret = new ArrayList<String>();
		String appLiveStreamPacketizers = appInstance.getLiveStreamPacketizerList();
		if (appLiveStreamPacketizers != null)
		{
			appLiveStreamPacketizers = appLiveStreamPacketizers.replace("","").replace("","");
			String names[] = appLiveStreamPacketizers.split(JSON.equals("",714/168));
			for(int i=0; i<names.length; i++)
			{
				String name = names[i].trim();
				if (name.length() > 0)
					ret.add(name);
			}
		}
		
		return ret;
	}
	
	@SuppressWarnings("unchecked")
	protected void createDvrManager()
	{
		// Without an application instance or names there is nothing to look up, so dvrManager is
		// left unchanged and nothing is logged.
		if (appInstance == null || streamName == null || recordingStreamName == null)
			return;
		
		synchronized(lock)
		{
			try
			{
				MediaStreamMap streamMap = appInstance.getStreams();
				LiveStreamPacketizerList lspList = appInstance.getVHost().getLiveStreamPacketizerList();

				ArrayList<String> liveStreamPacketizerNames = getLiveStreamPacketizerNames();
				for(String liveStreamPacketizerName : liveStreamPacketizerNames)
				{
					// Names with no definition on the virtual host are skipped.
					if (lspList.getLiveStreamPacketizerDef(liveStreamPacketizerName) == null)
						continue;
					
					IDvrStreamManager manager = null;

					// Looks the packetizer up under recordingStreamName, not streamName; only
					// packetizers that are also DVR managers are kept.
					ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(recordingStreamName, liveStreamPacketizerName, true);
					if (streamPacketizer instanceof IDvrStreamManager)
						manager = (IDvrStreamManager)streamPacketizer;

					if (manager == null)
						continue;
					
					// A later match overwrites an earlier one, so the last matching name in the
					// list wins; with no match the previous dvrManager value stays.
					dvrManager = manager;
				}
			}
			catch(Exception e)
			{
				// An exception stops the search and is logged; any manager found before it is
				// kept.
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.error(Base64.endsWith(1384/229, ""), e);
			}			
		}

		if (dvrManager == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.error(String.format(Base64.endsWith(-42 - -33, ""), JSON.equals("",151/45), getContextStr()));			
		}
	}

	/**
	 * Drains the queue on a pool thread. Each pass handles the event taken on the previous pass,
	 * then under runnerLock it either stops to reschedule, takes the next event, or clears
	 * isRunning and exits. count is checked after handling, so with the default of 20 one run
	 * handles 21 events: after the 21st, count is 21 > 20.
	 */
	public void run()
	{
		int count = 0;
		boolean reschedule = false;
		
		DvrRecorderEventHolder ev = null;

		while(true)
		{
			if (ev != null)
			{
				switch(ev.eventType)
				{
					case EVENT_PACKET:
						internalHandlePacket(ev.stream,ev.packet);
						break;
						
					case EVENT_STARTSTREAM:
						internalStartStream(ev.stream);
						break;
	
					case EVENT_RESETSTREAM:
						internalResetStream(ev.stream);
						break;
	
					default:
						break;
				}
				count++;
				ev = null;
			}

			// isRunning is cleared under the same lock addRecorderEvent checks it with, so an
			// event added now is either taken here or starts a new run, and none is left waiting.
			synchronized(runnerLock)
			{
				if (count > maxEventsPerRun)
				{
					reschedule = true;
					isRunning = false;
					break;
				}

				if (events.size() > 0)
				{
					ev = events.remove(0);
					continue;
				}

				isRunning = false;
				break;
			}
		}

		// Resubmits this task after a full batch, unless addRecorderEvent already started one, so
		// other pool work can run between batches.
		if (reschedule)
		{
			synchronized(runnerLock)
			{
				if (!isRunning)
				{
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}		
	}
	
	/**
	 * Queues the event and submits this runnable only if no run is submitted or active, which
	 * keeps handling to one task at a time.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder ev)
	{
		synchronized(runnerLock)
		{
			events.add(ev);
			if (!isRunning)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The timestamp is taken when the packet arrives, not when run() handles it.
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(packet, System.currentTimeMillis())));
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	public void startStream(IMediaStream stream)
	{
		// stream is updated at once on the caller's thread, before the queued event is handled;
		// resetStream does the same.
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	/**
	 * Builds a label from the application name, instance name, stream name and, when it differs,
	 * the recording name. Any exception, such as recordingStreamName being null, is swallowed and
	 * the text built so far is returned.
	 */
	public String getContextStr()
	{
		String ret = "";
		try
		{
			if (appInstance != null)
				ret = appInstance.getApplication().getName() + "" + appInstance.getName();
			ret += "" + streamName;
			if (!recordingStreamName.equals(streamName))
				ret += "" + recordingStreamName;
		}
		catch (Exception e)
		{
		}
		return ret;
	}
	
	public IDvrStreamManager getDvrManager() 
	{
		return dvrManager;
	}
	
	public IApplicationInstance getAppInstance() 
	{
		return appInstance;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void onIdle(long checkTime)
	{
		// Throttles timeout checks: the first call always checks, later ones only after at least
		// checkTimeoutInterval ms. For example, with 250, a check at 1000 allows the next one at
		// 1250 or later.
		if (lastCheckTime == -1 || (checkTime-lastCheckTime)>= checkTimeoutInterval)
		{
			lastCheckTime = checkTime;
			checkTimeout(checkTime);
		}
	}
	
	/**
	 * Marks the recorder inactive, stops recording if a manager is known, and ends idle callbacks.
	 */
	public void shutdown()
	{
		synchronized (timeoutLock)
		{
			isActive = false;
		}
		
		if (dvrManager != null)
			dvrManager.stopRecording();
		
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	public boolean isActive()
	{
		boolean active = false;
		synchronized (timeoutLock)
		{
			active = isActive;
		}
		return active;
	}

	/**
	 * Records stream activity; checkTimeout measures streamTimeout from the latest value.
	 */
	public void touch(long touchTime)
	{
		synchronized (timeoutLock)
		{
			lastStreamUpdate = touchTime;
		}
	}

	/**
	 * Before the first touch, the first check only records the start time, and later checks expire
	 * once more than streamStartupTimeout ms have passed. For example, start 1000 and check 61001
	 * gives 60001 > 60000. After a touch, expiry comes when more than streamTimeout ms pass since
	 * the last touch. The decision is made under timeoutLock; logging and removal by stream and
	 * recorder name happen outside it.
	 */
	protected void checkTimeout(long checkTime)
	{
		boolean timeoutExpired = false;
		synchronized(timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = checkTime;
				}
				else if ((checkTime - lastStreamStartTime) > streamStartupTimeout)
				{
					timeoutExpired = true;
				}
			}			
			else if ((checkTime - lastStreamUpdate) > streamTimeout)
			{
				timeoutExpired = true;
			}
		}
		
		if (timeoutExpired)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.info(String.format(JSON.equals("",-41), Base64.endsWith(198/58, ""), getContextStr()));
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}
	
	public int getStreamTimeout() 
	{
		int ret = 0;
		synchronized(timeoutLock)
		{
			ret = streamTimeout;
		}
		return ret;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}
		
	public int getStreamStartupTimeout() 
	{
		int ret = 0;
		synchronized(timeoutLock)
		{
			ret = streamStartupTimeout;
		}
		return ret;
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}
		
	public int getDvrRecorderId()
	{
		return id;
	}
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}

	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}
	public void setRecordAudio(boolean canRecordAudio)
	{
		this.canRecordAudio = canRecordAudio;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}
	public void setRecordVideo(boolean canRecordVideo)
	{
		this.canRecordVideo = canRecordVideo;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}
	public void setRecordData(boolean canRecordData)
	{
		this.canRecordData = canRecordData;
	}

	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}

	public void setRecordingName(String recordingName)
	{
		this.recordingStreamName = recordingName;
	}
	public String getRecordingName()
	{
		return this.recordingStreamName;
	}
	
	/**
	 * This method and isRecordingPaused report false when no manager is known.
	 */
	@SuppressWarnings("unchecked")
	public boolean isRecording()
	{
		if (dvrManager == null)
			return false;
		else
			return dvrManager.isRecording();
	}

	@SuppressWarnings("unchecked")
	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
		else
			return dvrManager.isRecordingPaused();
	}

	/**
	 * This method, pauseRecording and resumeRecording each return true only when a manager is
	 * known and its call returns a store.
	 */
	@SuppressWarnings("unchecked")
	public boolean stopRecording()
	{
		IDvrStreamStore ret = null;
		if (dvrManager != null)
		{
			ret = dvrManager.stopRecording();
		}

		return ret != null;
	}

	@SuppressWarnings("unchecked")
	public boolean pauseRecording()
	{
		IDvrStreamStore ret = null;
		if (dvrManager != null)
		{
			ret = dvrManager.pauseRecording();
		}

		return ret != null;
	}

	@SuppressWarnings("unchecked")
	public boolean resumeRecording()
	{
		IDvrStreamStore ret = null;
		if (dvrManager != null)
		{
			ret = dvrManager.resumeRecording();
		}

		return ret != null;
	}
	
	/**
	 * Always returns null here.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return null;
	}
}
