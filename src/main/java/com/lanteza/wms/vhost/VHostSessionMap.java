/*
 * Tracks a vhost's open network sessions, each wrapped in a VHostSessionHolder, and gives each one
 * an idle checker suited to its protocol. Calls go in order: addSession creates the holder,
 * notifySessionOpen picks a checker and registers it with the vhost's idle workers, and
 * removeSession drops the holder and unregisters its checker. The statistics getters take a
 * snapshot of the session keys under the map's lock, then total the MINA queue counts, or find
 * their maximum, outside that lock.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap {

	private IVHost vhost = null;
	/**
	 * Keyed by the session object itself; each holder's session field is that same object cast to
	 * BaseIoSession.
	 */
	private Map<Object, VHostSessionHolder> sessions = new HashMap<Object, VHostSessionHolder>();

	public VHostSessionMap(IVHost vhost) {
		this.vhost = vhost;
	}

	/**
	 * Adding a session that is already present replaces its holder with a fresh one that has no
	 * client or checker.
	 */
	synchronized public void addSession(Object session) {

		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		// A session that is not a BaseIoSession throws ClassCastException here, before anything is
		// stored.
		sessionHolder.session = (BaseIoSession) session;
		sessionHolder.vhost = vhost;
		sessions.put(session, sessionHolder);

	}

	/**
	 * Unknown sessions are ignored, and unregistering happens only when notifySessionOpen has set
	 * a checker.
	 */
	synchronized public void removeSession(Object session) {
		VHostSessionHolder sessionHolder = sessions.remove(session);
		if (sessionHolder != null && sessionHolder.idleNotify != null) {
			vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
		}
	}

	/**
	 * Only the first call for an added session takes effect; unknown sessions and those that
	 * already have a checker are skipped.
	 */
	synchronized public void notifySessionOpen(Object session, int protocol, IClient client) {

		VHostSessionHolder sessionHolder = sessions.get(session);

		if (sessionHolder != null && sessionHolder.idleNotify == null) {

			IIdleNotify idleNotify = null;

			// pick the idle handler for the session's protocol code
			switch (protocol) {
				case RtmpSessionInfo.PROTOCOL_RTMP:
				case RtmpSessionInfo.PROTOCOL_WOWZ:
					idleNotify = new VHostSessionIdleRTMP(sessionHolder);
					break;
				case RtmpSessionInfo.PROTOCOL_RTMPT:
				case RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP:
				case RtmpSessionInfo.PROTOCOL_HTTP:
					idleNotify = new VHostSessionIdleHTTP(sessionHolder);
					break;
				case RtmpSessionInfo.PROTOCOL_MEDIACASTER:
					idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
					break;
				case RtmpSessionInfo.PROTOCOL_NETCONNECTION:
					idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
					break;
				case RtmpSessionInfo.PROTOCOL_RTSP:
				case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET:
					idleNotify = new VHostSessionIdleRTSP(sessionHolder);
					break;
				case RtmpSessionInfo.PROTOCOL_HTTPSTREAMER:
					idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
					break;
				case RtmpSessionInfo.PROTOCOL_SIP:
					idleNotify = new VHostSessionIdleSIP(sessionHolder);
					break;
				// Protocol codes not listed leave idleNotify null. The holder still records the
				// client and protocol, but nothing is registered.
				default:
			}

			// The three fields are also set under the holder's own lock, so any code that locks
			// the holder sees them updated together.
			synchronized (sessionHolder) {
				// The cast requires the concrete Client class; any other IClient implementation
				// throws here.
				sessionHolder.client = (Client) client;
				sessionHolder.protocol = protocol;
				sessionHolder.idleNotify = idleNotify;
			}

			if (idleNotify != null) {
				vhost.getIdleWorkers().registerIdleClient(idleNotify);
			}

		}

	}

	/**
	 * Returns a copy, so callers can iterate while sessions are added or removed.
	 */
	synchronized public List<Object> getSessions() {
		return new ArrayList<Object>(sessions.keySet());
	}

	/**
	 * Returns the largest scheduled-write byte count of any one session, or 0 when the map is
	 * empty.
	 */
	public long getScheduledWriteMaxSessionBytes() {

		long maxSendBytes = 0;
		List<IoSession> souces = null;

		synchronized (this) {
			// The raw list treats every key as an IoSession, which the BaseIoSession cast in
			// addSession ensures.
			souces = new ArrayList(sessions.keySet());
		}

		if (souces != null) {
			for (IoSession s : souces) {
				int scheduledWriteBytes = s.getScheduledWriteBytes();
				if (scheduledWriteBytes > maxSendBytes) {
					maxSendBytes = scheduledWriteBytes;
				}
			}
		}

		return maxSendBytes;
	}

	/**
	 * Returns the client id of the session with the most scheduled write bytes. For example,
	 * sessions with 100 bytes (client 5) and 300 bytes (client 9) give 9. On a tie the first one
	 * seen is kept, and the result is 0 if no session has queued bytes or if the top session has
	 * no session info.
	 */
	public int getScheduledWriteMaxSessionClientId() {

		int maxSendClientId = 0;
		long maxSendBuff = 0;
		List<IoSession> souces = null;

		synchronized (this) {
			souces = new ArrayList(sessions.keySet());
		}

		if (souces != null) {
			for (IoSession s : souces) {
				int scheduledWriteBytes = s.getScheduledWriteBytes();
				if (scheduledWriteBytes > maxSendBuff) {
					maxSendBuff = scheduledWriteBytes;

					RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) s.getAttribute(Base64.endsWith(31 - -63, ""));
					if (rtmpSessionInfo != null)
						maxSendClientId = rtmpSessionInfo.getClientId();
					else
						maxSendClientId = 0;
				}
			}
		}

		return maxSendClientId;
	}

	/**
	 * Returns the largest count of received bytes waiting in any one session, or 0 when there are
	 * none.
	 */
	public long getScheduledReadMaxSessionBytes() {

		long maxReceiveBytes = 0;
		List<IoSession> souces = null;

		synchronized (this) {
			souces = new ArrayList(sessions.keySet());
		}

		if (souces != null) {
			for (IoSession s : souces) {
				long bytes = s.getMessageBytesWaiting();
				if (bytes > maxReceiveBytes)
					maxReceiveBytes = bytes;
			}
		}

		return maxReceiveBytes;
	}

	/**
	 * Counts the sessions that have at least one pending write request; sessions with 0, 2 and 5
	 * requests give 2.
	 */
	public long getScheduledWriteSessions() {

		long schedWriteSessions = 0;
		List<IoSession> souces = null;

		synchronized (this) {
			souces = new ArrayList(sessions.keySet());
		}

		if (souces != null) {
			for (IoSession s : souces) {
				int swr = s.getScheduledWriteRequests();
				if (swr > 0)
					schedWriteSessions += 1;
			}
		}

		return schedWriteSessions;
	}

	/**
	 * Totals the pending write requests across all sessions.
	 */
	public long getScheduledWriteRequests() {

		long schedWriteRequests = 0;
		List<IoSession> souces = null;

		synchronized (this) {
			souces = new ArrayList(sessions.keySet());
		}

		if (souces != null) {
			for (IoSession s : souces) {
				schedWriteRequests += s.getScheduledWriteRequests();
			}
		}

		return schedWriteRequests;
	}

	/**
	 * Totals the scheduled write bytes across all sessions, adding each int into a long.
	 */
	public long getScheduledWriteBytes() {

		long schedWriteBytes = 0;
		List<IoSession> souces = null;

		synchronized (this) {
			souces = new ArrayList(sessions.keySet());
		}

		if (souces != null) {
			for (IoSession s : souces) {
				schedWriteBytes += s.getScheduledWriteBytes();
			}
		}

		return schedWriteBytes;
	}

	/**
	 * Totals the received bytes still waiting across all sessions.
	 */
	public long getWaitingReadBytes() {
		long waitingReadBytes = 0;

		List<IoSession> souces = null;
		synchronized (this) {
			souces = new ArrayList(sessions.keySet());
		}

		if (souces != null) {
			for (IoSession s : souces) {
				waitingReadBytes += s.getMessageBytesWaiting();
			}
		}

		return waitingReadBytes;
	}

}
