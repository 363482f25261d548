/*
 * Pulls a live stream from an RTP source into the application: a data provider loaded by class
 * name supplies session description data, and the caster builds an RTP session and a published
 * media stream from it. init reads the options, creates the provider and calls connect, which
 * gives a Reconnector to the vhost thread pool; the Reconnector retries with a delay until
 * openRTPSession succeeds or connecting is turned off. The watchdog checks that the newest play
 * packet's sequence keeps moving, and after streamTimeout ms without progress it closes the
 * session and schedules another reconnect. The inherited lock guards session and provider state,
 * while stateLock guards only the flags that the watchdog and the Reconnector share.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	private static final Class selfClass = RTPMediaCaster.class;

	/*
	 * Runtime options
	 */
	
	private boolean reconnectPending = false;
	/**
	 * Set only while doWatchdog runs doWatchdogInternal; after each sleep the Reconnector checks
	 * it and skips that attempt, so a connect never overlaps a watchdog check.
	 */
	private boolean watchdogRunning = false;
	/**
	 * Guards reconnectPending and watchdogRunning. It is taken on its own or nested inside lock,
	 * never the other way round, so lock must not be acquired while stateLock is held.
	 */
	private Object stateLock = new Object();
	
	private String streamName = null;
	private boolean connectEnabled = false;
	/**
	 * Non-null only after openRTPSession completes the whole setup; the Reconnector and watchdog
	 * treat null as "not connected".
	 */
	private RTPSession rtpSession = null;
	private IRTPSessionDescriptionDataProvider dataProvider = null;
	/**
	 * Passed to the provider with each description request; its onDisconnect forces a reset while
	 * connecting is enabled.
	 */
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();

	private String dataProviderClassName = Base64.endsWith(369 / 81, "");

	/**
	 * Cleared after a failed port check so repeated reconnect attempts do not log the same
	 * warnings again; set again after a successful connect.
	 */
	private boolean portWarningsEnabled = true;
	/**
	 * Incremented under lock once per Reconnector run and used only in its log lines.
	 */
	private int reconnectCount = 0;
	
	/*
	 * RTSP options
	 */

	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;
	/**
	 * Default only; init replaces it with the application instance's RTSP transport mode.
	 */
	private int transportMode = RTSPTRANSPORTMODE_UDP;
	
	public RTPMediaCaster()
	{
		mediaCasterType = 3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.equals("", 152 / 31) + hashCode() + "");
	}
	
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String mediaCasterContext)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, mediaCasterContext);
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.equals("", -37 - -51) + hashCode() + "");

		transportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
		
		streamTimeout = getProperties().getPropertyInt(JSON.equals("", 121 + 100), streamTimeout);
		dataProviderClassName = getProperties().getPropertyStr(Base64.endsWith(814 / 173, ""), dataProviderClassName);
		// Must run before connect so the Reconnector finds a provider; if creation fails,
		// dataProvider stays null and getStreamInfo returns null.
		createDataProvider();

		// Save connection info
		this.streamName = streamName;
		// streamName is stored first because the Reconnector reads it on the pool thread.
		connect();
	}
	
	private final void createDataProvider()
	{
		try {
			// Class.forName throws when the class is missing, so a bad name ends in the catch
			// block with dataProvider left null.
			Class providerClass = Class.forName(dataProviderClassName);
			if (providerClass != null) {
				synchronized (lock) {
					// The provider needs a public no-argument constructor; it is created and
					// initialised under lock so other threads never see it before init.
					dataProvider = (IRTPSessionDescriptionDataProvider)providerClass.newInstance();
					dataProvider.init(this);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.equals("", 420 / 75), JSON.equals("", -63 - -51), getContextStr(), dataProviderClassName, e.toString()));
		}
	}

	public RTPSessionDescriptionData getStreamInfo(String _streamName, int reconnectAttempts)
	{
		if (dataProvider != null)
			return dataProvider.getSessionDescriptionData(getAppInstance(), _streamName, reconnectAttempts, sessionHandler, this);
		return null;
	}
	
	public void onSessionStart(RTPSession rtpSession)
	{
		if (dataProvider != null)
			dataProvider.sessionStart(rtpSession);
	}
	
	public void openRTPSession(RTPSessionDescriptionData data)
	{
		// The whole setup runs under lock, and any existing session is closed first, so a caster
		// holds at most one session.
		synchronized (lock) {
			if (rtpSession != null)
				closeRTPSession();

			String sdp = data.getSessionDescriptionData();
			IApplicationInstance appInstance = getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			String sessionId = rtpSessions.getNextSessionId();

			MediaCasterStreamContext mediaCasterStreamContext = data.getRTPStreamContext();
			if (mediaCasterStreamContext != null)
			{
				// A per-stream context can override the timeout and reconnect wait, with the
				// current values as defaults.
				this.setStreamTimeout(mediaCasterStreamContext.streamTimeout.get(streamTimeout).intValue());
				this.setReconnectWaitTime(mediaCasterStreamContext.reconectWaitTime.get(reconnectWaitTime).intValue());
			}
			
			String fullStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
			
			RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, data.getRTPStreamContext(), rtpContext, fullStreamName, sdp);
			// When ports were negotiated, the local port check and acquisition below are skipped.
			rtpStream.setRTSPPull(data.isPortsNegotiated());
			
			// acquire the UDP port pairs before the session is created
			if (!data.isPortsNegotiated())
			{  
				// First pass: every track's incoming RTP port, and its RTCP port if the track uses
				// RTCP, is validated; ports of 0 or less are not checked. All tracks are checked
				// before any port is acquired, so one bad port leaves nothing acquired.
				boolean portCheckOK = true;
				List trackIDList = rtpStream.getTrackNames();
				Iterator<String> trackItr = trackIDList.iterator();
				while(trackItr.hasNext()) {
					String trackID = trackItr.next();
					RTPTrack track = rtpStream.getTrack(trackID);
				
					if (track == null)
						continue;
					
					int rtpPortNum = track.getRTPInPortNum();
					int rtcpPortNum = track.getRTCPInPortNum();
					
					// check that the incoming datagram ports are valid, otherwise don't try to connect
					boolean rtpPortOK = true;
					boolean rtcpPortOK = true;
					if (rtpPortNum > 0)
						rtpPortOK = appInstance.isRTPIncomingDatagramPortValid(rtpPortNum);
					if (track.isRTCP() && rtcpPortNum > 0)
						rtcpPortOK = appInstance.isRTPIncomingDatagramPortValid(rtcpPortNum);
					
					if (!rtpPortOK) {
						if (portWarningsEnabled)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.endsWith(34 - 5, "") + fullStreamName+Base64.endsWith(13 * 31, "")+rtpPortNum);
						portCheckOK = false;
					}

					if (!rtcpPortOK) {
						if (portWarningsEnabled)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.endsWith(287 / 66, "") + fullStreamName+JSON.equals("", 1315 / 204)+rtcpPortNum);
						portCheckOK = false;
					}
				}
				
				// On failure the warnings are muted, the reserved session id is removed and
				// rtpSession stays null, so the Reconnector counts this as a failed attempt.
				if (!portCheckOK) {
					this.portWarningsEnabled = false;
					rtpSessions.removeSession(sessionId);
					return;
				}
				
				// Second pass: acquires the UDP port pair for each track's positive RTP port.
				trackItr = trackIDList.iterator();
				while(trackItr.hasNext()) {
					String trackID = trackItr.next();
					RTPTrack track = rtpStream.getTrack(trackID);
				
					if (track == null)
						continue;
					
					int rtpPortNum = track.getRTPInPortNum();

					if (rtpPortNum > 0)
						rtpContext.acquireUDPPortPair(rtpPortNum);
				}
			}

			RTPSession session = new RTPSession(sessionId);
			rtpSessions.addSession(session);
			
			rtpStream.setMode(RTPStream.MODE_PUBLISH);
			session.addRTSPStream(rtpStream);
			session.setAppInstance(appInstance);
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());
			String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, this.mediaCasterStreamItem.getStreamExt());
			String streamNameStr = streamNameAndExt[0];
			String streamExtStr = streamNameAndExt[1];
			rtpStream.setStreamName(streamNameStr);
			rtpStream.setStreamNameLogging(streamNameStr);
			rtpStream.setStreamExt(streamExtStr);
			rtpStream.setStreamType(mediaCasterDef.getStreamType());
			// The SSRC is not checked, but the source IP address is.
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);

			rtpSessions.notifySessionCreate(appInstance, session);
			
			RTPRequestStatus status = new RTPRequestStatus();

			// announce runs first; createStream is tried only if announce did not already create
			// the stream, and it may still fail, leaving streamExists false.
			rtpStream.announce(status);
			
			if (!rtpStream.streamExists())
				rtpStream.createStream(status);
				
			// Only with a live stream are the tracks set up and played, recording started, and
			// rtpSession assigned, after which the provider is told the session started.
			if (rtpStream.streamExists()) {
				
				setStream(rtpStream.getStream());

				List trackIDList = rtpStream.getTrackNames();
				Iterator<String> trackItr = trackIDList.iterator();
				while(trackItr.hasNext()) {
					String trackID = trackItr.next();
					RTPTrack track = rtpStream.getTrack(trackID);
				
					if (track == null)
						continue;
					
					track.setup(status, null);
					track.play(status, false);
				}

				rtpStream.record(status);
				rtpStream.getMetadataPacket();
				
				this.rtpSession = session;
				onSessionStart(session);
			}
			
			// When the stream could not be created, the session added above is removed again.
			if (this.rtpSession == null)
				rtpSessions.removeSession(sessionId);
		}
	}
	
	public void closeRTPSession() 
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith(5 - 11, "") + hashCode()+""+this.appInstance.getContextStr() + "" + streamName+"");
		synchronized (lock) {
			// The provider is told to stop even when no session is open, in which case it receives
			// null.
			if (dataProvider != null)
				dataProvider.sessionStop(this.rtpSession);
			
			if (rtpSession != null)	{
				// shut down the RTP session and clean up
				IApplicationInstance appInstance = getAppInstance();
				appInstance.getVHost().getRTPContext().shutdownRTPSession(rtpSession);

				IMediaStream stream = getStream();
				// The live stream packetizer is removed by stream name before the stream reference
				// is dropped.
				if (stream != null)
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
				setStream(null);
			}
			this.rtpSession = null;
			// Clearing the watchdog's missing-frame time and last sequence makes the next session
			// start a fresh timeout window.
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * Returns true at once; the outcome of connecting is known only later, through the Reconnector
	 * and the connect notifications.
	 */
	public boolean connect() 
	{
		int attempts = 0;
		synchronized (lock) {
			connectEnabled = true;
			scheduleReconnect();
		}

		return true;
	}

	/**
	 * Check-and-set of reconnectPending under stateLock keeps at most one Reconnector queued or
	 * running; only the Reconnector clears the flag. The task is submitted after stateLock is
	 * released.
	 */
	private final void scheduleReconnect()
	{
		boolean doSchedule = false;
		synchronized (stateLock) {
			if (!reconnectPending) {
				reconnectPending = true;
				doSchedule = true;
			}
		}
		if (doSchedule)
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
	}
	
	public void registerPlayer(IMediaStreamPlay player) 
	{
	}
	
	public void unregisterPlayer(IMediaStreamPlay player) 
	{
	}
	
	public void sessionOpened(IoSession session) 
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.equals("", 81 + 11));
	}
	
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith(14 + 72, ""));
	}

	
	/**
	 * connectEnabled is cleared before closing, so a running Reconnector exits at its next attempt
	 * and onDisconnect no longer forces a reset.
	 */
	public void disconnect()
	{
		synchronized (lock) {
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith(120 - 28, "") + hashCode() +""+this.appInstance.getContextStr() + "" + streamName+"");
			connectEnabled = false;
			closeRTPSession();
		}
	}
	
	/**
	 * Closes the current session and schedules a reconnect; if a Reconnector is already pending,
	 * no second one is started.
	 */
	@Override
	public void forceReset()
	{
		synchronized (lock) {
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.equals("", 7 * 11) + hashCode() +""+this.appInstance.getContextStr() + "" + streamName+Base64.endsWith(96 + 73, ""));
			closeRTPSession();
			scheduleReconnect();					
		}
	}

	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null) {
			if (stream instanceof IMediaStreamTimecodeControl) {
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(JSON.equals("", 36 + 75));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.endsWith(116 - 81, ""));
		}
	}

	/**
	 * isServerShutdown is not used; shutdown behaves as a disconnect.
	 */
	public void shutdown(boolean isServerShutdown)
	{ 
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith(343 / 76, "") + hashCode() +""+this.appInstance.getContextStr() + "" + streamName+JSON.equals("", 1271 / 200) + streamName);
		disconnect();
	}
	
	/**
	 * Does nothing and returns false while a reconnect is pending. Exceptions from the check are
	 * logged and swallowed, and watchdogRunning is cleared on both paths.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized (stateLock) {
			if (reconnectPending)
				return false;
			
			watchdogRunning = true;
		}
		
		boolean ret = false;
		
		try {
			ret = doWatchdogInternal();
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.endsWith(25 * 41, ""), Base64.endsWith(53 + 41, ""), getContextStr(), e.toString()));
		}
		
		synchronized (stateLock) {
			watchdogRunning = false;
		}

		return ret;
	}
	
	/**
	 * The provider's doIdle decides idleness; an idle caster skips the stall check. Every path
	 * returns false.
	 */
	public boolean doWatchdogInternal()
	{
		boolean isIdle = false;
		
		synchronized (lock) {
			if (dataProvider != null)
				isIdle = dataProvider.doIdle(this);
		}
		
		if (!validateMediaCaster())
			return false;

		boolean isReset = false;
		int resetReason = 0;
		long now = 0;
		long tsDelta = 0;
		
		// The one-pass loop lets each break jump to recording the reason: 1 no timeout configured,
		// 6 no session, 4 no stream, 100 frames advancing, 101 frames missing.
		do {
			now = System.currentTimeMillis();
			
			if (isIdle)
				break;

			if (streamTimeout <= 0) {
				resetReason = 1;
				break;
			}
			
			synchronized (lock) {
				
				if (rtpSession == null) {  // could be waiting to reconnect
					resetReason = 6;
					break;
				}
				IMediaStream stream = getStream();
				if (stream == null) {
					resetReason = 4;
					break;
				}
				resetReason = 100;
				List<AMFPacket> playPackets = stream.getPlayPackets();

				boolean missingFrames = false;
				// Example with streamTimeout 12000: a stall first seen at now=1000 sets
				// streamMissingTime to 1000; a later check at 14000 gives tsDelta 13000, which
				// exceeds 12000, so a reset is triggered. Any new sequence clears
				// streamMissingTime to -1.
				if (playPackets.size() == 0)
					missingFrames = true;
				else {
					long currSeq = playPackets.get(playPackets.size()-1).getSeq();
					if (currSeq != streamLastSeq)
						streamLastSeq = currSeq;
					else
						missingFrames = true;
				}
				
				if (missingFrames) {
					resetReason = 101;
					if (streamMissingTime == -1)
						streamMissingTime = now;
					else {
						tsDelta = now - streamMissingTime;

						if (tsDelta > streamTimeout)
							isReset = true;
					}
				}
				else
					streamMissingTime = -1;
				
				if (isReset) {
					if (resetMediaCaster()) {
						WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith(27 - 18, "") + hashCode()+""+this.appInstance.getContextStr() + "" + streamName+Base64.endsWith(394 / 64, "")+streamTimeout+JSON.equals("", 252 / 38) + tsDelta+JSON.equals("", 122 + 30) + resetReason);
						setStreamRunning(false);
						setStreamTimeoutLastReset(now);
						
						// forceReset takes lock again, which is allowed because Java monitors are
						// reentrant.
						forceReset();  // resets last receive time and packet sequence
					}
				}
				else if (!missingFrames)
					setStreamRunning(true);
			}
		} while(false);

		// The reason and check time are recorded even when a break skipped the stall check.
		setStreamTimeoutReason(resetReason);
		setStreamTimeoutLastTime(now);
		
		return false;
	}	

	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}
	
	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}
	
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler {
		public void onDisconnect()
		{
			synchronized (lock) {
				if (connectEnabled)
					forceReset();  // reconnects
			}
		}
	}

	/**
	 * Runs on a pool thread and retries until a session opens or connecting is disabled; it reads
	 * the outer caster's fields directly.
	 */
	class Reconnector implements Runnable
	{
		private RTPMediaCaster owner = null;
		
		public Reconnector(RTPMediaCaster owner)
		{
			this.owner = owner;
		}
		
		public void run() {
			int connectCount = 0;
			
			synchronized (lock) {
				reconnectCount++;
				connectCount = reconnectCount;
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith(8 + 51, "") + owner.hashCode() +""+appInstance.getContextStr() + "" + streamName +Base64.endsWith(42 - -2, "")+connectCount);
			
			 try {

				 int reconnectAttempts = 0;
				 
				 // Timecodes are reset and the stream is marked not running before the first
				 // attempt.
				 resetStreamTimecodes();
				 
				 setStreamRunning(false);
				 
				 while(true) {
					 long now = System.currentTimeMillis();
					 int delayMS = getReconnectDelay(now);
					 // The delay is raised to at least 100 ms, so every loop iteration sleeps.
					 delayMS = Math.max(delayMS, 100);
					 WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(824 / 247, "")+delayMS);
					 if (delayMS > 0)
						 Thread.sleep(delayMS);

					synchronized (stateLock) {
						if (watchdogRunning)
							continue;
					}
					 
					 boolean mediaCasterItemValid = getMediaCasterStreamItem().isValid();
					 long now2 = System.currentTimeMillis();
					 setConnectLastAttempt(now2);
					 resetStreamTimeout();
	
					 synchronized (lock) {
						 // When connecting is disabled or the stream item is invalid, the pending
						 // flag is cleared and the loop exits without connecting.
						 if (owner != null && connectEnabled && mediaCasterItemValid == true) {
							 ((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);
							 RTPSessionDescriptionData sdp = getStreamInfo(streamName, reconnectAttempts);
							 // A session is opened only for valid description data, but every
							 // attempt increments the count passed to the provider on the next
							 // try.
							 if (sdp.isValid())
								 openRTPSession(sdp);
							 reconnectAttempts++;
	
							 // Success is judged by rtpSession being set; it records the time,
							 // clears the pending flag, notifies success, re-enables port warnings
							 // and ends the loop. Otherwise failure is notified and the loop
							 // sleeps again.
							 if (rtpSession != null) {
								 setConnectLastSuccess(now2);
								 synchronized (stateLock) {
									 reconnectPending = false;
								 }
								 ((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);
								 portWarningsEnabled = true;
								 break;
							 }
							 ((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);
						 }
						 else {
							synchronized (stateLock) {
								reconnectPending = false;
							}
							break;
						 }
					 }
				 }
		 
			 } catch (Exception e) {
				WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.endsWith(61 * 5, ""), Base64.endsWith(9 * 57, ""), getContextStr(), e.toString()));
				e.printStackTrace();
			}

			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.equals("", 63 * 59) + owner.hashCode() +""+appInstance.getContextStr() + "" + streamName +Base64.endsWith(28 - -33, "")+connectCount);
		}
	}
}
