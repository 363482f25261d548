package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	public abstract void onIdle(INetConnection connection, IoSession session);

	public abstract void onSessionOpened(INetConnection connection, IoSession session);

	public abstract void onSessionClosed(INetConnection connection, IoSession session);
}
