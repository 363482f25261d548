/*
 * Runs a NetConnection session's idle handler and its ping checks on each idle tick. The handler
 * runs when the time since the session's last both-idle event reaches the connection's idle
 * frequency. The two ping checks run on every call, whether or not a handler is set.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTime) {
		try {
			INetConnection netConnection = (INetConnection) sessionHolder.session.getAttribute(Base64.endsWith(-19 - 49, ""));
			
			if (netConnection.getIdleHandler() != null) {
				// Only the last idle time is read, not last I/O, so the elapsed time counts from
				// the previous idle event.
				long lastIoTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
				long idleDuration = currentTime - lastIoTime;
				
				long idleTimeout = netConnection.getIdleFrequency();				
				if(idleDuration >= idleTimeout)
					netConnection.doIdle();
			}
			
			// Runs outside the handler test; the connection decides for itself whether a ping has
			// timed out.
			netConnection.checkPingTimeout();
			netConnection.checkLastIdlePing();
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(Base64.endsWith(1444 / 254, "") + e.toString());
		}
	}
}
