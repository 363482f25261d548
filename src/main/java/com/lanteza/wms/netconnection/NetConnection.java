package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

/**
 * An RTMP connection that this server opens to another server, for example to receive a live stream
 * from an origin. It plays the client's part of the protocol: handshake, connect, calls and pings.
 */
public class NetConnection implements INetConnection
{
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	public static final int IDLEPINGINTERVAL = 10000;

	private IApplicationInstance appInstance = null;
	private int netConnectionId = -1;
	private int clientId = -1;
	private IoSession session = null;
	private long connectTime = System.currentTimeMillis();

	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	private int protocol = RtmpSessionInfo.PROTOCOL_RTMP;
	private WOWZSession wowzSession = null;
	private int objectEncoding = 0;
	private String streamType = null;

	private byte[] leftOverData = null;
	private int leftOverCID = -1;
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;

	private ResponseFunctions respFunctions = new ResponseFunctions();
	private NetConnectionCallResults callResults = new NetConnectionCallResults();
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private INetConnectionIdle idleHandler = null;
	private INetConnectionPublisher publishHandler = null;
	private IMediaStream targetStream = null;
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();

	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastPingWriteId = -1;
	private long lastIdlePingTime = -1;
	private int liveRepeaterCapabilities = 0;

	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter lastIOPerformanceCounter = null;
	private IOPerformanceCounter mediaIOPerformanceCounter = new IOPerformanceCounter();
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;

		// control objects aka index 0-4
		for(int i=0; i<=4; i++)
		{
			respAMFObjs.add(i < 2 ? null : new AMFObj(i, objectEncoding));
			reqAMFObjs.add(null);
		}
	}

	/**
	 * Opens the connection; the handshake result is called once the handshake is done
	 */
	public void connect(String host, int port, int timeoutMillis, INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
		this.connectTime = System.currentTimeMillis();
		this.session = ((VHost)appInstance.getVHost()).getNetConnectionConnection().connect(this, host, port, timeoutMillis);
	}

	public IoSession getSession()
	{
		return session;
	}

	public void close()
	{
		IoSession localSession = session;
		if (localSession != null)
			localSession.close();
	}

	public void doIdle()
	{
		IoSession localSession = session;
		if (localSession != null)
			localSession.getFilterChain().fireSessionIdle(localSession, IdleStatus.BOTH_IDLE);
	}

	public int getIdleFrequency()
	{
		return appInstance.getVHost().getClientIdleFrequency();
	}

	// calls
	public void call(String method, INetConnectionCallResult callResult, Object... params)
	{
		call(method, null, callResult, params);
	}

	public void call(String method, IMediaStream stream, INetConnectionCallResult callResult, Object... params)
	{
		callInternal(method, stream, callResult, AMFUtils.convertParams(params));
	}

	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectionObj)
	{
		ResponseFunction responseFunction = new ResponseFunction(this);
		responseFunction.createDefaultMessage("connect", callResults.add(callResult));
		responseFunction.setBody(2, connectionObj);
		responseFunction.setForceAMF0(true);
		respFunctions.add(responseFunction);
	}

	private final void callInternal(String method, IMediaStream stream, INetConnectionCallResult callResult, AMFData[] params)
	{
		double resultId = callResult == null ? 0.0 : callResults.add(callResult);

		ResponseFunction responseFunction = new ResponseFunction(this);
		responseFunction.createDefaultMessage(method, resultId);
		if (stream != null)
			responseFunction.setSrc(stream.getSrc());
		if (params != null)
		{
			for(int i=0; i<params.length; i++)
				responseFunction.addBody(params[i]);
		}
		respFunctions.add(responseFunction);
	}

	public void handleCallback(RequestFunction function)
	{
		// calls of the other server on the connection itself have no receiver here
		WMSLoggerFactory.getLogger(NetConnection.class).debug("handleCallback[" + netConnectionId + "]: " + function.getMessage());
	}

	public void packetComplete()
	{
		// the other side is alive: the next idle ping is due one interval from now
		lastIdlePingTime = System.currentTimeMillis();
	}

	// pings
	public int ping(INetConnectionPingResult pingResult)
	{
		long now = System.currentTimeMillis();
		int id = (int)((now - connectTime) & 0x7fffffffL);

		// user control message on chunk stream 2: ping request (6) with its id
		byte[] data = {0, 6, (byte)(id >> 24), (byte)(id >> 16), (byte)(id >> 8), (byte)id};
		ResponseFunction responseFunction = new ResponseFunction(this);
		responseFunction.createBroadcastMessage(ByteBuffer.wrap(data));
		responseFunction.setType(IVHost.CONTENTTYPE_BUFFERSIZE);
		responseFunction.setRetAMFNumber(2);
		respFunctions.add(responseFunction);

		pingResults.add(now, id, pingResult);
		return id;
	}

	public void handlePingResult(int id, boolean isRecordedPingTime)
	{
		pingResults.handleResult(this, id, true);
	}

	public void checkPingTimeout()
	{
		pingResults.checkPingTimeout(this, System.currentTimeMillis());
	}

	public void checkLastIdlePing()
	{
		long now = System.currentTimeMillis();
		if (lastIdlePingTime < 0)
			lastIdlePingTime = now;
		else if (now - lastIdlePingTime > IDLEPINGINTERVAL)
		{
			lastIdlePingTime = now;
			ping(null);
		}
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	// i/o counters
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		IOPerformanceCounter currentIoPerformanceCounter = totalIOPerformanceCounter.clone();
		ioPerformanceCounter.addDifference(currentIoPerformanceCounter, lastIOPerformanceCounter);
		lastIOPerformanceCounter = currentIoPerformanceCounter;
		return totalIOPerformanceCounter;
	}

	public long incrementTotalInBytes(int bytes)
	{
		return totalIOPerformanceCounter.incrementMessagesIn(bytes);
	}

	public long incrementTotalOutBytes(int bytes)
	{
		return totalIOPerformanceCounter.incrementMessagesOut(bytes);
	}

	public long incrementMediaInBytes(int bytes)
	{
		return mediaIOPerformanceCounter.incrementMessagesIn(bytes);
	}

	public long getTotalInBytes()
	{
		return totalIOPerformanceCounter.getMessagesInBytes();
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public void incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
	}

	// leftover data and partial functions
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	public void setLeftOverData(byte[] data, int offset, int size)
	{
		setLeftOverData(data, offset, size, -1);
	}

	public void setLeftOverData(byte[] data, int offset, int size, int leftOverCID)
	{
		if (data != null)
		{
			leftOverData = new byte[size];
			System.arraycopy(data, offset, leftOverData, 0, size);
		}
		this.leftOverCID = leftOverCID;
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverCID = -1;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public void addPartialFunction(Integer functionId, RequestFunction requestFunction)
	{
		partialFunctions.put(functionId, requestFunction);
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public AMFObj getResponseAMFObj(int index)
	{
		return respAMFObjs.get(index);
	}

	// streams
	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	// properties
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}
}
