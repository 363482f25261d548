/*
 * Per-connection state for a server session: the detected protocol and request-parsing progress
 * (header and content lengths, path, user agent, chunked state). It also holds the addresses, SSL
 * flag, a queue of messages with null markers, leftover data, RTP interleave handlers keyed by
 * channel, attached HTTP streamer sessions and a pending request. RtmpResponseEncoder reads it
 * from a session attribute and uses isSSL to pick its write path. Most members are plain
 * accessors; the HTTP session set and RTP handler map are synchronized on themselves and the
 * pending request is an AtomicReference, while the message queue, leftovers and counters use no
 * locking here.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class RtmpSessionInfo
{
	public static final byte PROTOCOL_UNKNOWN = 0;
	public static final byte PROTOCOL_RTMP = 1;
	public static final byte PROTOCOL_RTMPT = 3;
	public static final byte PROTOCOL_WOWZ = 4;

	public static final byte PROTOCOL_MEDIACASTER = 16;
	public static final byte PROTOCOL_NETCONNECTION = 17;

	public static final byte PROTOCOL_UNKNOWNHTTP = 32;
	public static final byte PROTOCOL_HTTP = 33;
	public static final byte PROTOCOL_RTSP = 34;
	public static final byte PROTOCOL_RTSPHTTP = 35;
	public static final byte PROTOCOL_MMSH = 36;
	public static final byte PROTOCOL_HTTPSTREAMER = 37;
	public static final byte PROTOCOL_RTSPTUNNELINGGET = 38;
	public static final byte PROTOCOL_RTSPTUNNELINGPOST = 39;
	public static final byte PROTOCOL_SIP = 40;
	
	private boolean open = false;
	private boolean closed = false;  // denotes if the session has ever been closed
	/**
	 * Counts requests; incReqIndex returns the value after incrementing, so the first call gives
	 * 1.
	 */
	private int reqIndex = 0;
	private int clientId = -1;
	private int protocol = PROTOCOL_UNKNOWN;
	/**
	 * headerLength and contentLength together give getReqSize, and resetHeader zeroes both between
	 * requests.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private boolean idleRunning = false;
	private boolean ssl = false;
	private String ipAddress = "";
	private String localIpAddress = "";
	/**
	 * Nesting counter; incInHandler and decInHandler return the new value and use no lock, so all
	 * calls must come from one thread at a time.
	 */
	private int inHandler = 0;
	/**
	 * May hold null entries as markers; addMessageQueue keeps two nulls from sitting side by side.
	 */
	private List messageQueue = new ArrayList();
	private String path = "";
	private String userAgent = null;
	private String protocolStr = JSON.equals("",857/158);
	private IServer server = null;
	private HostPort hostPort = null;
	private boolean didNotifySessionOpen = false;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId  = null;
	private boolean rtspPacket = false;
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();
	private IVHost vHost = null;
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private boolean closeOnIdle = false;
	/**
	 * Atomic so getAndClearPendingRequest hands a request to exactly one caller even when several
	 * race for it.
	 */
	private AtomicReference<RtmpRequestMessage> pendingRequest = new AtomicReference<RtmpRequestMessage>(null);
	private long lastBytesWrittenBytes = -1;
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;
	/**
	 * Guarded by its own monitor; getHTTPSession hands out a copy so callers can iterate without
	 * the lock.
	 */
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	private int rtspRequestTimeout = 10000;
	private int lowLevelIsSending = 0;
	private RtmpChunkedInfo chunkedInfo = null;
	private boolean chunkedMsgDone = false;
	
	/**
	 * The SSL flag given here decides the encoder path but can be changed later with setSSL.
	 */
	public RtmpSessionInfo(boolean ssl, String ipAddress)
	{
		super();
		this.ssl = ssl;
		this.ipAddress = ipAddress;
	}
	
	public void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		synchronized (httpSessions)
		{
			httpSessions.add(httpSession);			
		}
	}
	
	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		// A new set is filled under the lock, so later adds do not change a set already returned.
		Set<IHTTPStreamerSession> retList = new HashSet<IHTTPStreamerSession>();
		
		synchronized (httpSessions)
		{
			retList.addAll(httpSessions);			
		}
		
		return retList;
	}
	
	public RtmpRequestMessage getAndClearPendingRequest()
	{
		return pendingRequest.getAndSet(null);
	}

	public RtmpRequestMessage getPendingRequest()
	{
		return pendingRequest.get();
	}
	
	public void setPendingRequest(RtmpRequestMessage _pendingRequest)
	{
		pendingRequest.set(_pendingRequest);
	}
	
	public boolean isPendingRequest()
	{
		return pendingRequest.get() != null;
	}

	/**
	 * Clears per-request parse state. chunkedInfo is dropped only if the chunked message was
	 * marked done; otherwise it survives so the next request continues the same chunked message.
	 * Example: done=false keeps chunkedInfo, done=true drops it, and both end with the flag false.
	 */
	public void resetHeader()
	{
		headerLength = 0;
		contentLength = 0;
		path = "";
		userAgent = null;
		if (chunkedMsgDone)
			chunkedInfo  =null;
		chunkedMsgDone = false;
	}
	
	public int getClientId()
	{
		return clientId;
	}
	
	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isOpen()
	{
		return open;
	}
	
	public void setOpen(boolean open)
	{
		this.open = open;
	}
	
	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public int getReqIndex()
	{
		return reqIndex;
	}
	
	public void setReqIndex(int reqIndex)
	{
		this.reqIndex = reqIndex;
	}

	public int incReqIndex()
	{
		return ++reqIndex;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}
	
	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}
	
	public int getContentLength()
	{
		return contentLength;
	}
	
	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public boolean gotHeader()
	{
		// The two RTSP tunneling protocols count as having a header even when headerLength is
		// still 0.
		boolean value = headerLength > 0 || protocol == PROTOCOL_RTSPTUNNELINGGET || protocol == PROTOCOL_RTSPTUNNELINGPOST;  
		return value;
	}
	
	public int getReqSize()
	{
		// Example: a 200-byte header and 1000 bytes of content give a request size of 1200.
		return headerLength+contentLength;
	}
	
	public boolean isIdleRunning()
	{
		return idleRunning;
	}
	
	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public int getInHandler()
	{
		return inHandler;
	}
	
	public int incInHandler()
	{
		return ++inHandler;
	}

	public int decInHandler()
	{
		return --inHandler;
	}

	public Object getFirstMessageQueue()
	{
		// Throws IndexOutOfBoundsException on an empty queue, so check isMessageQueueEmpty first;
		// a null result is a queued marker, not an empty queue.
		return this.messageQueue.remove(0);
	}
	
	public boolean isMessageQueueEmpty()
	{
		return this.messageQueue.size() == 0;
	}
	
	public void addMessageQueue(Object rMsg)
	{
		// a null marker is not queued twice in a row
		boolean addRMsg = true;
		// Example: with [A, null] a further null is dropped, while adding B then null gives [A,
		// null, B, null]; non-null messages are always appended, duplicates included.
		if (rMsg == null && messageQueue.size()>0)
		{
			Object lastMsg = this.messageQueue.get(this.messageQueue.size()-1); 
			if (lastMsg == null)
				addRMsg = false;
		}
		if (addRMsg)
			this.messageQueue.add(rMsg);
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public IServer getServer()
	{
		return server;
	}
	
	public void setServer(IServer server)
	{
		this.server = server;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}
	
	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}
	
	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public String getContentType()
	{
		return contentType;
	}
	
	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}
	
	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public boolean isRTSPPacket()
	{
		return rtspPacket;
	}
	
	public void setRTSPPacket(boolean rtpPacket)
	{
		this.rtspPacket = rtpPacket;
	}
	
	public void addLeftover(RtmpLeftover leftOver)
	{
		this.leftovers.add(leftOver);
	}
	
	public boolean isLeftover()
	{
		return this.leftovers.size() > 0;
	}

	public void clearLeftover()
	{
		this.leftovers.clear();
	}
	
	public List<RtmpLeftover> getLeftovers()
	{
		// Returns the live list, so changes by the caller affect this session's leftovers.
		return this.leftovers;
	}
	
	public IRTPMessageHandler getRTPInterleaveHandler(int key)
	{
		// Returns null when no handler is registered for the channel.
		IRTPMessageHandler rtpHandler = null;
		synchronized (rtpInterleaveHandlers)
		{
			rtpHandler = rtpInterleaveHandlers.get(new Integer(key));			
		}
		return rtpHandler;
	}
	
	public void addRTPInterleaveHandler(int channel, IRTPMessageHandler rtpHandler)
	{
		synchronized (rtpInterleaveHandlers)
		{
			// A second handler for the same channel replaces the first.
			rtpInterleaveHandlers.put(new Integer(channel), rtpHandler);			
		}
	}

	public void clearRTPInterleaveHandler()
	{
		synchronized (rtpInterleaveHandlers)
		{
			rtpInterleaveHandlers.clear();
		}
	}

	public String getAccept()
	{
		return accept;
	}
	
	public void setAccept(String accept)
	{
		this.accept = accept;
	}
	
	public String getMethod()
	{
		return method;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}

	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}
	
	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}
	
	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}
	
	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}
	
	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}
		
	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}
	
	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public int getLowLevelIsSending()
	{
		return lowLevelIsSending;
	}
	
	public void setLowLevelIsSending(int lowLevelIsSending)
	{
		this.lowLevelIsSending = lowLevelIsSending;
	}
	
	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}
	
	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}
	
	public String getLocalIpAddress()
	{
		return localIpAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public long getLastBytesWrittenBytes()
	{
		return lastBytesWrittenBytes;
	}

	public void setLastBytesWrittenBytes(long lastBytesWrittenWatchdog)
	{
		this.lastBytesWrittenBytes = lastBytesWrittenWatchdog;
	}

	public RtmpChunkedInfo getChunkedInfo()
	{
		return chunkedInfo;
	}

	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		this.chunkedInfo = chunkedInfo;
	}
	
	public boolean inChunkedMessage()
	{
		// Stays true after setChunkedMsgDone(true) until resetHeader drops chunkedInfo.
		return this.chunkedInfo  != null;
	}

	public boolean isChunkedMsgDone()
	{
		return chunkedMsgDone;
	}

	public void setChunkedMsgDone(boolean chunkedMsgDone)
	{
		this.chunkedMsgDone = chunkedMsgDone;
	}
}
