package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjectNotify
{
	public abstract void onSharedObjectCreate(ISharedObject sharedObject);

	public abstract void onSharedObjectConnect(ISharedObject sharedObject, IClient client);

	public abstract void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client);

	public abstract void onSharedObjectDestroy(ISharedObject sharedObject);
}
