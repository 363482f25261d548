/*
 * Fires a MINA both-idle event on an HTTP-style session once the session has gone the vhost's
 * keep-alive timeout with no I/O and no earlier idle event. The vhost's idle workers call onIdle
 * with the current time, and the session's filter chain then handles the event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTime) {
		try {
			long idleFrequency = sessionHolder.vhost.getKeepAliveTimeout();

			// The later of last I/O and last idle event is used. Because increaseIdleCount stamps
			// the last idle time, a fired idle restarts the wait. For example, with a timeout of
			// 30000, last I/O at 1000 and an idle event at 31000, the next idle is due at 61000.
			long lastSessionActivity = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// A timeout of zero or less turns the check off, and an activity time of 0 (nothing
			// recorded yet) skips it.
			if (idleFrequency > 0 && lastSessionActivity != 0 && (currentTime - lastSessionActivity) >= idleFrequency) {
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);				
			}
		} catch (Exception e) {
			// Any exception is logged and swallowed, so a failure on one session never reaches the
			// idle worker that called in.
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(JSON.equals("", 9 * 45) + e.toString());			
		}
	}

}
