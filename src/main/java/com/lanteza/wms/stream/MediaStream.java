/*
 * An abstract base for media streams that keeps one stream's state: its name and play range,
 * audio, video and data timecodes, expected and received packet sizes, role flags, listeners,
 * callbacks and per-stream transcoder and DVR registries. Status replies are built as
 * ResponseFunction objects whose bodies are AMFDataObj maps. Each send method either queues them
 * on the client's ResponseFunctions when the OutputStream is null, or writes them to the stream
 * and returns the bytes written. Script data goes two ways: sendInternal broadcasts through the
 * parent MediaStreamMap at once and feeds local callbacks, while sendDirectInternal queues bytes
 * that processSendDirectMessages later turns into data packets. init must run before any method
 * that reaches the parent map or application instance.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses must supply publish and trim. Many other methods here, such as reset, the
 * start-packet hooks, packetComplete, flush and the codec-config accessors, are empty or return
 * fixed defaults, so they have effect only when a subclass overrides them.
 */
abstract public class MediaStream implements IMediaStream
{
	public static final String BASE_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT =""; 
	public static final String ID3_STREAM_EXT = ""; 
	public static final String MP4_STREAM_EXT = ""; 
	public static final String SMIL_STREAM_EXT = ""; 
	
	/**
	 * Selectors for sendControlBytes. There is no value 2, and sendControlBytes sends nothing for
	 * a value that is not one of these four.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;
	public static final String STREAM_DEFAULTNAME = "";
	
    /**
     * Numeric stream id. It is copied into every ResponseFunction and RequestFunction built here
     * through setSrc, and it forms the tail of getUniqueStreamIdStr.
     */
    protected int src = 0;
	protected String name = "";
	/**
	 * Expected byte length of the packet of each kind now being received. It is paired with
	 * audioBytes, videoBytes and dataBytes to compute how much is still missing, and it is read
	 * and written only under lock.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	
	/**
	 * Latest timecode of each kind. The two-argument setters add the value as a delta unless reset
	 * is true, and data sent through sendInternal or the direct queue is stamped with the larger
	 * of audioTC and videoTC.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	/**
	 * Content type for the next data packet. processSendDirectMessages switches it to
	 * CONTENTTYPE_DATA3 or CONTENTTYPE_DATA0 per message.
	 */
	protected int dataType = IVHost.CONTENTTYPE_DATA;

	/**
	 * Owning stream map, assigned only in init. setName, shutdown, getCacheName, getContextStr and
	 * the file helpers reach through it, so init must come first.
	 */
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	/**
	 * Role flags. isRecord, isAppend and isPlay are read and written under lock through their
	 * accessors; isPlay also decides whether setName and shutdown touch the parent's name
	 * registry.
	 */
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	/**
	 * Play range stored by setName. The single-argument setName overloads pass -2 for the start
	 * and -1 for the length.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	/**
	 * Stream extension. setName overwrites it with the srcPath argument.
	 */
	protected String ext = Base64.endsWith(45 * 5, "");
	/**
	 * The reset argument last passed to setName.
	 */
	protected int playTransition = 0;
	/**
	 * Whether playback is running. It defaults to true and is separate from isPlay, which marks
	 * the stream's role.
	 */
	protected boolean isPlaying = true;
	protected boolean isOpen = false;
	protected int bufferTime = 0;
	/**
	 * Delegate that receives forwarded calls for buffer time, naming, repeating, close, length,
	 * size and logging when it is non-null. shutdown clears it.
	 */
	protected IMediaStreamPlay player = null;
	/**
	 * Filled by init from the props argument and then from the application instance's stream
	 * properties.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = Base64.endsWith(120 + 37, "");
	/**
	 * Fast-play settings. A null value means fast play is off, and buildFastPlayObj then reports
	 * it as disabled.
	 */
	protected FastPlaySettings fastPlaySettings = null;
	
	/**
	 * Receive flags and receiveVideoFPS are guarded by this object's own monitor, not by lock.
	 */
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	
	/**
	 * Raw map from a method name to an IMediaStreamCallback. It is not synchronized, and a second
	 * registration under the same name replaces the first.
	 */
	protected Map callbacks = new HashMap();
	
	/**
	 * Action listeners for all three notify interfaces share this set. A listener added twice is
	 * kept once, and the order of notification is unspecified.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();

	// perf monitoring
    protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Running count of bytes received toward the current packet of each kind. It returns to 0 only
	 * when it exactly equals the matching size field.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	
	/**
	 * Query string from setName or setQueryStr. updateLoggingValues calls length() on it, so it
	 * must stay non-null.
	 */
	protected String queryStr = "";
	
	/**
	 * Timer read by updateLoggingDuration, which converts its milliseconds to seconds.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;

	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	
	/**
	 * Header size held for other components; nothing in this class reads it.
	 */
	protected int headerSize = 0;
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;

	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	/**
	 * Lazily created queue of direct messages, guarded by sendDirectLock. A null value means
	 * nothing is queued, because processSendDirectMessages sets it back to null after draining.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	
	protected boolean isMediaCasterPlay = true;

	protected boolean mergeOnMetadata = true;
	
	/**
	 * transcoderLock guards transcoderMap, which stays null until the first
	 * putLiveStreamTranscoder.
	 */
	protected Object transcoderLock = new Object();
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null; 
	/**
	 * dvrLock guards dvrMap, which stays null until the first putDvrRecorder.
	 */
	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;

	protected boolean isTranscodeResult = false;
	
	protected long tss = 0;
	
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	/**
	 * DVR-side player. initDvrRepeating forwards its recorder and repeater names to it when it is
	 * non-null.
	 */
	protected IMediaStreamPlay dvrPlayer = null;
	
	/**
	 * Monitor for name, the size and timecode fields, the byte counters and the role flags. It is
	 * reentrant, so getAudioMissing can call getAudioSize while already holding it.
	 */
	protected Object lock = new Object();
	
    public MediaStream()
    {
    }

	/**
	 * Props are cloned into properties first, then the application instance's stream properties
	 * when the parent has an instance. The parent and src are stored before anything reads them.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties props)
	{
		this.parent = parent;
		this.src = src;
		WMSProperties.cloneProperties(props, properties);
		
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), properties);
		
		// The append flag is read from the merged properties under a fixed key, and the current
		// value (false unless already set) is the default.
		isAppend = properties.getPropertyBoolean(JSON.equals("", 59 * 27), isAppend);
	}    
	
	/**
	 * Empty hook that close calls last, after the player has been closed.
	 */
	protected void reset()
	{
	}
	
    public int getBufferTime()
    {
		return bufferTime;
	}

    /**
     * Stores the new buffer time and forwards it to the player when one is attached. A player set
     * later does not receive it here.
     */
    public void setBufferTime(int timeMS)
    {
    	int oldTime = bufferTime;
		this.bufferTime = timeMS;

		if (player != null)
			player.setBufferTime(timeMS);
	}

    public boolean isPlaying()
    {
		return isPlaying;
	}

    public void setIsPlaying(boolean isPlaying)
    {
    	this.isPlaying = isPlaying;
    }
    
    /**
     * Size getters and setters synchronize on lock so that size and byte-counter updates from
     * different threads see each other.
     */
    public int getAudioSize() 
    {
    	synchronized(lock)
    	{
    		return audioSize; 
    	}
    }

    public int getVideoSize()
    { 
    	synchronized(lock)
    	{
    		return videoSize; 
    	}
    }

    public int getDataSize()
    { 
    	synchronized(lock)
    	{
    		return dataSize; 
    	}
    }

    /**
     * Empty hook. processSendDirectMessages calls startDataPacket after setting type, timecode and
     * size and before adding the bytes.
     */
    public void startAudioPacket()
    {
    	
    }

    public void startVideoPacket()
    {
    	
    }

    public void startDataPacket()
    {
    	
    }
    
    public void setAudioSize(int audioSize)
    {
    	synchronized(lock)
    	{
    		this.audioSize = audioSize;
    	}
    }

    public void setVideoSize(int videoSize)
    {
    	synchronized(lock)
    	{
    		this.videoSize = videoSize;
    	}
    }

    public void setDataSize(int dataSize)
    {
    	synchronized(lock)
    	{
    		this.dataSize = dataSize;
    	}
    }

    public int getSrc() 
    {
    	return src; 
    }

	public void setSrc(int value)
	{
    	this.src = value;
	}

    public String getName()
    {
    	synchronized(lock)
    	{
    		return name;
    	}
    }

    /**
     * Delegates to the full setName with a null tcUrl, a fixed srcPath, an empty query string,
     * start -2, length -1 and reset 1.
     */
    public void setName(String name)
    {
    	setName(name, null, Base64.endsWith(75 + 119, ""), "", -2, -1, 1);
    }

    /**
     * Same as the single-argument form, but uses the caller's srcPath.
     */
    public void setName(String name, String srcPath)
    {
    	setName(name, null, srcPath, "", -2, -1, 1);
    }

    /**
     * Changes only the name, without registering it with the parent map or telling the player.
     */
    public void setJustName(String name)
    {
    	synchronized(lock)
    	{
    		this.name = name;
    	}
    }

    /**
     * Only forwards to the player when there is one. The stream's own name, range and query stay
     * as they were.
     */
    public void switchName(String name, String tcUrl, String srcPath, String queryStr, double aStart, double aLen, int reset)
    {
    	if (player != null)
    		player.switchName(name, tcUrl, srcPath, queryStr, aStart, aLen, reset);
    }

    /**
     * Only forwards to the player when there is one. Nothing local changes.
     */
    public void stopName(String name, String tcUrl, String srcPath, String queryStr, double aStart, double aLen, int reset)
    {
    	if (player != null)
    		player.stopName(name, tcUrl, srcPath, queryStr, aStart, aLen, reset);
    }

    /**
     * For a stream that is not a play stream, the new name is registered with the parent map
     * before the local name field changes. The fields are then updated together under lock, and
     * the player is told last, outside the lock.
     */
    public void setName(String name, String tcUrl, String srcPath, String queryStr, double inStart, double inLen, int reset)
    {
    	if (!isPlay)
    	{
    		parent.setStreamName(this, name);
    	}

    	synchronized(lock)
    	{
    		this.name = name;
    		ext = srcPath;
    		playStart = inStart;
    		playLen = inLen;
    		playTransition = reset;
			this.queryStr = queryStr;
    	}
    	
    	if(player != null)
    	{
    		player.setName(name, tcUrl, srcPath, queryStr, inStart, inLen, reset);
    	}
    }

    /**
     * Tear-down order: remove this stream from the application's play-by-name registry, shut down
     * and drop the player, then, for non-play streams, clear the name from the parent map. The
     * name cleared is the one current at that moment.
     */
    public void shutdown()
	{
    	if (parent != null)
    	{
	    	IApplicationInstance appInstance = parent.getAppInstance();
	    	if(appInstance != null)
	    	{
	    		appInstance.removePlayStreamByName(this);
	    	}
    	}

		if (player != null)
		{
    		player.shutdown();
		}
    	
    	// The player reference is dropped even when it was already null, so later forwarding calls
    	// become no-ops.
    	player = null;
    	
    	if (!isPlay)
    	{
    		parent.clearStreamName(name, this);
    	}
	}
    
    public long getAudioTC()
    { 
    	synchronized(lock)
    	{
    		return audioTC; 
    	}
	}

    public void setAudioTC(long audioTC) 
    { 
    	synchronized(lock)
    	{    		
    		this.audioTC = audioTC; 
    	}
	}

    /**
     * With reset true the value replaces audioTC; otherwise it is added. For example, audioTC 1000
     * with setAudioTC(40, false) gives 1040, and setAudioTC(40, true) gives 40.
     */
    public void setAudioTC(long audioTC, boolean reset)
	{
    	synchronized(lock)
    	{    		
    		this.audioTC = (reset ? audioTC : this.audioTC + audioTC);
    	}
	}

    public int getDataType() 
	{
		return dataType;
	}

    public void setDataType(int dataType) 
    { 
    	this.dataType = dataType; 
    }
    
    public long getDataTC()
    { 
    	synchronized(lock)
    	{    		
    		return dataTC; 
    	}
    }

    /**
     * Same replace-or-add rule as setAudioTC. processSendDirectMessages uses reset true to stamp
     * each direct message.
     */
    public void setDataTC(long dataTC, boolean reset) 
    { 
    	synchronized(lock)
    	{        	
    		this.dataTC = (reset ? dataTC : this.dataTC + dataTC); 
    	}
    }

    public void setDataTC(long dataTC) 
    { 
    	synchronized(lock)
    	{    		
    		this.dataTC = dataTC; 
    	}
    }
    
    public long getVideoTC()
    { 
    	synchronized(lock)
    	{    		
    		return videoTC; 
    	}
    }

    /**
     * Same replace-or-add rule as setAudioTC, applied to the video timecode.
     */
    public void setVideoTC(long videoTC, boolean reset)
    { 
    	synchronized(lock)
    	{
    		this.videoTC = (reset ? videoTC : this.videoTC + videoTC); 
    	}
	}
    
    public void setVideoTC(long videoTC) 
    { 
    	synchronized(lock)
    	{    		
    		this.videoTC = videoTC; 
    	}
	}

    public boolean isRecord()
    { 
    	synchronized(lock)
    	{    		
    		return isRecord; 
    	}
    }
    
    
    public void setRecord(boolean record)
    {
    	synchronized(lock)
    	{
    		isRecord = record;
    	}
    }

    public boolean isPlay()
    { 
    	synchronized(lock)
    	{    		
    		return isPlay; 
    	}
    }
    
    public void setPlay(boolean play)
    {
    	synchronized(lock)
    	{
    		isPlay = play;
    	}
    }

    /**
     * Always reports idle in this base class.
     */
    public boolean idle()
    {
    	return true;
    }

    public IClient getClient() 
    { 
    	return client; 
    }
 
    /**
     * Returns -1 when no client is attached; otherwise returns the client's id.
     */
    public int getClientId()
    {
    	int ret = -1;
    	IClient client = getClient();
    	if(client != null)
    		ret = client.getClientId();
    	
    	return ret;
    }

    public void setClient(IClient client)
    {
    	this.client = client; 
    }
    
    public MediaStreamMap getStreams() 
    { 
    	return parent; 
    }
    
    public void packetComplete()
    {
    	
	}
    
    /**
     * Queues the reset status on the client instead of writing it.
     */
    public int sendPlayReset(String streamName) 
    {
    	return sendPlayReset(null, streamName);
    }

    /**
     * Needs a client, since its response list and id are read first. The single status body holds
     * two fixed fields, a description containing the stream name, and the client id as a double.
     * When os is null the message is queued and 0 is returned; otherwise it is written with the
     * flag true and the client's chunk size.
     */
    public int sendPlayReset(OutputStream os, String streamName) 
    {
    	int totalSize = 0;
    	IApplicationInstance appInstance = null;
    	WMSProperties responseProperties = null;
    	ResponseFunctions responseFunctions = getClient().getRespFunctions(); //IClient
    	double clientId = (double) getClient().getClientId(); //IClient
    	ResponseFunction response = null;

        response = new ResponseFunction(this, getRespAMFDataObj());
        response.createDefaultMessage(Base64.endsWith(789 / 234, ""), 0.0);
        response.setSrc(this.src);

        AMFDataObj infoObj = new AMFDataObj();
        infoObj.put(JSON.equals("", 114 - 107), new AMFDataItem(Base64.endsWith(13 + 84, "")));
        infoObj.put(Base64.endsWith(657 / 219, ""), new AMFDataItem(Base64.endsWith(16 - 12, "")));
        infoObj.put(Base64.endsWith(7 - -18, ""), new AMFDataItem(JSON.equals("", 1161 / 245) + streamName + ""));
        infoObj.put(Base64.endsWith(3 - 6, ""), new AMFDataItem(clientId));
		
        response.addBody(infoObj);

        if (os == null)
			responseFunctions.add(response);
        else
        {
			totalSize += response.write(os, true, ((Client)client).getSendChunkSize());
        }
        
    	return totalSize;
    }

    /**
     * Returns a new empty array for either value of the flag.
     */
    public byte[] getBurstStartStop(boolean isBurstStart)
    {
    	int short3 = isBurstStart ? 32 : 31;
    	
    	return new byte[]{};
    }

    /**
     * Maps a SEND_CONTROL selector to a byte array. An unknown selector leaves the array null, so
     * nothing is sent and 0 is returned.
     */
    public int sendControlBytes(int controlType, OutputStream os)
    {
    	byte[] type3 = null;
    	int totalSize = 0;
    	
        switch (controlType)
        {	case SEND_CONTROL0:
        		type3 = new byte[]{};
        		break;
        	case SEND_CONTROL1:
        		type3 = new byte[]{};
        		break;
        	case SEND_CONTROL3:
        		type3 = new byte[]{};
        		break;
        	case SEND_CONTROL4:
        		type3 = new byte[]{};
        		break;
        }
        
        // The bytes are wrapped in a ResponseFunction built from the client. When os is null they
        // are queued on the client if there is one and 0 is returned; otherwise they are written
        // with the client's chunk size.
        if(type3 != null)
    	{
    		ResponseFunction res = new ResponseFunction(getClient());
        	res.addBytes(type3);
    		if (os == null)
    		{
    			IClient client = getClient();
    			if(client != null)
    				client.getRespFunctions().add(res);
    		}
    		else
    		{
    			totalSize = res.write(os, ((Client)client).getSendChunkSize());
    		}
    	}
        
    	return totalSize;
    }

    /**
     * Queues the not-found status instead of writing it.
     */
    public int sendStreamNotFound(String streamName)
    {
    	return sendStreamNotFound(null, streamName);
    }
    
    /**
     * Needs a client. The body has five fields, including the stream name both inside the
     * description and as a field of its own. Unlike sendPlayReset, the write call passes no
     * boolean flag.
     */
    public int sendStreamNotFound(OutputStream os, String streamName)
    {
    	int totalSize = 0;
    	IApplicationInstance appInstance = null;
    	WMSProperties responseProperties = null;
    	ResponseFunctions responseFunctions = getClient().getRespFunctions(); //IClient
    	double clientId = (double) getClient().getClientId(); //IClient
    	ResponseFunction response = null;

        response = new ResponseFunction(this, getRespAMFDataObj());
        response.createDefaultMessage(Base64.endsWith(19 * 17, ""), 0.0);
        response.setSrc(this.src);

        AMFDataObj infoObj = new AMFDataObj();
        infoObj.put(Base64.endsWith(348 / 70, ""), new AMFDataItem(Base64.endsWith(57 * 53, "")));
        infoObj.put(Base64.endsWith(25 * 25, ""), new AMFDataItem(JSON.equals("", 35 * 5)));
        infoObj.put(JSON.equals("", -23 - -27), new AMFDataItem(JSON.equals("", 6 - 22) + streamName + Base64.endsWith(111 + 37, "")));
        infoObj.put(Base64.endsWith(23 * 51, ""), new AMFDataItem(clientId));
        infoObj.put(JSON.equals("", 740 / 134), new AMFDataItem(streamName));

        response.addBody(infoObj);

        if (os == null)
        {
			responseFunctions.add(response);
        }
        else
        {
			totalSize = response.write(os, ((Client)client).getSendChunkSize());
        }
        
    	return totalSize;
    }

    public int sendPlayStop(long timecode, String streamName)
    {
    	return sendPlayStop(null, timecode, streamName);
    }

    /**
     * Control selector 1 goes out first, so its bytes count toward the total. A negative timecode
     * leaves the message's timecode unset and also passes false as the write flag; for example, -1
     * skips setTimecode and writes with false.
     */
    public int sendPlayStop(OutputStream os, long timecode, String streamName)
    {
    	int totalSize = 0;
    	IApplicationInstance appInstance = null;
    	WMSProperties responseProperties = null;
    	ResponseFunctions responseFunctions = getClient().getRespFunctions(); //IClient
    	double clientId = (double) getClient().getClientId(); //IClient
    	ResponseFunction response = null;
    	
    	totalSize += sendControlBytes(SEND_CONTROL1, os);

    	response = new ResponseFunction(this, getRespAMFDataObj());
    	response.createDefaultMessage(JSON.equals("", -56 + 90), 0.0);
    	response.setSrc(this.src);
        if (timecode >= 0)
			response.setTimecode(timecode);

        AMFDataObj infoObj = new AMFDataObj();
    	infoObj.put(JSON.equals("", 75 + 86), new AMFDataItem(JSON.equals("", 685 / 122)));
    	infoObj.put(JSON.equals("", 558 / 132), new AMFDataItem(Base64.endsWith(1147 / 173, "")));
    	infoObj.put(JSON.equals("", 728 / 230), new AMFDataItem(Base64.endsWith(110 + 106, "") + streamName + ""));
    	infoObj.put(Base64.endsWith(715 / 214, ""), new AMFDataItem(clientId));
    	infoObj.put(Base64.endsWith(549 / 101, ""), new AMFDataItem(""));
    	infoObj.put(Base64.endsWith(54 + 100, ""), new AMFDataItem(streamName));
    	
    	response.addBody(infoObj);

        if (os == null)
			responseFunctions.add(response);
        else
			totalSize += response.write(os, (timecode >= 0), ((Client)client).getSendChunkSize());
        
		return totalSize;
    }
    
    /**
     * Queues everything, with no playlist status types.
     */
    public int sendPlaySeek(long offset, long timecode, String streamName)
    {
    	return sendPlaySeek(null, offset, timecode, streamName, null);
    }

    public int sendPlaySeek(OutputStream os, long offset, long timecode, String streamName)
    {
    	return sendPlaySeek(os, offset, timecode, streamName, null);
    }
    
    /**
     * Sends control selectors 1, 4 and 0 in that order. It then sends either the playlist statuses
     * for the given types or one seek status whose description embeds the offset and src, then a
     * fast-play data object, then the access status when the client gets one. When os is null the
     * return value counts only bytes from the control messages written by sendControlBytes, which
     * is 0.
     */
    public int sendPlaySeek(OutputStream os, long offset, long timecode, String streamName, List<Integer> playStatusTypes)
    {
    	int totalSize = 0;
    	IApplicationInstance appInstance = null;
    	WMSProperties responseProperties = null;
    	
    	ResponseFunctions responseFunctions = getClient().getRespFunctions(); //IClient
    	double clientId = (double) getClient().getClientId(); //IClient
        
    	ResponseFunction response = null;

        totalSize += sendControlBytes(SEND_CONTROL1, os);
        totalSize += sendControlBytes(SEND_CONTROL4, os);
        totalSize += sendControlBytes(SEND_CONTROL0, os);
        
        if(playStatusTypes != null)
        {
        	// the size of the playlist messages is not counted
        	sendPlaylistStatus(playStatusTypes, os, timecode, offset);
        }
        else
        {
	        response = new ResponseFunction(this, getRespAMFDataObj());
	        response.createDefaultMessage(Base64.endsWith(72 + 78, ""), 0.0);
	        response.setSrc(this.src);
	        response.setTimecode(timecode);
	
	        AMFDataObj infoObj = new AMFDataObj();
	        infoObj.put(Base64.endsWith(890 / 180, ""), new AMFDataItem(JSON.equals("", 25 * 13)));
	        infoObj.put(JSON.equals("", 4 + 40), new AMFDataItem(Base64.endsWith(-18 - 53, "")));
	        infoObj.put(JSON.equals("", 1377 / 231), new AMFDataItem(Base64.endsWith(727 / 109, "") + offset + JSON.equals("", -8 + 25) + src + JSON.equals("", 118 - 81)));
	        infoObj.put(Base64.endsWith(-48 - 14, ""), new AMFDataItem(streamName));
	
	        infoObj.put(Base64.endsWith(57 - -37, ""), new AMFDataItem(clientId));
	
	        response.addBody(infoObj);
	
	        if (os == null)
				responseFunctions.add(response);
	        else
				totalSize += response.write(os, true, ((Client)client).getSendChunkSize());
        }
        
        // The fast-play message follows the seek or playlist status in both branches, and it
        // carries no timecode.
        response = new ResponseFunction(this, getRespAMFDataObj());
        response.createDefaultMessage(JSON.equals("", 5 * 51), 0.0);
        response.setSrc(this.src);
        
        response.addBody(buildFastPlayObj(streamName));

        if (os == null)
			responseFunctions.add(response);
        else
			totalSize += response.write(os, ((Client)client).getSendChunkSize());
        
        // Skipped when buildAccessStatusFunction returns null, which happens for clients that do
        // not report the checked version.
        ResponseFunction response2 = buildAccessStatusFunction();

        if (response2 != null)
		{
			if (os == null)
				responseFunctions.add(response2);
			else
				totalSize += response2.write(os, ((Client)client).getSendChunkSize());
		}

        return totalSize;
    }
    
    /**
     * Passes first as false, so control selectors 4 and 0 are sent, not 1.
     */
    public int sendPlayStart(String streamName, long timecode)
    {
    	return sendPlayStart(null, streamName, false, timecode, null);
    }
    
    /**
     * Makes exactly the same call as sendPlayStart(streamName, timecode).
     */
    public int sendPlaySwitch(String streamName, long timecode)
    {
    	return sendPlayStart(null, streamName, false, timecode, null);
    }

    public int sendPlaySwitch(OutputStream os, String streamName, boolean first, long timecode)
    {
    	return sendPlayStart(os, streamName, first, timecode, null);
    }

    public int sendPlayStart(OutputStream os, String streamName, boolean first, long timecode)
    {
    	return sendPlayStart(os, streamName, first, timecode, null);
    }

    public int sendPlayStart(OutputStream os, String streamName, boolean first, long timecode, List<Integer> playStatusTypes)
    {
    	return sendPlayStart(os, streamName, first, false, timecode, playStatusTypes);
    }

    /**
     * Control selectors depend on the flags. With first true and liveStream false, 1 and 4 are
     * sent; with first false and liveStream true, only 0 is sent; with both false, 4 and then 0
     * are sent. Playlist statuses, if requested, use the timecode as both timecode and offset. The
     * fast-play object and access status follow.
     */
    public int sendPlayStart(OutputStream os, String streamName, boolean first, boolean liveStream, long timecode, List<Integer> playStatusTypes)
    {
    	int totalSize = 0;

    	IApplicationInstance appInstance = null;
    	WMSProperties responseProperties = null;
    	ResponseFunctions responseFunctions = getClient().getRespFunctions(); //IClient
    	double clientId = (double) getClient().getClientId(); //IClient
        
        ResponseFunction response = null;
        
        if (first)
        	totalSize += sendControlBytes(SEND_CONTROL1, os);
        if (!liveStream)
        	totalSize += sendControlBytes(SEND_CONTROL4, os);
        if (!first)
        	totalSize += sendControlBytes(SEND_CONTROL0, os);

        if(playStatusTypes != null)
        {
        	// the size of the playlist messages is not counted
        	sendPlaylistStatus(playStatusTypes, os, timecode, timecode);
        }
        
        response = new ResponseFunction(this, getRespAMFDataObj());
        response.createDefaultMessage(JSON.equals("", 470 / 113), 0.0);
        response.setSrc(this.src);
        
        response.addBody(buildFastPlayObj(streamName));

        if (os == null)
			responseFunctions.add(response);
        else
			totalSize += response.write(os, ((Client)client).getSendChunkSize());

        ResponseFunction response2 = buildAccessStatusFunction();

        if (response2 != null)
		{
			if (os == null)
				responseFunctions.add(response2);
			else
				totalSize += response2.write(os, ((Client)client).getSendChunkSize());
		}
        
    	return totalSize;
    }

	/**
	 * A null client counts as passing the version check. When the client reports false for
	 * isFlashVersion90115, no message is built and null is returned. The body carries the
	 * audio-sample and video-sample access results, indexes 2 and 3 of getAccess, as two separate
	 * items typed as data.
	 */
	private final ResponseFunction buildAccessStatusFunction()
	{
		boolean isFlexClient = true;
		
		if(client != null)
			isFlexClient = client.isFlashVersion90115();
			
		ResponseFunction accessStatusFunction = null;
		
		if(isFlexClient)
		{
	        boolean[] stramAccess = getAccess(this.client, name);
	
	        accessStatusFunction = new ResponseFunction(this, getRespAMFDataObj());
	        accessStatusFunction.createPlayStatusMessage(Base64.endsWith(55 * 57, ""));
	        accessStatusFunction.setSrc(this.src);
	        accessStatusFunction.setType(IVHost.CONTENTTYPE_DATA);
	        
	        accessStatusFunction.addBody(new AMFDataItem(stramAccess[2]));
	        accessStatusFunction.addBody(new AMFDataItem(stramAccess[3]));
		}
		
    	return accessStatusFunction;
	}
    
    /**
     * Sends control selector 0 and a start status stamped with the timecode. It then sends the
     * fast-play object with one more field holding playlen as a string, also stamped, and finally
     * the access status. Both status writes pass the flag true.
     */
    public int sendLivePlayStart(OutputStream os, String streamName, long timecode, long playlen)
    {
    	int totalSize = 0;

    	ResponseFunctions responseFunctions = getClient().getRespFunctions(); //IClient
    	double clientId = (double) getClient().getClientId(); //IClient
        
        ResponseFunction response = null;

        totalSize += sendControlBytes(SEND_CONTROL0, os);

        response = new ResponseFunction(this, getRespAMFDataObj());
    	response.createDefaultMessage(Base64.endsWith(44 + 91, ""), 0.0);
        response.setSrc(this.src);
        response.setTimecode(timecode);

        AMFDataObj infoObj = new AMFDataObj();
    	infoObj.put(JSON.equals("", 31 * 11), new AMFDataItem(Base64.endsWith(1494 / 219, "")));
    	infoObj.put(JSON.equals("", 7 * 43), new AMFDataItem(JSON.equals("", 54 + 22)));
    	infoObj.put(JSON.equals("", 756 / 222), new AMFDataItem(Base64.endsWith(104 + 98, "") + streamName + ""));
    	infoObj.put(JSON.equals("", 57 + 94), new AMFDataItem(clientId));
    	response.addBody(infoObj);

        if (os == null)
			responseFunctions.add(response);
        else
			totalSize += response.write(os, true, ((Client)client).getSendChunkSize());
        
        response = new ResponseFunction(this, getRespAMFDataObj());
        response.createDefaultMessage(JSON.equals("", -42 - -8), 0.0);
        response.setSrc(this.src);
        
        AMFDataObj fiObj = buildFastPlayObj(streamName);
        fiObj.put(JSON.equals("", 81 + 56), new AMFDataItem(playlen + ""));
        
        response.addBody(fiObj);
        response.setTimecode(timecode);

        if (os == null)
			responseFunctions.add(response);
        else
			totalSize += response.write(os, true, ((Client)client).getSendChunkSize());
        
        ResponseFunction response2 = buildAccessStatusFunction();

        if (response2 != null)
		{
			if (os == null)
				responseFunctions.add(response2);
			else
				totalSize += response2.write(os, ((Client)client).getSendChunkSize());
		}

        return totalSize;
    }

    /**
     * No control bytes are sent. A six-field status message stamped with the timecode is followed
     * by a play-status message. That second message carries the fast-play object plus one fixed
     * extra field and is typed as data, and the access status comes last.
     */
    public int sendVODPlaySwitch(OutputStream os, String streamName, long timecode)
    {
    	int totalSize = 0;
    	
    	ResponseFunctions responseFunctions = getClient().getRespFunctions(); //IClient
    	double clientId = (double) getClient().getClientId(); //IClient
        
        ResponseFunction response = null;
        
        response = new ResponseFunction(this, getRespAMFDataObj());
    	response.createDefaultMessage(Base64.endsWith(24 - -7, ""), 0.0);
        response.setSrc(this.src);
        response.setTimecode(timecode);

        AMFDataObj obj = new AMFDataObj();
    	obj.put(JSON.equals("", 13 * 15), new AMFDataItem(JSON.equals("", 22 - 36)));
    	obj.put(JSON.equals("", 5 - 19), new AMFDataItem(JSON.equals("", -63 - 20)));
    	obj.put(JSON.equals("", 1078 / 245), new AMFDataItem(Base64.endsWith(63 * 55, "") + streamName + ""));
    	obj.put(JSON.equals("", 490 / 99), new AMFDataItem(streamName));
    	obj.put(Base64.endsWith(44 + 69, ""), new AMFDataItem(JSON.equals("", 23 + 27)));
    	obj.put(JSON.equals("", 92 + 114), new AMFDataItem(clientId));
    	response.addBody(obj);

        if (os == null)
			responseFunctions.add(response);
        else
			totalSize += response.write(os, true, ((Client)client).getSendChunkSize());

        response = new ResponseFunction(this, getRespAMFDataObj());
        response.createPlayStatusMessage(JSON.equals("", 57 - 4));
        response.setSrc(this.src);
        AMFDataObj infoObj = buildFastPlayObj(streamName);
        infoObj.put(JSON.equals("", -46 - -45), new AMFDataItem(JSON.equals("", 1091 / 237)));
        response.addBody(infoObj);
        response.setTimecode(timecode);
        response.setType(IVHost.CONTENTTYPE_DATA);

        if (os == null)
			responseFunctions.add(response);
        else
			totalSize += response.write(os, true, ((Client)client).getSendChunkSize());
        
        ResponseFunction response2 = buildAccessStatusFunction();

        if (response2 != null)
		{
			if (os == null)
				responseFunctions.add(response2);
			else
				totalSize += response2.write(os, ((Client)client).getSendChunkSize());
		}
        
        return totalSize;
    }
    
    /**
     * Same three-message shape as sendVODPlaySwitch, using different fixed strings in the status
     * and fast-play bodies.
     */
    public int sendLivePlaySwitch(OutputStream os, String streamName, long timecode)
    {
    	int totalSize = 0;

    	ResponseFunctions responseFunctions = getClient().getRespFunctions(); //IClient
    	double clientId = (double) getClient().getClientId(); //IClient
        
        ResponseFunction response = null;

        response = new ResponseFunction(this, getRespAMFDataObj());
        response.createDefaultMessage(JSON.equals("", 63 * 53), 0.0);
        response.setSrc(this.src);
        response.setTimecode(timecode);

        AMFDataObj obj = new AMFDataObj();
    	obj.put(Base64.endsWith(510 / 103, ""), new AMFDataItem(JSON.equals("", 858 / 124)));
    	obj.put(JSON.equals("", 60 - 35), new AMFDataItem(JSON.equals("", -43 - -57)));
    	obj.put(Base64.endsWith(98 + 1, ""), new AMFDataItem(JSON.equals("", 179 / 31) + streamName + ""));
    	obj.put(Base64.endsWith(17 + 64, ""), new AMFDataItem(streamName));
    	obj.put(JSON.equals("", 1317 / 222), new AMFDataItem(JSON.equals("", 29 * 49)));
    	obj.put(Base64.endsWith(7 - 50, ""), new AMFDataItem(clientId));
    	
    	response.addBody(obj);

        if (os == null)
			responseFunctions.add(response);
        else
			totalSize += response.write(os, true, ((Client)client).getSendChunkSize());
        
        response = new ResponseFunction(this, getRespAMFDataObj());
        response.createPlayStatusMessage(Base64.endsWith(84 + 97, ""));
        response.setSrc(this.src);
        AMFDataObj infoObj = buildFastPlayObj(streamName);
        infoObj.put(Base64.endsWith(39 * 31, ""), new AMFDataItem(Base64.endsWith(-44 - 51, "")));
        response.addBody(infoObj);
        response.setTimecode(timecode);
        response.setType(IVHost.CONTENTTYPE_DATA);

        if (os == null)
			responseFunctions.add(response);
        else
			totalSize += response.write(os, true, ((Client)client).getSendChunkSize());
        
        ResponseFunction response2 = buildAccessStatusFunction();

        if (response2 != null)
		{
			if (os == null)
				responseFunctions.add(response2);
			else
				totalSize += response2.write(os, ((Client)client).getSendChunkSize());
		}

        return totalSize;
    }
    
    /**
     * Sends control selector 0, then a seek status, then the fast-play object, both stamped with
     * the timecode, then the access status. totalSize is assigned here, not added to, because it
     * starts at 0.
     */
    public int sendLivePlaySeek(OutputStream os, String streamName, long timecode)
    {
    	int totalSize = 0;
    	
    	ResponseFunctions responseFunctions = getClient().getRespFunctions(); //IClient
    	double clientId = (double) getClient().getClientId(); //IClient
    	ResponseFunction response = null;

        totalSize = sendControlBytes(SEND_CONTROL0, os);

        response = new ResponseFunction(this, getRespAMFDataObj());
        response.createDefaultMessage(Base64.endsWith(1 + 31, ""), 0.0);
        response.setSrc(this.src);
        response.setTimecode(timecode);

    	// This fixed value, not the timecode argument, is embedded in the seek description
    	// together with src.
    	int timecodeInt = -1000;

        AMFDataObj infoObj = new AMFDataObj();
        infoObj.put(JSON.equals("", -3 - 31), new AMFDataItem(Base64.endsWith(47 * 61, "")));
        infoObj.put(JSON.equals("", 8 - -5), new AMFDataItem(Base64.endsWith(610 / 162, "")));
        infoObj.put(JSON.equals("", 127 - 69), new AMFDataItem(JSON.equals("", 320 / 94) + timecodeInt + Base64.endsWith(159 / 40, "") + src + Base64.endsWith(3 * 59, "")));
        infoObj.put(JSON.equals("", -72 + 108), new AMFDataItem(clientId));

        response.addBody(infoObj);

        if (os == null)
			responseFunctions.add(response);
        else
			totalSize += response.write(os, true, ((Client)client).getSendChunkSize());
        
        response = new ResponseFunction(this, getRespAMFDataObj());
        response.createDefaultMessage(JSON.equals("", 13 - -46), 0.0);
        response.setSrc(this.src);
        response.setTimecode(timecode);

        response.addBody(buildFastPlayObj(streamName));

        if (os == null)
			responseFunctions.add(response);
        else
			totalSize += response.write(os, true, ((Client)client).getSendChunkSize());

        ResponseFunction response2 = buildAccessStatusFunction();

        if (response2 != null)
		{
			if (os == null)
				responseFunctions.add(response2);
			else
				totalSize += response2.write(os, ((Client)client).getSendChunkSize());
		}

        return totalSize;
    }

    /**
     * Queues the play status on the client.
     */
    public int sendPlayStatus(long timecode, int codeId, double bytes, double duration)
    {
    	return sendPlayStatus(null, timecode, codeId, bytes, duration);
    }
    
    /**
     * Code ids 2 and 3 send control selector 1 first. The body is a play-status message typed as
     * data, and it carries the bytes and duration as doubles. Unlike most senders here, it does
     * not read the client id.
     */
    public int sendPlayStatus(OutputStream os, long timecode, int codeId, double bytes, double duration)
    {
    	int totalSize = 0;

    	ResponseFunctions responseFunctions = getClient().getRespFunctions(); //IClient

    	if(codeId == 3 || codeId == 2)
			totalSize += sendControlBytes(SEND_CONTROL1, os);
       
        ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
        response.createPlayStatusMessage(JSON.equals("", 397 / 111));
        response.setType(IVHost.CONTENTTYPE_DATA);
        response.setTimecode(timecode);
        response.setSrc(this.src);
      
		// Code ids 1, 2 and 3 each pick their own status string; any other id keeps this default.
		String playStatus = JSON.equals("", 30 - 52);
		switch(codeId)
		{
			case 1:
				playStatus = Base64.endsWith(27 * 45, "");
				break;
			case 2:
				playStatus = Base64.endsWith(33 * 45, "");
				break;
			case 3:
				playStatus = JSON.equals("", 942 / 147);
				break;
		}

        AMFDataObj playStatObj = new AMFDataObj();
        playStatObj.put(Base64.endsWith(-29 - -40, ""), new AMFDataItem(JSON.equals("", 47 * 25)));
        playStatObj.put(Base64.endsWith(6 - -28, ""), new AMFDataItem(playStatus));
        playStatObj.put(Base64.endsWith(898 / 244, ""), new AMFDataItem(bytes));
        playStatObj.put(JSON.equals("", 874 / 131), new AMFDataItem(duration));
        response.addBody(playStatObj);
        
        if (os == null)
			responseFunctions.add(response);
        else
			totalSize += response.write(os, true, ((Client)client).getSendChunkSize());
        
		return totalSize;
    }
    
    public int sendPauseNotify(long timecode, String streamName)
    {
    	return sendPauseNotify(null, timecode, streamName);
    }
    
    /**
     * Control selector 1 goes first, then a pause status with five fields, including the stream
     * name twice. The write call passes no boolean flag and sets no timecode.
     */
    public int sendPauseNotify(OutputStream os, long timecode, String streamName)
    {
    	int totalSize = 0;

    	IApplicationInstance appInstance = null;
    	WMSProperties responseProperties = null;
    	ResponseFunctions responseFunctions = getClient().getRespFunctions(); //IClient
    	double clientId = (double) getClient().getClientId(); //IClient
        
        ResponseFunction response = null;

        totalSize += sendControlBytes(SEND_CONTROL1, os);

        response = new ResponseFunction(this, getRespAMFDataObj());
        response.createDefaultMessage(JSON.equals("", 105 - 104), 0.0);
        response.setSrc(this.src);

        AMFDataObj infoObj = new AMFDataObj();
        infoObj.put(JSON.equals("", -46 - 17), new AMFDataItem(JSON.equals("", 29 - -7)));
        infoObj.put(Base64.endsWith(104 - 89, ""), new AMFDataItem(JSON.equals("", -33 - -1)));
        infoObj.put(JSON.equals("", 1177 / 232), new AMFDataItem(JSON.equals("", 75 - 62) + streamName + ""));
        infoObj.put(JSON.equals("", 17 - -53), new AMFDataItem(streamName));
        infoObj.put(JSON.equals("", 46 + 13), new AMFDataItem(clientId));
        
        response.addBody(infoObj);

        if (os == null)
			responseFunctions.add(response);
        else
			totalSize += response.write(os, ((Client)client).getSendChunkSize());
        
    	return totalSize;
    }

    public int sendUnpauseNotify(long timecode, String streamName)
    {
    	return sendUnpauseNotify(null, timecode, streamName, null);
    }
    
    public int sendUnpauseNotify(OutputStream os, long timecode, String streamName)
    {
    	return sendUnpauseNotify(os, timecode, streamName, null);
    }
    
    /**
     * Sends control selectors 4 and 0. It then sends either the playlist statuses, with the
     * timecode as their offset, or one unpause status stamped with the timecode. The fast-play
     * object and access status follow.
     */
    public int sendUnpauseNotify(OutputStream os, long timecode, String streamName, List<Integer> playStatusTypes)
    {
    	int totalSize = 0;

    	IApplicationInstance appInstance = null;
    	WMSProperties responseProperties = null;
    	ResponseFunctions responseFunctions = getClient().getRespFunctions(); //IClient
    	double clientId = (double) getClient().getClientId(); //IClient
        
        ResponseFunction response = null;
        
        totalSize += sendControlBytes(SEND_CONTROL4, os);
        totalSize += sendControlBytes(SEND_CONTROL0, os);

        if(playStatusTypes != null)
        {
        	// the size of the playlist messages is not counted
        	sendPlaylistStatus(playStatusTypes, os, timecode, timecode);
        }
        else
        {
	        response = new ResponseFunction(this, getRespAMFDataObj());
	        response.createDefaultMessage(JSON.equals("", 105 + 113), 0.0);
	        response.setSrc(this.src);
	        response.setTimecode(timecode);
	
	        AMFDataObj infoObj = new AMFDataObj();
	        infoObj.put(JSON.equals("", 313 / 81), new AMFDataItem(JSON.equals("", -53 - -31)));
	        infoObj.put(JSON.equals("", 655 / 171), new AMFDataItem(Base64.endsWith(1266 / 185, "")));
	        infoObj.put(JSON.equals("", 452 / 96), new AMFDataItem(Base64.endsWith(1165 / 223, "") + streamName + ""));
	        infoObj.put(Base64.endsWith(14 + 104, ""), new AMFDataItem(streamName));
	        infoObj.put(JSON.equals("", 199 / 66), new AMFDataItem(clientId));
	
	        response.addBody(infoObj);
	
	        if (os == null)
				responseFunctions.add(response);
	        else
				totalSize += response.write(os, true, ((Client)client).getSendChunkSize());
        }
        
        response = new ResponseFunction(this, getRespAMFDataObj());
        response.createDefaultMessage(Base64.endsWith(30 + 115, ""), 0.0);
        response.setSrc(this.src);
        response.addBody(buildFastPlayObj(streamName));

        if (os == null)
			responseFunctions.add(response);
        else
			totalSize += response.write(os, ((Client)client).getSendChunkSize());

        ResponseFunction response2 = buildAccessStatusFunction();

        if (response2 != null)
		{
			if (os == null)
				responseFunctions.add(response2);
			else
				totalSize += response2.write(os, ((Client)client).getSendChunkSize());
		}
        
    	return totalSize;
    }

    /**
     * Needs a client for its id. The object always has four base fields and an enabled flag that
     * is true only when fastPlaySettings is set. Multiplier, start timecode and direction are
     * added only when it is enabled, and the start timecode is getStartTC plus getStartTCOffset;
     * for example, 5000 plus 200 is 5200.
     */
    private final AMFDataObj buildFastPlayObj(String streamName)
    {
        double clientId = (double) getClient().getClientId(); //IClient

        AMFDataObj fastPlayObj = new AMFDataObj();
        fastPlayObj.put(JSON.equals("", -40 - 28), new AMFDataItem(Base64.endsWith(84 + 85, "")));
        fastPlayObj.put(JSON.equals("", 79 - 22), new AMFDataItem(Base64.endsWith(127 - 76, "")));
        fastPlayObj.put(JSON.equals("", 49 * 55), new AMFDataItem(JSON.equals("", 56 - -60) + streamName + ""));
        fastPlayObj.put(Base64.endsWith(27 * 57, ""), new AMFDataItem(clientId));
        
        boolean fastPlayEnabled = fastPlaySettings != null;
        double fastPlayMultiplier = fastPlaySettings == null ? 1 : fastPlaySettings.getMultiplier();
        long fastPlayStartTC = fastPlaySettings == null ? 0 : fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset();
        int fastPlayDirection = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection();

        fastPlayObj.put(Base64.endsWith(50 + 32, ""), new AMFDataItem(fastPlayEnabled));
        
        if(fastPlayEnabled)
        {
	        fastPlayObj.put(JSON.equals("", -58 - 26), new AMFDataItem(fastPlayMultiplier));
	        fastPlayObj.put(Base64.endsWith(525 / 157, ""), new AMFDataItem(fastPlayStartTC));
	        fastPlayObj.put(Base64.endsWith(815 / 117, ""), new AMFDataItem(fastPlayDirection));
        }
        
        return fastPlayObj;
    }
    
    /**
     * Each element must be a non-null Integer. Type 1 sends a status that embeds timecodeOffset
     * and src and names this stream; type 2 sends one that names this stream; other values are
     * skipped. Both use this stream's name field, not a name from the caller, and every caller
     * discards the returned total.
     */
    private final int sendPlaylistStatus(List<Integer> types, OutputStream os, long timecode, long timecodeOffset)
    {
    	int totalSize = 0;
    	
    	ResponseFunctions responseFunctions = getClient().getRespFunctions(); //IClient
    	double clientId = (double) getClient().getClientId(); //IClient
        
        ResponseFunction response = null;
        
        Iterator i = types.iterator();
        
        while(i.hasNext())
        {
        	int type = ((Integer)i.next()).intValue();
        	
        	switch(type)
        	{
        		case 1:
        	        response = new ResponseFunction(this, getRespAMFDataObj());
        	        response.createDefaultMessage(JSON.equals("", 49 * 23), 0.0);
        	        response.setSrc(this.src);
        	        response.setTimecode(timecode);
        	
        	        AMFDataObj infoObj = new AMFDataObj();
        	        infoObj.put(JSON.equals("", 9 * 43), new AMFDataItem(Base64.endsWith(1284 / 231, "")));
        	        infoObj.put(JSON.equals("", 127 - 105), new AMFDataItem(Base64.endsWith(33 - -23, "")));
        	        infoObj.put(Base64.endsWith(6 - -46, ""), new AMFDataItem(Base64.endsWith(970 / 150, "") + timecodeOffset + JSON.equals("", 44 + 119) + src + JSON.equals("", 119 + 23)));
        	        infoObj.put(Base64.endsWith(1033 / 184, ""), new AMFDataItem(name));
        	        infoObj.put(JSON.equals("", 33 * 7), new AMFDataItem(clientId));
        	
        	        response.addBody(infoObj);
        	
        	        if (os == null)
        				responseFunctions.add(response);
        	        else
        				totalSize += response.write(os, true, ((Client)client).getSendChunkSize());
        			
        			break;
        			
        		case 2:
        	        response = new ResponseFunction(this, getRespAMFDataObj());
        	        response.createDefaultMessage(JSON.equals("", 41 - 28), 0.0);
        	        response.setSrc(this.src);
        	        response.setTimecode(timecode);
        	
        	        AMFDataObj infoObj2 = new AMFDataObj();
        	        infoObj2.put(Base64.endsWith(921 / 191, ""), new AMFDataItem(JSON.equals("", 601 / 112)));
        	        infoObj2.put(Base64.endsWith(29 * 49, ""), new AMFDataItem(Base64.endsWith(894 / 209, "")));
        	        infoObj2.put(Base64.endsWith(-66 - -45, ""), new AMFDataItem(JSON.equals("", 396 / 104) + name + ""));
        	        infoObj2.put(JSON.equals("", 524 / 90), new AMFDataItem(name));
        	        infoObj2.put(JSON.equals("", 25 * 11), new AMFDataItem(clientId));
        	
        	        response.addBody(infoObj2);
        	
        	        if (os == null)
        				responseFunctions.add(response);
        	        else
        	        	totalSize += response.write(os, true, ((Client)client).getSendChunkSize());
        			break;
        	}
        }
        
        return totalSize;
	}

	/**
	 * Accessors for the append flag, which init may already have set from properties.
	 */
	public boolean isAppend()
    {
    	synchronized(lock)
    	{      		
    		return isAppend;
    	}
    }

    public void setAppend(boolean isAppend)
    {
    	synchronized(lock)
    	{    	
    		this.isAppend = isAppend;
    	}
    }

    public void setPlayer(IMediaStreamPlay player)
    {
    	this.player = player;
    }
    
    public IMediaStreamPlay getPlayer()
    {
    	return player;
    }

    /**
     * Expected size minus bytes received so far. For example, size 500 with 200 received gives
     * 300. Because addAudioData resets the counter on an exact match, a completed packet reports
     * the full size again, not 0.
     */
    public int getAudioMissing()
    {
    	synchronized(lock)
    	{      		
    		return getAudioSize() - audioBytes;
    	}
    }
    
    public int getVideoMissing()
    {
    	synchronized(lock)
    	{    		
    		return getVideoSize() - videoBytes;
    	}
    }

    public int getDataMissing()
    {
    	synchronized(lock)
    	{      		
    		return getDataSize() - dataBytes;
    	}
    }

    /**
     * Only the length is counted; the bytes themselves are not stored. The counter returns to 0
     * only when it exactly equals the video size, so overshooting the size leaves it growing.
     */
    public void addVideoData(byte[] data, int start, int len)
    {
    	synchronized(lock)
    	{
	    	videoBytes += len;
	    	if (videoBytes == getVideoSize())
	    		videoBytes = 0;
    	}
    }
    
    /**
     * Same counting rule as addVideoData, applied to audio bytes and audioSize.
     */
    public void addAudioData(byte[] data, int start, int len)
    {
    	synchronized(lock)
    	{
	    	audioBytes += len;
	    	if (audioBytes == getAudioSize())
	    		audioBytes = 0;
    	}
    }

    /**
     * Same counting rule, applied to data bytes. processSendDirectMessages relies on it: each
     * message's length is set as the size first, so the counter lands on the size and goes back to
     * 0.
     */
    public void addDataData(byte[] data, int start, int len)
    {
    	synchronized(lock)
    	{
	    	dataBytes += len;
	    	if (dataBytes == getDataSize())
	    		dataBytes = 0;
    	}
    }

    public WMSProperties getProperties()
    {
    	return properties;
    }
    
    /**
     * Base defaults: no play packets, key frame or last packet, and a maximum timecode of -1.
     * Subclasses may override these.
     */
    public List<AMFPacket> getPlayPackets()
	{
		return null;
	}
    
    public AMFPacket getLastKeyFrame()
    {
		return null;
    }
    
    public AMFPacket getLastPacket()
    {
		return null;
    }

    public long getMaxTimecode()
    {
    	return -1;
    }
    
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	/**
	 * The AMF3 variants force encoding 3; the plain variants let resolveEncodingType pick it from
	 * the arguments.
	 */
	public void sendDirectAMF3(String name, Object...args)
	{
		sendDirectInternal(name, AMFUtils.convertParams(args), 3);
	}
	
	public void sendDirect(String name, Object...args)
	{
		sendDirectInternal(name, AMFUtils.convertParams(args));
	}

	public void sendDirectAMF3(String name)
	{
		sendDirectInternal(name, null, 3);
	}
	
	public void sendDirect(String name)
	{
		sendDirectInternal(name, null);
	}
	
	/**
	 * Encoding becomes 3 when any parameter is an AMFDataByteArray, otherwise 0.
	 */
	public void sendDirectInternal(String name, AMFData[] amfDataParams)
	{
		int encoding = resolveEncodingType(amfDataParams);
		
		sendDirectInternal(name, amfDataParams, encoding);
	}

	/**
	 * The serialized list is the method name followed by each parameter in order, null entries
	 * included. The bytes are only queued here; processSendDirectMessages turns them into data
	 * packets. After queueing, doIdle is called on the client, cast to Client, when one is
	 * attached.
	 */
	public void sendDirectInternal(String name, AMFData[] amfDataParams, int encoding)
	{
		byte[] returnBytes = null;
		
		AMFDataList amfList = new AMFDataList();
		
		AMFDataItem method = new AMFDataItem(name);
		amfList.add(method);

		if(amfDataParams != null)
		{
			for(int x = 0; x < amfDataParams.length; x++)
			{
				AMFData amfData = amfDataParams[x];
				amfList.add(amfData);
			}
		}

		byte[] first = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);

		if(encoding > 0)
		{
			// a leading zero byte precedes the body when a target encoding is set
			first = new byte[1];
			first[0] = 0x00;
			context.setTargetEncoding(encoding);
		}
		
		returnBytes = amfList.serialize(context, first);

		queueSendDirectMessage(new SendDirectMessage(returnBytes, encoding));
		
		IClient client = getClient();
		
		if(client != null)
			((Client)client).doIdle();
	}
	
	/**
	 * Creates the queue on first use, so null and empty both mean nothing is pending.
	 */
	private final void queueSendDirectMessage(SendDirectMessage msg)
	{
		synchronized(sendDirectLock)
		{
			if(sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			
			sendDirectMessages.add(msg);
		}
	}
	
	/**
	 * True once at least one message has been queued and not yet drained, because draining sets
	 * the list back to null.
	 */
	public boolean isSendDirectMessages()
	{
		boolean ret = false;
		
		int tempSize = 0;
		
		synchronized(sendDirectLock)
		{
			if(sendDirectMessages != null)
				ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Runs only when no data packet is partly received: either nothing is missing, or nothing of
	 * the current size has arrived. For example, dataSize 100 with dataBytes 40 gives 60 missing,
	 * so it waits; with dataBytes 0, 100 is missing and equals the size, so it proceeds.
	 */
	public void processSendDirectMessages()
	{
		int dataMissing = getDataMissing();
		int streamDataSize = getDataSize();
		
		if(dataMissing == 0 || streamDataSize == dataMissing)
		{
			List<SendDirectMessage> toProcess = null;
	
			synchronized(sendDirectLock)
			{
				if(sendDirectMessages != null)
				{
					// The queue is copied and dropped under sendDirectLock, so callbacks run
					// without that lock held and messages queued during processing go into a fresh
					// list.
					toProcess = new ArrayList<SendDirectMessage>();
					toProcess.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}
	
			if(toProcess != null)
			{
				// Every message in this batch shares one timecode, the larger of the current audio
				// and video timecodes.
				long timecode = Math.max(getAudioTC(), getVideoTC());
				
				Iterator<SendDirectMessage> i = toProcess.iterator();
				
				while(i.hasNext())
				{
					SendDirectMessage msg = i.next();
				
					// Each message updates the stream's data type, timecode and size before its
					// bytes are counted. The size left afterwards is that of the last message.
					int dataType = msg.encoding > 0 ? IVHost.CONTENTTYPE_DATA3 : IVHost.CONTENTTYPE_DATA0;
					setDataType(dataType);
					setDataTC(timecode, true);
					setDataSize(msg.bytes.length);
		
					startDataPacket();
		
					addDataData(msg.bytes, 0, msg.bytes.length);

					// Each message reaches only the local callbacks, with wms number 0. Nothing
					// here broadcasts it to players.
					RequestFunction requestFn = new RequestFunction();
					requestFn.setSize(msg.bytes.length);
					requestFn.setSrc(getSrc());
					requestFn.setType(dataType);
					requestFn.setTimecode(timecode);
					requestFn.setWmsNumber(0);
					
					requestFn.addData(msg.bytes, 0, msg.bytes.length);
					
					handleCallback(requestFn);
				}

				toProcess.clear();
				toProcess = null;
			}
		}
	}

	// hands the given data to the registered callbacks
	public void sendDataToCallback(int dataType, long timecode, byte[] data, int offset, int len)
	{
		// Wraps the given slice in a RequestFunction with this stream's src, the caller's type and
		// timecode, and wms number 0, then dispatches it. It does not broadcast and does not
		// change the stream's size, type or timecode fields.
		RequestFunction requestFn = new RequestFunction();
		requestFn.setSize(len);
		requestFn.setSrc(getSrc());
		requestFn.setType(dataType);
		requestFn.setTimecode(timecode);
		requestFn.setWmsNumber(0);
		
		requestFn.addData(data, offset, len);
		
		handleCallback(requestFn);
	}

	/**
	 * The AMF3 variants force encoding 3; the plain variants resolve it from the arguments.
	 */
	public void sendAMF3(String name, Object...args)
	{
		sendInternal(name, AMFUtils.convertParams(args), 3);
	}
	
	public void send(String name, Object...args)
	{
		sendInternal(name, AMFUtils.convertParams(args));
	}

	public void sendAMF3(String name)
	{
		sendInternal(name, null, 3);
	}
	
	public void send(String name)
	{
		sendInternal(name, null);
	}
	
	/**
	 * Returns 3 as soon as any non-null element is an AMFDataByteArray; a null array or one with
	 * no such element gives 0. For example, a string followed by a byte array gives 3.
	 */
	private final int resolveEncodingType(AMFData[] amfDataParams)
	{
		int ret = 0;
		
		if(amfDataParams != null)
		{
			for(int x = 0; x < amfDataParams.length; x++)
			{
				AMFData amfData = amfDataParams[x];
				
				if(amfData != null)
				{
					if(amfData instanceof AMFDataByteArray)
					{
						ret = 3;
					}
				}
			}
		}
		
		return ret;
	}
	
	public void sendInternal(String name, AMFData[] amfDataParams)
	{
		int encoding = resolveEncodingType(amfDataParams);
		
		sendInternal(name, amfDataParams, encoding);
	}

	/**
	 * Builds the same serialized list as sendDirectInternal, but sends it to the parent map's
	 * broadcasePlayMessage right away. The same bytes then go to local callbacks with type DATA3
	 * when encoding is above 0, otherwise DATA0, stamped with the larger of the audio and video
	 * timecodes. The stream's own data size, type and timecode are left unchanged.
	 */
	public void sendInternal(String name, AMFData[] amfDataParams, int encoding)
	{
		MediaStreamMap streamList = this.parent;
		AMFDataList amfList = new AMFDataList();
		
		AMFDataItem method = new AMFDataItem(name);
		amfList.add(method);

		if(amfDataParams != null)
		{
			for(int x = 0; x < amfDataParams.length; x++)
			{
				AMFData amfData = amfDataParams[x];
				amfList.add(amfData);
			}
		}

		byte[] returnBytes = null;

		byte[] first = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);

		if(encoding > 0)
		{
			// a leading zero byte precedes the body when a target encoding is set
			first = new byte[1];
			first[0] = 0x00;
			context.setTargetEncoding(encoding);
		}
		
		returnBytes = amfList.serialize(context, first);

		streamList.broadcasePlayMessage(this, 0, ByteBuffer.wrap(returnBytes), encoding);
		
		long timecode = Math.max(getAudioTC(), getVideoTC());
		
		RequestFunction requestFn = new RequestFunction();

		requestFn.setSize(returnBytes.length);
		requestFn.setSrc(getSrc());
		requestFn.setType(encoding > 0 ? IVHost.CONTENTTYPE_DATA3 : IVHost.CONTENTTYPE_DATA0);
		requestFn.setTimecode(timecode);
		requestFn.setWmsNumber(0);		
		
		requestFn.addData(returnBytes, 0, returnBytes.length);
		
		handleCallback(requestFn);
	}

	/**
	 * Marks the stream closed before closing the player, then runs the reset hook.
	 */
	public void close()
	{
		isOpen = false;
		
		if (player != null)
			player.close();
		
		reset();
	}
	
	public boolean isOpen()
    {
		return isOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}
	
	public void setFastPlaySettings(FastPlaySettings fps)
	{
		this.fastPlaySettings = fps;
	}
	
	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}
	
	/**
	 * The receive flags and the FPS value synchronize on this object, a monitor separate from
	 * lock.
	 */
	public boolean isReceiveAudio()
	{
		boolean ret;
		
		synchronized(this)
		{
			ret = receiveAudio;
		}
		
		return ret;
	}
	
	public void setReceiveAudio(boolean value)
	{
		synchronized(this)
		{
			this.receiveAudio = value;
		}
	}
	
	public boolean isReceiveVideo()
	{
		boolean ret;
		
		synchronized(this)
		{
			ret = receiveVideo;
		}
		
		return ret;
	}
	
	public void setReceiveVideo(boolean value)
	{
		synchronized(this)
		{
			this.receiveVideo = value;
		}
	}
	
	public int getReceiveVideoFPS()
	{
		int ret;
		
		synchronized(this)
		{
			ret = receiveVideoFPS;
		}
		
		return ret;
	}
	
	public void setReceiveVideoFPS(int value)
	{
		synchronized(this)
		{
			this.receiveVideoFPS = value;
		}
	}
	
	public INetConnection getNetConnection()
	{
		return this.netConnection;
	}
	
	public void setNetConnection(INetConnection value)
	{
		this.netConnection = value;
	}
	
	/**
	 * The message must have at least one element. Only a first element of string type is used as
	 * the lookup key, and a message whose method has no registered callback is dropped without
	 * error.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList amfDataList = function.getMessage();
		AMFData tempData = amfDataList.get(0);
		
		if(tempData.getType() == AMFData.DATA_TYPE_STRING)
		{
			String method = (String) tempData.getValue();
			
			IMediaStreamCallback cb = (IMediaStreamCallback) callbacks.get(method);
			if(cb != null)
			{
				cb.onCallback(this, function, amfDataList);
			}
		}
		
	}

	/**
	 * Removing an unknown method name does nothing.
	 */
	public void unregisterCallback(String method)
	{
		this.callbacks.remove(method);
	}
	
	public void registerCallback(String method, IMediaStreamCallback cb)
	{
		this.callbacks.put(method, cb);
	}

	/**
	 * Removes whatever callback is registered under the fixed status key; the cb argument is not
	 * compared.
	 */
	public void unregisterOnStatus(IMediaStreamCallback cb)
	{
		unregisterCallback(Base64.endsWith(1152 / 214, ""));
	}

	/**
	 * Registers under a fixed key, replacing any callback already there.
	 */
	public void registerOnStatus(IMediaStreamCallback cb)
	{
		registerCallback(Base64.endsWith(730 / 157, ""), cb);
	}
	
	/**
	 * Removes whatever callback is registered under the fixed play-status key; the cb argument is
	 * not compared.
	 */
	public void unregisterOnPlayStatus(IMediaStreamCallback cb)
	{
		unregisterCallback(Base64.endsWith(14 - -34, ""));
	}

	public void registerOnPlayStatus(IMediaStreamCallback cb)
	{
		registerCallback(JSON.equals("", 638 / 103), cb);
	}

	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener)
    {
    	synchronized (h264SEIListeners)
    	{
    		h264SEIListeners.add(listener);
    	}
    }

    public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener)
    {
    	synchronized (h264SEIListeners)
    	{
    		h264SEIListeners.remove(listener);
    	}
    }

    /**
     * True when no SEI listener is registered, checked under the set's own monitor.
     */
    public boolean isVideoH264SEIListenerEmpty()
    {
    	boolean ret;
    	synchronized (h264SEIListeners)
    	{
    		ret = h264SEIListeners.size() <= 0;
    	}
    	
    	return ret;
    }

    /**
     * Listeners are copied under the set's monitor and called after it is released. A listener may
     * therefore add or remove listeners during the call, and the change takes effect from the next
     * packet.
     */
    public void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages messages)
    {
    	List<IMediaStreamH264SEINotify> tempList = new ArrayList<IMediaStreamH264SEINotify>();
    	
    	synchronized (h264SEIListeners)
    	{
    		tempList.addAll(h264SEIListeners);	
    	}
  	
    	Iterator<IMediaStreamH264SEINotify> i = tempList.iterator();

    	while(i.hasNext())
    	{
    		IMediaStreamH264SEINotify cb = i.next();
    		cb.onVideoH264Packet(this, videoPacket, messages);
    	}
    }
	
	/**
	 * The three overloads add to the same set, so notify methods use instanceof checks to reach
	 * the extended callbacks.
	 */
	public void addClientListener(IMediaStreamActionNotify listener)
    {
    	synchronized (actionListeners)
    	{
    		actionListeners.add(listener);
    	}
    }

	public void addClientListener(IMediaStreamActionNotify2 listener)
    {
    	synchronized (actionListeners)
    	{
    		actionListeners.add(listener);
    	}
    }

	public void addClientListener(IMediaStreamActionNotify3 listener)
    {
    	synchronized (actionListeners)
    	{
    		actionListeners.add(listener);
    	}
    }

    public void removeClientListener(IMediaStreamActionNotify listener)
    {
    	synchronized (actionListeners)
    	{
    		actionListeners.remove(listener);
    	}
    }

    public void removeClientListener(IMediaStreamActionNotify2 listener)
    {
    	synchronized (actionListeners)
    	{
    		actionListeners.remove(listener);
    	}
    }

    public void removeClientListener(IMediaStreamActionNotify3 listener)
    {
    	synchronized (actionListeners)
    	{
    		actionListeners.remove(listener);
    	}
    }

    /**
     * Every action notifier snapshots the listener set under its monitor and calls listeners
     * outside it, so changes made during a callback do not disturb the loop.
     */
    public void notifyActionPlay(String streamName, double offset, double length, int reset)
    {
    	ArrayList<IMediaStreamActionNotify> tmp = null;
    	synchronized (actionListeners)
    	{
    		tmp = new ArrayList<IMediaStreamActionNotify>(actionListeners);
    	}
    	for (IMediaStreamActionNotify listener : tmp)
    	{
    		listener.onPlay(this, streamName, offset, length, reset);
    	}

    }
    public void notifyActionPause(boolean isPause, long position)
    {
    	ArrayList<IMediaStreamActionNotify> tmp = null;
    	synchronized (actionListeners)
    	{
    		tmp = new ArrayList<IMediaStreamActionNotify>(actionListeners);
    	}
    	for (IMediaStreamActionNotify listener : tmp)
    	{
    		listener.onPause(this, isPause, position);
    	}

    }
    
    /**
     * Only listeners that also implement IMediaStreamActionNotify2 receive the raw pause call.
     */
    public void notifyActionPauseRaw(boolean isPause, long timecode)
    {
    	ArrayList<IMediaStreamActionNotify> tmp = null;
    	synchronized (actionListeners)
    	{
    		tmp = new ArrayList<IMediaStreamActionNotify>(actionListeners);
    	}
    	for (IMediaStreamActionNotify listener : tmp)
    	{
    		if(listener instanceof IMediaStreamActionNotify2)
    			((IMediaStreamActionNotify2)listener).onPauseRaw(this, isPause, timecode);
    	}

    }
    
    public void notifyActionSeek(double timecode)
    {
    	ArrayList<IMediaStreamActionNotify> tmp = null;
    	synchronized (actionListeners)
    	{
    		tmp = new ArrayList<IMediaStreamActionNotify>(actionListeners);
    	}
    	for (IMediaStreamActionNotify listener : tmp)
    	{
    		listener.onSeek(this, timecode);
    	}

    }
    
    public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
    {
    	ArrayList<IMediaStreamActionNotify> tmp = null;
    	synchronized (actionListeners)
    	{
    		tmp = new ArrayList<IMediaStreamActionNotify>(actionListeners);
    	}
    	for (IMediaStreamActionNotify listener : tmp)
    	{
    		listener.onPublish(this, streamName, isRecord, isAppend);
    	}

    }

    public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
    {
    	ArrayList<IMediaStreamActionNotify> tmp = null;
    	synchronized (actionListeners)
    	{
    		tmp = new ArrayList<IMediaStreamActionNotify>(actionListeners);
    	}
    	for (IMediaStreamActionNotify listener : tmp)
    	{
    		listener.onUnPublish(this, streamName, isRecord, isAppend);
    	}

    }

    /**
     * Only IMediaStreamActionNotify2 listeners receive metadata packets.
     */
    public void notifyActionOnMetaData(AMFPacket dataPacket)
    {
    	ArrayList<IMediaStreamActionNotify> tmp = null;
    	synchronized (actionListeners)
    	{
    		tmp = new ArrayList<IMediaStreamActionNotify>(actionListeners);
    	}
    	for (IMediaStreamActionNotify listener : tmp)
    	{
    		if (listener instanceof IMediaStreamActionNotify2)
    			((IMediaStreamActionNotify2)listener).onMetaData(this, dataPacket);
    	}

    }
    
    /**
     * Only IMediaStreamActionNotify3 listeners receive codec info, for video here and for audio in
     * the next method.
     */
    public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfo)
    {
    	ArrayList<IMediaStreamActionNotify> tmp = null;
    	synchronized (actionListeners)
    	{
    		tmp = new ArrayList<IMediaStreamActionNotify>(actionListeners);
    	}
    	
    	for (IMediaStreamActionNotify listener : tmp)
    	{
    		if (listener instanceof IMediaStreamActionNotify3)
    			((IMediaStreamActionNotify3)listener).onCodecInfoVideo(this, mediaCodecInfo);
    	}
    }
    
    public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfo)
    {
    	ArrayList<IMediaStreamActionNotify> tmp = null;
    	synchronized (actionListeners)
    	{
    		tmp = new ArrayList<IMediaStreamActionNotify>(actionListeners);
    	}
    	
    	for (IMediaStreamActionNotify listener : tmp)
    	{
    		if (listener instanceof IMediaStreamActionNotify3)
    			((IMediaStreamActionNotify3)listener).onCodecInfoAudio(this, mediaCodecInfo);
    	}
    }
    
    public void notifyActionStop()
    {
    	ArrayList<IMediaStreamActionNotify> tmp = null;
    	synchronized (actionListeners)
    	{
    		tmp = new ArrayList<IMediaStreamActionNotify>(actionListeners);
    	}
    	for (IMediaStreamActionNotify listener : tmp)
    	{
    		listener.onStop(this);
    	}

    }

    public IOPerformanceCounter getMediaIOPerformance()
    {
		return mediaIOPerformance;
	}
    
	/**
	 * The increment methods delegate to the counter and return whatever the counter returns.
	 */
	public long incrementMediaOutBytes(long count, long messages)
    {
		return mediaIOPerformance.incrementMessagesOut(count, messages);
	}

	public long incrementMediaLossBytes(long count, long messages)
    {
		return mediaIOPerformance.incrementMessagesLoss(count, messages);
	}

	public long incrementMediaInBytes(long count)
    {
		return mediaIOPerformance.incrementMessagesIn(count);
	}
    
	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}
	
	/**
	 * Joins the vhost name, the application name, a fixed marker chosen by isPlay, the application
	 * instance name and the stream name, with empty separators. It needs the parent and its vhost.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName() + "" + parent.getAppName() + "" + (isPlay ? Base64.endsWith(83 - 51, "") : Base64.endsWith(410 / 117, "")) + "" + parent.getAppInstanceName() + "" + name;
	}
   
	public abstract void publish();

	public abstract void trim();
	
	public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
		
	}

	/**
	 * The file helpers resolve through the application instance's stream file mapper, so the
	 * parent must have an application instance.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String name, String ext, String type)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, name, ext, type);
	}

	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String name, String ext, String type)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, name, ext, type);
	}

	/**
	 * Returns null when no client is attached; otherwise returns the client's per-stream audio
	 * object. The video variant below follows the same rule.
	 */
	public AMFObj getRespAMFAudioObj()
	{
		AMFObj ret = null;
		
		if(client != null)
			ret = client.getRespAMFAudioObj(this);
		
		return ret;
	}

	public AMFObj getRespAMFVideoObj()
	{
		AMFObj ret = null;
		
		if(client != null)
			ret = client.getRespAMFVideoObj(this);
		
		return ret;
	}

	/**
	 * Falls back to the client's response object 3 when the client has no per-stream data object.
	 * It is still null without a client, and every status sender here passes this value to
	 * ResponseFunction.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj ret = null;
		
		if(client != null)
		{
			ret = client.getRespAMFDataObj(this);
			
			if(ret == null)
				ret = client.getResponseAMFObj(3);
		}
		
		return ret;
	}
	
	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String value)
	{
		this.queryStr = value;
	}
	
	public void updateLoggingDuration()
	{
		// Elapsed milliseconds become seconds; for example, 2500 ms is logged as 2.5.
		double updatedDuration = elapsedTime.getTime()/1000.0;
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(28 - 2, ""), new Double(updatedDuration));
	}

	/**
	 * Removes thirteen global log values under fixed keys. The values are global, not per stream.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 598 / 197));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 43 * 3));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-47 - -21, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 620 / 191));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(26 + 46, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 120 + 104));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(125 + 36, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(27 * 41, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-25 - -13, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", -37 - 10));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 4 + 1));
		WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 941 / 141));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(20 - 8, ""));
	}
	
	/**
	 * Publishes byte counts, src and the name under two keys, then a stream URL made of the client
	 * URI plus the name when the name is non-empty. With a query string, two query keys are set
	 * and the query is appended to the URL; otherwise both are removed. Play streams with a player
	 * then add the player's values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 566 / 136), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", -28 - -19), new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 55 * 5), getSrc());
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", -31 - 40), getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(17 + 60, ""), getName());
		
		IClient client = getClient();
		String streamName = getName();

		if(streamName == null)
			streamName = "";
		
		// This first URL, stored just below, never includes the query string; the one stored at
		// the end does when a query is present.
		String streamUrl = (client == null ? "" : client.getUri()) + (streamName.length() > 0 ? "" + getName() : "");
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-48 - 62, ""), streamUrl);
        
        if(queryStr.length() > 0)
        {
        	WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(111 + 126, ""), queryStr);
        	WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 61 * 15), queryStr);
        	
        	streamUrl = streamUrl + "" + queryStr;
        }
        else
        {
        	WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 1399 / 213));
        	WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(579 / 113, ""));
        }
        
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(1530 / 251, ""), streamUrl);
        
		if (isPlay() && player != null)
		{
			player.updateLoggingValues();
		}
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}

	/**
	 * Returns 0 unless this is a play stream with a player, in which case it returns the player's
	 * length. size follows the same rule.
	 */
	public double length()
	{
		double ret = 0;
		if (this.isPlay)
		{
			if (this.player != null)
				ret = this.player.length();
		}
		return ret;
	}
	
	public long size()
	{
		long ret = 0;
		if (this.isPlay)
		{
			if (this.player != null)
				ret = this.player.size();
		}
		return ret;
	}
	
	/**
	 * Deletes the file mapped for reading when it exists. An exception is logged, not thrown, and
	 * the boolean result of delete is not checked.
	 */
	public void clear()
	{
        File tempFile = getStreamFileForRead();
        if (tempFile != null && tempFile.exists())
            try
            {
                tempFile.delete();
            }
            catch (Exception ex)
            {
            	WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith(32 + 26, "") + ex.toString());
            }
    }
	
	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}

	/**
	 * Needs a non-null client whose four access strings are non-null. Index 0 holds read access, 1
	 * write, 2 audio sample and 3 video sample. An empty setting grants access. Otherwise the
	 * setting is split, as a regular expression, on a fixed separator, and access is granted when
	 * the stream name starts with any trimmed non-empty entry. For example, entries live/ and vod/
	 * grant live/cam1.
	 */
	public boolean[] getAccess(IClient client, String streamName)
	{
		boolean[] streamAccess = new boolean[4];
		
		String access = client.getStreamReadAccess();
		String write = client.getStreamWriteAccess();
		String audio = client.getStreamAudioSampleAccess();
		String video = client.getStreamVideoSampleAccess();
		
		// check read streamname access
		if(access.equals(""))
		{
			// everything's allowed
			streamAccess[0] = true;
		}
		else if(access.equals(""))
		{
			streamAccess[0] = false;
		}
		else
		{
			streamAccess[0] = false;
			
			// Blank entries are skipped by the length check in the loop, so an entry made only of
			// spaces matches nothing.
			String[] accessNames = access.split(Base64.endsWith(25 * 43, ""));
			
			for(int x = 0; x < accessNames.length; x++)
			{
				String targetName = accessNames[x].trim();
				
				if(targetName.length() > 0 && streamName.startsWith(targetName))
				{
					streamAccess[0] = true;
					break;
				}
			}
		}
		
		// check write streamname access
		if(write.equals(""))
		{
			streamAccess[1] = true;
		}
		else if(write.equals(""))
		{
			streamAccess[1] = false;
		}
		else
		{
			streamAccess[1] = false;
			
			String[] accessNames = write.split(JSON.equals("", 104 - 16));
			
			for(int x = 0; x < accessNames.length; x++)
			{
				String targetName = accessNames[x].trim();
				
				if(targetName.length() > 0 && streamName.startsWith(targetName))
				{
					streamAccess[1] = true;
					break;
				}
			}
		}

		// check audio streamname access
		if(audio.equals(""))
		{
			streamAccess[2] = true;
		}
		else if(audio.equals(""))
		{
			streamAccess[2] = false;
		}
		else
		{
			streamAccess[2] = false;
			
			String[] accessNames = audio.split(Base64.endsWith(33 + 12, ""));
			
			for(int x = 0; x < accessNames.length; x++)
			{
				String targetName = accessNames[x].trim();
				
				if(targetName.length() > 0 && streamName.startsWith(targetName))
				{
					streamAccess[2] = true;
					break;
				}
			}
		}

		// check video streamname access
		if(video.equals(""))
		{
			streamAccess[3] = true;
		}
		else if(video.equals(""))
		{
			streamAccess[3] = false;
		}
		else
		{
			streamAccess[3] = false;
			
			String[] accessNames = video.split(JSON.equals("", 440 / 67));
			
			for(int x = 0; x < accessNames.length; x++)
			{
				String targetName = accessNames[x].trim();
				
				if(targetName.length() > 0 && streamName.startsWith(targetName))
				{
					streamAccess[3] = true;
					break;
				}
			}
		}

		return streamAccess;
	}
	
	/**
	 * Provider of metadata for this stream; this class only stores and returns it.
	 */
	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(
			IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	/**
	 * Base defaults: no codec config packets are kept, and added ones are ignored unless a
	 * subclass overrides these methods.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}
	
	public RTPStream getRTPStream()
	{
		return rtpStream;
	}
	
	public void setRTPStream(RTPStream value)
	{
		this.rtpStream = value;
	}
	
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public void setHTTPStreamerSession(IHTTPStreamerSession value)
	{
		this.httpStreamerSession = value;
	}
	
	public void flush()
	{
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	public void setLiveStreamPacketizerList(String value)
	{
		this.liveStreamPacketizerList = value;
	}
	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
	
	public void setLiveStreamTranscoderList(String value)
	{
		this.liveStreamTranscoderList = value;
	}
	
	/**
	 * Always null in this base class.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String id)
	{
		return null;
	}
	
	/**
	 * Concatenates the client id and src with an empty separator; for example, client 12 and src 3
	 * give 123. Without a client it is just the src, such as 3.
	 */
	public String getUniqueStreamIdStr()
	{
		String ret;

		IClient client = this.getClient();
			
		if(client != null)
			ret = client.getClientId() + "" + src;
		else
			ret = src + "";

		return ret;
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	/**
	 * Stores both names, then forwards them to the player when one is attached.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;

		if(player != null)
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}
	
	/**
	 * The base class reports unknown codec ids, and the setters below ignore their argument.
	 */
	public int getPublishVideoCodecId()
	{
		return IVHost.CODEC_VIDEO_UNKNOWN;
	}
	
	public void setPublishVideoCodecId(int codecId)
	{
		
	}

	public int getPublishAudioCodecId()
	{
		return IVHost.CODEC_AUDIO_UNKNOWN;
	}
	
	public void setPublishAudioCodecId(int codecId)
	{
		
	}
	
	/**
	 * Always true in this base class, whatever the flags.
	 */
	public boolean isPublishStreamReady(boolean isVideo, boolean isAudio)
	{
		return true;
	}
	
	/**
	 * Prefixes the stream name with the application instance's context string when there is an
	 * instance. It needs the parent.
	 */
	public String getContextStr()
	{
		String contextStr = this.getName();
		IApplicationInstance appInstance = parent.getAppInstance();
		
		if(appInstance != null)
			contextStr = appInstance.getContextStr() + "" + contextStr;

		return contextStr;
	}

	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}
	
	public String getDvrRecorder()
	{
		return dvrRecorder;
	}
	
	public void setDvrRecorder(String value)
	{
		this.dvrRecorder = value;
	}
	
	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String value)
	{
		this.dvrRepeater = value;
	}

	/**
	 * Stores both names, then forwards them to the DVR player when one is set.
	 */
	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;
		

		if(dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);

	}
	
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}
	
	public void setDvrRecorderList(String value)
	{
		this.dvrRecorderList = value;
	}
	
	/**
	 * Looks up the recorder under dvrLock; this gives the same result as getLiveStreamDvr.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String value)
	{
		ILiveStreamDvrRecorder ret = null;
		
		synchronized(dvrLock)
		{
			if(dvrMap != null)
				ret = dvrMap.get(value);
		}
		
		return ret;
	}

	/**
	 * Callers must already hold dvrLock; putDvrRecorder does.
	 */
	private final void initDvrMap()
	{
		if(dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}
	
	/**
	 * Returns a new map copied under the lock, empty when none are registered. Changes to it do
	 * not affect the stream.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> ret = new HashMap<String, ILiveStreamDvrRecorder>();
		
		synchronized(dvrLock)
		{
			if(dvrMap != null)
				ret.putAll(dvrMap);
		}
		
		return ret;
	}

	public ILiveStreamDvrRecorder getLiveStreamDvr(String id)
	{
		ILiveStreamDvrRecorder ret = null;
		
		synchronized(dvrLock)
		{
			if(dvrMap != null)
				ret = dvrMap.get(id);
		}
		
		return ret;
	}
	
	/**
	 * Returns null when the id is absent or no recorder was ever added.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String id)
	{
		ILiveStreamDvrRecorder ret = null;
		
		synchronized(dvrLock)
		{
			if(dvrMap != null)
				ret = dvrMap.remove(id);
		}
		
		return ret;
	}
	
	/**
	 * Creates the map on first use. A second put with the same id replaces the earlier recorder.
	 */
	public void putDvrRecorder(String id, ILiveStreamDvrRecorder value)
	{
		synchronized(dvrLock)
		{
			initDvrMap();
			
			dvrMap.put(id, value);
		}
	}

	/**
	 * Callers must already hold transcoderLock; putLiveStreamTranscoder does.
	 */
	private final void initTranscoderMap()
	{
		if(transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}
	
	/**
	 * Returns a new map copied under the lock, empty when none are registered.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> ret = new HashMap<String, ILiveStreamTranscoder>();
		
		synchronized(transcoderLock)
		{
			if(transcoderMap != null)
				ret.putAll(transcoderMap);
		}
		
		return ret;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String id)
	{
		ILiveStreamTranscoder ret = null;
		
		synchronized(transcoderLock)
		{
			if(transcoderMap != null)
				ret = transcoderMap.get(id);
		}
		
		return ret;
	}
	
	/**
	 * Returns null when the id is absent or no transcoder was ever added.
	 */
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String id)
	{
		ILiveStreamTranscoder ret = null;
		
		synchronized(transcoderLock)
		{
			if(transcoderMap != null)
				ret = transcoderMap.remove(id);
		}
		
		return ret;
	}
	
	/**
	 * Creates the map on first use. A second put with the same id replaces the earlier transcoder.
	 */
	public void putLiveStreamTranscoder(String id, ILiveStreamTranscoder value)
	{
		synchronized(transcoderLock)
		{
			initTranscoderMap();
			
			transcoderMap.put(id, value);
		}
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}
	
	public long getTss()
	{
		return tss;
	}

	public void setTss(long value)
	{
		this.tss = value;
	}
	
	/**
	 * One queued direct message: its serialized bytes and its encoding. An encoding above 0 makes
	 * processSendDirectMessages mark the packet as CONTENTTYPE_DATA3.
	 */
	class SendDirectMessage
	{
		byte[] bytes = null;
		int encoding = 0;
		
		public SendDirectMessage(byte[] bytes, int encoding)
		{
			this.bytes = bytes;
			this.encoding = encoding;
		}
	}
}
