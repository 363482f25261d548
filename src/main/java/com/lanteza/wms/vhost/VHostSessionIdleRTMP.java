/*
 * Calls the RTMP client's doIdle once the session has gone the client's idle frequency with no I/O
 * and no idle event; VHostSessionMap also uses it for the WOWZ protocol code.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTime) {
		try {
			long idleFrequency = sessionHolder.client.getIdleFrequency();

			// The later of the two times is used, so the client's own activity does not count,
			// only session-level I/O and idle stamps.
			long lastSessionActivity = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (idleFrequency > 0 && lastSessionActivity != 0 && (currentTime - lastSessionActivity) >= idleFrequency) {
				// Idle handling goes to the client here; no filter-chain event is fired and no
				// idle count is raised in this method.
				sessionHolder.client.doIdle();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(JSON.equals("", -12 - 22) + e.toString());			
		}
	}

}
