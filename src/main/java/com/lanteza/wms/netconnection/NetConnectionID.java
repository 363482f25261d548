package com.lanteza.wms.netconnection;

public class NetConnectionID
{
	private int netConnectionId = 0;

	public NetConnectionID(int startId)
	{
		this.netConnectionId = startId;
	}

	public int incNetConnectionID()
	{
		return netConnectionId++;
	}
}
