/*
 * Queues packet, start-stream and reset-stream events and drains them on the virtual host's
 * handler thread pool, passing each one to abstract internal handlers that subclasses implement.
 * addPacketizerEvent appends under runnerLock and submits run() only when no drain is active, so
 * only one drain runs at a time, and run() resubmits itself after a batch of events. Separately,
 * init registers the instance as an idle client. onIdle then calls checkTimeout at intervals, and
 * checkTimeout removes this packetizer from the application's streams once touch() has gone quiet
 * too long. init must run before any event is added, because it sets appInstance.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
    public static final int MAXEVENTSPERRUN = 20;	

    protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
    protected IApplicationInstance appInstance = null;
	/**
	 * Defaults to 12000 ms; init may replace it from properties.
	 */
	protected int streamTimeout = 6000 * 2;
	/**
	 * Computed from the default streamTimeout when the object is built, so it stays 24000 ms even
	 * if init reads a different streamTimeout, unless its own property is set.
	 */
	protected int streamStartupTimeout = streamTimeout * 2;
	protected int maxEventsPerRun=MAXEVENTSPERRUN;
	/**
	 * Stays -1 until the first touch(); while it is -1, checkTimeout measures against
	 * streamStartupTimeout instead.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	/**
	 * FIFO queue guarded by runnerLock; only run() removes entries.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	/**
	 * True from the moment a drain is submitted until run() finds the queue empty; guarded by
	 * runnerLock.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = -1;
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	/**
	 * A value of zero or less removes the queue cap in addPacketizerEvent.
	 */
	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	/**
	 * inProcessEvent, eventProcessCount and lastEventProcessTC are only reported in the queue-full
	 * warning.
	 */
	protected boolean inProcessEvent = false;
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);

    public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
    {
    	this.streamName = streamName;
    	this.packetizerName = packetizerName;
    	this.appInstance = appInstance;
    	this.liveStreamPacketizerItem = liveStreamPacketizerItem;
    	
    	isRepeater = liveStreamPacketizerItem.isRepeater();
    	
    	// set properties
    	properties.putAll(liveStreamPacketizerItem.getProperties());
    	properties.putAll(appInstance.getLiveStreamPacketizerProperties());
 
		// Each of these five settings falls back to its current field value when its property is
		// absent.
		streamTimeout = properties.getPropertyInt(Base64.endsWith(-35 - 15, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(JSON.equals("", 98 - 77), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(JSON.equals("", 59 * 21), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(JSON.equals("", 123 - 34), maxEventsPerRun);
		maxEventCount = properties.getPropertyInt(Base64.endsWith(8 - 2, ""), maxEventCount);
		
    	// After this, the idle workers call onIdle; shutdown undoes the registration.
    	this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
    }
    
    public void run()
	{
		PacketizerEventHolder event = null;
		int processEventCount = 0;
		boolean hitMaxEvents = false;
		
		while(true)
		{
			// event is null on the first pass, so each call starts by fetching from the queue.
			if (event != null)
			{
				inProcessEvent = true;
				eventProcessCount++;
				// An exception is logged and the loop moves to the next event, so one failing
				// event does not stall the queue.
				try
				{
					switch(event.type)
					{
					case EVENT_PACKET:
						internalHandlePacket(event.stream, event.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(event.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(event.stream);
						break;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(JSON.equals("", -40 - 23)+e.toString());
				}
				inProcessEvent = false;
				processEventCount++;
			}

			long tc = System.currentTimeMillis();
			
			synchronized(runnerLock)
			{
				// Clearing isRunning while still holding runnerLock means a concurrent add either
				// has its event picked up here or submits a fresh run.
				if (events.size() > 0)
				{
					// The check uses <=, so one call processes maxEventsPerRun + 1 events: with
					// 20, counts 0 through 20 pass, giving 21 events before the count of 21 stops
					// the loop.
					if (processEventCount <= maxEventsPerRun)
					{
						lastEventProcessTC = tc;
						event = events.remove(0);
						continue;
					}
					// isRunning stays true here, so adders will not submit a second drain while
					// this one resubmits itself below.
					hitMaxEvents = true;
				}
				else
					isRunning = false;
			}
			
			// reschedule so other work gets a turn after maxEventsPerRun events
			if (hitMaxEvents)
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			return;
		}
	}
    
    /**
     * Enqueues under runnerLock but submits run() and logs outside the lock, so no lock is held
     * while calling into the thread pool or the logger.
     */
    protected void addPacketizerEvent(PacketizerEventHolder event)
    {
    	boolean startThread = false;
    	boolean warnMaxEvents = false;
    	int eventCount = 0;
    	synchronized(runnerLock)
		{
    		eventCount = events.size();
    		// The size is checked before adding, so the queue can hold maxEventCount + 1 events:
    		// with 10000, an add at size 10000 succeeds, and at size 10001 it is dropped.
    		if (maxEventCount <= 0 || eventCount <= maxEventCount)
    		{
    			events.add(event);
    			// A successful add resets the drop counter, so the warning throttle below restarts
    			// with each new run of drops.
    			maxEventCountErrors = 0;
    		}
    		else
    			warnMaxEvents = true;
    		
			if (!isRunning)
			{
				isRunning = true;
				startThread = true;
			}
		}
    	
    	if (startThread)
    		appInstance.getVHost().getHandlerThreadPool().execute(this);
    	
    	if (warnMaxEvents)
    	{
    		// Logs the first drop of a run and then every 250th consecutive drop (counts 0, 250,
    		// 500 and so on).
    		if (maxEventCountErrors%250 == 0)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(
						Base64.endsWith(85 - 65, "")+maxEventCountErrors+JSON.equals("", 1371 / 215)+eventCount+JSON.equals("", -14 - 58)+lastEventProcessTC+JSON.equals("", -7 + 58)+eventProcessCount+Base64.endsWith(69 + 118, "")+inProcessEvent);
    		maxEventCountErrors++;
    	}
    }
    
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
    	addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, packet));
	}
	
	/**
	 * The swap is atomic, so of two callers only one receives any given previous stream.
	 */
	public IMediaStream getAndSetStartStream(IMediaStream newVal)
	{
		return startStream.getAndSet(newVal);
	}
	
	public void startStream(IMediaStream stream)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}
    
	public void resetStream(IMediaStream stream)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}

	public IApplicationInstance getApplicationInstance()
    {
    	return appInstance;
    }

	/**
	 * Without an application instance, this is just the stream name or ""; with one, the
	 * application name, instance name and stream name are joined, and a null stream name appears
	 * as "null".
	 */
	public String getContextStr()
    {
		String ret = streamName == null ? "" : streamName;
		if (appInstance != null)
			ret = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
    	return ret;
    }
    
    public WMSProperties getProperties()
    {
    	return properties;
    }
    
    
	/**
	 * The first call always checks, then checks run only when at least checkTimeoutInterval ms
	 * (250 by default) have passed, which limits how often timeoutLock is taken.
	 */
	public void onIdle(long currentTimeMS)
	{	
		if (lastCheckTime == -1 || ((currentTimeMS-lastCheckTime) >= checkTimeoutInterval))
		{
			lastCheckTime = currentTimeMS;
			checkTimeout(currentTimeMS);
		}
	}

	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	
	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}
	
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket amfpacket);

	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);
	
	/**
	 * tc must use the same time base as the currentTimeMS passed to onIdle, because checkTimeout
	 * subtracts one from the other.
	 */
	public void touch(long tc)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = tc;
		}
	}
	
	/**
	 * Example with the default 24000 ms startup timeout and no touch: the first check at t=1000
	 * records the start time, and a check at t=25001 times out because 24001 > 24000. After a
	 * touch, the stream times out once more than streamTimeout ms pass without another touch.
	 */
	protected void checkTimeout(long currentTimeMS)
	{
		boolean doTimeout = false;
		
		// Repeater and repeater-edge packetizers are never removed by this check.
		if (isRepeater)
			return;
		
		if (isRepeaterEdge)
			return;
		
		synchronized(timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = currentTimeMS;
				else
				{
					if (currentTimeMS - lastStreamStartTime > streamStartupTimeout)
						doTimeout = true;
				}
			}
			else if (currentTimeMS - lastStreamUpdate > streamTimeout)
			{
				doTimeout = true;
			}
		}

		// Removal happens outside timeoutLock.
		if (doTimeout)
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}

	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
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
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}
	
	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	/**
	 * The repeater hooks default to no-ops, and the last-sequence hook returns -1, for subclasses
	 * that do not override them.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> items, long lastSeqNumber) 
	{
 
	}

	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> items, long lastSeqNumber) 
	{
	}
	
	public long getRepeaterLastSeqence()
	{
		return -1L;
	}
	
	public int getLiveStreamPacketizerId()
	{
		return id;
	}
	
	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}
	
	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}
	
	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}
	
	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean packetizeAudio)
	{
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean packetizeVideo)
	{
		this.packetizeVideo = packetizeVideo;
	}

	public boolean isPacketizeData()
	{
		return packetizeData;
	}

	public void setPacketizeData(boolean packetizeData)
	{
		this.packetizeData = packetizeData;
	}
	
	public int getMaxEventCount()
	{
		return maxEventCount;
	}
	
	public void setMaxEventCount(int maxEventCount)
	{
		this.maxEventCount = maxEventCount;
	}


	/**
	 * One queued event; packet is left null for start and reset events.
	 */
	class PacketizerEventHolder
	{
		int type = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;
		
		public PacketizerEventHolder(int type, IMediaStream stream, AMFPacket packet)
		{
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}
		
		public PacketizerEventHolder(int type, IMediaStream stream)
		{
			this.type = type;
			this.stream = stream;
		}
	}
}
