package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public abstract void onResult(INetConnection connection, long requestId, int resultCode, boolean alive);
}
