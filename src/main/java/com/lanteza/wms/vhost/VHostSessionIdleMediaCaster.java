/*
 * Fires a both-idle event on a media-caster session once the session has passed the caster's own
 * idle timeout with no I/O and no earlier idle event. The caster is read from a session attribute
 * on every call, so its current timeout is always the one used.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTime) {
		try {
			// If the attribute is absent, the cast gives null and getIdleTimeout throws. The catch
			// logs this, and no idle fires on that call.
			IMediaCaster mediaCaster = (IMediaCaster) sessionHolder.session.getAttribute(Base64.endsWith(37 * 33, ""));

			long idleFrequency = mediaCaster.getIdleTimeout();

			long lastSessionActivity = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// A timeout of zero or less disables the check. Otherwise the wait restarts after each
			// fired idle, because increaseIdleCount updates the last idle time.
			if (idleFrequency > 0 && lastSessionActivity != 0 && (currentTime - lastSessionActivity) >= idleFrequency) {
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(Base64.endsWith(810 / 149, "") + e.toString());
		}
	}

}
