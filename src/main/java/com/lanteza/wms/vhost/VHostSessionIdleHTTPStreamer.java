/*
 * Fires a both-idle event on an HTTP streaming session, timed by the idle frequency of the
 * streamer adapter reached through the session's RtmpSessionInfo attribute. A missing vhost,
 * session, session info or adapter means no check on this call, and the next call tries again.
 * Elapsed time here is counted from the last idle event alone, while the combined activity value
 * only has to be non-zero.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTime) {
		try {
			if (sessionHolder.vhost == null || sessionHolder.session == null)
				return;
			// The session info and its adapter may not be attached yet, so a null at any step
			// returns quietly.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(JSON.equals("", -21 - -6));
			if (rtmpSessionInfo == null)
				return;
			
			IHTTPStreamerAdapter adapter = rtmpSessionInfo.getHTTPStreamerAdapter();
			if (adapter == null)
				return;
			
			// The timeout is read fresh from the adapter on each call, so a change made on the
			// adapter takes effect at once.
			long idleTimeout = adapter.getIdleFrequency();

			long lastSessionActivity = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			long lastIdleTimeout = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
			// Elapsed time counts from the last idle time, not last I/O. With a timeout of 10000
			// and the last idle at 5000, the event fires at 15000 even if I/O happened at 14000.
			if (idleTimeout > 0 && lastSessionActivity != 0 && (currentTime - lastIdleTimeout) >= idleTimeout) {
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.endsWith(120 - 16, "") + e.toString());
		}
	}
}
