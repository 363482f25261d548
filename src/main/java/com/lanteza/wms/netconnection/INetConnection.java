package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

public interface INetConnection
{
	public abstract int getNetConnectionId();

	public abstract int getClientId();

	public abstract void setClientId(int clientId);

	public abstract IApplicationInstance getAppInstance();

	public abstract MediaStreamMap getStreams();

	public abstract String getStreamType();

	public abstract void registerStream(IMediaStream stream);

	public abstract void unregisterStream(IMediaStream stream);

	public abstract int getHandshake();

	public abstract void setHandshake(int handshake);

	public abstract INetConnectionCallResult getHandshakeResult();

	public abstract int getProtocol();

	public abstract void setProtocol(int protocol);

	public abstract WOWZSession getWowzSession();

	public abstract void setWowzSession(WOWZSession wowzSession);

	public abstract int getObjectEncoding();

	public abstract byte[] getLeftOverData();

	public abstract int getLeftOverCID();

	public abstract void setLeftOverData(byte[] data, int offset, int size);

	public abstract void setLeftOverData(byte[] data, int offset, int size, int leftOverCID);

	public abstract void clearLeftOverData();

	public abstract Map getPartialFunctions();

	public abstract void clearPartialFunctions();

	public abstract void addPartialFunction(Integer functionId, RequestFunction requestFunction);

	public abstract List getReqAMFObjs();

	public abstract int getReceiveChunkSize();

	public abstract void setReceiveChunkSize(int receiveChunkSize);

	public abstract int getSendChunkSize();

	public abstract ResponseFunctions getRespFunctions();

	public abstract NetConnectionCallResults getCallResults();

	public abstract void call(String method, INetConnectionCallResult callResult, Object... params);

	public abstract void call(String method, IMediaStream stream, INetConnectionCallResult callResult, Object... params);

	public abstract void callConnect(INetConnectionCallResult callResult, AMFDataObj connectionObj);

	public abstract void handleCallback(RequestFunction function);

	public abstract void packetComplete();

	public abstract INetConnectionPublisher getPublishHandler();

	public abstract long getTotalInBytes();

	public abstract long getNextConfirmBytesReceived();

	public abstract void incrementNextConfirmBytesReceived();

	public abstract int ping(INetConnectionPingResult pingResult);

	public abstract void handlePingResult(int id, boolean isRecordedPingTime);

	public abstract void checkPingTimeout();

	public abstract void checkLastIdlePing();

	public abstract long getLastValidateTime();

	public abstract void setLastValidateTime(long lastValidateTime);

	public abstract boolean isValidatingConnection();

	public abstract void setValidatingConnection(boolean validatingConnection);

	public abstract INetConnectionIdle getIdleHandler();

	public abstract int getIdleFrequency();

	public abstract void doIdle();

	public abstract void close();
}
