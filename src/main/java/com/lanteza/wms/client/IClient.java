package com.lanteza.wms.client;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public interface IClient
{
	public abstract void reparentClient(IVHost vhost);

	public abstract int getClientId();

	public abstract AMFObj getRespAMFAudioObj(IMediaStream stream);

	public abstract AMFObj getRespAMFVideoObj(IMediaStream stream);

	public abstract AMFObj getRespAMFDataObj(IMediaStream stream);

	public abstract String getFlashVer();

	public abstract ResponseFunctions getRespFunctions();

	public abstract IOPerformanceCounter getTotalIOPerformanceCounter();

	public abstract IOPerformanceCounter getMediaIOPerformanceCounter();

	public abstract IApplicationInstance getAppInstance();

	public abstract IApplication getApplication();

	public abstract void touch();

	public abstract boolean isConnected();

	public abstract WMSProperties getProperties();

	public abstract String getStreamType();

	public abstract void setStreamType(String streamType);

	public abstract void setAcceptConnection(boolean acceptConnection);

	public abstract void acceptConnection();

	public abstract void rejectConnection();

	public abstract void rejectConnection(String description);

	public abstract IVHost getVHost();

	public abstract String getIp();

	public abstract FastPlaySettings getFastPlaySettings();

	public abstract void clearFastPlaySettings();

	public abstract long getLastValidateTime();

	public abstract String getDateStarted();

	public abstract double getTimeRunningSeconds();

	public abstract int getBufferTime();

	public abstract AMFObj getResponseAMFObj(int index);

	public abstract String getQueryStr();

	public abstract String getReferrer();

	public abstract String getPageUrl();

	public abstract String getUri();

	public abstract int getProtocol();

	public abstract HostPort getServerHostPort();

	public abstract boolean isSecure();

	public abstract boolean isSSL();

	public abstract void setIdleFrequency(int idleFrequency);

	public abstract String getSharedObjectReadAccess();

	public abstract void setSharedObjectReadAccess(String sharedObjectReadAccess);

	public abstract String getSharedObjectWriteAccess();

	public abstract void setSharedObjectWriteAccess(String sharedObjectWriteAccess);

	public abstract String getStreamVideoSampleAccess();

	public abstract void setStreamVideoSampleAccess(String streamVideoSampleAccess);

	public abstract String getStreamAudioSampleAccess();

	public abstract void setStreamAudioSampleAccess(String streamAudioSampleAccess);

	public abstract String getStreamReadAccess();

	public abstract void setStreamReadAccess(String streamReadAccess);

	public abstract String getStreamWriteAccess();

	public abstract void setStreamWriteAccess(String streamWriteAccess);

	public abstract String getRepeaterOriginUrl();

	public abstract void setRepeaterOriginUrl(String repeaterOriginUrl);

	public abstract boolean isFlashVersion90115();

	public abstract int testFlashVersion(int[] neededVersion);

	public abstract int getObjectEncoding();

	public abstract boolean isEncrypted();

	public abstract void setAcceptConnectionDescription(String acceptConnectionDescription);

	public abstract String getLiveStreamPacketizerList();

	public abstract void setLiveStreamPacketizerList(String liveStreamPacketizerList);

	public abstract String getLiveStreamTranscoderList();

	public abstract void setLiveStreamTranscoderList(String liveStreamTranscoderList);

	public abstract int getLiveRepeaterCapabilities();

	public abstract void fcSubscribe(String lname);

	public abstract void fcSubscribe(String lname, String mediaCasterName);

	public abstract void fcUnSubscribe(String lname);

	public abstract void setValidateFMLEConnections(boolean validateFMLEConnections);

	public abstract void addAcceptConnectionAttribute(String key, String value);

	public abstract void call(String method);

	public abstract void doIdle();
}
