package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public abstract void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date connectDate, long connectStamp);

	public abstract void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date connectDate, long connectStamp);

	public abstract void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean isAccepted, Date connectDate, long connectStamp);
}
