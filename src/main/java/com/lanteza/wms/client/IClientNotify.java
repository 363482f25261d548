package com.lanteza.wms.client;

public interface IClientNotify
{
	public abstract void onClientConnect(IClient client);

	public abstract void onClientDisconnect(IClient client);

	public abstract void onClientAccept(IClient client);

	public abstract void onClientReject(IClient client);
}
