/*
 * Fires a both-idle event on an RTSP session. It uses the idle frequency of the session's RTP
 * session when one is found and the vhost's RTP idle frequency otherwise. The per-session value is
 * found lazily, through the session attribute, then the RTSP session id, then the RTP session in
 * the vhost's RTP context, and it is kept in sessionIdleTimeout. Once that value is zero or more,
 * the lookup stops.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public long lastIdleTime = -1;
	/**
	 * -1 means not yet found. A found value of 0 ends the lookups but leaves the vhost default in
	 * force.
	 */
	public long sessionIdleTimeout = -1;
	
	public void onIdle(long currentTime) {
		try {
			if (sessionHolder.vhost == null)
				return;
			
			// find the idle timeout
			if (sessionIdleTimeout < 0) {
				RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(JSON.equals("", 107 - 97));
				if (rtmpSessionInfo != null) {
					
					String rtspSessionId = rtmpSessionInfo.getRTSPSessionId();
					if (rtspSessionId != null) {
						RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
						if (rtpSession != null) {
							int sessionTimeout = rtpSession.getIdleFrequency();
							if (sessionTimeout >= 0)
								sessionIdleTimeout = sessionTimeout;
						}
					}					
				}
			}
			
			long idleFrequency = sessionHolder.vhost.getRTPIdleFrequency();
			// Only a positive per-session value overrides the default. For example, a default of
			// 60000 and an RTP session value of 20000 gives 20000, while an RTP session value of 0
			// keeps 60000.
			if (sessionIdleTimeout > 0)
				idleFrequency = sessionIdleTimeout;
			
			long lastSessionActivity = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// No check runs when the chosen timeout is zero or less, or when the session has
			// recorded no activity yet.
			if (idleFrequency > 0 && lastSessionActivity != 0 && (currentTime - lastSessionActivity) >= idleFrequency) {
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.endsWith(1373 / 197, "") + e.toString());
		}
	}
}
